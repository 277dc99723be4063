package com.brisaria.sdk.internal.upload

/**
 * Lets callers write CaptureStatusState.Done instead of the companion path.
 */
internal typealias CaptureStatusState = CaptureUploadState.Companion.StateStatus
