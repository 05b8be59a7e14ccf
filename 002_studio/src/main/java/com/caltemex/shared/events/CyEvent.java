package com.caltemex.shared.events;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Something that happens and that listeners register for.
 *
 * @param <T> type of the data passed to the listeners
 */
public class CyEvent<T extends CyEventArgs> {

    private final Map<Object, BiConsumer<Object, ? super T>> mListeners = new LinkedHashMap<>();

    /**
     * Registers a listener; an owner has one listener, a later one replaces it.
     *
     * @param owner the object the listener belongs to
     * @param handler called with the sender and the event data
     */
    public synchronized void addListener(Object owner, BiConsumer<Object, ? super T> handler) {
        mListeners.put(owner, handler);
    }
}
