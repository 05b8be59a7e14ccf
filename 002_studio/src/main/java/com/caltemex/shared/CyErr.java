package com.caltemex.shared;

import com.caltemex.shared.utils.CyStringUtils;

/**
 * The outcome of an operation: {@link #OK} or an error with a message.
 */
@CyImmutable
public final class CyErr {

    /** No error. */
    @CyConst
    public static final CyErr OK = new CyErr();

    private final boolean mOk;
    private final String mMessage;

    private CyErr() {
        mOk = true;
        mMessage = CyStringUtils.EMPTY;
    }

    /**
     * Creates an error.
     *
     * @param format the message; a {@link String#format} pattern when {@code args} are given
     * @param args optional format arguments
     */
    public CyErr(String format, Object... args) {
        this(null, format, args);
    }

    /**
     * Creates an error caused by a throwable; the message is expected to describe it (callers
     * pass its localized message among the arguments).
     *
     * @param cause what was thrown
     * @param format the message; a {@link String#format} pattern when {@code args} are given
     * @param args optional format arguments
     */
    public CyErr(Throwable cause, String format, Object... args) {
        mOk = false;
        mMessage = CySharedResources.format(format, args);
    }

    /** @return true for {@link #OK} */
    public boolean isOk() {
        return mOk;
    }

    /** @return true for an error */
    public boolean isNotOk() {
        return !mOk;
    }

    /** @return the error message; empty for {@link #OK} */
    public String getMessage() {
        return mMessage;
    }

    /** @return the error message, or "OK" */
    @Override
    public String toString() {
        return mOk ? CySharedResources.verbatim("OK") : mMessage;
    }
}
