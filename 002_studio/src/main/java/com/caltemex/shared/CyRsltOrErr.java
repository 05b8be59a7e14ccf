package com.caltemex.shared;

import com.caltemex.shared.functional.ICyFunc1;

/**
 * Either the value an operation produced or the error it met.
 *
 * @param <T> type of the value
 */
@CyImmutable
public final class CyRsltOrErr<T> {

    private final T mValue;
    private final CyErr mError;

    /**
     * Creates a result holding a value.
     *
     * @param value the value
     */
    public CyRsltOrErr(T value) {
        mValue = value;
        mError = CyErr.OK;
    }

    /**
     * Creates a result holding an error.
     *
     * @param error the error
     */
    public CyRsltOrErr(CyErr error) {
        mValue = null;
        mError = error;
    }

    /** @return the value; null when this holds an error */
    public T getValue() {
        return mValue;
    }

    /** @return the error, or {@link CyErr#OK} when this holds a value */
    public CyErr getError() {
        return mError;
    }

    /** @return true when this holds a value */
    public boolean isOk() {
        return mError.isOk();
    }

    /** @return true when this holds an error */
    public boolean isNotOk() {
        return mError.isNotOk();
    }

    /**
     * Converts the value; an error is passed on unchanged.
     *
     * @param <R> type of the converted value
     * @param converter applied to the value
     * @return the converted value or this error
     */
    public <R> CyRsltOrErr<R> transform(ICyFunc1<T, R> converter) {
        return isOk() ? new CyRsltOrErr<R>(converter.run(mValue)) : new CyRsltOrErr<R>(mError);
    }

    /** @return the value as text, or the error message */
    @Override
    public String toString() {
        return isOk() ? String.valueOf(mValue) : mError.toString();
    }
}
