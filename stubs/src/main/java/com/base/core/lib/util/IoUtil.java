// Stand-in for the core library that the engine's logging calls: file and stream helpers.
package com.base.core.lib.util;

import com.base.core.lib.errors.RepositoryException;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class IoUtil {

  private IoUtil() {
  }

  /**
   * Creates the missing parent directories first.
   */
  public static OutputStream openOutputStream(File file, boolean append) throws RepositoryException {
    try {
      final File parent = file.getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
      return new BufferedOutputStream(new FileOutputStream(file, append));
    } catch (IOException e) {
      throw new RepositoryException("Cannot write to '" + file + "'", e);
    }
  }

  /**
   * Null-safe; a failure to close is ignored.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException ignore) {
        // ignore
      }
    }
  }

}
