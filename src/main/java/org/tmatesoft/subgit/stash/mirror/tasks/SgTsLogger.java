/*
 * Adapts SubgitLogger to an SLF4J Logger. Every level goes to delegate.info, the message is built
 * with SgTextUtil, and an error adds a second info entry carrying the throwable. Initialization,
 * closing, log deletion and log files are all left empty, and the file-related methods return
 * null.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import java.io.File;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;
import org.tmatesoft.translator.logging.SubgitLogger;

public class SgTsLogger extends SubgitLogger {

    private final Logger delegate;

    public SgTsLogger(String className, Logger delegate) {
        super(className);
        this.delegate = delegate;
    }

    /**
     * The level is ignored. A null pattern logs "<null>", and null args log the pattern without
     * formatting.
     */
    protected void log(@NotNull Level level, Throwable error, @Nullable String msgPattern, Object... args) {
        String msg;
        if (msgPattern != null && args != null) {
            msg = SgTextUtil.formatString(msgPattern, args);
        } else if (msgPattern != null) {
            msg = msgPattern;
        } else {
            msg = "<null>";
        }
        delegate.info(msg);
        if (error != null) {
            // The stack trace is passed to the delegate, and an error with no message is logged as
            // "<null>".
            delegate.info(error.getMessage() != null ? error.getMessage() : "<null>", error);
        }
    }

    @Override
    protected void init(String s) {
    }

    @Override
    public void close() {
    }

    @Override
    public void deleteLogs() {
    }

    @Nullable
    @Override
    public File getLogsDirectory() {
        // No log directory exists, so callers always get null, and archiveLogs also returns null.
        return null;
    }

    @Nullable
    @Override
    public File archiveLogs(@NotNull File dst, String password) {
        return null;
    }
}
