/*
 * Checks whether a file can be read, either by opening it or, when a system property allows, by
 * asking the file system.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SgFileUtil {

    public static boolean isFileExistsAndReadable(File file) {
        if (file == null) {
            return false;
        }

        // Boolean.getBoolean is true only when this system property is "true"; existence and read
        // permission are then checked without opening the file.
        if (Boolean.getBoolean("org.tmatesoft.subgit.unsafeExists")) {
            return file.exists() && file.canRead();
        }

        // Opening and closing the stream shows the file is readable; a missing, unreadable or
        // directory path throws and yields false.
        try (InputStream is = new FileInputStream(file)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
