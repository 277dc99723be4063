package com.facebook.storage.external.store

import android.content.Context
import android.media.MediaScannerConnection
import com.facebook.storage.ionic.IonicFile
import java.io.File

/**
 * A file in shared storage that is read and written directly (without scoped storage). With
 * needsBroadcastOnCommit, commitWrite hands its path to the media scanner, which then lists the
 * file, or drops it after a delete.
 */
class ExternalIonicFile(
    private val context: Context,
    file: File,
    private val needsBroadcastOnCommit: Boolean,
) : IonicFile(file) {
    override fun commitWrite() {
        if (needsBroadcastOnCommit) {
            MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
        }
    }
}
