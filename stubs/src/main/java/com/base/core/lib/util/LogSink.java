// Stand-in for the core library that the engine's logging calls: a receiver of its debug output.
package com.base.core.lib.util;

/**
 * Receives the core library's debug output.
 */
public interface LogSink {

  void logMessage(String message);

  void logText(String text);

  void logThrowable(String message, Throwable th);

}
