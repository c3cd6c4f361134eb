package com.quaroria.jones.browseview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroria.jones.R;
import com.quaroria.jones.browseview.view.CardView;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Card;
import com.quaroria.jones.model.CardMatrix;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.DistilledCardTemplate;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

/**
 * Adapter for a BrowseView. Handles the creation of the individual Cardviews in
 * each projection. ToDo: Genericize this, work with an abstraction of a
 * container of dpsContent and their templates.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {
    // all of the cards that are currently loaded
    private final CardMatrix _cardMatrix;
    /**
     * Count of cards the RecyclerView has been told about; it can lag the matrix until the insert
     * handler runs on the UI thread.
     */
    private int _count = 0;
    private final CollectionContext _collectionContext;
    private final Collection _collection;
    private final CollectionElement _collectionElement;
    private SparseArray<DistilledCardTemplate> _distilledTemplates = null;
    private final ThreadUtils _threadUtils;

    private final Signal.Handler<Integer> _cardsInsertedHandler = new Signal.Handler<Integer>() {

        @Override
        public void onDispatch(final Integer data) {
            // The signal may fire off the UI thread, and RecyclerView must only hear of inserts on
            // the UI thread, so both the notifications and the count update are posted there.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Positions from the old count up to the index in the signal are announced one
                    // by one; if that index is below the old count, nothing is announced and the
                    // count stays as it is.
                    for (int i = _count; i <= data; i++) {
                        notifyItemInserted(i);
                    }

                    // The count is advanced past the last announced position after notifying, so the
                    // next signal starts announcing from the first position not yet reported.
                    _count = Math.max(_count, data + 1);
                }
            });
        }
    };

    public CardAdapter(CardMatrix cardMatrix, CollectionContext collectionContext, CollectionElement collectionElement,
                       Collection collection, ThreadUtils threadUtils) {
        if (cardMatrix == null) {
            throw new IllegalArgumentException("The CardMatrix provided to the CardAdapter cannot be null");
        }
        _cardMatrix = cardMatrix;
        _collectionContext = collectionContext;
        _collectionElement = collectionElement;
        _collection = collection;
        _threadUtils = threadUtils;
        // Seeding the count here means cards already in the matrix are not announced again as
        // inserts.
        _count = _cardMatrix.getCount();

        // The adapter stays subscribed to the matrix's signal for its whole life; nothing here
        // removes the handler.
        _cardMatrix.getCardsAddedSignal().add(_cardsInsertedHandler);
    }

    /**
     * Sets the possible viewtypes that can be worked with
     */
    public void setDistilledTemplates(SparseArray<DistilledCardTemplate> distilledTemplates) {
        _distilledTemplates = distilledTemplates;
    }

    /**
     * Returns the data the adapter is currently managing.
     */
    public CardMatrix getCardMatrix() {
        return _cardMatrix;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a view for the specified template. A template with an index of
        // -1 is always the spinning wheel (pan to load more).

        View v;
        ViewHolder viewHolder = null;
        if (viewType >= 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view, parent, false);

            // set the template on the card
            CardView cardView = (CardView) v;

            // is this view type in the templates?
            DistilledCardTemplate distilledTemplate = _distilledTemplates.get(viewType);
            if (distilledTemplate != null) {
                cardView.setDistilledTemplate(distilledTemplate);
            } else {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown ViewType specified: " + viewType);
            }

            viewHolder = new ViewHolder(cardView);
        } else if (viewType == -1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinning_wheel, parent, false);
            viewHolder = new ViewHolder(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The last position is the spinning wheel and has no card behind it, so it is not bound.
        if (position < _cardMatrix.getCount()) {
            Card c = _cardMatrix.get(position);
            View view = viewHolder.itemView;
            if (view instanceof CardView) {
                CardView cardView = (CardView) view;

                // Set up the collection context state for the card
                cardView.setParentCollectionElement(_collectionElement);
                cardView.setCollectionContext(_collectionContext);
                cardView.setCard(c);
            }
        }
    }

    @Override
    public int getItemCount() {
        // add one to show the spinning wheel
        return _count + 1;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public Collection getCollection() {
        return _collection;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout metadataGroup;
        public TextView textView1;
        public TextView textView2;
        public TextView textView3;
        public ImageView thumbnailView;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            // The spinning wheel layout goes through this same constructor, so these lookups may
            // find nothing there and leave the fields null.
            metadataGroup = (LinearLayout) itemLayoutView.findViewById(R.id.card_metadata_group);
            textView1 = (TextView) itemLayoutView.findViewById(R.id.card_textfield_1);
            textView2 = (TextView) itemLayoutView.findViewById(R.id.card_textfield_2);
            textView3 = (TextView) itemLayoutView.findViewById(R.id.card_textfield_3);
            thumbnailView = (ImageView) itemLayoutView.findViewById(R.id.card_thumbnail);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Specifies the view type for a given position. This is currently
        // determined by the index of the underlying card template, with a -1 for
        // the "spinning wheel" pan-to-load cell. If there is no card matrix,
        // return int::minvalue, and this will have to be
        // handled in onCreateViewHolder.
        if (_cardMatrix != null) {
            // Position equal to the announced count is the trailing wheel cell; every other position
            // takes its template index as the view type, so template indexes must be zero or
            // greater to reach the card branch.
            return (position == _count) ? -1 : _cardMatrix.get(position).getTemplate().getIndex();
        } else {
            return Integer.MIN_VALUE;
        }
    }
}
