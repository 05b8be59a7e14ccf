package com.caltemex.shared;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Objects shared by the whole product, one per key, created on first use and closed with the
 * state. Creation is re-entrant: a creator may itself ask for (and create) other keys. All access
 * holds this object's monitor, which the same thread may take again.
 */
public final class CySharedState implements ICySafeClosable {

    private static CySharedState sInstance;

    private final Map<String, Object> mValues = new LinkedHashMap<>();

    private CySharedState() {
    }

    /**
     * Creates a new state and makes it the current one.
     *
     * @return the new state
     */
    public static synchronized CySharedState create() {
        sInstance = new CySharedState();
        return sInstance;
    }

    /**
     * @return the current state; one is created if there is none yet
     */
    public static synchronized CySharedState getInstance() {
        return sInstance != null ? sInstance : create();
    }

    /**
     * @param key the key
     * @return the object stored under the key, or null
     */
    public synchronized Object get(String key) {
        return mValues.get(key);
    }

    /**
     * Returns the object stored under the key; if there is none, stores and returns what the
     * creator makes (nothing is stored when it makes null).
     *
     * @param key the key
     * @param creator makes the object; may call this state again
     * @return the stored object, or null
     */
    public synchronized Object getOrCreate(String key, Supplier<?> creator) {
        Object value = mValues.get(key);
        if (value == null) {
            value = creator.get();
            if (value != null) {
                // The creator may have stored this key itself; the first one stored stays.
                final Object earlier = mValues.putIfAbsent(key, value);
                value = earlier != null ? earlier : value;
            }
        }
        return value;
    }

    /**
     * Closes the stored objects that can be closed, newest first, and empties the state.
     */
    @Override
    public synchronized void close() {
        final List<Object> values = new ArrayList<>(mValues.values());
        mValues.clear();
        for (int i = values.size() - 1; i >= 0; i--) {
            if (values.get(i) instanceof AutoCloseable closable) {
                try {
                    closable.close();
                } catch (Exception e) {
                    ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, e);
                }
            }
        }
        synchronized (CySharedState.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
