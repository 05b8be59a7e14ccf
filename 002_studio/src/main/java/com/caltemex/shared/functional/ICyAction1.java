package com.caltemex.shared.functional;

/**
 * An action with one argument.
 *
 * @param <T> type of the argument
 */
@FunctionalInterface
public interface ICyAction1<T> {

    /**
     * Performs the action.
     *
     * @param arg the argument
     */
    void run(T arg);
}
