package com.quaroria.jones.browseview;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Card;
import com.quaroria.jones.model.CardMatrix;
import com.quaroria.jones.model.CardTemplate;

import java.util.List;

/**
 * The layout algorithm fills the cards in a projection according to the ordered
 * list and their size.
 */
public class LayoutAlgorithm {

    /**
     * Applies the Layout Algorithm to the given list of cards, updating the grid. Also updates the
     * paging index to point to the first empty area in the grid where it is safe to start placing
     * additional Cards.
     * @param cardMatrix grid to fill in with cards
     * @param cards cards to add to the grid
     * @param islands cards that have already been laid out to some extent that should be added to the grid in-place. Cards without a
     *                location will cause an exception. The cards must be valid to be added to the grid where they specified or an exception
     *                will be generated.
     */
    public static void apply(CardMatrix cardMatrix, List<Card> cards, List<Card> islands) {
        // This index object is changed in place below when small cards are placed, so the matrix's
        // paging index moves forward as cards are laid out.
        CardMatrix.MatrixIndex startPoint = cardMatrix.getNextPagingIndex();

        if(islands != null) {
            // if we have some already laid out cards from previous fills, lay them now where they were placed before
            for(Card c : islands) {
                // Islands are placed before the new cards so the scan for free space flows around
                // them.
                if(c.getLocation() == null) {
                    throw new IllegalArgumentException("All island cards must have a preset location");
                }
                cardMatrix.add(c.getLocation().row, c.getLocation().column, c);
            }
        }

        // loop over the cards and card templates to find an optimal layout
        if (cards != null && cards.size() > 0) {
            DpsLog.d(DpsLogCategory.BROWSE_VIEW,
                    "Loading %d cards into the browse view matrix. Starting at index %d with element %s",
                    cards.size(), cardMatrix.getCount(), cards.get(0).getContentElement().getId());

            // if the cards have been procured already then we should loop over all the cards and
            // place them in the grid.
            for (Card card : cards) {
                // get the size of the card
                CardTemplate cardTemplate = card.getTemplate();

                // If there is no card template, then this card can't be displayed.
                if (cardTemplate == null) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW,
                            "Missing card template for card %s in collection %s.",
                            card.getContentElement().getName(),
                            card.getCollectionElement().getCollection().getName());
                    continue;
                } else if (cardTemplate.isShell()) {
                    // Ensure this is not a shell card
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW,
                            "Attempting to apply layout algorithm using shell Template: "
                                    + cardTemplate.getName());
                    continue;
                }

                int matrixSize = cardMatrix.getWidth();
                // number of columns, or width (in terms of tiles) of the card
                int cardSize = (cardTemplate.getWidth() == -1) ? matrixSize : cardTemplate.getWidth();

                // if the card is any bigger than the layout size, we have a problem
                if (matrixSize < cardSize) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW,
                            "The card with id %s does not fit in the layout (cardSize: %d, matrixSize: %d)",
                            card.getCollectionElement().getId(),
                            cardSize, matrixSize);
                    continue;
                }

                // now we have two kinds of cards: wolfman doorbell cards (full width) and smaller cards. So we
                // need to scan for a place for the card and shift dimensions of the scanned area when we
                // reach new rows
                int scanRowIndex = startPoint.row;
                int scanColumnIndex = startPoint.column;

                boolean cardPlaced = false;
                while (!cardPlaced) {
                    // The second condition stops at the last column where the card's full width
                    // still fits; for example, with width 4 and card size 2, columns 0 to 2 are
                    // tried.
                    while (scanColumnIndex < cardMatrix.getWidth()
                            && cardMatrix.getWidth() - scanColumnIndex >= cardSize) {
                        if (cardMatrix.canFit(scanRowIndex, scanColumnIndex, card)) {
                            cardMatrix.add(scanRowIndex, scanColumnIndex, card);
                            // break out of the while loops
                            cardPlaced = true;
                            break;
                        }

                        // The column is advanced only when the card does not fit, so a break
                        // leaves it at the column just used.
                        ++scanColumnIndex;
                    }

                    // reset to zero and increment the Y
                    scanColumnIndex = 0;
                    ++scanRowIndex;
                }

                // If the card area is 1 then it should be used as the paging
                // index, otherwise, the card is wide and there is a good change
                // we still have 1x1 spots before it.
                if (cardSize == 1 && cardTemplate.getHeight() == 1) {
                    // since we used the row exactly as it should be, decrement
                    // by one
                    startPoint.row = scanRowIndex - 1;
                    startPoint.column = scanColumnIndex;
                }
            }

            // update the card matrix to reflect that we've done the apply
            cardMatrix.notifyApplyDone();
        }
    }
}
