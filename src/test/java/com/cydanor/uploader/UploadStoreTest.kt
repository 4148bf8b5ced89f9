/*
 * Checks that uploads saved through UploadStore come back in save order with their part etags, and
 * that removing one leaves the others.
 */
package com.cydanor.uploader

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UploadStoreTest {

  @Before
  fun setUp() = resetUploadStore()

  @Test
  fun uploadsReadBackInSavedOrderWithTheirEtags() {
    val store = UploadStore.get(RuntimeEnvironment.getApplication())
    store.saveUpload(params("b", existingEtags = listOf("\"e1\"")))
    store.saveUpload(params("a"))
    store.saveEtag("a", 1, "\"e2\"")

    val uploads = store.getAllUploads()
    // Both etag lists are expected to be padded with empty strings to a length of two: b keeps
    // "\"e1\"" and gains a trailing "", and a gets "" before the etag saved at index 1.
    assertEquals(listOf(params("b", existingEtags = listOf("\"e1\"", "")),
      params("a", existingEtags = listOf("", "\"e2\""))), uploads)

    store.removeUpload("b")
    assertEquals(listOf("a"), store.getAllUploads().map { it.uploadId })
  }
}
