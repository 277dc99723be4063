package com.facebook.storage.external.store

import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.facebook.storage.common.external.ExternalStoragePath

/**
 * Where an ExternalStore keeps its files: a standard public directory ([Location]), the subfolders
 * below it, and the MediaStore collection that indexes them.
 */
class Configuration private constructor(@Location locationType: Int, val subfolders: List<String>) {
    /**
     * Name of the standard directory, e.g. "Download"; it begins the MediaStore relative path.
     */
    val location: String = ExternalStoragePath.getDirectoryName(locationType)

    val contentUri: Uri = when (locationType) {
        Location.DIRECTORY_DCIM__FOR_IMAGES, Location.DIRECTORY_PICTURES ->
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        Location.DIRECTORY_DCIM__FOR_VIDEOS, Location.DIRECTORY_MOVIES ->
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Downloads.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Files.getContentUri("external")
        }
    }

    /**
     * Used when a write names no MIME type; downloads have none.
     */
    val defaultMimeType: String? = when (contentUri) {
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI -> "image/jpeg"
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI -> "video/mp4"
        else -> null
    }

    /**
     * Files written directly (without scoped storage) go to the media scanner on commit, so that
     * galleries list them.
     */
    val needsBroadcastOnCommit = true

    val forceDisableScopedStorage = false

    class Builder(@Location private val location: Int) {
        private val subfolders = ArrayList<String>()

        fun addSubFolder(name: String): Builder = apply { subfolders.add(name) }

        fun build() = Configuration(location, subfolders.toList())
    }

    companion object {
        @JvmStatic
        fun builder(@Location location: Int) = Builder(location)

        @JvmStatic
        fun get(@Location location: Int) = builder(location).build()
    }
}
