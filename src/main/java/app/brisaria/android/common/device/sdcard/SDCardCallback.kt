package app.brisaria.android.common.device.sdcard

/**
 * Interface class containing methods to handle various events of SD cards.
 */
interface SDCardCallback {

    /**
     * Method called whenever an SD card is removed from the device
     */
    fun onSDCardRemoved()

    /**
     * Method called whenever a new SD card is mounted on the device
     */
    fun onSDCardMounted()
}
