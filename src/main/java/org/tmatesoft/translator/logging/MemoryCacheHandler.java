/*
 * Keeps log records in memory, bounded by an estimated byte budget, so that they can later be
 * replayed into another handler or written to a zip archive. publish filters each record against
 * this handler's level and appends it to a RecordBuffer. replayRecords hands the stored records,
 * oldest first, to any target handler. writeZipArchive builds a StreamHandler over a single zip
 * entry and reuses replayRecords to fill it. Every method that touches the shared list
 * synchronizes on the handler, because RecordBuffer has no locking of its own.
 */
package org.tmatesoft.translator.logging;

import com.base.core.lib.errors.RepositoryException;
import com.base.core.lib.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Holds log records in FIFO order and retains the oldest records when the maximum size is
 * reached.
 */
public class MemoryCacheHandler extends Handler {

  /**
   * Key under which SubgitLogger stores this handler in its name-keyed handler map.
   */
  public static final String NAME = "cache";

  private static final String LOG_FILE_NAME = "cached.log";

  private static final int KILOBYTE = 1024;

  /**
   * Budget of 524288 estimated bytes passed to RecordBuffer, not an exact heap measurement.
   */
  private static final int MAX_BUFFER_BYTES = 512 * KILOBYTE;

  private final RecordBuffer records;


  /**
   * The formatter set here is used only when writeZipArchive formats the cached records.
   */
  MemoryCacheHandler(@NotNull Level level, @NotNull Formatter formatter) {
    this.records = new RecordBuffer(MAX_BUFFER_BYTES);

    setLevel(level);
    setFormatter(formatter);

    // If UTF-8 cannot be set, the handler keeps a null encoding, which writeZipArchive copies and
    // StreamHandler then treats as the platform default.
    try {
      setEncoding("UTF-8");
    } catch (UnsupportedEncodingException | SecurityException ignore) {
      // ignore exception setting UTF-8 encoding
    }
  }


  @Override
  public synchronized void publish(@NotNull LogRecord record) {
    // Records below this handler's level are dropped before they count against the buffer budget.
    if (isLoggable(record)) {
      this.records.append(record);
    }
  }

  @Override
  public void flush() {
    // do nothing, the records are held in memory
  }

  @Override
  public synchronized void close() {
    // Empties only the list; RecordBuffer resets its size counter on the next append.
    this.records.records.clear();
  }

  synchronized void replayRecords(@NotNull Handler target) {
    // Iterates in insertion order and holds this handler's lock, so a concurrent publish cannot
    // change the list mid-iteration.
    for (Iterator<LogRecord> it = this.records.records.iterator(); it.hasNext(); ) {
      final LogRecord record = it.next();

      target.publish(record);
    }
  }

  synchronized void writeZipArchive(@NotNull File file) {
    OutputStream out = null;
    ZipOutputStream zipOut = null;
    StreamHandler target = null;

    try {
      out = IoUtil.openOutputStream(file, false);
      zipOut = new ZipOutputStream(out);
      zipOut.putNextEntry(new ZipEntry(LOG_FILE_NAME));

      // Level ALL makes the StreamHandler pass every replayed record, whatever level it was cached
      // at.
      target = new StreamHandler(zipOut, getFormatter());
      target.setEncoding(getEncoding());
      target.setLevel(Level.ALL);

      replayRecords(target);
      // Pushes the formatted bytes into the open entry before closeEntry finalizes it.
      target.flush();

      zipOut.closeEntry();
    } catch (RepositoryException ignore) {
      // ignore exceptions when writing log file
    } catch (IOException ignore) {
      // ignore exceptions when writing log file
    } finally {
      // Closing the StreamHandler flushes it and closes zipOut beneath it; the quiet closes below
      // cover failures that happen before target exists.
      if (target != null) {
        target.close();
      }

      IoUtil.closeQuietly(zipOut);
      IoUtil.closeQuietly(out);
    }
  }

}
