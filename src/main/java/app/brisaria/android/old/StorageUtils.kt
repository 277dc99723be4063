package app.brisaria.android.old

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.core.content.ContextCompat
import app.brisaria.android.common.logger.BrisariaLogger
import com.brisaria.sdk.internal.filemanager.FileUtils
import java.io.File
import java.io.IOException
import kotlin.jvm.JvmStatic

class StorageUtils private constructor() {
    private var filesDir: File? = null

    private var bestPath: String? = null

    /**
     * Caches the first non-null context.filesDir, so later calls ignore the context they are
     * given.
     */
    @Synchronized
    private fun getFilesDir(context: Context): File? {
        if (filesDir != null) {
            return filesDir
        }
        filesDir = context.filesDir
        return filesDir
    }

    fun getImageFileDirectories(
        context: Context,
        useSdCard: Boolean
    ): ImageFileDirectories {
        return ImageFileDirectories(context, useSdCard)
    }

    /**
     * Paths for root directories where app images will be stored
     *
     * @return [List<String>] paths to root directories where app files are stored
     */
    fun getImageRootDirectoriesPaths(
        context: Context,
        useSdCard: Boolean
    ): List<String> {
        val directoriePaths = ArrayList<String>()
        if (useSdCard) {
            val storage = getSDCardSequenceFolder(context)
            if (storage != null) {
                directoriePaths.add(storage)
            }
        }
        // The internal files directory is always included, after the SD card folder if there is
        // one.
        directoriePaths.add(getFilesDir(context)!!.path)
        return directoriePaths
    }

    /**
     * Get the default image storage path
     *
     * @param context Context used to resolve the storage directories
     * @param useSdCard if the SDCard should be used or the internal storage
     * @return [String] the path
     */
    fun getDefaultImageStoragePath(context: Context, useSdCard: Boolean): String {
        return if (useSdCard) {
            // Falls back to the internal files directory when no SD card folder can be resolved.
            getSDCardSequenceFolder(context)
                ?: getFilesDir(context)!!.path
        } else {
            getFilesDir(context)!!.path
        }
    }

    /**
     * Automatically get the image storage path
     *
     * @param context Context to get the external files directory
     * @return [String] the path
     */
    private fun getAutoImageStoragePath(context: Context): String {
        val paths = context.getExternalFilesDirs(null)
        for (s in paths) {
            BrisariaLogger.d(TAG, "Android 19+ : Context.getExternalFilesDirs(): $s")
        }
        var directory: File?
        var foundPath = false
        // Walks getExternalFilesDirs from the last entry to the first, so a secondary volume is
        // chosen over the primary one when both are writable. An entry is null when its volume is
        // unavailable.
        var index = paths.size
        var bestPath: String? = null
        while (!foundPath && index > 0) {
            index -= 1
            directory = paths[index]
            if (directory != null && FileUtils.canWriteDirectory(directory)) {
                bestPath = directory.absolutePath
                foundPath = true
            }
        }
        // The internal files directory is tried only when no external entry is writable.
        if (!foundPath && FileUtils.canWriteDirectory(getFilesDir(context)!!)) {
            //If we can't find an external path, use the Local path
            bestPath = getFilesDir(context)!!.absolutePath
        }
        this.bestPath = bestPath + File.separator + "brisaria"
        val file = File(bestPath)
        if (!file.exists()) {
            try {
                // If mkdirs fails, this is only logged. The path is still returned.
                val success = file.mkdirs()
                if (success) {
                    BrisariaLogger.d(TAG, String.format("created dirs: %s", bestPath))
                } else {
                    BrisariaLogger.d(TAG, String.format("could not create: %s", bestPath))
                }
            } catch (e: Exception) {
                BrisariaLogger.e(TAG, "Exception in searching the path", e)
            }
        }
        // A .nomedia file stops the Android media scanner from indexing these images into
        // galleries.
        val nomedia = File(file, ".nomedia")
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile()
            } catch (e: IOException) {
                BrisariaLogger.e(TAG, String.format("could not create: %s", nomedia), e)
            }
        }
        BrisariaLogger.d(TAG, String.format("bestPath: %s", bestPath))
        return bestPath!!
    }

    /**
     * Private method to retrieve the SD card folder
     *
     * @param context [Context]
     * @return [String] the Path to the private SD card folder
     */
    private fun getSDCardSequenceFolder(context: Context): String? {
        val preferences: SharedPreferences? =
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        if (preferences != null) {
            // The default is evaluated before the lookup, so the auto path is probed, and its
            // directory and .nomedia are created, even when a stored location exists.
            return preferences.getString("pre_key_storage_location", getAutoImageStoragePath(context))
        }
        return getAutoImageStoragePath(context)
    }

    companion object {
        private val TAG = StorageUtils::class.java.name

        /**
         * Get the singleton instance of the StorageUtils object (thread safe)
         *
         * @return [StorageUtils] singleton instance of the object
         */
        @JvmStatic
        fun getInstance() = instance

        private val instance = StorageUtils()

        @JvmStatic
        fun getSDCardPrivateAppFolderPath(context: Context?): String? {
            // It is not a real SDCard folder, but a public fully accessible folder on the
            // SDCard (Android/data/<package name>/files)
            if (context != null) {
                val storages = ContextCompat.getExternalFilesDirs(context, null)
                // Entry 0 is primary shared storage. Only a second, mounted entry counts as the SD
                // card. Otherwise this returns null.
                if (storages.size > 1 && storages[1] != null) {
                    return storages[1]?.path
                }
            }
            return null
        }
    }
}
