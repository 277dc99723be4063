package com.brisaria.sdk.internal.filemanager;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

    /**
     * Reads the whole file as UTF-8 text.
     */
    public String readStringFromFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Deletes a file, or a directory with everything under it. A null or missing file is ignored.
     */
    public static void cascadingDelete(@Nullable File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                cascadingDelete(child);
            }
        }
        file.delete();
    }

    /**
     * True when the path is an existing directory that this process may write into.
     */
    public static boolean canWriteDirectory(@Nullable File directory) {
        return directory != null && directory.isDirectory() && directory.canWrite();
    }
}
