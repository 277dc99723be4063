/*
 * Reads a content Uri through the context's content resolver. getReadableStream opens a new stream
 * on each call, and the copy and byte helpers each open one, use it and close it.
 */
package com.facebook.storage.external.store

import android.content.Context
import android.net.Uri
import com.facebook.storage.common.io.IReadableResource
import com.facebook.storage.common.io.StreamHelper
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

/**
 * A resource behind a content Uri, read through the content resolver. Without a Uri it can't be
 * read.
 */
class CRReadableResource(private val context: Context, private val contentUri: Uri?) :
    IReadableResource {
    override fun getUri(): Uri? = contentUri

    override fun isReadable(): Boolean = contentUri != null

    /**
     * A null from openInputStream also ends in FileNotFoundException, the same as a missing Uri.
     */
    override fun getReadableStream(): InputStream =
        contentUri?.let { context.contentResolver.openInputStream(it) }
            ?: throw FileNotFoundException("Nothing to read at $contentUri")

    override fun readIntoStream(stream: OutputStream) {
        // Only the input is closed here; the target stream stays open for its caller.
        readableStream.use { StreamHelper.copyStream(it, stream) }
    }

    override fun readBytes(): ByteArray = readableStream.use { StreamHelper.readStream(it) }
}
