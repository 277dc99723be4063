/*
 * ExternalStore maps a filename under one public media folder, described by a Configuration
 * (location plus subfolders), to a readable or writable resource. The constructor resolves and
 * creates that folder once, and every read, write and delete then branches on
 * requiresScopedStorage: direct File access through ExternalIonicFile when it is false, or
 * MediaStore rows reached through the content resolver at configuration.contentUri when it is
 * true. Name lookups in scoped mode share getSelectionArguments, which matches a row either by the
 * end of its DATA path or, on Q and newer, by relative path plus display name or title. The
 * companion rebuilds a store from an absolute directory path and resolves a Configuration's folder
 * without creating an instance.
 */
package com.facebook.storage.external.store

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteFullException
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Pair
import com.facebook.common.logging.FLog
import com.facebook.storage.common.canonical.CanonicalPath
import com.facebook.storage.common.external.ExternalStoragePath
import com.facebook.storage.common.io.IReadableResource
import com.facebook.storage.common.io.IWritableResource
import java.io.File
import java.io.IOException
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Use this class to read or write files to the SD use the relative path in the device.
 */
open class ExternalStore(context: Context, configuration: Configuration) {
    /**
     * Set only by calculateRawFolderPath during init; every other member reads it, and lateinit
     * throws if it is read before that call.
     */
    private lateinit var rawBasePath: File
    @JvmField
    protected var configuration: Configuration
    @JvmField
    protected var applicationContext: Context

    init {
        this.configuration = configuration
        applicationContext = context.applicationContext
        // Must run after configuration is assigned above, because it reads location and
        // subfolders; it also creates the folder on disk.
        calculateRawFolderPath()
    }

    fun read(filename: String): IReadableResource {
        // with scoped storage the file is read through the content resolver
        val file = File(rawBasePath, filename)
        return if (!requiresScopedStorage()) {
            ExternalIonicFile(applicationContext, file, false)
        } else {
            // Even in scoped mode the raw File is checked first, and a missing file yields a
            // resource with a null uri without querying MediaStore.
            if (!file.exists()) {
                return CRReadableResource(applicationContext, null)
            }
            val cv = searchContentValues(filename)
            // A missing row becomes -1, and any id not above zero falls through to the null-uri
            // resource below; the row used is the newest match, since searchContentValues sorts by
            // DATE_MODIFIED descending.
            val id = (if (cv == null) -1 else cv.getAsInteger(MediaStore.MediaColumns._ID)).toLong()
            if (id > 0) {
                return read(id)
            }
            CRReadableResource(applicationContext, null)
        }
    }

    /**
     * No lookup is done here; for example, id 42 becomes contentUri/42 whether or not such a row
     * exists.
     */
    fun read(resourceId: Long): IReadableResource {
        val uri = ContentUris.withAppendedId(configuration.contentUri, resourceId)
        return CRReadableResource(applicationContext, uri)
    }

