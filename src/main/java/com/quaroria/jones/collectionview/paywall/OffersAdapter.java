/*
 * Shows a content element's offers in a RecyclerView, one inflated item row per offer. The
 * constructor fills the list from the entitlement service's existing offers, and setOffers swaps
 * in a new list and redraws every row. Each bind writes the offer's label, description and price
 * into the row, then hands the element, offer, gesture flag and executor to the row's
 * OfferItemView, which starts the purchase when tapped.
 */
package com.quaroria.jones.collectionview.paywall;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaroria.jones.R;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.entitlement.Offer;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.util.List;

/**
 * Adapter for displaying the offers for a content element in a paywall collection.
 */
public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OffersViewHolder> {

    private final boolean _customGesturesEnabled;
    private final BackgroundExecutor _executor;
    private final ContentElement _element;
    /**
     * Null stands for no offers; getItemCount then reports zero rows.
     */
    private List<Offer> _offers = null;

    /**
     * The view holder for an offer.
     */
    public static class OffersViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView priceView;

        public OffersViewHolder(final View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.offers_item_title);
            descriptionView = (TextView) view.findViewById(R.id.offers_item_description);
            priceView = (TextView) view.findViewById(R.id.offers_item_price);
        }
    }

    public OffersAdapter(final ContentElement element, final boolean customGesturesEnabled, final EntitlementService entitlementService, final BackgroundExecutor executor) {
        _element = element;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        // The result may be null until setOffers supplies a list, so every reader checks for null
        // first.
        _offers = entitlementService.getExistingOffers(_element);
    }

    /**
     * Sets the offers for the adapter.
     */
    public void setOffers(List<Offer> offers) {
        _offers = offers;
        // Every row is refreshed because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @Override
    public OffersViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_offers_item, parent, false);
        return new OffersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OffersViewHolder holder, final int position) {
        // A missing list or a position past its end blanks the row and logs it instead of
        // throwing.
        if (_offers == null || position >= _offers.size()) {
            holder.titleView.setText(null);
            holder.descriptionView.setVisibility(View.GONE);
            holder.priceView.setText(null);
            DpsLog.e(DpsLogCategory.OFFERS, "Offer does not exist for position %d", position);
        } else {
            final Offer offer = _offers.get(position);
            holder.titleView.setText(offer.label);
            // A null or empty description collapses the view, so the title and price close the
            // gap.
            holder.descriptionView.setVisibility(Strings.isNullOrEmpty(offer.description) ? View.GONE : View.VISIBLE);
            holder.descriptionView.setText(offer.description);
            holder.priceView.setText(offer.price);

            ((OfferItemView) holder.itemView).init(_element, offer, _customGesturesEnabled, _executor);
        }
    }

    @Override
    public int getItemCount() {
        return _offers == null ? 0 : _offers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one view type, so any recycled holder fits any position.
        return 1;
    }
}
