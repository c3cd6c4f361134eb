package com.quaroria.jones.preflightview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.quaroria.jones.R;
import com.quaroria.jones.utils.UriUtils;

import java.util.List;

/**
 * Adapter for the drawer presented in PreflightDrawerActivity.
 *
 * Contains the profile section of the menu, link options, and a closing legal item.
 */
public class PreflightDrawerAdapter extends RecyclerView.Adapter<PreflightDrawerAdapter.ViewHolder> {

    /**
     * Held by reference, so the caller's list decides the order of the menu rows.
     */
    private final List<Pair<String, Uri>> _dataset;
    private final Context _context;

    /**
     * context must be an Activity, because the profile row casts it to open the profile screen.
     */
    public PreflightDrawerAdapter(List<Pair<String, Uri>> myDataset, Context context) {
        _dataset = myDataset;
        _context = context;
    }

    /**
     * Returns layout IDs so onCreateViewHolder can inflate viewType directly. With 3 options there
     * are 5 rows: 0 profile, 1 to 3 menu, 4 legal. An empty list still gives a profile row and a
     * legal row.
     */
    @Override
    public int getItemViewType(int pos) {
        // Simple 3-section type
        return (pos == 0 ? R.layout.drawer_preflight_profile_item :
                            pos == (getItemCount() -1) ? R.layout.drawer_preflight_legal_item : R.layout.drawer_preflight_menu_item);
    }

    @Override
    public PreflightDrawerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh;
        // Inflate the layout for our view item
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        if (viewType == R.layout.drawer_preflight_profile_item) {
            // Set the content in our profile view holder (used to get profile info)
            LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.drawer_profile_layout);
            // The holder wraps the profile LinearLayout found inside the inflated view, so
            // itemView is that layout.
            vh = new ProfileViewHolder(linearLayout);
        } else {
            // Set the content in our "option" view holder
            RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.option_layout);
            vh = new ViewHolder(relativeLayout);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final int viewType = getItemViewType(position);
        if (viewType == R.layout.drawer_preflight_profile_item) {
            ProfileViewHolder pvh = (ProfileViewHolder) holder;
            AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();
            pvh._profileName.setText(profile.getDisplayName());
            pvh._profileEmail.setText(profile.getEmail());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreflightNavigator.goToProfileActivity((Activity) _context);
                }
            });

            updateProfilePicture();
        } else if (viewType != R.layout.drawer_preflight_legal_item){
            if (viewType == R.layout.drawer_preflight_menu_item) {
                // Update text and onClick listener
                holder._textView.setText(_dataset.get(position - 1).first);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the value captured when the row was bound.
                        UriUtils.handleUri(null, _dataset.get(position - 1).second, false);
                    }
                });
            }
        }
    }

    // Profile picture loading is not implemented.
    private void updateProfilePicture() {
    }

    /**
     * Return the size of your dataset (invoked by the layout manager)
     * @return number of options (+2 for profile and legal sections)
     */
    @Override
    public int getItemCount() {
        return _dataset.size() + 2;
    }

    // Provide a reference to the views for each data item. Complex data items may need more
    // than one view per item, and you provide access to all the views for a _dataset item in a
    // view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView _textView;

        public ViewHolder(View v) {
            super(v);
            _textView = (TextView) v.findViewById(R.id.option_text);
        }
    }

    // Same concept, but for special types

    /**
     * Special ViewHolder for the profile section of the drawer.
     */
    public static class ProfileViewHolder extends ViewHolder {
        /**
         * Also inherits _textView, looked up by option_text, which the profile row never sets.
         */
        public final ImageView _profilePic;
        public final TextView _profileName;
        public final TextView _profileEmail;

        public ProfileViewHolder(View v) {
            super(v);
            _profilePic = (ImageView) v.findViewById(R.id.drawer_profile_picture);
            _profileName = (TextView) v.findViewById(R.id.drawer_profile_name);
            _profileEmail = (TextView) v.findViewById(R.id.drawer_profile_email);
        }
    }
}
