/*
 * Gives each thread a logger facade over its own java.util.logging.Logger, whose name carries a
 * random UUID so no two instances share a delegate or its handlers. A new instance starts with a
 * memory cache that captures everything. configureConsoleLogger and configureFileLogger later
 * attach console or file handlers and replay the cache into them, so messages logged before
 * configuration still reach them. Handlers sit in a name-keyed map with one per name, and
 * setHandler keeps that map and the delegate in step. Every message goes through log() at INFO,
 * and the static initializer routes library debug output through SvnLogAdapter.
 */
package org.tmatesoft.translator.logging;

import com.base.core.lib.util.DebugLog;
import com.trilead.ssh2.log.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.translator.util.ProductInfo;

/**
 * Wraps {@link java.util.logging.Logger} and provides auxiliary methods to configure in-SubGit loggers
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class SubgitLogger {

  static {
    // Assign a debug logger that is just a wrapper around SubgitLogger to as many library loggers as possible
    final SvnLogAdapter logAdapter = SvnLogAdapter.getInstance();
    DebugLog.setLogger(logAdapter);
    SVNDebugLog.setDefaultLog(logAdapter);
    Logger.logger = logAdapter;
    Logger.enabled = true;
  }


  // Passed as the sole argument when the message is null; log() then emits an empty text and never
  // reads it.
  private static final byte[] EMPTY_ARRAY = new byte[0];

  // SimpleDateFormat pattern applied to the current time to form the archive name's last part.
  private static final String LOGFILE_NAME_SUFFIX = "yyyyMMdd-HHmmss";

  private static final String DEFAULT_LOGGER_NAME = "subgit";

  // Threads started after a logger is set inherit the same instance, because the default
  // childValue copies the parent's reference.
  private static final InheritableThreadLocal<SubgitLogger> threadLocalLogger = new InheritableThreadLocal<>();


  // The old instance's handlers are not closed; the next getLogger builds a fresh instance with a
  // new memory cache.
  public static synchronized void resetThreadLogger() {
    threadLocalLogger.set(null);
  }

  public static synchronized void configureConsoleLogger(final @Nullable String loggerName,
                                                         final @Nullable Level currentLevel) {
    // A null level becomes OFF, which blocks all delegate output, including the info lines below
    // and the cache.
    final Level level = currentLevel == null ? Level.OFF : currentLevel;
    final String name = loggerName == null ? DEFAULT_LOGGER_NAME : loggerName;

    final SubgitLogger logger = getLogger();

    logger.setLogLevel(level);

    final LogFormatter formatter = new LogFormatter(name);
    // Replacing the console handler detaches the previous one from the delegate without closing
    // it.
    final ConsoleLogHandler consoleHandler = new ConsoleLogHandler(level, formatter);
    logger.setConsoleHandler(consoleHandler);

    final MemoryCacheHandler memoryCacheHandler = logger.getMemoryCacheHandler();
    if (memoryCacheHandler != null) {
      // Passes every cached record, oldest first, to the console handler, and the cache keeps
      // collecting afterwards.
      memoryCacheHandler.replayRecords(consoleHandler);
    }

    logger.info("Initialized console logger, level: %s", level);
    logger.info(ProductInfo.getInstance().getDescription());
  }

  public static synchronized void configureFileLogger(final @NotNull String loggerName,
                                                      final @Nullable File logsDirectory,
                                                      final @Nullable Level currentLevel,
                                                      final boolean clearReplay,
                                                      final boolean clearLogs) {

    final Level level = currentLevel == null ? Level.OFF : currentLevel;
    // loggerName is marked non-null but still falls back to the default name.
    final String name = loggerName == null ? DEFAULT_LOGGER_NAME : loggerName;

    final SubgitLogger logger = getLogger();

    logger.setLogLevel(level);

    final LogFormatter formatter = new LogFormatter(name);

    final LogFileHandler fileHandler = new LogFileHandler(name, logsDirectory, level, formatter, clearLogs);
    // setFileHandler closes any previous file handler before it attaches this one.
    logger.setFileHandler(fileHandler);

    final MemoryCacheHandler memoryCacheHandler = logger.getMemoryCacheHandler();
    if (memoryCacheHandler != null) {
      memoryCacheHandler.replayRecords(fileHandler);
      // Once replayed, the cache is set to OFF, so publish drops all further records while it
      // keeps what it already holds.
      memoryCacheHandler.setLevel(Level.OFF);

      // With clearReplay, the cache is emptied and detached, so archiveLogs can only use the file
      // handler afterwards.
      if (clearReplay) {
        memoryCacheHandler.close();
        logger.removeMemoryCacheHandler();
      }
    }

    // Logged after the file handler is attached, so this line goes into the log file.
    logger.info("Initialized file logger, level: %s, logs directory is: '%s'.", level, logsDirectory);
    logger.info(ProductInfo.getInstance().getDescription());
  }

  public static synchronized void closeFileLogger() {
    final SubgitLogger logger = getLogger();

    logger.closeFileHandler();
  }

  // Uses get() rather than getLogger() so that no instance is created just to be disposed.
  public static synchronized void disposeLogger() {
    final SubgitLogger logger = threadLocalLogger.get();

    if (logger != null) {
      logger.close();
      threadLocalLogger.remove();
    }
  }

  @NotNull
  public static synchronized SubgitLogger getLogger() {
    SubgitLogger logger = threadLocalLogger.get();
    if (logger == null) {
      // A null name gives the delegate name prefix "subgit".
      logger = new SubgitLogger(null);
      threadLocalLogger.set(logger);
    }
    return logger;
  }

  public static synchronized void setLogger(final @NotNull SubgitLogger logger) {
    threadLocalLogger.set(logger);
  }


  private java.util.logging.Logger delegate;

  // Keys in use: "cache", "console" and "file".
  private final Map<String, Handler> handlers;

  protected SubgitLogger(final @Nullable String currentLoggerName) {
    final String loggerName = currentLoggerName == null ? DEFAULT_LOGGER_NAME : currentLoggerName;

    this.handlers = new HashMap<>();

    init(loggerName);
  }

  protected void init(final String loggerName) {
    // The random suffix makes LogManager return a new logger rather than one shared by name; level
    // ALL lets the cache see everything at first.
    this.delegate = java.util.logging.Logger.getLogger(loggerName + ":" + UUID.randomUUID().toString());
    // Keeps records away from the root logger's handlers, so only handlers attached here emit
    // them.
    getDelegate().setUseParentHandlers(false);
    getDelegate().setLevel(Level.ALL);

    final LogFormatter formatter = new LogFormatter(loggerName);
    setMemoryCacheHandler(new MemoryCacheHandler(Level.ALL, formatter));

    // At this point the line reaches only the memory cache, and it is replayed later.
    info("Initialized memory cache logger.");
    info(ProductInfo.getInstance().getDescription());
  }

  private java.util.logging.Logger getDelegate() {
    return this.delegate;
  }

  @NotNull
  public Level getLogLevel() {
    final java.util.logging.Logger logger = getDelegate();
    if (logger == null) {
      return Level.OFF;
    }

    // Walks up the parent chain until a logger with an explicit level is found; the delegate has
    // its level set in init, so normally no walk happens.
    java.util.logging.Logger current = logger;
    Level level = current.getLevel();
    while (level == null) {
      final java.util.logging.Logger parent = current.getParent();
      if (parent == null) {
        return Level.OFF;
      }

      level = parent.getLevel();

      current = parent;
    }

    return level;
  }

  public void setLogLevel(final @NotNull Level level) {
    final java.util.logging.Logger logger = getDelegate();
    if (logger != null) {
      getDelegate().setLevel(level);
    }
  }

  @Nullable
  private MemoryCacheHandler getMemoryCacheHandler() {
    return (MemoryCacheHandler) handlers.get(MemoryCacheHandler.NAME);
  }

  private void setMemoryCacheHandler(final @Nullable MemoryCacheHandler cacheHandler) {
    setHandler(MemoryCacheHandler.NAME, cacheHandler);
  }

  private void removeMemoryCacheHandler() {
    setMemoryCacheHandler(null);
  }

  private void setConsoleHandler(final @Nullable ConsoleLogHandler consoleHandler) {
    setHandler("console", consoleHandler);
  }

  @Nullable
  private LogFileHandler getFileHandler() {
    return (LogFileHandler) handlers.get("file");
  }

  private void setFileHandler(final @Nullable LogFileHandler logFileHandler) {
    final LogFileHandler currentHandler = getFileHandler();
    if (currentHandler != null) {
      currentHandler.close();
    }

    setHandler("file", logFileHandler);
  }

  // Returns the handler passed in; removeHandler ignores the null that put returns for a new name,
  // and passing null removes the map entry that put just stored.
  private Handler setHandler(final @NotNull String name, final @Nullable Handler handler) {
    if (getDelegate() == null) {
      return handler; // a subclass whose init() makes no delegate keeps no handlers
    }
    final Handler currentHandler = handlers.put(name, handler);
    getDelegate().removeHandler(currentHandler);

    if (handler != null) {
      getDelegate().addHandler(handler);
    } else {
      handlers.remove(name);
    }

    return handler;
  }

  @Nullable
  public File getLogsDirectory() {
    // Reads the file handler of the calling thread's logger, which may be a different instance
    // from this one.
    final LogFileHandler handler = getLogger().getFileHandler();
    if (handler == null) {
      return null;
    }

    return handler.getDirectory();
  }

  public void info(final @NotNull Throwable e) {
    info(e, e.getMessage());
  }

  // A non-null message is passed as an argument to "%s", so any '%' in it is not read as a format
  // directive.
  public void info(final @NotNull Throwable e, final @Nullable String message) {
    if (message == null) {
      // A null message makes log() emit an empty text with the throwable attached.
      info(e, null, new Object[] { EMPTY_ARRAY });
    } else {
      info(e, "%s", message);
    }
  }

  public void info(final @Nullable String message) {
    info("%s", message);
  }

  public void info(final @Nullable String message, final Object... arguments) {
    info(null, message, arguments);
  }

  public void info(final @Nullable Throwable e, final @Nullable String message, final Object... arguments) {
    log(Level.INFO, e, message, arguments);
  }

  protected void log(final @NotNull Level level, final @Nullable Throwable e, final @Nullable String message, final Object... arguments) {
    // The level check comes first, so nothing is formatted when the delegate's level blocks INFO.
    if (getDelegate().isLoggable(level)) {
      String formatted;
      if (message == null) {
        formatted = "";
      } else {
        try {
          formatted = String.format(message, arguments);
        } catch (Throwable ex) {
          // Called with a null message, so this recursion cannot fail again; e.g. "count %d" with
          // "x" logs the format exception, then "count %d [x]".
          log(Level.INFO, ex, null); // instead of propagating the exception log it and proceed

          formatted = message + " " + Arrays.toString(arguments);
        }
      }

      // The delegate hands the record to every attached handler, each of which applies its own
      // level.
      getDelegate().log(level, formatted, e);
    }
  }

  public void logSystemProperties() {
    // Longest key length, used to pad keys into a column; with keys "a" and "abc", "a" gets two
    // spaces before " : ".
    int size = 0;
    for (Object o : System.getProperties().keySet()) {
      size = Math.max(size, String.valueOf(o).length());
    }

    final StringBuilder builder = new StringBuilder();

    builder.append("System properties:").append('\n');

    for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
      final String key = String.valueOf(entry.getKey());
      final Object value = entry.getValue();

      builder.append(key);
      for (int i = 0; i < size - key.length(); i++) {
        builder.append(' ');
      }
      builder.append(" : ").append(value);
      builder.append('\n');
    }

    info(builder.toString());
  }

  public void logFileContent(final File file) {
    logFileContent(null, file);
  }

  public void logFileContent(String message, final File file) {
    // Normalizes the label to end in a colon: "Config" becomes "Config:", and null becomes an
    // empty label.
    if (message == null) {
      message = "";
    } else if (!message.endsWith(":")) {
      message = message + ":";
    }

    try {
      if (!file.exists()) {
        getLogger().info("%s file '%s' does not exist", message, file);
      } else {
        final String content = SVNFileUtil.readFile(file);

        // info(String) wraps the text in "%s", so '%' characters in the file content are not read
        // as format directives.
        getLogger().info(message + "\n" + content);
      }
    } catch (Throwable error) {
      getLogger().info(error, "%s failed to load file '%s'", message, file);
    }
  }

  private File getArchiveFile(final @NotNull File directory, @Nullable String prefix) {
    final SimpleDateFormat formatter = new SimpleDateFormat(LOGFILE_NAME_SUFFIX);
    final String suffix = formatter.format(new Date());

    if (prefix == null) {
      prefix = "bug";
    }

    // Example: a null prefix gives "<product name>-bug-<timestamp>.zip" inside the given
    // directory.
    final String archiveName = String.format("%s-%s-%s.zip", ProductInfo.getInstance().getProductName(), prefix, suffix);
    return new File(directory, archiveName);
  }

  @Nullable
  public File archiveLogs(final @NotNull File archiveDirectory, final @Nullable String archivePrefix) {
    final File archiveFile = getArchiveFile(archiveDirectory, archivePrefix);

    final File directory = archiveFile.getParentFile();
    // The result of mkdirs is not checked, only the directory's existence afterwards, so an
    // existing directory passes and null is returned only when it cannot be made.
    if (directory != null) {
      directory.mkdirs();
      if (!directory.exists()) {
        return null;
      }
    }

    // The file handler's archive takes precedence; the cache is written only when there is no file
    // handler, and the path is returned even if neither handler wrote anything.
    final LogFileHandler fileHandler = getFileHandler();
    if (fileHandler != null) {
      fileHandler.writeArchive(archiveFile);
    } else {
      final MemoryCacheHandler cacheHandler = getMemoryCacheHandler();
      if (cacheHandler != null) {
        cacheHandler.writeZipArchive(archiveFile);
      }
    }

    return archiveFile;
  }

  public void deleteLogs() {
    final LogFileHandler fileHandler = getFileHandler();
    if (fileHandler != null) {
      fileHandler.deleteFiles();
    }
  }

  private void closeFileHandler() {
    final LogFileHandler fileHandler = getFileHandler();
    if (fileHandler != null) {
      fileHandler.close();
    }

    // Detaches the handler from the delegate and removes its map entry.
    setFileHandler(null);
  }

  private void closeMemoryCacheHandler() {
    final MemoryCacheHandler handler = getMemoryCacheHandler();
    if (handler != null) {
      handler.close();
    }
  }

  // The file handler is closed first, then the cache is emptied, but the cache stays attached to
  // the delegate.
  public void close() {
    closeFileHandler();
    closeMemoryCacheHandler();
  }

}
