// Stand-in for the core library that the engine's logging calls: where its debug output goes.
package com.base.core.lib.util;

/**
 * Holds the sink that the core library's debug output goes to.
 */
public final class DebugLog {

  private static volatile LogSink logger;

  private DebugLog() {
  }

  public static void setLogger(LogSink sink) {
    logger = sink;
  }

}
