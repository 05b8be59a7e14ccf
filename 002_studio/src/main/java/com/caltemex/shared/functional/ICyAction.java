package com.caltemex.shared.functional;

/**
 * An action without arguments.
 */
@FunctionalInterface
public interface ICyAction {

    /**
     * Performs the action.
     */
    void run();
}
