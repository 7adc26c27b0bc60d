package org.tmatesoft.translator.logging;

import com.base.core.lib.errors.RepositoryException;
import com.base.core.lib.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes records to NAME.log in the logs directory. Past MAX_FILE_SIZE characters the file is
 * rotated to NAME.1.log, NAME.1.log to NAME.2.log and so on, keeping MAX_FILES files. The file is
 * opened on the first record after construction, close or rotation. With no directory nothing is
 * written.
 */
public class LogFileHandler extends Handler {

  private static final long MAX_FILE_SIZE = 10L * 1024 * 1024;

  private static final int MAX_FILES = 5;

  private final String name;

  private final File directory;

  private Writer writer;

  private long size;


  LogFileHandler(@NotNull String name, @Nullable File directory, @NotNull Level level, @NotNull LogFormatter formatter,
                 boolean clearLogs) {
    this.name = name;
    this.directory = directory;

    setLevel(level);
    setFormatter(formatter);

    if (clearLogs) {
      deleteFiles();
    }
  }


  @Nullable
  File getDirectory() {
    return directory;
  }

  // Index 0 is the current file; the higher the index, the older the file.
  private File getFile(int index) {
    return new File(directory, index == 0 ? name + ".log" : name + "." + index + ".log");
  }

  @Override
  public synchronized void publish(@NotNull LogRecord record) {
    if (directory == null || !isLoggable(record)) {
      return;
    }

    try {
      if (writer == null) {
        final File file = getFile(0);
        size = file.length();
        writer = new OutputStreamWriter(IoUtil.openOutputStream(file, true), StandardCharsets.UTF_8);
      }

      final String text = getFormatter().format(record);
      writer.write(text);
      writer.flush();

      size += text.length();
      if (size > MAX_FILE_SIZE) {
        close();
        getFile(MAX_FILES - 1).delete();
        for (int i = MAX_FILES - 1; i > 0; i--) {
          getFile(i - 1).renameTo(getFile(i));
        }
      }
    } catch (RepositoryException | IOException e) {
      reportError(e.getMessage(), e, ErrorManager.WRITE_FAILURE);
    }
  }

  @Override
  public synchronized void flush() {
    if (writer != null) {
      try {
        writer.flush();
      } catch (IOException e) {
        reportError(e.getMessage(), e, ErrorManager.FLUSH_FAILURE);
      }
    }
  }

  /**
   * May be called more than once.
   */
  @Override
  public synchronized void close() {
    IoUtil.closeQuietly(writer);
    writer = null;
  }

  /**
   * Zips the log files, oldest first, each under its own name.
   */
  synchronized void writeArchive(@NotNull File archive) {
    flush();

    OutputStream out = null;
    try {
      out = IoUtil.openOutputStream(archive, false);
      final ZipOutputStream zipOut = new ZipOutputStream(out);
      out = zipOut;
      for (int i = MAX_FILES - 1; directory != null && i >= 0; i--) {
        final File file = getFile(i);
        if (file.isFile()) {
          zipOut.putNextEntry(new ZipEntry(file.getName()));
          Files.copy(file.toPath(), zipOut);
          zipOut.closeEntry();
        }
      }
    } catch (RepositoryException | IOException e) {
      reportError(e.getMessage(), e, ErrorManager.WRITE_FAILURE);
    } finally {
      IoUtil.closeQuietly(out);
    }
  }

  /**
   * Closes the current file first; logging afterwards starts a new one.
   */
  synchronized void deleteFiles() {
    close();
    for (int i = 0; directory != null && i < MAX_FILES; i++) {
      getFile(i).delete();
    }
  }

}
