/*
 * Finds capture sequences on disk and removes some broken or empty folders while doing so. A
 * sequence directory is one that is not hidden and holds at least one GPX file and at least one
 * image. getSequences walks directory trees with isSequenceDir, and readSequence prunes the folder
 * with checkForDeletion before building a MAPSequence and counting its images. Also holds a dotted
 * version-string comparison.
 */
package com.brisaria.sdk.internal.utils;

import android.annotation.SuppressLint;

import com.brisaria.sdk.filemanager.MAPFileManager;
import com.brisaria.sdk.internal.filemanager.FileUtils;
import com.brisaria.sdk.logger.MAPSdkLogger;
import com.brisaria.sdk.sequence.MAPSequence;
import com.brisaria.sdk.util.MAPSequenceGetterObserver;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint({"AndroidLint", "BadImport-AlertDialog", "BadImport-BadHttpURLConnection", "ExifInterface", "CatchGeneralException", "BadMethodUse-java.io.File.getAbsolutePath", "BadImport-BadHttpURLConnection", "StringFormatUse"})
public class Utils {
    private static final String TAG = "Utils";

    // When dir itself is a sequence, only it is returned and its subdirectories are not searched.
    // Otherwise each child that is a sequence is read, and other directories are searched
    // recursively. The result is in listing order and is not sorted.
    public static List<MAPSequence> getSequences(File dir) {
        List<MAPSequence> result = new ArrayList();
        if (isSequenceDir(dir)) {
            result.addAll(readSequence(dir));
        } else {
            File[] files = dir.listFiles();
            // listFiles returns null when dir is not a directory or cannot be read, so an empty
            // list is returned.
            if (files == null) {
                return result;
            }
            for (File f : files) {
                if (isSequenceDir(f)) {
                    result.addAll(readSequence(f));
                } else if (f.isDirectory()) {
                    result.addAll(getSequences(f));
                }
            }
        }
        return result;
    }

    // A folder with GPX files but no images is deleted with everything under it. Otherwise each
    // child entry is handed to MAPFileManager.checkAndDeleteBrokenSequences.
    public static void checkAndDeleteBrokenSequences(File dir) {
        if (dir != null && !dir.isFile() && dir.exists() && !dir.getName().startsWith(".")) {
            String[] filesGPX = dir.list(MAPFileManager.FILTER_GPX);
            String[] filesImages = dir.list(MAPFileManager.FILTER_IMAGES);
            boolean gpx = false;
            boolean images = false;
            if (filesGPX != null && filesGPX.length > 0) {
                gpx = true;
            }
            if (filesImages != null && filesImages.length > 0) {
                images = true;
            }
            if (gpx && !images) {
                MAPSdkLogger.d(TAG, "Broken sequence (GPX but without images) " + dir.getName());
                FileUtils.cascadingDelete(dir);
                return;
            }
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                if (dir.isDirectory()) {
                    MAPFileManager.checkAndDeleteBrokenSequences(f);
                }
            }
        }
    }

    // checkForDeletion may delete dir first. The later list calls then return null and no sequence
    // is produced. A MAPSequence that reports zero images has its folder deleted instead of being
    // returned.
    private static List<MAPSequence> readSequence(File dir) {
        List<MAPSequence> result = new ArrayList();
        if (!isSequenceDir(dir)) {
            return result;
        }
        checkForDeletion(dir);
        String[] filesGPX = dir.list(MAPFileManager.FILTER_GPX);
        String[] filesImages = dir.list(MAPFileManager.FILTER_IMAGES);
        if ((filesGPX != null && filesGPX.length > 0) || (filesImages != null && filesImages.length > 0)) {
            MAPSequence currentSequence = new MAPSequence(new File(dir.getAbsolutePath()));
            if (currentSequence.getImageCount() == 0) {
                FileUtils.cascadingDelete(dir);
            } else {
                result.add(currentSequence);
            }
        }
        return result;
    }

    // Null, missing, non-directory and dot-prefixed folders are rejected. A folder with GPX files
    // but no images is only logged here, not deleted.
    private static boolean isSequenceDir(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory() || dir.getName().startsWith(".")) {
            return false;
        }
        String[] filesGPX = dir.list(MAPFileManager.FILTER_GPX);
        String[] filesImages = dir.list(MAPFileManager.FILTER_IMAGES);
        boolean gpx = (filesGPX == null || filesGPX.length <= 0) ? false : true;
        boolean images = filesImages != null && filesImages.length > 0;
        if (gpx && !images) {
            MAPSdkLogger.d(TAG, "No images in the folder with GPX (broken sequence?): " + dir.getName());
        }
        return gpx && images;
    }

    // Sorts with MAPFileManager.SEQUENCE_COMPARATOR, then notifies the observer on the calling
    // thread before returning the same list.
    public static List<MAPSequence> getSequencesWithObserver(File dir, MAPSequenceGetterObserver sequenceGetterObserver) {
        List<MAPSequence> result = getSequences(dir);
        Collections.sort(result, MAPFileManager.SEQUENCE_COMPARATOR);
        sequenceGetterObserver.sequenceCountCompleted(result);
        return result;
    }

    // Deletes the folder when it has no subdirectories and is either empty or holds a single entry
    // ending in ".json". For example, a folder holding only "meta.json" is removed, but one
    // holding "meta.json" and "a.gpx" is kept.
    private static void checkForDeletion(File dir) {
        String[] filesList = dir.list();
        File[] dirList = dir.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory();
            }
        });
        if (filesList != null && dirList != null && dirList.length == 0 && (filesList.length == 0 || (filesList.length == 1 && filesList[0].endsWith(".json")))) {
            FileUtils.cascadingDelete(dir);
        }
    }

    // Removes every "v", splits on dots and compares the numbers field by field. When the shared
    // fields are equal, the version with fewer fields is lower. For example, "v1.2" vs "1.2.0"
    // gives true, and "1.10" vs "1.9" gives false because 10 > 9. A non-numeric field throws
    // NumberFormatException.
    public static boolean lessThan(String v1String, String v2String) {
        String[] v1Nums = v1String.replace("v", "").split("\\.");
        String[] v2Nums = v2String.replace("v", "").split("\\.");
        for (int i = 0; i < Math.min(v1Nums.length, v2Nums.length); i++) {
            Integer v1 = Integer.valueOf(Integer.parseInt(v1Nums[i]));
            Integer v2 = Integer.valueOf(Integer.parseInt(v2Nums[i]));
            if (!v1.equals(v2)) {
                return v1.intValue() < v2.intValue();
            }
        }
        if (v1Nums.length >= v2Nums.length) {
            return false;
        }
        return true;
    }
}
