/*
 * Declares the text an implementer supplies for upload screens and notifications; most entries are
 * fixed strings, while the progress and upload-done texts are built from counts passed in by the
 * caller.
 */
package com.brisaria.sdk.ui

interface UiStrings {
    fun getUploadTitleFirstRow(): String
    fun getCancelString(): String

    /**
     * Built per call from the two counts, unlike the fixed strings.
     */
    fun getUploadProgressString(uploaded: Int, total: Int): String
    fun getUploadingInProgressString(): String
    fun getUploadWithErrorsNotification(): String
    fun getUploadFinishedNotification(): String
    fun getNotificationUploadedTitle(): String
    fun getUploadDoneNotification(images: Int): String
    fun getNotificationUploadedDescription(): String
    fun getUploadFinishedTicker(): String
}
