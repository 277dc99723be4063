package com.facebook.storage.common.external

import android.os.Environment
import com.facebook.storage.external.store.Location
import java.io.File

object ExternalStoragePath {
    /**
     * The name of the standard directory of a [Location], e.g. "Download" for
     * DIRECTORY_DOWNLOADS. Both DCIM constants give DCIM.
     */
    @JvmStatic
    fun getDirectoryName(@Location location: Int): String = when (location) {
        Location.DIRECTORY_DCIM__FOR_IMAGES, Location.DIRECTORY_DCIM__FOR_VIDEOS ->
            Environment.DIRECTORY_DCIM
        Location.DIRECTORY_PICTURES -> Environment.DIRECTORY_PICTURES
        Location.DIRECTORY_MOVIES -> Environment.DIRECTORY_MOVIES
        Location.DIRECTORY_DOWNLOADS -> Environment.DIRECTORY_DOWNLOADS
        else -> throw IllegalArgumentException("Unknown location $location")
    }

    /**
     * The public directory with the given name in shared storage; an empty name gives the one of
     * [defaultLocation].
     */
    @JvmStatic
    fun getPublicDirectory(location: String, @Location defaultLocation: Int): File =
        Environment.getExternalStoragePublicDirectory(
            location.ifEmpty { getDirectoryName(defaultLocation) })

    /**
     * The root of the shared storage that holds the directory of the [Location].
     */
    @JvmStatic
    fun getDirectory(@Location location: Int): File =
        getPublicDirectory(getDirectoryName(location), location).parentFile!!
}
