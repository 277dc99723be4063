package app.brisaria.android.common.device.sdcard

/**
 * Internal list to manage various callback listeners for handling SD card events
 */
internal val sdCardCallbackList = mutableListOf<SDCardCallback>()

/**
 * Adds a class for listening to the SD card events.
 * @param callback An instance of [SDCardCallback] that contains all necessary SD card handling code
 */
fun addSDCardListener(callback: SDCardCallback) {
    // Duplicates are allowed, so a listener added twice is notified twice.
    sdCardCallbackList.add(callback)
}

/**
 * Removes a class from listening to the SD card events.
 * @param callback An instance of [SDCardCallback] that was previously added to the listening list
 * with [addSDCardListener]
 */
fun removeSDCardListener(callback: SDCardCallback) {
    // Removes only the first equal entry.
    sdCardCallbackList.remove(callback)
}
