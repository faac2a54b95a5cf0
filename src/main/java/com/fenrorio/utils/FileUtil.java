/*
 * File helpers: an existence check that rejects null, empty, missing and directory paths, and a
 * whole-file UTF-8 read that logs and returns "" on any failure.
 */
package com.fenrorio.utils;

import com.fenrorio.log.FenroRioLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileUtil {
    private static final String TAG = "FileUtil";

    private FileUtil() {
    }

    public static boolean isFileExist(String path) {
        return path != null && path.length() != 0 && new File(path).isFile();
    }

    /**
     * Returns "" when the file cannot be read.
     */
    public static String getContentFromFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            FenroRioLog.error(TAG, "read file failed, path: " + path + ", e: " + e);
            return "";
        }
    }
}
