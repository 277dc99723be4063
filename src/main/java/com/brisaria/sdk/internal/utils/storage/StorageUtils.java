/*
 * Parses capture timestamps from image file names. The File overload passes only the name, without
 * its directory, to the String overload, which delegates to the caller's formatter.
 */
package com.brisaria.sdk.internal.utils.storage;

import android.annotation.SuppressLint;

import androidx.annotation.Nullable;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provides helpful storage utility functions.
 *
 */

@SuppressLint({"AndroidLint", "BadMethodUse-java.lang.System.currentTimeMillis", "CatchGeneralException", "BadMethodUse-java.io.File.getAbsolutePath", "StringFormatUse"})
public class StorageUtils {

    public static String captureDateFormatString = "yyyy_MM_dd_HH_mm_ss_SSS_Z";
    public static String captureEXIFDateFormatString = "yyyy_MM_dd_HH_mm_ss_SSS";

    private StorageUtils() {
    }

    @Nullable
    public static Date getImageCreatedDate(File file, SimpleDateFormat formatter) throws
            ParseException {
        return getImageCreatedDate(file.getName(), formatter);
    }

    @Nullable
    public static Date getImageCreatedDate(String fileName, SimpleDateFormat formatter) throws
            ParseException {
        // The name must begin with text matching the formatter's pattern, or ParseException is
        // thrown; trailing text such as an extension is ignored.
        return formatter.parse(fileName);
    }
}
