package com.caltemex.shared;

/**
 * Two values.
 *
 * @param <T1> type of the first value
 * @param <T2> type of the second value
 */
@CyImmutable
public final class CyPair<T1, T2> {

    private final T1 mItem1;
    private final T2 mItem2;

    /**
     * @param item1 the first value
     * @param item2 the second value
     */
    public CyPair(T1 item1, T2 item2) {
        mItem1 = item1;
        mItem2 = item2;
    }

    /** @return the first value */
    public T1 getItem1() {
        return mItem1;
    }

    /** @return the second value */
    public T2 getItem2() {
        return mItem2;
    }
}
