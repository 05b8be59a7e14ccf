package com.caltemex.shared.functional;

/**
 * A function of one argument.
 *
 * @param <T> type of the argument
 * @param <R> type of the result
 */
@FunctionalInterface
public interface ICyFunc1<T, R> {

    /**
     * Applies the function.
     *
     * @param arg the argument
     * @return the result
     */
    R run(T arg);
}
