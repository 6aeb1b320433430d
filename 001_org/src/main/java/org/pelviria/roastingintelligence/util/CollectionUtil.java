package org.pelviria.roastingintelligence.util;

import com.pelviria.util.Collect;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;

/**
 * Collection helpers for model objects and curves.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Returns the key nearest to time that is at most maxDistance away, or null; a tie goes to the
     * earlier key.
     */
    public static Long getProximateKey(SortedMap<Long, ?> values, long time, long maxDistance) {
        return Collect.proximate(values, time, maxDistance);
    }

    /**
     * Maps model objects by their id (getId()), keeping the order of the collection. A later object
     * with the same id replaces the earlier one.
     */
    public static <T> Map<Long, T> toMap(Collection<T> items) {
        final Map<Long, T> map = new LinkedHashMap<Long, T>();
        for (T item : items) {
            try {
                final Method getId = item.getClass().getMethod("getId");
                map.put((Long) getId.invoke(item), item);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("No id on " + item, ex);
            }
        }
        return map;
    }
}
