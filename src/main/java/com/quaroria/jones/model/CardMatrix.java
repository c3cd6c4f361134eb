/*
 * Lays cards out on a grid with a fixed number of columns and adds rows downward as cards are
 * placed. canFit checks the cells a card's template covers, add fills them and records the card's
 * location and its position in insertion order, and notifyApplyDone later announces the newly
 * added cards on a signal. All grid state is guarded by the matrix's monitor. The paging index is
 * one shared object that callers change directly and that clear resets in place.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The browse page grid of a collection: a fixed number of columns and as many rows as the cards
 * need. A card covers width x height cells from its location; every covered cell returns it.
 * Cards keep the order they were added in, which is their adapter position.
 */
public class CardMatrix implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Static and read by a field initializer, so it must be injected before the first CardMatrix
     * is constructed.
     */
    @Inject static SignalFactory _signalFactory;

    /**
     * A cell of the matrix. The paging index handed out by getNextPagingIndex is changed in place
     * by the layout algorithm.
     */
    public static class MatrixIndex {
        public int row;
        public int column;

        public MatrixIndex(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    private final int _width;
    /**
     * One array of _width cells per row; a null cell is empty, and a card covering several cells
     * is stored in each of them.
     */
    private final List<Card[]> _rows = new ArrayList<>();
    private final List<Card> _cards = new ArrayList<>();
    /**
     * Maps each card to its position in _cards so getCardIndex needs no list search.
     */
    private final Map<Card, Integer> _cardIndexes = new HashMap<>();
    private final MatrixIndex _nextPagingIndex = new MatrixIndex(0, 0);
    /**
     * How many cards the last notifyApplyDone announced; only cards past this count are announced
     * next time.
     */
    private int _notifiedCount = 0;
    private final SignalFactory.SignalImpl<Integer> _cardsAddedSignal = _signalFactory.createSignal();

    public CardMatrix(int width) {
        _width = width;
    }

    public int getWidth() {
        return _width;
    }

    public synchronized int getHeight() {
        return _rows.size();
    }

    public synchronized int getCount() {
        return _cards.size();
    }

    public synchronized Card get(int index) {
        return _cards.get(index);
    }

    /**
     * The card covering the cell, or null for an empty cell or one outside the matrix.
     */
    public synchronized Card get(int row, int column) {
        if (row < 0 || row >= _rows.size() || column < 0 || column >= _width) {
            return null;
        }
        return _rows.get(row)[column];
    }

    /**
     * The adapter position of the card, or -1 if it is not in this matrix.
     */
    public synchronized int getCardIndex(Card card) {
        Integer index = _cardIndexes.get(card);
        return index == null ? -1 : index;
    }

    public MatrixIndex getNextPagingIndex() {
        // Returns the shared object itself, so changes one caller makes are what the next caller
        // sees.
        return _nextPagingIndex;
    }

    /**
     * True when every cell the card would cover from this location is inside the columns and free.
     */
    public synchronized boolean canFit(int row, int column, Card card) {
        int width = getCardWidth(card);
        int height = getCardHeight(card);
        // Rows past the end are not checked here: get returns null for them, so cells below the
        // last row count as free.
        if (row < 0 || column < 0 || column + width > _width) {
            return false;
        }
        for (int r = row; r < row + height; r++) {
            for (int c = column; c < column + width; c++) {
                if (get(r, c) != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Places the card with its top left corner at the cell. Throws IllegalArgumentException when
     * it does not fit there.
     */
    public synchronized void add(int row, int column, Card card) {
        if (!canFit(row, column, card)) {
            throw new IllegalArgumentException("Card does not fit at row " + row + ", column " + column);
        }
        int width = getCardWidth(card);
        int height = getCardHeight(card);
        // Adds rows until the lowest covered row exists; placing a height 2 card at row 3 of a
        // 2-row matrix adds rows 2, 3 and 4.
        while (_rows.size() < row + height) {
            _rows.add(new Card[_width]);
        }
        for (int r = row; r < row + height; r++) {
            for (int c = column; c < column + width; c++) {
                _rows.get(r)[c] = card;
            }
        }
        card.setLocation(new MatrixIndex(row, column));
        // The position is the list size before the add, so positions run 0, 1, 2 and so on in
        // insertion order.
        _cardIndexes.put(card, _cards.size());
        _cards.add(card);
    }

    /**
     * Announces the cards added since the last call: the signal carries the index of the last one.
     */
    public void notifyApplyDone() {
        int count;
        synchronized (this) {
            // Checking and updating the count under the lock means only one caller announces a
            // given batch, and the dispatch then runs outside the monitor. With 3 cards announced
            // before and 5 present now, the signal carries 4.
            count = _cards.size();
            if (count <= _notifiedCount) {
                return;
            }
            _notifiedCount = count;
        }
        _cardsAddedSignal.dispatch(count - 1);
    }

    public synchronized void clear() {
        _rows.clear();
        _cards.clear();
        _cardIndexes.clear();
        // Resets the shared paging index in place rather than replacing it, because callers keep
        // the object from getNextPagingIndex.
        _nextPagingIndex.row = 0;
        _nextPagingIndex.column = 0;
        _notifiedCount = 0;
    }

    public Signal<Integer> getCardsAddedSignal() {
        return _cardsAddedSignal;
    }

    /** A full width template has width -1. */
    private int getCardWidth(Card card) {
        int width = card.getTemplate().getWidth();
        // Any width below 1 other than -1 counts as 1. A width above the column count makes canFit
        // fail everywhere, so add throws for such a card.
        return width == -1 ? _width : Math.max(1, width);
    }

    private int getCardHeight(Card card) {
        return Math.max(1, card.getTemplate().getHeight());
    }

    /**
     * The cards hold live collection elements, so a matrix is not written to the database: a
     * collection read back has no matrix and lays one out again from its leading chunk.
     */
    private Object writeReplace() {
        return null;
    }
}
