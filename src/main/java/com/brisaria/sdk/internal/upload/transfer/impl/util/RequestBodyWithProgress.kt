/*
 * Streams a file to OkHttp starting at a byte offset and reports the size of each chunk to a
 * callback. writeTo skips the offset, then reads up to 4 MiB at a time into the sink's buffer,
 * flushing and reporting after each read. It closes both sources whatever the outcome.
 */
package com.brisaria.sdk.internal.upload.transfer.impl.util

import com.brisaria.sdk.logger.MAPSdkLogger
import java.io.File
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.internal.closeQuietly
import okio.BufferedSink
import okio.BufferedSource
import okio.Source
import okio.buffer
import okio.source

internal class RequestBodyWithProgress(private val file: File, private val _contentType: MediaType,
                                       private val offset: Long,
                                       private val fileUploadingProgressCallback: FileUploadingProgressCallback) : RequestBody() {

    override fun contentLength(): Long {
        // Excludes the skipped prefix: a 10 MB file with a 4 MB offset declares 6 MB, which
        // matches what writeTo sends.
        return file.length() - offset;
    }

    override fun contentType(): MediaType {
        return _contentType
    }

    init {
        MAPSdkLogger.v(TAG, "Request body created with type $_contentType")
    }

    override fun writeTo(sink:BufferedSink) {
        var source:Source? = null
        var buf:BufferedSource? = null
        try {
            source = file.source()
            buf = source.buffer()
            var total:Long = offset
            var read:Long
            // Bytes before offset are never sent.
            buf.skip(offset)
            do {
                read = buf.read(sink.buffer, CHUNK_SIZE_BYTES)
                // End of file finishes the write normally, and the finally block still closes both
                // sources.
                if (read == -1L) return

                total += read
                sink.flush()
                // Passes this chunk's size, not a running total, so the callback must accumulate
                // it.
                this.fileUploadingProgressCallback.bytesTransferred(read)
            }
            // If the file is deleted mid-upload, the loop stops and the write fails with
            // IOException.
            while(file.exists())
            throw IOException("File doesn't exist anymore")
        }
        finally {
            if(buf != null) {
                buf.closeQuietly()
            }
            if(source != null) {
                source.closeQuietly()
            }
        }
    }

    companion object {
        private val CHUNK_SIZE_BYTES:Long = (4 * 1024 * 1024).toLong()
        private val TAG = RequestBodyWithProgress::class.java.simpleName
    }
    fun interface FileUploadingProgressCallback {
        fun bytesTransferred(read: Long)
    }

}
