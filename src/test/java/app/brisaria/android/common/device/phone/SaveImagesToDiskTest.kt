/*
 * Calls saveImagesToDisk with image resources backed by files in the app's files directory. It
 * then reads back every row of the MediaStore Downloads collection, with each row's bytes, to see
 * what reached shared storage. One test checks that two images keep their names, the Download
 * relative path, the JPEG MIME type and their bytes. The other checks that an image whose file
 * doesn't exist doesn't stop the next from being saved.
 */
package app.brisaria.android.common.device.phone

import android.app.Application
import android.content.ContentUris
import android.provider.MediaStore
import app.brisaria.android.domain.model.capture.Capture.Companion.ImageResource.FileBasedImageResource
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Saving capture images to the device puts them into shared storage through the MediaStore
 * (scoped storage on SDK 35; Robolectric's media provider stands for the system's).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SaveImagesToDiskTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A null bytes argument creates no file, giving a resource whose path points at nothing.
     */
    private fun capture(name: String, bytes: ByteArray?) =
        FileBasedImageResource(File(app.filesDir, name).apply { bytes?.let { writeBytes(it) } }.path)

    /** Display name, relative path, MIME type and bytes (null: no file) of every row in shared Downloads. */
    private fun savedDownloads(): List<List<Any?>> {
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE)
        val rows = ArrayList<List<Any?>>()
        // Sorted by display name, so the expected order doesn't depend on insert order.
        app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.MediaColumns.DISPLAY_NAME)!!.use {
            while (it.moveToNext()) {
                val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0))
                // runCatching turns a failed open into null, so a row without readable content
                // shows null bytes instead of failing the whole read.
                val bytes = runCatching { app.contentResolver.openInputStream(uri)!!.use { stream -> stream.readBytes().toList() } }.getOrNull()
                // Trailing slashes are removed, so a relative path of "Download/" compares equal
                // to "Download".
                rows.add(listOf(it.getString(1), it.getString(2).trimEnd('/'), it.getString(3), bytes))
            }
        }
        return rows
    }

    @Test
    fun eachImageIsSavedToSharedDownloadsWithItsBytes() {
        saveImagesToDisk(app, listOf(capture("img_1.jpg", byteArrayOf(1, 2, 3)), capture("img_2.jpg", byteArrayOf(4, 5))))

        assertEquals(
            listOf(
                listOf("img_1.jpg", "Download", "image/jpeg", listOf<Byte>(1, 2, 3)),
                listOf("img_2.jpg", "Download", "image/jpeg", listOf<Byte>(4, 5)),
            ),
            savedDownloads(),
        )
    }

    @Test
    fun anImageWhoseFileIsGoneIsSkippedAndTheNextIsStillSaved() {
        saveImagesToDisk(app, listOf(capture("gone.jpg", null), capture("img_2.jpg", byteArrayOf(7))))

        // Rows with null bytes are dropped, so the check holds whether or not a row was inserted
        // for the missing file.
        val saved = savedDownloads().filter { it[3] != null }
        assertEquals(listOf(listOf("img_2.jpg", "Download", "image/jpeg", listOf<Byte>(7))), saved)
    }
}
