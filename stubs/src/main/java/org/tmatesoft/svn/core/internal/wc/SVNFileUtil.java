// Stand-in for the SVN client library: file helpers.
package org.tmatesoft.svn.core.internal.wc;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.tmatesoft.svn.core.SVNException;

public class SVNFileUtil {

    public static final OutputStream DUMMY_OUT = OutputStream.nullOutputStream();

    /** Creates the parent directories first. */
    public static OutputStream openFileForWriting(File file, boolean append) throws SVNException {
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            return new BufferedOutputStream(new FileOutputStream(file, append));
        } catch (IOException e) {
            throw new SVNException("Cannot write to '" + file + "': " + e.getMessage(), e);
        }
    }

    public static void closeFile(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String readFile(File file) throws SVNException {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SVNException("Cannot read from '" + file + "': " + e.getMessage(), e);
        }
    }
}
