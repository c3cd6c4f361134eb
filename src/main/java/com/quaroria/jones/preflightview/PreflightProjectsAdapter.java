/*
 * Renders a flat mixed list of account headers, publication cards and two kinds of error
 * placeholder in a RecyclerView. getItemViewType maps each item's class to a number from 0 to 3,
 * onCreateViewHolder inflates a layout for that number and onBindViewHolder casts both holder and
 * item by the same number, so the three switches must stay in step. Services arrive through
 * application-graph injection in the constructor. Tapping a card sets the current publication,
 * stores the orientation and publication id in preferences and opens the collection screen, while
 * each card holder follows its publication's logo-change signal and loads the logo with Glide.
 */
package com.quaroria.jones.preflightview;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.preflight.MasterAccount;
import com.quaroria.jones.model.preflight.PreflightPublication;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

public class PreflightProjectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity _context = null;
    /**
     * Held by reference as passed in and never modified here; getItemCount and every position
     * lookup read it directly.
     */
    private List<Object> _items = null;
    @Inject PreferencesService _preferencesService;
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject DeviceUtils _deviceUtils;

    public PreflightProjectsAdapter(Activity context, List<Object> items) {
        _context = context;
        _items = items;
        // Must run before any binding, because the click listener and logo loading use the
        // injected fields, which stay null until here.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // viewType comes from getItemViewType; types 2 and 3 share one error layout and differ
        // only in the text set during binding.
        switch (viewType) {
            case 0:
                viewHolder = new AccountViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.view_project_header, parent, false));
                break;
            case 1:
                viewHolder = new PublicationViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.view_project_card, parent, false));
                break;
            case 2:
            case 3:
                viewHolder = new ErrorViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.view_project_error, parent, false));
                break;
            default:
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown view type for recycler view");
                viewHolder = null;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The type is recomputed from the same position, so item and holder are cast consistently
        // with the holder created for it.
        Object item = _items.get(position);

        switch (getItemViewType(position)) {
            case 0:
                AccountViewHolder accountViewHolder = (AccountViewHolder) viewHolder;
                MasterAccount account = (MasterAccount) item;
                accountViewHolder.accountView.setText(account.getTitle());
                break;
            case 1:
                PublicationViewHolder publicationViewHolder = (PublicationViewHolder) viewHolder;
                final PreflightPublication publication = (PreflightPublication) item;
                publicationViewHolder.nameView.setText(publication.getTitle());

                // Set again on every bind because holders are recycled; the listener captures this
                // bind's publication, not whatever the holder showed before.
                publicationViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainApplication.setPublication(publication.getEdsPublication());
                        // The orientation is stored as its toString text, and both values are
                        // written before navigation starts.
                        _preferencesService.setString("PreflightOrientation", _deviceUtils.getCurrentOrientation().toString());
                        _preferencesService.setString("PreflightPublication", publication.getId());
                        PreflightNavigator.goToCollectionActivity(_context);
                    }
                });
                // Moves the holder's logo subscription from its previous publication to this one
                // and starts the logo load.
                publicationViewHolder.setPublication(publication);

                // Publications not reporting recent are asked to refresh their Eds publication
                // each time their card is bound.
                if (!publication.isRecent()) {
                    publication.refreshEdsPublication();
                }

                break;
            case 2:
                ErrorViewHolder accountErrorViewHolder = (ErrorViewHolder) viewHolder;
                accountErrorViewHolder.descriptionView.setText(R.string.preflight_error_no_accounts);
                break;
            case 3:
                ErrorViewHolder projectErrorViewHolder = (ErrorViewHolder) viewHolder;
                projectErrorViewHolder.descriptionView.setText(R.string.preflight_error_no_projects);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Starts at 0, so an item of any unlisted class is logged and still reported as an account
        // header.
        int type = 0;
        Object item = _items.get(position);
        if (item instanceof MasterAccount) {
            type = 0;
        }
        else if (item instanceof PreflightPublication) {
            type = 1;
        }
        else if (item instanceof NoAccountsError) {
            type = 2;
        }
        else if (item instanceof NoProjectsError) {
            type = 3;
        }
        else {
            DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown object in recycler view");
        }

        return type;
    }

    /**
     * Static because it needs no adapter state, unlike PublicationViewHolder, which reads the
     * adapter's context and services.
     */
    private static class AccountViewHolder extends RecyclerView.ViewHolder {
        public TextView accountView;

        public AccountViewHolder(View itemView) {
            super(itemView);

            accountView = (TextView)itemView.findViewById(R.id.account_name);
        }
    }

    private class PublicationViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView logoView;
        private PreflightPublication _publication;

        public PublicationViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView)itemView.findViewById(R.id.project_name);
            logoView = (ImageView)itemView.findViewById(R.id.project_logo);
        }

        /**
         * Unsubscribing first keeps a recycled holder from reacting to logo changes of a
         * publication it no longer shows; removal works because the same handler instance was
         * added.
         */
        private void setPublication(PreflightPublication publication) {
            if (_publication != null) {
                _publication.getLogoHrefChangedSignal().remove(_logoChangedHandler);
            }

            _publication = publication;
            _publication.getLogoHrefChangedSignal().add(_logoChangedHandler);

            // Resetting to the placeholder stops a recycled view from briefly showing the previous
            // card's logo; Glide.clear cancels any pending request on this view when there is no
            // logo.
            logoView.setImageResource(R.drawable.preflight_placeholder);
            if (_publication.getLogoHref() != null) {
                loadLogo();
            } else {
                Glide.clear(logoView);
            }
        }

        private void loadLogo() {
            // Glide refuses to start a load for a destroyed activity, so the load is skipped once
            // the activity is gone.
            if (!_context.isDestroyed()) {
                // The logo href is turned into a delivery URL by the settings service, and the
                // SOURCE strategy caches the original downloaded data on disk.
                Glide.with(_context)
                        .load(_settingsService.createDeliveryUrlOnUiThread(_publication.getLogoHref()))
                        .fitCenter()
                        .animate(R.anim.abc_fade_in)
                        .placeholder(R.drawable.preflight_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(logoView);
            }
        }

        /**
         * The signal may dispatch on any thread, so the load is posted to the UI thread; a null
         * href is ignored. The publication is captured at dispatch, and the load runs only if the
         * holder still shows it, so if the holder is rebound from A to B before the runnable runs,
         * A's change is dropped.
         */
        private Signal.Handler<String> _logoChangedHandler = new Signal.Handler<String>() {
            @Override
            public void onDispatch(String data) {
                if (data != null) {
                    final PreflightPublication publicationAtRequestTime = _publication;

                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_publication == publicationAtRequestTime) {
                                loadLogo();
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * The description view is given LinkMovementMethod so links inside the error strings can be
     * tapped.
     */
    private static class ErrorViewHolder extends RecyclerView.ViewHolder {
        public TextView descriptionView;

        public ErrorViewHolder(View itemView) {
            super(itemView);

            descriptionView = (TextView)itemView.findViewById(R.id.error_description);
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Marker with no state; only its class matters, selecting view type 2, and type 3 for
     * NoProjectsError.
     */
    static class NoAccountsError {
    }

    static class NoProjectsError {
    }
}
