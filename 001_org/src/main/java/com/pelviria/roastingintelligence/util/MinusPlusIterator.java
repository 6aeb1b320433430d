package com.pelviria.roastingintelligence.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates offsets that move away from zero on both sides, minus first: -1, 1, -2, 2, ... down
 * to -max and up to max.
 */
public class MinusPlusIterator implements Iterator<Integer> {

    private final int _max;

    private int _current;

    public MinusPlusIterator(int max) {
        _max = max;
    }

    @Override
    public boolean hasNext() {
        return _current < _max;
    }

    @Override
    public Integer next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // 0 -> -1 -> 1 -> -2 -> 2 ...
        if (_current > 0) {
            _current = -(_current + 1);
        } else if (_current < 0) {
            _current = -_current;
        } else {
            _current = -1;
        }
        return _current;
    }
}
