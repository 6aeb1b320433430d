package com.pelviria.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;

/**
 * Small helpers on collections and maps.
 */
public final class Collect {

    private Collect() {
    }

    /**
     * Returns the first element in iteration order, or null for an empty collection.
     */
    public static <T> T first(Collection<T> collection) {
        final Iterator<T> it = collection.iterator();
        return it.hasNext() ? it.next() : null;
    }

    /**
     * Returns the key nearest to the given key that is at most maxDistance away, or null if there
     * is none. When a lower and a higher key are equally near, the lower one wins.
     */
    public static Long proximate(SortedMap<Long, ?> map, long key, long maxDistance) {
        final SortedMap<Long, ?> head = map.headMap(key + 1);
        final SortedMap<Long, ?> tail = map.tailMap(key + 1);
        final Long lower = head.isEmpty() ? null : head.lastKey();
        final Long higher = tail.isEmpty() ? null : tail.firstKey();
        Long nearest = null;
        if (lower != null && key - lower <= maxDistance) {
            nearest = lower;
        }
        if (higher != null && higher - key <= maxDistance && (nearest == null || higher - key < key - nearest)) {
            nearest = higher;
        }
        return nearest;
    }
}
