/*
 * Writes a byte array to one fixed target file, as an abstract Runnable whose subclasses supply
 * run() and call saveData. saveData opens the file, writes the bytes and closes the stream in a
 * finally block.
 */
package com.brisaria.sdk.internal.filemanager;

import android.annotation.SuppressLint;

import androidx.annotation.Nullable;

import com.brisaria.sdk.logger.MAPSdkLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressLint({"BadMethodUse-java.io.File.getAbsolutePath"})
public abstract class FileSaver implements Runnable {
    @Nullable
    private static final String TAG = FileSaver.class.getCanonicalName();
    private final File file;

    public FileSaver(File file) {
        this.file = file;
    }

    // Without append mode, FileOutputStream truncates the file, so existing content is replaced.
    // Open and write failures propagate to the caller, but a failure on close is only logged. Null
    // data throws at data.length before the file is opened.
    protected void saveData(byte[] data) throws IOException {
        MAPSdkLogger.d(TAG, String.format("saveData %s, file %s", new Object[]{Integer.valueOf(data.length), this.file.getAbsolutePath()}));
        OutputStream os = null;
        try {
            os = new FileOutputStream(this.file);
            os.write(data);
        } finally {
            closeOutput(os);
        }
    }

    // Accepts null so the finally block in saveData still works when the FileOutputStream
    // constructor threw before os was assigned.
    protected static void closeOutput(@Nullable OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                MAPSdkLogger.e(TAG, e.getLocalizedMessage(), e);
            }
        }
    }

    public File getFile() {
        return this.file;
    }
}
