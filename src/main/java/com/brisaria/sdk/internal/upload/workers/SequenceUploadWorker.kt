package com.brisaria.sdk.internal.upload.workers

/**
 * Keys for a capture's total and uploaded byte counts.
 */
const val CAPTURE_TOTAL_BYTES = "total_bytes"
const val CAPTURE_UPLOAD_BYTES = "uploaded_bytes"
