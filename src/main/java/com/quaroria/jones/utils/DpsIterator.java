package com.quaroria.jones.utils;

import java.util.Iterator;
import java.util.List;

/**
 * Iterator for List objects
 * 
 * 
 * @param <T>
 *            The type parameter for the list object
 */
public class DpsIterator<T> implements Iterator<T> {
    /**
     * With first and last at 5 in a 10 item list, low-first visits 5, 4, 6, 3, 7 and high-first
     * visits 5, 6, 4, 7, 3.
     */
    public enum TraversalType {
        /**
         * Outward traversal starting with the items with a high list index
         */
        OUTWARD_HIGH_INDEX_FIRST,

        /**
         * Outward traversal starting with the items with a low list index
         */
        OUTWARD_LOW_INDEX_FIRST
    }

    private final List<T> _list;

    private int _currentIndex = 0;

    /**
     * Edges of the visited range: the backward counter moves down from the first index, the
     * forward counter up from the last.
     */
    private int _backwardCounter = 0;
    private int _forwardCounter = 0;

    private final TraversalType _traversalType;
    private final boolean _wrapsAround;

    private final int _firstInitialIndex;
    private final int _lastInitialIndex;

    /**
     * Counts outward steps; its parity picks the side, and once it reaches the number of items
     * outside the initial range the iteration ends.
     */
    private int _numIterations = 0;

    /**
     * @param list
     *            The list from which to iterate through the items
     * @param firstInitialIndex
     *            The index of the first item to start iterating at
     * @param lastInitialIndex
     *            The index of the last item to start iterating at
     * @param traversalType
     *            The type of traversal to perform
     * @param wrapsAround
     *            Whether or not the iteration will wrap around to the start
     *            from the end of the list
     */
    private DpsIterator(List<T> list, int firstInitialIndex,
            int lastInitialIndex, TraversalType traversalType,
            boolean wrapsAround) {
        if (list == null) {
            throw new IllegalArgumentException("List must not be null");
        }
        // An empty list skips the index checks; hasNext() is then false straight away, so next()
        // is never reached legitimately.
        if (!list.isEmpty()) {
            if (firstInitialIndex < 0 || firstInitialIndex >= list.size()) {
                throw new IllegalArgumentException("First index "
                        + firstInitialIndex
                        + " is not contained within the list size "
                        + list.size());
            }
            if (lastInitialIndex < 0 || lastInitialIndex >= list.size()) {
                throw new IllegalArgumentException("Last index "
                        + lastInitialIndex
                        + " is not contained within the list size "
                        + list.size());
            }
            if (lastInitialIndex < firstInitialIndex) {
                throw new IllegalArgumentException("Last index "
                        + lastInitialIndex
                        + " must be greater than or equal to first index "
                        + firstInitialIndex);
            }
        }
        _firstInitialIndex = firstInitialIndex;
        _lastInitialIndex = lastInitialIndex;
        _list = list;
        // The inclusive range first..last is visited in order before any outward steps begin.
        _currentIndex = _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;
        _traversalType = traversalType;
        _wrapsAround = wrapsAround;
    }

    /**
     * @param list
     *            The list from which to iterate through the items
     * @param initialIndex
     *            The index to start iterating at
     * @param traversalType
     *            The type of traversal to perform
     * @param wrapsAround
     *            Whether or not the iteration will wrap around to the start
     *            from the end of the list
     */
    public DpsIterator(List<T> list, int initialIndex,
            TraversalType traversalType, boolean wrapsAround) {
        this(list, initialIndex, initialIndex, traversalType, wrapsAround);
    }

    @Override
    public boolean hasNext() {
        // next() sets the index to -1 to end the iteration, which this bound check catches.
        return (_currentIndex >= 0 && _currentIndex < _list.size());
    }

    @Override
    public T next() {
        T next = _list.get(_currentIndex);
        // Inside the initial range the index simply advances; the outward pattern starts once the
        // last index is reached.
        if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex) {
            _currentIndex++;
        } else {
            switch (_traversalType) {
                case OUTWARD_LOW_INDEX_FIRST:
                case OUTWARD_HIGH_INDEX_FIRST:
                    // Stops after one outward step per item outside the initial range, so every
                    // index is visited once. With a size of 3 and one initial index that allows 2
                    // outward steps.
                    _currentIndex = _numIterations >= _list.size()
                            - (_lastInitialIndex - _firstInitialIndex + 1) ? -1 : getNextIndex();
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        }
        return next;
    }

    private int getNextIndex() {
        int nextIndex;
        switch (_traversalType) {
            case OUTWARD_LOW_INDEX_FIRST:
                if (_numIterations++ % 2 == 0) {
                    nextIndex = --_backwardCounter;
                } else {
                    nextIndex = ++_forwardCounter;
                }
                break;
            case OUTWARD_HIGH_INDEX_FIRST:
                if (_numIterations++ % 2 == 0) {
                    nextIndex = ++_forwardCounter;
                } else {
                    nextIndex = --_backwardCounter;
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
        }
        // Without wrap-around, falling off one end switches to the other side instead, so the
        // iteration keeps returning in-range indices while either side has some left.
        if (nextIndex < 0) {
            if (_wrapsAround) {
                // With a size of 10, an index of -1 wraps to 9.
                nextIndex += _list.size();
            } else {
                nextIndex = ++_forwardCounter;
            }
        } else if (nextIndex >= _list.size()) {
            if (_wrapsAround) {
                nextIndex %= _list.size();
            } else {
                nextIndex = --_backwardCounter;
            }
        }
        return nextIndex;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    public int getIndexOfNextItem() {
        return hasNext() ? _currentIndex : -1;
    }
}
