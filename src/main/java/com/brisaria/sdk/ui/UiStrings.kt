package com.brisaria.sdk.ui

interface UiStrings {
    val uploadTitleFirstRow: String
    val cancelString: String

    /**
     * Built per call from the two counts, unlike the fixed string properties.
     */
    fun getUploadProgressString(uploaded: Int, total: Int): String
    val uploadingInProgressString: String
    val uploadWithErrorsNotification: String
    val uploadFinishedNotification: String
    val notificationUploadedTitle: String
    fun getUploadDoneNotification(images: Int): String
    val notificationUploadedDescription: String
    val uploadFinishedTicker: String
}
