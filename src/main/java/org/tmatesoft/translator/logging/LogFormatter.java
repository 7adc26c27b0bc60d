package org.tmatesoft.translator.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.jetbrains.annotations.NotNull;

/**
 * One line per record: local time to the millisecond, the logger name and the message, then the
 * stack trace of the thrown error, if any.
 */
public class LogFormatter extends Formatter {

  private final String name;

  public LogFormatter(@NotNull String name) {
    this.name = name;
  }

  @Override
  public String format(@NotNull LogRecord record) {
    final StringWriter text = new StringWriter();
    text.write(String.format("%1$tF %1$tT.%1$tL [%2$s] %3$s%n", record.getMillis(), name, formatMessage(record)));
    if (record.getThrown() != null) {
      record.getThrown().printStackTrace(new PrintWriter(text, true));
    }
    return text.toString();
  }

}
