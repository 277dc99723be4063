/*
 * Pairs a capture's upload properties with its image file, which may be null.
 */
package com.brisaria.sdk.util

import com.brisaria.sdk.internal.capture.UploadCaptureProperties
import java.io.File

class CapturePropertiesAndFile
(
        val uploadCaptureProperties: UploadCaptureProperties,
        val image: File?
)
