/*
 * Stand-in for the storage server that takes the parts of a multipart upload, for trying the module
 * on this machine. Run: java stubs/PartStore.java PORT DIR
 * Listens on 127.0.0.1:PORT. A PUT saves its body under DIR, in a file named after the request path
 * ("/u1/part1" -> "u1_part1"), and answers 200 with an ETag header holding the quoted MD5 hex of
 * the body, as storage services answer part uploads. Any other method gets 405.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class PartStore {
  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    Path dir = Files.createDirectories(Path.of(args[1]));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      try (exchange) {
        if (!exchange.getRequestMethod().equals("PUT")) {
          exchange.sendResponseHeaders(405, -1);
          return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String name = exchange.getRequestURI().getPath().replaceFirst("^/+", "").replace('/', '_');
        Files.write(dir.resolve(name), body);
        String etag;
        try {
          etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body)) + "\"";
        } catch (java.security.NoSuchAlgorithmException e) {
          throw new IllegalStateException(e);
        }
        exchange.getResponseHeaders().add("ETag", etag);
        exchange.sendResponseHeaders(200, -1);
        System.out.println("stored " + name + " (" + body.length + " bytes) ETag " + etag);
      }
    });
    server.start();
    System.out.println("PartStore on http://127.0.0.1:" + port + ", saving parts in " + dir);
  }
}
