package com.quaroria.jones.collectionview.paywall;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

import com.quaroria.jones.collectionview.view.DpsRecyclerView;

/**
 * A recycler view for the offers for a paywall item.
 */
public class OffersRecyclerView extends DpsRecyclerView {

    public OffersRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Offers are laid out as a vertical list.
        setLayoutManager(new LinearLayoutManager(context));
    }
}
