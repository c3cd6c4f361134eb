/*
 * Wraps one collection element for grid layout and reads its content element and card template
 * through it. Its location stays null until CardMatrix.add places it and records the top left
 * cell.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.model.joins.CollectionElement;

/**
 * One element of a collection as it is laid out on the browse page: the element, its card
 * template, and the matrix cell of its top left corner once placed.
 */
public class Card {

    private final CollectionElement _collectionElement;
    private CardMatrix.MatrixIndex _location = null;

    public Card(CollectionElement collectionElement) {
        _collectionElement = collectionElement;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public ContentElement<?> getContentElement() {
        return _collectionElement.getContentElement();
    }

    public CardTemplate getTemplate() {
        return _collectionElement.getCardTemplate();
    }

    /**
     * Null until the card is added to a matrix.
     */
    public CardMatrix.MatrixIndex getLocation() {
        return _location;
    }

    /**
     * Package-private, so only model code such as CardMatrix.add sets it; each add passes a new
     * MatrixIndex.
     */
    void setLocation(CardMatrix.MatrixIndex location) {
        _location = location;
    }
}
