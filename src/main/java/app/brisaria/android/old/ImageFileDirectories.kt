/*
 * Resolves, through the StorageUtils singleton, one directory for new images and a scan list
 * holding the root image directories plus that write directory.
 */
package app.brisaria.android.old

import android.content.Context
import java.io.File

class ImageFileDirectories(
    context: Context,
    useSdCard: Boolean,
) {

    /**
     * List of files to scan
     */
    val directoriesToScan: List<File>

    /**
     * Directory new images are written to
     */
    val directoryToWrite: File

    init {
        val storageUtils = StorageUtils.getInstance()

        val parentFileSavePath = storageUtils.getDefaultImageStoragePath(context, useSdCard)
        directoryToWrite = File(parentFileSavePath)

        // The set keeps each path once, so the write path is not scanned twice when it equals a
        // root path; the scan list order is unspecified.
        val directoryPaths = HashSet<String>()
        directoryPaths.addAll(storageUtils.getImageRootDirectoriesPaths(context, useSdCard))
        directoryPaths.add(parentFileSavePath)
        val directories = directoryPaths.map {
            File(it)
        }

        directoriesToScan = directories
    }
}
