/*
 * Reads, writes and deletes image files in capture directories found by name through a depth-first
 * search. Reads and deletes search every root in directoriesToScan, while saves search only
 * directoryToWrite. A save never creates the capture directory, so it must already exist under
 * that root.
 */
package com.brisaria.sdk.internal.utils.storage

import androidx.annotation.WorkerThread
import com.brisaria.sdk.Constants
import java.io.File
import java.io.FileOutputStream

internal class ImagesFileBasedStore(private val directoriesToScan: List<File>, private val directoryToWrite: File) : ImagesDataStore {

    companion object {
        private val TAG = ImagesFileBasedStore::class.java.simpleName
    }

    @WorkerThread
    override suspend fun getImages(captureName: String): List<File> {
        // Each root yields the FILTER_IMAGES entries of its first matching directory. A root
        // yields nothing when no directory matches or the listing fails, and the results keep root
        // order.
        return directoriesToScan.map {
            val captureFile = findCaptureFile(it, captureName)
            val imagesFolderList = captureFile?.list(Constants.FILTER_IMAGES)
            if (captureFile == null || imagesFolderList == null) {
                listOf()
            } else {
                imagesFolderList.map { File(captureFile, it) }
            }
        }.flatten()
    }

    @WorkerThread
    override suspend fun saveImage(
        captureName: String,
        captureTimeStamp: Long,
        imageName: String,
        mimeType: String,
        image: ByteArray
    ): String {
        val captureFile = findCaptureFile(directoryToWrite, captureName)
        return if (captureFile == null) {
            ""
        } else {
            val imageFile = File(captureFile, imageName)
            // Writing replaces any existing file with that name, and the finally block closes the
            // stream even if the write throws.
            val fOut = FileOutputStream(imageFile)
            try {
                fOut.write(image)
            } finally {
                fOut.close()
            }
            imageFile.absolutePath
        }
    }

    @WorkerThread
    override suspend fun deleteImages(captureName: String) {
        val files = getImages(captureName)
        files.forEach { it.delete() }
    }

    private fun findCaptureFile(rootFile: File?, captureName: String): File? {
        if (rootFile == null || !rootFile.isDirectory) return null
        if (rootFile.name == captureName) return rootFile
        val fileList = rootFile.listFiles()
        // Children are searched in descending path order, so among directories with the same name
        // the one under the greatest path wins, for example b before a.
        fileList?.sortDescending()
        fileList?.forEach {
            val captureFile = findCaptureFile(it, captureName)
            if (captureFile != null) {
                return captureFile
            }
        }
        return null
    }
}
