/*
 * Shows each master account's projects in a grid with pull-to-refresh. The constructor injects
 * itself and takes the model's current account list; onCreateView builds a grid in which
 * publication cards take one column and headers and errors take the whole row, and fills it at
 * once when accounts are already known. While resumed the fragment listens to the model's
 * account-list signal, and each dispatch replaces the accounts, rebuilds the item list in a new
 * adapter and stops the refresh spinner. Refreshes are requested on resume when signed in and on
 * each swipe.
 */
package com.quaroria.jones.preflightview;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.model.preflight.MasterAccount;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PreflightProjectsFragment extends Fragment {

    @Inject ThreadUtils _threadUtils;
    @Inject PreflightModel _preflightModel;

    private List<MasterAccount> _accounts = null;
    private RecyclerView _projectsView = null;
    private RecyclerView.Adapter _projectsAdapter = null;
    private GridLayoutManager _projectsLayoutManager = null;
    private SwipeRefreshLayout _swipeRefreshLayout = null;

    public PreflightProjectsFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // Relies on the injection in the line above; _preflightModel is null before it.
        _accounts = _preflightModel.getAccounts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Columns come from a resource, so the grid width can differ by device configuration.
        final int columns = getResources().getInteger(R.integer.projectColumns);

        _swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_preflight_projects, container, false);
        _swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                _preflightModel.refreshAccounts();
            }
        });

        _projectsView = (RecyclerView) _swipeRefreshLayout.findViewById(R.id.projects_view);

        _projectsLayoutManager = new GridLayoutManager(getActivity(), columns);

        // Reads _projectsAdapter at call time, so it follows whichever adapter showProjectView
        // installed last. With 3 columns a header or error spans 3, while publications span 1,
        // fitting three cards per row.
        GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (_projectsAdapter.getItemViewType(position)) {
                    case 1:
                        return 1;
                    case 0:
                    case 2:
                    case 3:
                        return columns;
                    default:
                        return columns;
                }
            }
        };

        // Caches span indexes by position instead of recomputing them on every layout.
        lookup.setSpanIndexCacheEnabled(true);
        _projectsLayoutManager.setSpanSizeLookup(lookup);

        _projectsView.setLayoutManager(_projectsLayoutManager);
        _projectsView.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.preflight_grid_offset));

        // Only an existing non-empty list is shown here, so a fragment with no accounts stays
        // empty until the refresh signal dispatches; the call is posted to the UI thread rather
        // than made inline.
        if (_accounts != null && !_accounts.isEmpty()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProjectView();
                }
            });
        }

        return _swipeRefreshLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only authenticated sessions trigger a refresh; the handler is registered either way, so
        // later dispatches still update the view.
        if (AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
            _preflightModel.refreshAccounts();
        }
        _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribing while paused keeps signal dispatches from rebuilding views the user cannot
        // see; the same handler instance is removed that was added.
        _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
    }

    /**
     * Flattens accounts into adapter items: accounts A with publications p1 and p2 and B with none
     * give A, p1, p2, B, NoProjectsError, while a null or empty list gives one NoAccountsError.
     */
    private void showProjectView() {
        List<Object> items = new ArrayList<Object>();
        if (_accounts == null || _accounts.isEmpty()) {
            items.add(new PreflightProjectsAdapter.NoAccountsError());
        } else {
            for (MasterAccount account : _accounts) {
                items.add(account);

                if (account.getPublications().isEmpty()) {
                    items.add(new PreflightProjectsAdapter.NoProjectsError());
                } else {
                    items.addAll(account.getPublications());
                }
            }
        }

        if (_projectsAdapter == null) {
            _projectsAdapter = new PreflightProjectsAdapter(getActivity(), items);
            _projectsView.setAdapter(_projectsAdapter);
        }
        else {
            _projectsAdapter = new PreflightProjectsAdapter(getActivity(), items);
            // Later rebuilds replace the adapter with swapAdapter and false, so RecyclerView does
            // not force-recycle the views currently shown.
            _projectsView.swapAdapter(_projectsAdapter, false);
        }
    }

    /**
     * Adds the same pixel offset on all four sides of every item, so neighbouring cards sit twice
     * the offset apart, for example 8 px at the edges and 16 px between cards.
     */
    private static class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        public ItemOffsetDecoration(Context context, int itemOffsetId) {
            // Converts the dimension resource to whole pixels before delegating to the pixel
            // constructor.
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Overwrites whatever the base call set, giving every item the same inset.
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }

    /**
     * Dispatches may arrive off the UI thread, so storing the list, rebuilding the adapter and
     * stopping the spinner all run there; setRefreshing(false) also runs after refreshes not
     * started by a swipe.
     */
    private Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
        @Override
        public void onDispatch(final List<MasterAccount> data) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _accounts = data;
                    showProjectView();
                    _swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    };
}
