package com.caltemex.shared;

import java.io.PrintStream;

/**
 * Writes messages meant for the user. The messages go to the streams handed over with
 * {@link #setConsoleOutput} (in the IDE: the ModusToolbox console); until then to
 * {@code System.out} (text, info) and {@code System.err} (warnings, errors). Every message is
 * also written to the {@link ICyLogger#getDefaultInstance() log}.
 */
public final class CyConsole {

    private static final CyConsole INSTANCE = new CyConsole();

    private static volatile PrintStream sOut;
    private static volatile PrintStream sInfo;
    private static volatile PrintStream sWarning;
    private static volatile PrintStream sError;

    private CyConsole() {
    }

    /**
     * @return the console
     */
    public static CyConsole getInstance() {
        return INSTANCE;
    }

    /**
     * Hands over the streams the messages are written to.
     *
     * @param out stream for plain text ({@link #writeLn})
     * @param info stream for information ({@link #writeInfoLn}, {@code INFO} and {@code DEBUG})
     * @param warning stream for warnings
     * @param error stream for errors
     */
    public static void setConsoleOutput(PrintStream out, PrintStream info, PrintStream warning,
        PrintStream error) {
        sOut = out;
        sInfo = info;
        sWarning = warning;
        sError = error;
    }

    /**
     * Writes a line on the stream of the given level.
     *
     * @param level severity; selects the stream
     * @param format the message; a {@link String#format} pattern when {@code args} are given
     * @param args optional format arguments
     */
    public void log(ICyLogger.Level level, String format, Object... args) {
        final PrintStream stream;
        switch (level) {
            case ERROR:
                stream = error();
                break;
            case WARNING:
                stream = warning();
                break;
            default:
                stream = info();
                break;
        }
        write(stream, level, true, format, args);
    }

    /**
     * Writes a line of plain text.
     *
     * @param format the text; a {@link String#format} pattern when {@code args} are given
     * @param args optional format arguments
     */
    public static void writeLn(String format, Object... args) {
        write(sOut != null ? sOut : System.out, ICyLogger.Level.INFO, true, format, args);
    }

    /**
     * Writes a line of information.
     *
     * @param format the text; a {@link String#format} pattern when {@code args} are given
     * @param args optional format arguments
     */
    public static void writeInfoLn(String format, Object... args) {
        write(info(), ICyLogger.Level.INFO, true, format, args);
    }

    /**
     * Writes a warning without ending the line.
     *
     * @param format the text; a {@link String#format} pattern when {@code args} are given
     * @param args optional format arguments
     */
    public static void writeWarning(String format, Object... args) {
        write(warning(), ICyLogger.Level.WARNING, false, format, args);
    }

    /**
     * Writes a warning line.
     *
     * @param format the text; a {@link String#format} pattern when {@code args} are given
     * @param args optional format arguments
     */
    public static void writeWarningLn(String format, Object... args) {
        write(warning(), ICyLogger.Level.WARNING, true, format, args);
    }

    /**
     * Writes an error without ending the line.
     *
     * @param format the text; a {@link String#format} pattern when {@code args} are given
     * @param args optional format arguments
     */
    public static void writeError(String format, Object... args) {
        write(error(), ICyLogger.Level.ERROR, false, format, args);
    }

    /**
     * Writes an error line.
     *
     * @param format the text; a {@link String#format} pattern when {@code args} are given
     * @param args optional format arguments
     */
    public static void writeErrorLn(String format, Object... args) {
        write(error(), ICyLogger.Level.ERROR, true, format, args);
    }

    private static PrintStream info() {
        return sInfo != null ? sInfo : System.out;
    }

    private static PrintStream warning() {
        return sWarning != null ? sWarning : System.err;
    }

    private static PrintStream error() {
        return sError != null ? sError : System.err;
    }

    private static void write(PrintStream stream, ICyLogger.Level level, boolean endLine,
        String format, Object... args) {
        final String text = CySharedResources.format(format, args);
        ICyLogger.getDefaultInstance().log(level, text);
        if (endLine) {
            stream.println(text);
        } else {
            stream.print(text);
        }
        stream.flush();
    }
}
