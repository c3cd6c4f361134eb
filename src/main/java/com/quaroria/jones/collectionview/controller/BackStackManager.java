/*
 * Keeps a bounded, thread-safe history of visited collection elements with their article scroll
 * positions, returned last in, first out. Every public method synchronizes on the manager, so
 * pushes, pops and clears from different threads do not interleave.
 */
package com.quaroria.jones.collectionview.controller;

import com.quaroria.jones.model.ScrollPosition;
import com.quaroria.jones.model.joins.CollectionElement;

import java.util.Stack;

/**
 * This class maintains the collection stack / history for navigation.
 */

public class BackStackManager
{
    private Stack<BackStackEntry> _backStacks = new Stack<BackStackEntry>();

    public synchronized void pushToBackStack(CollectionElement element, ScrollPosition articlePosition)
    {
        // Trimming happens before the push, so the stack tops out at 27 entries. At 27, the oldest
        // entry at index 0 is dropped and the new one is added.
        if (_backStacks.size() > 26)
        {
            // This way we wont fill up and use too much memory over a long
            // session
            _backStacks.remove(0);
        }
        final BackStackEntry entry = new BackStackEntry(element, articlePosition);
        _backStacks.push(entry);
    }

    public synchronized BackStackEntry popFromBackStack()
    {
        if (!_backStacks.empty())
        {
            return _backStacks.pop();
        }
        // Returns null instead of throwing when the history is empty.
        return null;
    }

    public synchronized void clear()
    {
        _backStacks.clear();
    }

    public static class BackStackEntry
    {
        private final CollectionElement _element;
        private final ScrollPosition _articlePosition;

        public BackStackEntry(CollectionElement element, ScrollPosition articlePosition)
        {
            _element = element;
            _articlePosition = articlePosition;
        }

        public CollectionElement getElement()
        {
            return _element;
        }

        public ScrollPosition getArticlePosition()
        {
            return _articlePosition;
        }
    }
}
