/*
 * Builds the overlay's view tree once, in the constructor: injection first, then a ScrollView2D
 * sized from the overlay's bounds and content size, then one child view per child overlay from the
 * OverlayFactory, and last a lifecycle delegate. Every lifecycle event, binding registration,
 * layer type change and memory estimate the frame receives is passed on to the children in the
 * order they were added. The children are created with this frame as their data store, so their
 * saved data lives in _childData for as long as the frame exists.
 */
package com.quaroria.jones.content.overlays;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.articlemodel.MatchOverlayBinding;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.articlemodel.ScrollableFrameOverlay;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.content.ScrollView2D;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.content.overlays.binding.IBindableOverlayView;
import com.quaroria.jones.content.overlays.binding.OverlayBindingActionService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A frame whose child overlays scroll inside the overlay bounds. The children are placed in a
 * ScrollView2D at their content positions; the scrollable area is the overlay's content size in
 * chunks of the frame's size, and with snapToPages a scroll settles on whole frames. The frame
 * passes its lifecycle on to the children and keeps their stored data while it lives.
 */
public class ScrollableFrameOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayDataStore {

    /**
     * Both injected fields are null until the inject call in the constructor runs.
     */
    @Inject ViewFactory _viewFactory;
    @Inject OverlayFactory _overlayFactory;

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    private final ScrollView2D _scrollView;
    private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
    private final Map<Overlay, Object> _childData = new HashMap<Overlay, Object>();
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;

    public ScrollableFrameOverlayView(CollectionContext context, CollectionElement collectionElement, Article article,
                                      ScrollableFrameOverlay overlay, float encodePixelsPerPoint, SignalFactory signalFactory) {
        super(context.getActivity());
        // This must come before _viewFactory is used to create the scroll view.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionElement = collectionElement;
        _article = article;
        _overlay = overlay;
        _eventSignal = signalFactory.createSignal();
        _propertyChangeSignal = signalFactory.createSignal();

        _scrollView = _viewFactory.createScrollView(context.getActivity());
        _scrollView.setContentDescription(overlay.contentDescriptionForAutomation);
        addView(_scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int frameWidth = overlay.bounds.width();
        int frameHeight = overlay.bounds.height();
        // Without a content size the content equals the frame, so both ratios below are 1 and
        // nothing scrolls.
        int contentWidth = overlay.contentSize != null ? overlay.contentSize.width : frameWidth;
        int contentHeight = overlay.contentSize != null ? overlay.contentSize.height : frameHeight;
        ScrollView2D.SnappingType snapping = ScrollView2D.SnappingType.NONE;
        if (overlay.snapToPages) {
            // The axis is chosen by width alone. For example, a 300x200 frame with 900x200 content
            // snaps horizontally, while 300x200 content with snapToPages snaps vertically even
            // though it cannot scroll.
            snapping = contentWidth > frameWidth ? ScrollView2D.SnappingType.HORIZONTAL_ONLY
                    : ScrollView2D.SnappingType.VERTICAL_ONLY;
        }
        // The scroll view takes a page size and a page count for each axis. For example, 900 wide
        // over a 300 frame gives 3 pages, and content narrower than the frame, such as 250/300 =
        // 0.83, is raised to 1 page.
        _scrollView.setDimensionsOfScrollableContent(snapping,
                frameWidth, Math.max(1f, contentWidth / (float) frameWidth),
                frameHeight, Math.max(1f, contentHeight / (float) frameHeight), false);
        // The frame scrolls; it does not zoom.
        _scrollView.setScalingLimits(1f, 1f, 1f, false);
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(overlay.showScrollIndicators);
        _scrollView.setVerticalScrollBarEnabled(overlay.showScrollIndicators);

        // Passing this frame as the data store is what routes the children's storeDataForOverlay
        // and retrieveDataForOverlay calls into _childData.
        for (Overlay child : overlay.children) {
            IOverlayView childView = _overlayFactory.contentForOverlay(context, collectionElement, article, child,
                    encodePixelsPerPoint, this);
            // A skipped child is never added to _children, so it gets no lifecycle calls, binding
            // or memory estimate.
            if (childView == null || child.bounds == null) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "No view for %s in frame %s", child.id, overlay.id);
                continue;
            }
            // Child bounds are in content coordinates: their width and height set the size, and
            // left and top become margins that place the child inside the scrollable content.
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(child.bounds.width(), child.bounds.height());
            params.leftMargin = child.bounds.left;
            params.topMargin = child.bounds.top;
            // Index -1 appends, so children keep the order of overlay.children.
            _scrollView.addView(childView.getView(), -1, params);
            _children.add(childView);
        }

        // Each override runs the frame's own handling in super first, then repeats the same call
        // on every child with the same arguments.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

            // The children show themselves as they load.
            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }
        };
    }

    // IOverlayDataStore, for the children

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data) {
        // Keyed by the Overlay's equals and hashCode, so storing again for an equal overlay
        // replaces the earlier value.
        _childData.put(overlay, data);
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        // Returns null when nothing was stored for this overlay.
        return _childData.get(overlay);
    }

    // IBindableOverlayView

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        // Each child is registered under its own article, overlay data and view, so bindings can
        // reach children directly.
        for (IOverlayView child : _children) {
            service.registerOverlay(child.getArticle(), child.getData(), child.getView());
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        for (IOverlayView child : _children) {
            service.unregisterOverlay(child.getArticle(), child.getData());
        }
    }

    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean isBindingsSetupComplete) {
        // The frame applies no bound attribute itself; a match only logs the attribute.
        DpsLog.d(DpsLogCategory.OVERLAYS, "%s does not set %s", _overlay.id, binding.attributeToSet);
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    // IOverlayView

    @Override
    public ScrollableFrameOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    /**
     * Not part of any interface here; it returns the element passed to the constructor.
     */
    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // The non-short-circuit |= makes every child receive the layer type even after one reports
        // a change. The result is true if any child changed, and false with no children.
        boolean changed = false;
        for (IOverlayView child : _children) {
            changed |= child.setLayerType(layerType);
        }
        return changed;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // The frame adds nothing of its own: the estimate is the sum of the children's estimates
        // for the state, and 0 with no children.
        int estimate = 0;
        for (IOverlayView child : _children) {
            estimate += child.getMemoryEstimate(state);
        }
        return estimate;
    }
}
