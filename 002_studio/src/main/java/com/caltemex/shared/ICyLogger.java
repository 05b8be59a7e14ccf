package com.caltemex.shared;

import java.nio.file.Path;

/**
 * Writes diagnostic messages. The default instance appends them to the product's log file.
 */
public interface ICyLogger {

    /**
     * Severity of a message.
     */
    enum Level {
        /** Detail for developers. */
        DEBUG,
        /** Normal progress. */
        INFO,
        /** Something unexpected that the product copes with. */
        WARNING,
        /** A failure. */
        ERROR
    }

    /**
     * Logs a message.
     *
     * @param level severity
     * @param format the message; a {@link String#format} pattern when {@code args} are given
     * @param args optional format arguments
     */
    void log(Level level, String format, Object... args);

    /**
     * Logs a throwable with its stack trace.
     *
     * @param level severity
     * @param t what was thrown
     */
    void log(Level level, Throwable t);

    /**
     * @return the logger that writes to the product's log file
     */
    static ICyLogger getDefaultInstance() {
        return CyFileLogger.INSTANCE;
    }

    /**
     * @return the file the default logger appends to: {@code ~/.caltemex/studio/logs/studio.log},
     *         or {@code <java.io.tmpdir>/caltemex-<user>/studio/logs/studio.log} when the home
     *         folder cannot be written
     */
    static Path getLogFilePath() {
        return CyFileLogger.INSTANCE.getPath();
    }
}
