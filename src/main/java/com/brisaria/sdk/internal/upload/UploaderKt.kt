package com.brisaria.sdk.internal.upload

/**
 * Lets callers write CaptureStatusState.Done instead of the nested path.
 */
internal typealias CaptureStatusState = CaptureUploadState.StateStatus
