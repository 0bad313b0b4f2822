/*
 * Checks whether anything, file or folder alike, exists at a path.
 */
package com.jalralin.utils;

import java.io.File;

public class FileUtils {

    /**
     * True when a file or folder exists at the path.
     */
    public static boolean isFileExists(String filePath) {
        return new File(filePath).exists();
    }
}
