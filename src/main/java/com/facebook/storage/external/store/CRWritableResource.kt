package com.facebook.storage.external.store

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.facebook.storage.common.io.IWritableResource
import com.facebook.storage.common.io.StreamHelper
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

/**
 * The content Uri of a MediaStore row, written through the content resolver. Without a Uri (the
 * insert failed) every write fails. commitWrite stores the row's values, with the time that
 * setTimes gave.
 */
class CRWritableResource(
    private val context: Context,
    private val contentValues: ContentValues,
    private val contentUri: Uri?,
) : IWritableResource {
    override fun getUri(): Uri? = contentUri

    override fun getWritableStream(): OutputStream =
        contentUri?.let { context.contentResolver.openOutputStream(it) }
            ?: throw FileNotFoundException("Nowhere to write $contentValues")

    override fun commitWrite() {
        contentUri?.let { context.contentResolver.update(it, contentValues, null, null) }
    }

    override fun writeFromStream(inputStream: InputStream) {
        writableStream.use { StreamHelper.copyStream(inputStream, it) }
    }

    override fun writeFromBytes(bytes: ByteArray) {
        writableStream.use { it.write(bytes) }
    }

    /**
     * MediaStore keeps the modification time in seconds.
     */
    override fun setTimes(newTimes: Long) {
        contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, newTimes / 1000)
    }
}
