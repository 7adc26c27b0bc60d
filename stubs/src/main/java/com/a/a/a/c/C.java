// Stand-in for the translation engine: file utilities.
package com.a.a.a.c;

import com.a.a.a.b.i;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

public class C {

    /** Deletes a file or a directory tree, quietly. */
    public static void b(File file) {
        FileUtils.deleteQuietly(file);
    }

    /** Reads the whole file. */
    public static byte[] h(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new i("Failed to read " + file, e);
        }
    }

    /** Creates the directory and its parents. */
    public static void i(File directory) {
        directory.mkdirs();
    }
}
