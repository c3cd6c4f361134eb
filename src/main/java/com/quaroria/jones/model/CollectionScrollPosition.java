/*
 * Records where a collection view is scrolled: a left and right index bounding the visible window,
 * a focus index and focus entity name, and the chunk and viewable elements at that point. The full
 * constructor requires a chunk and elements. The name-only constructor leaves the indices at 0 and
 * the chunk and elements null. Equality compares the indices and the focus name, not the chunk or
 * elements, and serialization keeps only the focus name.
 */
package com.quaroria.jones.model;

import android.annotation.SuppressLint;

import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class CollectionScrollPosition extends ScrollPosition {
    /**
     * Also written as the first value of the stream, and skipped on read.
     */
    private static final long serialVersionUID = 304L;

    private int _focusIndex = 0;
    private String _focusEntityName = null;

    private int _leftIndex = 0;
    private int _rightIndex = 0;

    private ISignalingPagedChunk _chunk;
    private List<CollectionElement> _viewableElements;

    public CollectionScrollPosition(int leftIndex, int rightIndex, int focusIndex,
                                    String focusEntityName, ISignalingPagedChunk chunk,
                                    List<CollectionElement> viewableElements) {
        super();

        if (chunk == null) {
            throw new IllegalArgumentException(
                    "Chunk must not be null. If we don't know the full position, use the other constructor.");
        }

        if (viewableElements == null) {
            throw new IllegalArgumentException(
                    "Viewable elements must not be null. If we don't know the full position, use the other constructor.");
        }

        _leftIndex = leftIndex;
        _rightIndex = rightIndex;

        _focusIndex = focusIndex;
        _focusEntityName = focusEntityName;
        _chunk = chunk;
        _viewableElements = viewableElements;
    }

    /**
     * Used when only the focused entity is known.
     */
    public CollectionScrollPosition(String focusEntity) {
        super();
        _focusEntityName = focusEntity;
    }

    public int getLeftIndex() {
        return _leftIndex;
    }

    public int getRightIndex() {
        return _rightIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    public String getFocusEntityName() {
        return _focusEntityName;
    }

    public ISignalingPagedChunk getChunk() {
        return _chunk;
    }

    public List<CollectionElement> getViewableElements() {
        return _viewableElements;
    }

    /**
     * Returns the position of the first viewable element whose content element has this name, or
     * -1 when the name is null or absent: for names a, b, c, asking for b gives 1. A non-null name
     * needs a position built with the full constructor, the only one that sets _viewableElements.
     */
    public int getViewablePosition(String entityName) {
        if (entityName != null) {
            int i = 0;
            for (CollectionElement e : _viewableElements) {
                if (entityName.equals(e.getContentElement().getName()))
                    return i;
                i++;
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || !(o instanceof CollectionScrollPosition)) {
            return false;
        } else {
            CollectionScrollPosition
                    casted = o instanceof CollectionScrollPosition ? (CollectionScrollPosition) o : null;
            return (casted == null) ? false : (casted._leftIndex == _leftIndex
                    && casted._rightIndex == _rightIndex && casted._focusIndex == _focusIndex && (casted._focusEntityName == _focusEntityName || (_focusEntityName != null && _focusEntityName
                    .equals(casted._focusEntityName))));
        }
    }

    /**
     * Like equals but without the focus index: positions with the same window and focus name match
     * even if their focus indices differ.
     */
    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition o) {
        if (o instanceof CollectionScrollPosition) {
            CollectionScrollPosition casted = (CollectionScrollPosition) o;

            return _leftIndex == casted._leftIndex
                    && _rightIndex == casted._rightIndex
                    && (casted._focusEntityName == _focusEntityName || (_focusEntityName != null && _focusEntityName
                    .equals(casted._focusEntityName)));
        }
        return false;
    }

    /**
     * Uses only the focus name, which equals also compares, so equal positions hash alike; a null
     * name gives -1.
     */
    public int hashCode() {
        return _focusEntityName == null ? -1 : _focusEntityName.hashCode();
    }

    /**
     * Writes only the id and the focus name, with null stored as an empty string.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(serialVersionUID);
        out.writeUTF(_focusEntityName == null ? "" : _focusEntityName);
    }

    /**
     * Reads the name back and turns an empty string into null, so a null name round-trips; the
     * indices come back as 0 and the chunk and elements as null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readLong(); // serial id, not used
        _focusEntityName = in.readUTF();

        if (Strings.isNullOrEmpty(_focusEntityName)) {
            _focusEntityName = null;
        }
    }

    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format(
                "%s: Left: %d, Right: %d, Focus: %d, Focus entity name: %s",
                getClass().getSimpleName(),
                _leftIndex, _rightIndex, _focusIndex, _focusEntityName);
    }
}
