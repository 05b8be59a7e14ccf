package com.caltemex.shared.events;

/**
 * Data passed with a {@link CyEvent}; this base carries none.
 */
public class CyEventArgs {

    /**
     * Creates arguments without data.
     */
    public CyEventArgs() {
        super();
    }
}
