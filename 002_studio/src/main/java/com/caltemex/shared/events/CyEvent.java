package com.caltemex.shared.events;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Something that happens and that listeners are told about.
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

    /**
     * Tells every listener that the event happened.
     *
     * @param sender the object raising the event
     * @param args the event data
     */
    public void raise(Object sender, T args) {
        final List<BiConsumer<Object, ? super T>> handlers;
        synchronized (this) {
            handlers = new ArrayList<>(mListeners.values());
        }
        for (BiConsumer<Object, ? super T> handler : handlers) {
            handler.accept(sender, args);
        }
    }
}
