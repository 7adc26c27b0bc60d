/*
 * Keeps log records in a linked list along with a running estimate of the memory they hold,
 * bounded by a capacity set at construction. append trims records from the tail before adding the
 * new one. sizeOfRecord builds each estimate from a fixed overhead, the raw message string and the
 * throwable's cause chain, using the nested sizeOf helpers. The list is package-visible and is
 * read and cleared directly by MemoryCacheHandler, so callers must provide the locking.
 */
package org.tmatesoft.translator.logging;

import java.util.LinkedList;
import java.util.logging.LogRecord;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RecordBuffer {

  /**
   * Head holds the oldest record and tail the newest; append adds at the tail and removeNewest
   * takes from it.
   */
  final LinkedList<LogRecord> records = new LinkedList<>();

  private final int capacity;

  /**
   * Estimated bytes held; it can be stale after the list is cleared externally.
   */
  private int size;


  RecordBuffer(final int capacity) {
    this.capacity = capacity;

    this.size = 0;
  }


  private int getCapacity() {
    return this.capacity;
  }

  private int getSize() {
    return this.size;
  }

  void append(LogRecord r) {
    if (records.isEmpty()) {
      size = 0; // MemoryCacheHandler.close() empties the list without this count
    }
    // The trim runs before the add, so the total can exceed capacity by the new record's estimate;
    // with capacity 524288 and size 524300, tail records go until size is at most 524288, and then
    // the new one is added.
    while (getSize() > getCapacity() && getSize() >= 1024) {
      removeNewest();
    }

    records.add(r);

    size = size + sizeOfRecord(r);
  }

  private void removeNewest() {
    final LogRecord r = records.removeLast();

    size = size - sizeOfRecord(r);
  }

  // Rough estimate of the memory held by a record
  private int sizeOfRecord(final @NotNull LogRecord record) {
    // Example: a record with message "abc" and no throwable counts 16 + (28 + 2*3) = 50.
    final int overhead = 8 + 8;

    final int message = sizeOfString(record.getMessage());

    // Uses the raw message pattern only; record parameters are not counted.
    return overhead + sizeOfChain(record.getThrown()) +
           message;
  }

  private int sizeOfChain(final @Nullable Throwable e) {
    if (e == null) {
      return 0;
    }

    int size = sizeOfThrowable(e);

    Throwable current = e.getCause();
    // Counts e plus at most 64 causes, so even a cyclic cause chain ends.
    final int limit = 64;
    int count = 0;
    while (count < limit && current != null) {
      size = size + sizeOfThrowable(current);

      current = current.getCause();

      count++;
    }

    return size;
  }

  private int sizeOfThrowable(final @NotNull Throwable e) {
    int size = 0;

    size = size + sizeOfString(e.getMessage());

    size = size + sizeOfStackTrace(e.getStackTrace());

    return size;
  }

  private int sizeOfStackTrace(final @Nullable StackTraceElement[] stackTrace) {
    int size = 0;

    if (stackTrace == null) {
      return size;
    }

    // Eight bytes for the array itself once it is non-null, even when empty.
    size = size + 8;

    for (int i = 0; i < stackTrace.length; i++) {
      StackTraceElement element = stackTrace[i];

      // Only the three strings of each frame are counted; line numbers add nothing.
      size = size +
             sizeOfString(element.getClassName()) +
             sizeOfString(element.getFileName()) +
             sizeOfString(element.getMethodName());
    }

    return size;
  }

  private int sizeOfString(final @Nullable String string) {
    if (string == null) {
      return 0;
    }

    final int overhead = 16 + 12;

    // Example: a 10-character string counts 28 + 20 = 48.
    return overhead + 2 * string.length();
  }

}
