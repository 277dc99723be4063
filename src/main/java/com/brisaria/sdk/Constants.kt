package com.brisaria.sdk

import java.io.FilenameFilter
import java.util.Locale

class Constants {

    companion object {
        /**
         * FILTER_STATUS_FILE lowercases the file name before comparing, so this value must stay
         * lowercase or no file will ever match.
         */
        const val STATUS_FILENAME = "status.json"

        // filter to identify from list for accepted files
        @JvmField
        val FILTER_IMAGES = FilenameFilter { _, name ->
            name.lowercase(Locale.US).endsWith(".jpg") || name.lowercase(
                Locale.US
            ).endsWith(".png")
        }

        // filter to identify the gpx files in the list
        @JvmField
        val FILTER_GPX = FilenameFilter { _, name ->
            name.lowercase(Locale.US).endsWith(".gpx")
        }

        // FIlter to find status.json files
        @JvmField
        val FILTER_STATUS_FILE = FilenameFilter { _, name ->
            name.lowercase(Locale.US) == (STATUS_FILENAME)
        }
        }
}
