/*
 * Lists the upload states of a capture, each paired with a lowercase name; fromName maps a stored
 * name back to its state.
 */
package com.brisaria.sdk.sequence

public enum class MLYCaptureState(public val stateName: String) {
    NONE("none"),
    SCHEDULED("scheduled"),
    QUEUED("queued"),
    STARTED("started"),
    PREPARING("preparing"),
    CONVERTED("converted"),
    UPLOADING("uploading"),
    DONE("done"),
    FAILED("failed");

    internal companion object {
        // Unknown names fall back to NONE.
        fun fromName(name: String) = values().find { it.stateName == name } ?: NONE
    }
}
