/*
 * A single shared adapter implements the debug-logging interfaces of several libraries and
 * forwards their output to the calling thread's SubgitLogger, always at INFO. Each call looks up
 * the logger again, so output goes to whatever instance the current thread holds, created on
 * demand. The leveled log methods let library messages tagged FINE or finer through only when that
 * logger's own level is FINER or FINEST, and byte dumps only at FINEST.
 */
package org.tmatesoft.translator.logging;

import com.base.core.lib.util.LogSink;
import com.trilead.ssh2.DebugLogger;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNDebugLogAdapter;
import org.tmatesoft.svn.util.SVNLogType;

public class SvnLogAdapter extends SVNDebugLogAdapter implements LogSink, DebugLogger, ISVNDebugLog {

  /**
   * Created eagerly when the class loads, and installed into the libraries by SubgitLogger's
   * static initializer.
   */
  private static final SvnLogAdapter INSTANCE = new SvnLogAdapter();


  @NotNull
  public static SvnLogAdapter getInstance() {
    return INSTANCE;
  }


  @Override
  public void logMessage(@Nullable String message) {
    SubgitLogger.getLogger().info(message);
  }

  @Override
  public void logText(@Nullable String text) {
    SubgitLogger.getLogger().info(text);
  }

  public void logLine(@Nullable String line) {
    SubgitLogger.getLogger().info(line);
  }

  @Override
  public void logThrowable(@Nullable String message, @NotNull Throwable th) {
    SubgitLogger.getLogger().info(th, message);
  }

  public void logFinest(String message) {
    final SubgitLogger logger = SubgitLogger.getLogger();

    // The logger level is compared by identity, so only the FINEST or FINER constants pass; a
    // logger at FINE drops the message.
    if (logger.getLogLevel() == Level.FINEST || logger.getLogLevel() == Level.FINER) {
      logger.info(message);
    }
  }

  public void log(SVNLogType logType, Throwable th, Level logLevel) {
    final SubgitLogger logger = SubgitLogger.getLogger();
    if (logger.getLogLevel() == Level.FINEST || logger.getLogLevel() == Level.FINER) {
      logger.info(th);
    } else {
      // At other logger levels, messages tagged FINE, FINER or FINEST are dropped, and every other
      // level, including custom ones, is forwarded at INFO.
      if (logLevel != Level.FINE && logLevel != Level.FINER && logLevel != Level.FINEST) {
        logger.info(th);
      }
    }
  }

  public void log(SVNLogType logType, String message, Level logLevel) {
    final SubgitLogger logger = SubgitLogger.getLogger();
    if (logger.getLogLevel() == Level.FINEST || logger.getLogLevel() == Level.FINER) {
      logger.info(message);
    } else {
      if (logLevel != Level.FINE && logLevel != Level.FINER && logLevel != Level.FINEST) {
        logger.info(message);
      }
    }
  }

  public void log(SVNLogType logType, String message, byte[] data) {
    final SubgitLogger logger = SubgitLogger.getLogger();
    // Data dumps are forwarded only when the logger level is exactly FINEST.
    if (logger.getLogLevel() == Level.FINEST) {
      try {
        logger.info(message + "\n" + new String(data, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        // Falls back to the platform default charset if UTF-8 is reported unsupported.
        logger.info(message + "\n" + new String(data));
      }
    }
  }

  public void log(int level, String className, String message) {
    // Levels of 10 or lower are forwarded with the class name as a prefix; e.g. 5 passes and 20 is
    // dropped.
    if (level <= 10) {
      logMessage(className + " : " + message);
    }
  }

}
