package com.facebook.storage.external.store

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Used only as a holder of Int constants for a configuration's location.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Location {
    /**
     * Values must stay distinct. DCIM has two constants, so images and videos can be told apart
     * although both resolve to DCIM.
     */
    companion object {
        /**
         * The DCIM directory, used for images.
         */
        const val DIRECTORY_DCIM__FOR_IMAGES = 1

        /**
         * Standard directory in which to place pictures that are available to the user.
         */
        const val DIRECTORY_PICTURES = 2

        /**
         * The standard directory for movies.
         */
        const val DIRECTORY_MOVIES = 3

        /**
         * The standard directory for downloaded files.
         */
        const val DIRECTORY_DOWNLOADS = 4

        /**
         * The DCIM directory, used for videos.
         */
        const val DIRECTORY_DCIM__FOR_VIDEOS = 5
    }
}
