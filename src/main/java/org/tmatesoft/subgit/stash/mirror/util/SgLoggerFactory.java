package org.tmatesoft.subgit.stash.mirror.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import com.atlassian.bitbucket.server.ApplicationPropertiesService;

import java.io.File;

import org.slf4j.Logger;

/**
 * Hands out one logger per name, each writing to NAME.log under HOME/log/svnmirror. The loggers
 * live in a logback context of their own, so the host's logging setup is left alone; the level
 * applies to all of them.
 */
public class SgLoggerFactory {

    private final File logsDirectory;
    private final LoggerContext context;

    public SgLoggerFactory(ApplicationPropertiesService applicationPropertiesService) {
        this.logsDirectory = new File(applicationPropertiesService.getHomeDir(), "log/svnmirror");
        this.context = new LoggerContext();
        this.context.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.INFO);
        this.context.start();
    }

    /**
     * The file appender is attached on the first call for a name.
     */
    public synchronized Logger getLogger(String name) {
        ch.qos.logback.classic.Logger logger = context.getLogger(name);
        if (logger.getAppender(name) == null) {
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(context);
            encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %msg%n%ex");
            encoder.start();

            FileAppender<ILoggingEvent> appender = new FileAppender<>();
            appender.setContext(context);
            appender.setName(name);
            appender.setFile(new File(logsDirectory, name + ".log").getPath());
            appender.setEncoder(encoder);
            appender.start();

            logger.addAppender(appender);
            logger.setAdditive(false);
        }
        return logger;
    }

    public void setLogLevel(Level level) {
        context.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(level);
    }

    /**
     * Stops the appenders and closes the files; loggers handed out log nothing afterwards.
     */
    public void shutdown() {
        context.stop();
    }
}
