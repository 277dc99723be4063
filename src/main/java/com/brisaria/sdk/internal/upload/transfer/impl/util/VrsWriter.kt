/*
 * Wraps a native writer from library mlyvrs_native, which is loaded once when the class is first
 * initialized. The constructor folds the chosen stream types into a bitmask, passes it with the
 * path and image size to nativeNew, and stores the returned native handle.
 */
package com.brisaria.sdk.internal.upload.transfer.impl.util

class VrsWriter(private var path:String, imageWidth: Int, imageHeight: Int, dataStreamTypes: Set<DataStreamType>) {
    private val nativeObjectPointer:Long

    enum class DataStreamType(bit:Int) {
        IMAGE(0), WIFI(1), MANIFEST(2);
        /**
         * Each type gets one bit: IMAGE 1, WIFI 2, MANIFEST 4. For example, {IMAGE, MANIFEST}
         * gives mask 5.
         */
        val mask:Int = 1 shl bit
    }

    companion object {
        init {
            loadJniLibs()
        }

        private fun loadJniLibs() {
            System.loadLibrary("mlyvrs_native")
        }
    }

    init {
        nativeObjectPointer = this.nativeNew(path, imageWidth, imageHeight, dataStreamTypes.map { it.mask }.
                fold(0, { acc: Int, i: Int -> acc or i }))
    }

    private external fun nativeNew(path:String, imageWidth:Int, imageHeight:Int, dataStreamMask:Int) : Long
    external fun addImageData(imageData:ByteArray?, imageSize:Long) : Boolean
    external fun addWifiData(rssi:Int, bssid:String?, ssid:String?, frequency:Int, latitude:Double, longitude:Double, accuracy:Double, timestamp:Long)
    external fun close()
    external fun getPath() : String

}
