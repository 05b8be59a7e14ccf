/*
 * Appends log messages to one file, one time-stamped line each. The path is chosen once, when the
 * single instance is built: a folder under the user's home, or one under the temporary folder when
 * that fails. The file is opened on the first write and then kept open in append mode. Both log
 * methods end in one synchronized write, so lines from different threads do not interleave.
 */
package com.caltemex.shared;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The default {@link ICyLogger}: appends one line per message to the product's log file.
 */
final class CyFileLogger implements ICyLogger {

    /** The single instance. */
    static final CyFileLogger INSTANCE = new CyFileLogger();

    @CyConst
    private static final DateTimeFormatter TIME_FORMAT =
        DateTimeFormatter.ofPattern(CySharedResources.verbatim("yyyy-MM-dd HH:mm:ss.SSS"));

    @CyConst
    private final Path mPath;

    private Writer mWriter;

    private CyFileLogger() {
        mPath = choosePath();
    }

    /**
     * Takes the log folder under the user's home, or under the temporary folder when the home
     * folder cannot be written.
     */
    private static Path choosePath() {
        final Path logDir = Paths.get(System.getProperty(CySharedResources.verbatim("user.home")),
            CySharedResources.verbatim(".caltemex"), CySharedResources.verbatim("studio"),
            CySharedResources.verbatim("logs"));
        Path dir;
        try {
            // createDirectories also succeeds when the folder already exists, so later runs reuse
            // it; a folder that exists but cannot be written falls back too.
            dir = Files.createDirectories(logDir);
            if (!Files.isWritable(dir)) {
                dir = null;
            }
        } catch (IOException | RuntimeException e) {
            dir = null;
        }
        // The fallback folder is not created here but on the first write; its name includes the
        // user name, so users sharing a temporary folder get separate folders.
        if (dir == null) {
            dir = Paths.get(System.getProperty(CySharedResources.verbatim("java.io.tmpdir")),
                CySharedResources.verbatim("caltemex-%1$s",
                    System.getProperty(CySharedResources.verbatim("user.name"))),
                CySharedResources.verbatim("studio"), CySharedResources.verbatim("logs"));
        }
        return dir.resolve(CySharedResources.verbatim("studio.log"));
    }

    /** @return the log file */
    Path getPath() {
        return mPath;
    }

    @Override
    public void log(Level level, String format, Object... args) {
        write(level, CySharedResources.format(format, args));
    }

    @Override
    public void log(Level level, Throwable t) {
        final StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        // trim drops the trace's trailing line break, since the line format ends the line itself.
        write(level, trace.toString().trim());
    }

    /**
     * Appends a time-stamped line; if the file cannot be written, the line goes to stderr.
     */
    private synchronized void write(Level level, String message) {
        // %2$-7s pads the level to seven characters so messages line up: WARNING fills the width,
        // INFO gets three trailing spaces.
        final String line = CySharedResources.verbatim("%1$s %2$-7s [%3$s] %4$s%n",
            LocalDateTime.now().format(TIME_FORMAT), level, Thread.currentThread().getName(), message);
        try {
            // If opening fails, mWriter stays null and the next message tries again; once open,
            // the writer is never replaced.
            if (mWriter == null) {
                Files.createDirectories(mPath.getParent());
                mWriter = Files.newBufferedWriter(mPath, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            mWriter.write(line);
            mWriter.flush();
        } catch (IOException e) {
            // The line already ends with %n, so print rather than println keeps it to one line on
            // stderr.
            System.err.print(line);
        }
    }
}
