package com.caltemex.shared;

/**
 * An {@link AutoCloseable} whose {@link #close()} throws no checked exception.
 */
public interface ICySafeClosable extends AutoCloseable {

    /**
     * Releases what this object holds.
     */
    @Override
    void close();
}
