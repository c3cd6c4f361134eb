/*
 * Hosts the navigation drawer's list. The constructor injects the services, and init() must run
 * after the child views exist. init() finds the RecyclerView, gives it a vertical layout manager,
 * and attaches a DrawerAdapter built from those services. setCollectionContext forwards to that
 * adapter, or only logs if init() has not run. After each layout pass the list scrolls so the
 * adapter's selected row is fully visible.
 */
package com.quaroria.jones.collectionview.drawer;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class DrawerView extends LinearLayout {

    private RecyclerView _list;
    private Context _context;
    private LinearLayoutManager _layoutManager;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject AuthenticationModel _authModel;
    @Inject SettingsService _settingsService;
    @Inject BackgroundExecutor _executor;

    public DrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void init() {
        // Returns null until the layout containing drawer_list has been inflated into this view.
        _list = (RecyclerView) findViewById(R.id.drawer_list);

        _layoutManager = new LinearLayoutManager(getContext());
        _layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        _list.setLayoutManager(_layoutManager);

        DrawerAdapter adapter = new DrawerAdapter(
                _context, _threadUtils, _signalFactory, _authModel,_settingsService, _executor);
        _list.setAdapter(adapter);
    }

    public void setCollectionContext(CollectionContext context) {
        // Guards against both a missing list and a list with no adapter yet.
        DrawerAdapter adapter = _list != null ? (DrawerAdapter) _list.getAdapter() : null;
        if (adapter != null) {
            adapter.setCollectionContext(context);
        } else {
            DpsLog.wtf(DpsLogCategory.DRAWER, "DrawerView.setCollectionContext called before drawerView was initialized.");
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed,l,t,r,b);
        if (getDrawerAdapter() != null) {
            int selectedIndex = getDrawerAdapter().getSelectedIndex();
            // -1 means the adapter has no selected row, so nothing is scrolled.
            if (selectedIndex != -1) {
                // Example: with rows 3 to 9 fully visible, a selected index of 12 scrolls to 12,
                // while 5 leaves the list as it is.
                if (selectedIndex < _layoutManager.findFirstCompletelyVisibleItemPosition() ||
                        selectedIndex > _layoutManager.findLastCompletelyVisibleItemPosition()) {
                    _layoutManager.scrollToPosition(selectedIndex);
                }
            }
        }
    }

    /**
     * Needs init() to have run, since _list is dereferenced without a check.
     */
    public DrawerAdapter getDrawerAdapter() {
        return (DrawerAdapter) _list.getAdapter();
    }
}
