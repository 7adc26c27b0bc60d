package org.tmatesoft.translator.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Writes records to the standard error stream, flushing after each. Closing only flushes, so the
 * stream stays open for the rest of the process.
 */
public class ConsoleLogHandler extends StreamHandler {

  ConsoleLogHandler(@NotNull Level level, @NotNull LogFormatter formatter) {
    super(System.err, formatter);
    setLevel(level);
  }

  @Override
  public synchronized void publish(LogRecord record) {
    super.publish(record);
    flush();
  }

  @Override
  public synchronized void close() {
    flush();
  }

}