    /**
     * JvmOverloads also gives Java callers write(filename), which uses
     * configuration.defaultMimeType.
     */
    @JvmOverloads
    fun write(
        filename: String,
        mimeType: String? = configuration.defaultMimeType
    ): IWritableResource {
        val file = File(rawBasePath, filename)
        if (!requiresScopedStorage()) {
            return ExternalIonicFile(
                applicationContext,
                file,
                configuration.needsBroadcastOnCommit)
        }
        val cv = ContentValues()
        // TITLE and DISPLAY_NAME both hold the filename because getSelectionArguments matches on
        // either, so later read and delete calls can find this row.
        cv.put(MediaStore.MediaColumns.TITLE, filename)
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
        if (!mimeType.isNullOrEmpty()) {
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH exists only from Q onward; it places the row in the same folder that
            // getRelativePath builds for lookups.
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, getRelativePath())
        }
        // insert can return null, and that null is handed to CRWritableResource without a check;
        // any exception from insert propagates, unlike in the three-argument overload.
        val outUri = applicationContext.contentResolver.insert(configuration.contentUri, cv)
        return CRWritableResource(applicationContext, cv, outUri)
    }

    /**
     * Differs from the two-argument write by adding a "description" column when one is given and
     * by catching insert failures instead of throwing.
     */
    fun write(filename: String, mimeType: String?, description: String?): IWritableResource {
        if (!requiresScopedStorage()) {
            return ExternalIonicFile(
                applicationContext,
                File(rawBasePath, filename),
                configuration.needsBroadcastOnCommit)
        }
        val cv = ContentValues()
        cv.put(MediaStore.MediaColumns.TITLE, filename)
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
        if (!mimeType.isNullOrEmpty()) {
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        }
        if (!description.isNullOrEmpty()) {
            cv.put("description", description)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, getRelativePath())
        }
        // Stays null if insert throws, so the caller gets a resource with a null uri rather than
        // an exception.
        var outUri: Uri? = null
        try {
            outUri = applicationContext.contentResolver.insert(configuration.contentUri, cv)
        } catch (e: SQLiteFullException) {
            FLog.e(
                "ExternalStore write",
                "SQLite exception database or disk is full", e
            )
        } catch (e: Exception) {
            FLog.e("ExternalStore write", "General exception", e)
        }
        return CRWritableResource(applicationContext, cv, outUri)
    }

    @Throws(IOException::class)
    fun delete(filename: String) {
        if (!requiresScopedStorage()) {
            val file = ExternalIonicFile(
                applicationContext,
                File(rawBasePath, filename),
                configuration.needsBroadcastOnCommit
            )
            file.delete()
            // commitWrite after delete lets ExternalIonicFile apply the needsBroadcastOnCommit
            // setting to the removal as it does for writes.
            file.commitWrite()
        } else {
            // The selection can match several rows, such as one by DATA suffix and another by
            // relative path and name, and all of them are deleted; the returned count is ignored.
            val pairSelection = getSelectionArguments(filename)
            applicationContext.contentResolver.delete(
                configuration.contentUri,
                pairSelection.first,
                pairSelection.second
            )
        }
    }

    private fun calculateRawFolderPath() {
        // Starts from the public directory for configuration.location, with DIRECTORY_DOWNLOADS
        // passed as the second argument; each subfolder is then nested in order, so subfolders app
        // and cache give <public dir>/app/cache.
        var basePath: File = ExternalStoragePath.getPublicDirectory(
            configuration
                .location, Location.DIRECTORY_DOWNLOADS
        )
        for (folderName in configuration.subfolders) {
            basePath = File(basePath, folderName)
        }
        // The result of mkdirs is ignored, so a folder that cannot be created is not reported
        // here.
        basePath.mkdirs()
        rawBasePath = basePath
    }

    /**
     * The name of this method contains `estimated` because reading or writing directly to this
     * path may not work when scoped storage is required.
     *
     * @return The estimated raw File that points to the folder
     */
    fun estimatedRawFolderPath_NotForStorage(): File {
        return rawBasePath
    }

    /**
     * Q and newer use the content resolver unless forceDisableScopedStorage is set. Older
     * releases always use direct files.
     */
    fun requiresScopedStorage(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !configuration.forceDisableScopedStorage
    }

    /**
     * Returns the first row of a query over all columns, copied into ContentValues, or null when
     * the query throws IllegalArgumentException, returns no cursor or finds no rows; the cursor is
     * closed in every case that opened one.
     */
    private fun searchContentValues(filename: String): ContentValues? {
        var cursor: Cursor? = null
        val pairSelection = getSelectionArguments(filename)
        try {
            cursor = applicationContext.contentResolver.query(
                configuration.contentUri,
                null,
                pairSelection.first,
                pairSelection.second,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC"
            )
        } catch (e: IllegalArgumentException) {
            FLog.e("ExternalStore", "Failed to query content resolver", e)
        }
        if (cursor == null) {
            return null
        }
        try {
            if (!cursor.moveToFirst()) {
                return null
            }
            val cv = ContentValues()
            cv.put(
                MediaStore.MediaColumns._ID,
                cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
            )
            cv.put(
                MediaStore.MediaColumns.TITLE,
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE))
            )
            cv.put(
                MediaStore.MediaColumns.DISPLAY_NAME,
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
            )
            cv.put(
                MediaStore.MediaColumns.MIME_TYPE,
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE))
            )
            // RELATIVE_PATH is copied only on Q and newer, matching where write sets it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cv.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH))
                )
            }
            return cv
        } finally {
            cursor.close()
        }
    }

    /**
     * Builds a WHERE clause and its arguments in placeholder order; for example, with rawBasePath
     * /sd/Download/app and filename x.txt, the first argument is "%/sd/Download/app/x.txt", which
     * matches any DATA value ending in that path.
     */
    private fun getSelectionArguments(filename: String): Pair<String, Array<String>> {
        val file = File(rawBasePath, filename)
        val path = file.path
        val pairSelection: Pair<String, Array<String>>
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The inner parentheses keep the name test bound to the relative path, so the clause
            // reads DATA match OR (path AND (display name OR title)).
            val relativePathCriteria =
                MediaStore.MediaColumns.RELATIVE_PATH + " = ? AND ( " + MediaStore.MediaColumns.DISPLAY_NAME + " = ? OR " + MediaStore.MediaColumns.TITLE + " = ? )"
            pairSelection = Pair(
                MediaStore.MediaColumns.DATA + " LIKE ? OR (" + relativePathCriteria + ")",
                arrayOf(
                    "%$path",
                    getRelativePath(),
                    filename,
                    filename
                )
            )
        } else {
            pairSelection = Pair(
                MediaStore.MediaColumns.DATA + " LIKE ? ",
                arrayOf("%$path")
            )
        }
        return pairSelection
    }

    /**
     * Unlike getSelectionArguments this selects the whole folder: "%path/%" matches DATA under
     * rawBasePath at any depth, while the Q and newer RELATIVE_PATH test matches only rows whose
     * relative path equals the folder exactly.
     */
    val selectionArguments: Pair<String, Array<String>>
        get() {
            val path = rawBasePath.path
            val pairSelection: Pair<String, Array<String>>
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val relativePathCriteria = MediaStore.MediaColumns.RELATIVE_PATH + " = ?"
                pairSelection = Pair(
                    MediaStore.MediaColumns.DATA + " LIKE ? OR (" + relativePathCriteria + ")",
                    arrayOf("%$path/%", getRelativePath())
                )
            } else {
                pairSelection = Pair(
                    MediaStore.MediaColumns.DATA + " LIKE ? ",
                    arrayOf("%$path/%")
                )
            }
            return pairSelection
        }

    /**
     * Appends each subfolder after File.separator, so subfolders a and b add "/a/b" after the
     * location part, the same order calculateRawFolderPath uses for the raw path.
     */
    private fun getRelativePath(): String {
        val directory = StringBuilder(configuration.location)
        for (folderName in configuration.subfolders) {
            directory.append(File.separator).append(folderName)
        }
        return directory.toString()
    }

    fun delete(): Boolean {
        // Deletes only the folder itself with File.delete, which fails and returns false on a
        // non-empty directory; no MediaStore rows are touched.
        return rawBasePath.delete()
    }

    companion object {
        /**
         * Canonicalizes both paths, strips the shared root and its edge slashes, and splits the
         * rest: the first segment picks the Location and the rest become subfolders, so
         * <root>/Pictures/app/thumbs gives DIRECTORY_PICTURES with subfolders app and thumbs.
         */
        @JvmStatic
        fun createStoreFromDirectoryPath(
            context: Context,
            externalPath: String
        ): ExternalStore? {
            var name: String
            val root =
                ExternalStoragePath.getDirectory(Location.DIRECTORY_MOVIES) //All folder have the same root
            val rootPath = CanonicalPath.getPath(root)
            var folderPath = CanonicalPath.getPath(File(externalPath))
            // When the path is not under the root it is split whole, so a leading slash makes the
            // first segment empty, which matches no directory name and returns null below.
            if (folderPath.startsWith(rootPath)) {
                folderPath = folderPath.substring(rootPath.length)
                folderPath = folderPath.replaceFirst("^/".toRegex(), "")
                folderPath = folderPath.replaceFirst("/$".toRegex(), "")
            }
            val list = folderPath.split(File.separator.toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            // A path equal to the root splits to a single empty segment, which dropLastWhile
            // removes, so it returns null.
            if (list.isEmpty()) {
                return null
            }
            val location: Int
            name = list[0]
            location = if (Environment.DIRECTORY_DOWNLOADS == name) {
                Location.DIRECTORY_DOWNLOADS
            } else if (Environment.DIRECTORY_PICTURES == name) {
                Location.DIRECTORY_PICTURES
            } else if (Environment.DIRECTORY_MOVIES == name) {
                Location.DIRECTORY_MOVIES
            } else if (Environment.DIRECTORY_DCIM == name) {
                // DCIM always maps to the images value; this method never yields
                // DIRECTORY_DCIM__FOR_VIDEOS.
                Location.DIRECTORY_DCIM__FOR_IMAGES
            } else {
                return null
            }
            val builder = Configuration.builder(location)
            for (iFolder in 1 until list.size) {
                name = list[iFolder]
                builder.addSubFolder(name)
            }
            return ExternalStore(context, builder.build())
        }

        /**
         * return if the Folder represented by the `configuration` exists
         * @param configuration The configuration of the folder
         * @return True if the folder really exists
         */
        @JvmStatic
        fun existPath(configuration: Configuration): Boolean {
            val base = getBasePathFile(configuration)
            // Only checks existence and never creates the folder; a null base path counts as
            // missing.
            return base?.exists() ?: false
        }

        /**
         * get the base path of the folder represented by the `configuration`, or null if
         * the folder can't be found
         * @param configuration The configuration of the folder
         * @return The base path String
         */
        @JvmStatic
        fun getBasePathString(configuration: Configuration): String? {
            val baseFile = getBasePathFile(configuration)
            return baseFile?.path
        }

        /**
         * get the base folder represented by the `configuration`, or null if it can't be found
         *
         * @param configuration The configuration of the folder
         * @return The base folder
         */
        @JvmStatic
        fun getBasePathFile(
            configuration: Configuration
        ): File? {
            // Builds the same path as calculateRawFolderPath but without mkdirs, and turns a
            // NullPointerException from the directory lookup into null.
            try {
                var file: File = ExternalStoragePath.getPublicDirectory(
                    configuration
                        .location, Location.DIRECTORY_DOWNLOADS
                )
                for (subPath in configuration.subfolders) {
                    file = File(file, subPath)
                }
                return file
            } catch (ne: NullPointerException) {
                FLog.e("ExternalStore", "Unable to find folder", ne)
                return null
            }
        }
    }
}
