/*
 * Feeds a navigation drawer RecyclerView with menu items built from the current drawer collection,
 * the publication logo and the authentication state, and marks the item matching the collection
 * element in focus through a shared Selector. Signal handlers on the auth model, the drawer
 * collection element, its reference, the collection, its chunk list and the publication rebuild
 * the list through _updateDrawer, mostly posted to the UI thread. The leading chunk is paged in on
 * the executor one request at a time, chaining further requests until it reports complete.
 * setCollectionContext must be called before the drawer can show collection items or a branding
 * image.
 */
package com.quaroria.jones.collectionview.drawer;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ChunkElementsAddedData;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.IChunkList;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.operation.collection.CollectionLoadMoreElementsOperation;
import com.quaroria.jones.operation.exceptions.OperationException;
import com.quaroria.jones.operation.update.EntityUpdateCheckOperation;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Item positions follow _drawerItems order: optional branding image and divider, collection
 * entries, a divider, then the optional sign-in, settings and optional test entries.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerItemHolder> {

    /**
     * Field initializers, including the handlers declared further down, run before this body, so
     * _authChangeHandler and _updateDrawer already exist here. The immediate _updateDrawer run
     * happens on the constructing thread and, with no collection context yet, yields only the
     * trailing divider, optional sign-in, settings and optional test items.
     */
    public DrawerAdapter(Context context, ThreadUtils threadUtils, SignalFactory signalFactory,
                         AuthenticationModel authenticationModel, SettingsService settingsService,
                         Executor executor) {
        _context = context;
        _topLevelCollectionElement = null;
        _threadUtils = threadUtils;
        _selector = new Selector<>(signalFactory);
        _drawerItems = new ArrayList<>();
        _collectionContext = null;
        _authModel = authenticationModel;
        _authModel.getChangedSignal().add(_authChangeHandler);
        _settingsService = settingsService;
        _executor = executor;

        _updateDrawer.run();
    }

    /**
     * Subscribes to the drawer element, its reference, the collection and its chunk list, then
     * captures the current leading chunk and listens for elements added to it. The list is rebuilt
     * right away on the calling thread, and a first page load starts if the chunk is incomplete.
     * Each getter here must return non-null, since every result is dereferenced.
     */
    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
        _topLevelCollectionElement = collectionContext.getDrawerCollectionElement();
        _topLevelCollectionElement.getChangedSignal().add(_collectionElementChangeHandler);
        _topLevelCollectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
        _collectionContext.getDrawerCollection().getChangedSignal().add(_collectionChangeHandler);
        _collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
        // _chunkMergedHandler later moves this subscription when a merge replaces this chunk.
        _leadingChunk = _collectionContext.getDrawerCollection().getLeadingChunk();
        _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);
        _updateDrawer.run();
        loadMoreElementsIfNecessary();
    }

    /**
     * Synchronized so a rebuild can't interleave with the chunk swap in _chunkMergedHandler. A
     * shell collection returns early with the list left empty, after notifying the view.
     */
    private synchronized void updateList() {
        // Rebuilt from scratch on every call, so item positions can change between rebuilds.
        _drawerItems.clear();

        if (_collectionContext != null) {
            Collection drawerCollection = _collectionContext.getDrawerCollection();
            // A shell collection shows nothing at all, not even the settings entries.
            if (drawerCollection.isShell()) {
                notifyDataSetChanged();
                return;
            }

            ISignalingPagedChunk drawerElements = drawerCollection.getLeadingChunk();
            Publication publication = _collectionContext.getPublication().getCurrent();
            // The logo pair appears only while _showBrandImage is set; a failed image load clears
            // it and a new logo sets it again.
            if (_showBrandImage && publication.getLogoHref() != null && !publication.getLogoHref().isEmpty()) {
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.BRANDING_IMAGE, publication.getLogoHref()));
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));
            }

            if (drawerElements != null) {
                // Iterates a snapshot, so changes to the chunk during the loop don't disturb it.
                List<CollectionElement> elements = new ArrayList<>(drawerElements.getViewableElements());
                for (CollectionElement el : elements) {
                    ContentElement<?> ce = el.getContentElement();
                    // Articles flagged hideFromBrowsePage are dropped; content elements that are
                    // neither Article nor Collection never reach the drawer.
                    if (ce instanceof Article) {
                        if (!((Article) ce).hideFromBrowsePage()) {
                            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, el));
                        }
                    } else if (ce instanceof Collection) {
                        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, el));
                    }
                }
            }
        }

        // From here on items are added whether or not a collection context exists.
        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));

        if (_authModel.hasAuthentication()) {
            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SIGN_IN, _authModel));
        }
        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SETTINGS));
        if (MainApplication.isPerformance()) {
            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.TEST_ACTIVITY));
        }

        notifyDataSetChanged();
    }

    /**
     * Blocks the calling thread, here the auth signal's dispatch thread, until the visibility
     * check finishes; any failure is logged and swallowed.
     */
    private void updateCollectionVisibility() {
        try {
            UnversionedReference<ContentElement> reference = _topLevelCollectionElement.getUnversionedReference();
            EntityUpdateCheckOperation op = reference.checkForVisibility();
            op.waitForCompletion();
        } catch (Exception ex) {
            DpsLog.e(DpsLogCategory.NETWORK, ex, "Failed to check for visibility");
        }
    }

    @Override
    public DrawerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DrawerItemHolder holder = null;

        if (viewType == ItemViewTypes.ITEM) {
            TextView v = (TextView)LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_menu_item, parent, false);
            holder = new DrawerItemHolder(v, _selector, (CollectionActivity) _context);
        } else if (viewType == ItemViewTypes.DIVIDER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_divider, parent, false);
            holder = new DrawerItemHolder(v, _selector, (CollectionActivity) _context);
        } else if (viewType == ItemViewTypes.IMAGE) {
            // Keeps the inflated view in _brandImage so refreshBrandImage and the publication
            // handler can load into it; this path also needs a collection context.
            _brandImage = (ImageView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_image, parent, false);
            refreshBrandImage();
            Publication publication = _collectionContext.getPublication().getCurrent();
            publication.getChangedSignal().add(_publicationChangeHandler);
            holder = new DrawerItemHolder(_brandImage, _selector, (CollectionActivity) _context);
        }

        return holder;
    }

    private void refreshBrandImage() {
        Publication publication = _collectionContext.getPublication().getCurrent();
        // The delivery URL is built on the calling thread; only the Glide request is posted to the
        // UI thread.
        final String url = _settingsService.createDeliveryUrlOnUiThread(publication.getLogoHref());
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = (Activity) _context;
                // Glide refuses to start a load for a destroyed activity, so the load is skipped
                // then.
                if (activity.isDestroyed()) {
                    return;
                }
                Glide.with(activity).load(url).crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // If the loading of the image failed, do not show it in the drawer
                        _showBrandImage = false;
                        // Rebuilding with the flag off drops the branding image and its divider
                        // from the list.
                        updateList();
                        notifyDataSetChanged();
                        // Returning false lets Glide go on to report the failure to the target as
                        // usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false lets Glide set the drawable on _brandImage itself.
                        return false;
                    }
                }).into(_brandImage);
            }
        });
    }

    @Override
    public void onBindViewHolder(DrawerItemHolder holder, int pos) {
        // DrawerItemHolder decides how each item type is drawn.
        holder.bindMenuItem(_drawerItems.get(pos));
    }

    @Override
    public int getItemCount() {
        return _drawerItems.size();
    }

    /**
     * Selection is skipped until a non-shell collection is set. The Selector is updated on the
     * calling thread; only the redraw is posted to the UI thread.
     */
    private void updateSelection() {
        if (_collectionContext == null || _collectionContext.getDrawerCollection().isShell()) {
            return;
        }

        CollectionElement focusedElement = _collectionContext.getCollectionElementInFocus();
        _selector.setSelection(focusedElement);

        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the adapter position of the selected collection element, counting the brand image
     * and dividers, or -1 when nothing is selected or the selection isn't in the current list. The
     * type check runs first, so extra is compared only on collection entries.
     */
    public int getSelectedIndex() {
        int i = 0;
        CollectionElement selectedCollectionElement = _selector.getSelection();
        if (selectedCollectionElement == null) {
            return -1;
        }

        for (DrawerMenuItem item : _drawerItems) {
            if (item.type.equals(DrawerMenuItem.ItemType.COLLECTION_ELEMENT) &&
                    item.extra.equals(selectedCollectionElement)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    @Override
    public int getItemViewType(int pos) {
        DrawerMenuItem item = _drawerItems.get(pos);
        int itemViewType;
        // default sits with the ITEM cases, so TEST_ACTIVITY and any other unlisted type render as
        // plain items.
        switch (item.type) {
            default:
            case COLLECTION_ELEMENT:
            case SIGN_IN:
            case SETTINGS:
                itemViewType = ItemViewTypes.ITEM;
                break;

            case DIVIDER:
                itemViewType = ItemViewTypes.DIVIDER;
                break;

            case BRANDING_IMAGE:
                itemViewType = ItemViewTypes.IMAGE;
                break;
        }
        return itemViewType;
    }

    public void updateIfNeeded() {
        loadMoreElementsIfNecessary();
    }

    /**
     * compareAndSet lets only one load run at a time, and a call while one is pending simply
     * returns. The worker waits for the operation and on COMPLETED calls this method again for the
     * next page, so pages keep loading until the chunk reports complete or a load ends in another
     * state.
     */
    private void loadMoreElementsIfNecessary() {
        if (_collectionContext == null) {
            return;
        }

        final Collection drawerCollection = _collectionContext.getDrawerCollection();
        final ISignalingPagedChunk elements = drawerCollection.getLeadingChunk();
        if (elements == null || elements.isComplete()) {
            return;
        }

        if (_isLoadMoreRequested.compareAndSet(false, true)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    CollectionLoadMoreElementsOperation op =
                            drawerCollection.loadMoreElements(elements, ISignalingPagedChunk.LoadMoreOption.NEXT);
                    if (op != null) {
                        try {
                            op.waitForCompletion();
                        } catch (OperationException ex) {
                            DpsLog.w(DpsLogCategory.BROWSE_VIEW, "DRAWER Load more operation exception: %s", ex.getMessage());
                            ex.printStackTrace();

                        } catch (InterruptedException e) {
                            DpsLog.w(DpsLogCategory.BROWSE_VIEW, " DRAWER Load more operation interrupted: %s", e.getMessage());
                            e.printStackTrace();

                        } finally {
                            // The flag is cleared before the recursive call so that call can claim
                            // it again.
                            _isLoadMoreRequested.set(false);
                            if (op.getState() == OperationState.COMPLETED) {
                                loadMoreElementsIfNecessary();
                            }
                        }
                    } else {
                        _isLoadMoreRequested.set(false);
                    }
                }
            });
        }
    }

    /**
     * True from the moment a load is queued until its worker finishes.
     */
    private final AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);
    /**
     * The chunk currently subscribed for elements-added events; the swap happens under the
     * adapter's monitor, the same lock updateList holds.
     */
    private ISignalingPagedChunk _leadingChunk = null;

    /**
     * Only scrollPosition changes matter: they move the selection without rebuilding the list, and
     * updateSelection runs on the dispatch thread.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _collectionElementChangeHandler =
            new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
                @Override
                public void onDispatch(List<PropertyChange<CollectionElement>> data) {
                    for (PropertyChange<CollectionElement> change : data) {
                        if (change.getPropertyName().equals("scrollPosition")) {
                            updateSelection();
                        }
                    }
                }
            };

    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
                @Override
                public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> data) {
                    for (PropertyChange<UnversionedReference<ContentElement>> change : data) {
                        if (change.getPropertyName().equals("currentVersion")) {
                            _threadUtils.runOnUiThread(_updateDrawer);
                        }
                    }
                }
            };

    /**
     * List before selection, so the redraw posted by updateSelection shows the rebuilt list.
     */
    private final Runnable _updateDrawer = new Runnable() {
        @Override
        public void run() {
            updateList();
            updateSelection();
        }
    };

    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangeHandler =
            new Signal.Handler<List<PropertyChange<Collection>>>() {
                @Override
                public void onDispatch(List<PropertyChange<Collection>> data) {
                    for (PropertyChange<Collection> change : data) {
                        // A change to the collection's chunks rebuilds the drawer on the UI
                        // thread.
                        if (change.getPropertyName().equals("chunks")) {
                            _threadUtils.runOnUiThread(_updateDrawer);
                        }
                    }
                }
            };

    /**
     * Both hasAuthentication and isSignedIn rebuild the list, since the sign-in entry depends on
     * the model. A sign-in change also rechecks visibility of the drawer collection, synchronously
     * on this dispatch thread, once a collection context exists and the reference allows it.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authChangeHandler =
            new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
                @Override
                public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
                    for (PropertyChange<AuthenticationModel> change : data) {
                        if (change.getPropertyName().equals("hasAuthentication")) {
                            _threadUtils.runOnUiThread(_updateDrawer);
                        } else if ("isSignedIn".equals(change.getPropertyName())) {
                            _threadUtils.runOnUiThread(_updateDrawer);
                            if (_topLevelCollectionElement != null
                                    && _topLevelCollectionElement.getUnversionedReference().shouldTryAutoVisibilityUpdate()) {
                                updateCollectionVisibility();
                            }
                        }
                    }
                }
            };

    /**
     * Any new elements in the leading chunk rebuild the drawer on the UI thread, whatever was
     * added.
     */
    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler =
            new Signal.Handler<ChunkElementsAddedData>() {
                @Override
                public void onDispatch(ChunkElementsAddedData data) {
                    _threadUtils.runOnUiThread(_updateDrawer);
                }
            };

    /**
     * When the chunk list merges, the elements-added subscription moves from the old leading chunk
     * to its replacement. The identity check ignores merges of chunks this adapter isn't tracking,
     * and the shared lock keeps the swap from overlapping updateList.
     */
    private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler =
            new Signal.Handler<PropertyChange<IChunkList>>() {
                @Override
                public void onDispatch(PropertyChange<IChunkList> data) {
                    ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) data.getOldValue();
                    ISignalingPagedChunk newChunk = (ISignalingPagedChunk) data.getNewValue();

                    synchronized (DrawerAdapter.this) {
                        if (_leadingChunk == oldChunk) {
                            _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
                            _leadingChunk = newChunk;
                            _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                        }
                    }
                }
            };

    /**
     * Subscribed each time an image holder is created. A new logo re-enables the branding image
     * and reloads it, but the list is not rebuilt here, so an image hidden after a failure stays
     * out until the next rebuild.
     */
    private Signal.Handler<List<PropertyChange<Publication>>> _publicationChangeHandler = new Signal.Handler<List<PropertyChange<Publication>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Publication>> data) {
            for (PropertyChange<Publication> change : data) {
                if (change.getPropertyName().equals("logo")) {
                    // The publication has a new logo
                    // Reset _showBrandImage and refresh
                    _showBrandImage = true;
                    refreshBrandImage();
                }
            }
        }
    };

    private CollectionElement _topLevelCollectionElement;
    private final List<DrawerMenuItem> _drawerItems;
    private final Context _context;
    private CollectionContext _collectionContext;
    private final Selector<CollectionElement> _selector;
    /**
     * Null until the first branding image holder is created.
     */
    private ImageView _brandImage;
    /**
     * Cleared by a failed logo load, set again by a logo change.
     */
    private boolean _showBrandImage = true;
    private ThreadUtils _threadUtils;
    private AuthenticationModel _authModel;
    private SettingsService _settingsService;
    private Executor _executor;

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    private static class ItemViewTypes {
        public final static int ITEM = 0;
        public final static int DIVIDER = 1;
        public final static int IMAGE = 2;
    }
}
