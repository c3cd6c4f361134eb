/*
 * A ViewGroup that shows the child overlays of one state of a multi-state overlay. The child
 * overlay views are built once, on the first in-view, near, far or outside lifecycle event, and
 * lifecycle, visibility, scaling and layer-type calls are then passed on to them. Each child's
 * layout params keep its unscaled bounds, and onMeasure and onLayout multiply them by the current
 * scaling factor. The state's own ready state comes from its children through two
 * ContentReadyHandlers and a shared visibility blocker. The slideshow animator drives this view by
 * adding and removing visibility blockers, switching layer types and animating its alpha.
 */
package com.quaroria.jones.content.overlays;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quaroria.jones.articlemodel.MultiStateOverlay;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.ArticleViewUtils;
import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.content.ContentReadyHandler;
import com.quaroria.jones.content.IContent;
import com.quaroria.jones.content.IPlayableContent;
import com.quaroria.jones.content.IScalableContent;
import com.quaroria.jones.content.LoadPriority;
import com.quaroria.jones.content.delegates.ContentLifecycleDelegate;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.content.overlays.binding.OverlayBindingActionService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * StateView holds the visual display area for an individual state of the
 * multi-state overlay model object.  It is responsible for displaying the
 * child overlays for the state.
 */
public class StateView extends ViewGroup 
        implements  IContent, IScalableContent 
{   
	// Scaling and viewport values from article view, used to ensure children
	// are properly scaled and only loaded if inside viewport.
    private float _anchorScalingFactor = 1.0f;
    /**
     * Current zoom level; children are measured and laid out at their unscaled bounds times this
     * value.
     */
    private float _scalingFactor = 1.0f;
    /**
     * Last viewport passed in; null until a scaling or viewport call arrives, and it is handed to
     * children added later.
     */
    private Rect _childViewport = null;
    
    // Child lifecycle
	private boolean _isLoaded = false;
	/**
	 * Both handlers stay null when the state has no children or has not been loaded yet.
	 */
	private ContentReadyHandler _partialReadyHandler = null;
	private ContentReadyHandler _fullReadyHandler = null;
	
	// Article information, with objects created for StateView pushed through
    private final CollectionContext _context;
	private final CollectionElement _collectionElement;
    private final Article _article;
    private final MultiStateOverlay.State _overlay;
    final OverlayFactory _overlayFactory;
    final ArticleViewUtils _articleViewUtils;
    final ThreadUtils _threadUtils;
    
    /**
     * Filled only by initializeChildOverlays; every entry comes from the overlay factory as an
     * IOverlayView, which the casts further down depend on.
     */
    private final List<IContent> _children;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    
    StateView(CollectionContext context, CollectionElement collectionElement, Article article, MultiStateOverlay.State overlay, 
    			float anchorScalingFactor, final IOverlayDataStore store,
    			OverlayFactory overlayFactory, ArticleViewUtils articleViewUtils, 
    			ThreadUtils threadUtils, SignalFactory signalFactory) 
    {
        super(context.getActivity());
        
        _context = context;
        _collectionElement = collectionElement;
        _article = article;
        _overlay = overlay;
        _anchorScalingFactor = anchorScalingFactor;
        _overlayFactory = overlayFactory;
        _articleViewUtils = articleViewUtils;
        _threadUtils = threadUtils;
        _children = new ArrayList<IContent>();
        
		// The anonymous delegate overrides each lifecycle hook to call super first, then forward
		// the same event to every child.
		_lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", 
                        _article.getId(), _overlay.id);

                // Populate the children immediately and notify all children
                initializeChildOverlays(store);
                // The list is already populated at this point because initializeChildOverlays runs
                // just above.
                for(IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int scrollSpeed, WindowLocation location)
            {
                super.onNear(scrollSpeed, location);
                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", 
                        scrollSpeed, _article.getId(), _overlay.id);
                
                // Populate children immediately and notify all children
                initializeChildOverlays(store);
                for(IContent child : _children) {
                    child.getLifecycleDelegate().onNear(scrollSpeed, location);
                }
            }

            @Override
            public void onFar(int scrollSpeed, WindowLocation location)
            {
                super.onFar(scrollSpeed, location);
                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", 
                        scrollSpeed, _article.getId(), _overlay.id);
                
                // Populate children immediately and notify all children
                initializeChildOverlays(store);
                for(IContent child : _children) {
                    child.getLifecycleDelegate().onFar(scrollSpeed, location);
                }
            }
            
            @Override
            public void onOutside() 
            {
                super.onOutside();
                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", 
                        _article.getId(), _overlay.id);
                
                // Populate children immediately and notify all children
                initializeChildOverlays(store);
                for(IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }
            
            @Override
            public void onExitFar() 
            {
				super.onExitFar();
                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", 
                        _article.getId(), _overlay.id);
				
				// Notify children of exiting far
				for (IContent child : _children)
				{
					// Exit-far, focus and unfocus do not populate children, so they reach nobody
					// before the first proximity event.
					child.getLifecycleDelegate().onExitFar();
				}
            }

            @Override
            public void onFocus()
            {
                super.onFocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", 
                        _article.getId(), _overlay.id);
                
                // Notify children of focus
                for(IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", 
                        _article.getId(), _overlay.id);
                
                // Notify children of unfocus
                for(IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

			@Override 
			protected void setContentVisibility(Object caller, int newVisibility)
			{
				// Only VISIBLE and INVISIBLE are handled; GONE or any other value throws before
				// super is called. StateView.this is the blocker key here, separate from the
				// _children key, so the two blockers on a child are independent.
				switch (newVisibility) 
				{
					case View.VISIBLE:
						for (IContent child : _children)
						{
							child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
						}
						break;
					case View.INVISIBLE:
						for (IContent child : _children)
						{
							child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
						}
						break;
					default:
						throw new IllegalStateException("Unhandled visibility type: " + newVisibility);
				}

				// Children are updated before the delegate records the new visibility.
				super.setContentVisibility(caller, newVisibility);
			}
        };
    }
    
    public String getName() 
    {
    	return _overlay.id;
    }

    /**
     * Synchronized, and guarded by _isLoaded, so the four lifecycle hooks that call it create the
     * children only once, even when they run on different threads.
     */
    private synchronized void initializeChildOverlays(final IOverlayDataStore store) 
    {
        if (_isLoaded) return;
        
        // The flag is set before any child is created, so a factory failure partway through is
        // never retried.
        _isLoaded = true;
        
        // Create and add child views.
        if (_overlay.children != null)
        {
	        for (Overlay childOverlay : _overlay.children) 
	        {
                // The factory may return null for an overlay, and that overlay is skipped.
                IOverlayView child = _overlayFactory.contentForOverlay(_context, _collectionElement, _article, childOverlay, _anchorScalingFactor, store);
				
				if (child != null) 
				{
                    _children.add(child);
                    View childView = child.getView();
                    // The params hold the unscaled bounds from the model; for example, bounds of
                    // (10, 20, 210, 120) give width 200, height 100, leftMargin 10 and topMargin
                    // 20. Scaling happens later, in onMeasure and onLayout.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            childOverlay.bounds.width(), childOverlay.bounds.height());
                    params.leftMargin = childOverlay.bounds.left;
                    params.topMargin = childOverlay.bounds.top;
    				addView(childView, params);
				}
	        }
        }
		
        // This also covers the case where the state has children in the model but the factory
        // returned null for every one.
        if (_children.isEmpty())
        {
        	// There are no children, so notify the state view is ready.
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } 
        else 
        {
        	// Children will determine when the state view's content is visible or full.
        	for(IContent child : _children) {
                // The children list itself is the blocker key, so every child stays hidden until
                // the full-ready handler removes this same key.
                child.getLifecycleDelegate().addVisibilityBlocker(_children);
            }

			// Built with a PARTIAL threshold; its show callback reports this state as FULL, so a
			// parent sees the state as ready before every child is fully loaded.
			_partialReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener()
			{
				@Override
				public void onShowContent(Object caller)
				{
					_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
				}

				@Override
				public void onHideContent(Object caller)
				{
					// A hide signal sets this state's readiness back to NONE.
					_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
				}
			}, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);
			
			// Built with a FULL threshold; it lifts or restores the shared blocker added above, so
			// children appear together rather than one by one.
			_fullReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener()
			{
				@Override
				public void onShowContent(Object caller)
				{
                    for(IContent child : _children) {
                        child.getLifecycleDelegate().removeVisibilityBlocker(_children);
                    }
				}

				@Override
				public void onHideContent(Object caller)
				{
                    for(IContent child : _children) {
                        child.getLifecycleDelegate().addVisibilityBlocker(_children);
                    }

				}
			}, IContentLifecycle.ReadyState.FULL, _threadUtils);
        }
    }
    
    /**
     * Only children built so far are registered, so calling this before the first lifecycle event
     * registers nothing.
     */
    void registerChildrenForBinding(OverlayBindingActionService service) {
        for( IContent child : _children) {
            // This is a bit ugly cast, but we know that StateView is only ever a parent to IOverlayViews
            IOverlayView overlayView = (IOverlayView)child;
            service.registerOverlay(
                    overlayView.getArticle(), overlayView.getData(), overlayView.getView());
        }
    }
    
    void unregisterChildrenForBinding(OverlayBindingActionService service) {
        for( IContent child : _children) {
            // This is a bit ugly cast, but we know that StateView is only ever a parent to IOverlayViews
            IOverlayView overlayView = (IOverlayView)child;
            service.unregisterOverlay(
                    overlayView.getArticle(), overlayView.getData());
        }
    }
    
    /**
     * BECOME_ACTIVE and NONE go through the lifecycle delegate, whose overrides forward focus
     * changes to the children. BECOME_INACTIVE leaves focus unchanged and only pauses playable
     * children.
     */
    void onStateTransitionBegin(ActiveStateChange stateChange) {
        switch (stateChange) {
            case BECOME_ACTIVE:
                // The state is becoming active, so trigger focus events.
                _lifecycleDelegate.onFocus();
                break;
            case BECOME_INACTIVE:
                // The state is going inactive, so pause any playable content that is currently playing.
                for (IContent content : _children) {
                    if (content instanceof IPlayableContent) {
                        ((IPlayableContent)content).getPlayDelegate().pause();
                    }
                }
                break;
            case NONE:
                // The state is completely unselected, so unfocus it.
                _lifecycleDelegate.onUnfocus();
                break;
        }
    }
    
    @Override
	public ContentLifecycleDelegate getLifecycleDelegate()
	{
    	return _lifecycleDelegate;
	}

	@Override
	public View getView()
	{
		return this;
	}

    /**
     * Returns true if at least one child accepted the layer type; with no children it returns
     * false. The slideshow animator calls this to switch between software and hardware layers.
     */
    @Override
    public boolean setLayerType(int layerType) 
    {
        boolean success = false;
        for (IContent child : _children) {
            IOverlayView overlayContent = (IOverlayView) child;
            boolean success2 = overlayContent.setLayerType(layerType);
            if (success2) success = true;
        }
        return success;
    }

    /**
     * Sum of the children's estimates for the given state, so it is 0 before the children are
     * created.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) 
    {
    	int totalMemory = 0;
    	for (IContent child : _children) 
    	{
    		totalMemory += child.getMemoryEstimate(lifecycleState);
    	}
    	
    	return totalMemory;
    }
    
	@Override
	public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean isFinal)
	{
    	// Propagate change to children if we're finished scaling or hit a new scaling level threshold.
    	if (isFinal || currentScalingFactor != _scalingFactor)
    	{
    		// Anchor factor and viewport are stored only inside this branch, so a non-final call
    		// at an unchanged factor changes nothing.
    		_anchorScalingFactor = anchorScalingFactor;
    		_childViewport = viewport;
    		_scalingFactor = currentScalingFactor;
    		// This iterates the actual child views rather than _children, and only views that
    		// implement IScalableContent receive the call.
    		int childCount = getChildCount();
    		for (int i = 0; i < childCount; i++)
    		{
    			View child = getChildAt(i);
    			if (child instanceof IScalableContent)
    			{
    				((IScalableContent)child).setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, isFinal);
    			}
    		}
    	}
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean viewInMotion)
	{
		
        // The viewport is stored even with no children, so addView can hand it to children created
        // later.
        _childViewport = viewport;
        
		// Propagate the viewport to children.
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);
			if (child instanceof IScalableContent)
			{
				((IScalableContent)child).setViewportWhenScaled(_childViewport, viewInMotion);
			}
		}
	}
    
    @Override
    public void addView(View child, int index, LayoutParams params) 
    {
    	// Gives a newly added child the current scale, viewport and a final flag before it joins
    	// the view tree. Children are created lazily, after setScalingFactor may already have run,
    	// and this is how they catch up. ViewGroup's addView(View, LayoutParams) routes through
    	// this overload.
    	if (child instanceof IScalableContent)
    	{
    		((IScalableContent)child).setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true /* isFinal */);
    	}
    	
    	super.addView(child, index, params);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	// Ensure all children have the right scaled width and height.
    	for (IContent child : _children) 
        {
            View childView = child.getView();
            LayoutParams params = childView.getLayoutParams();
            // For example, with a scaling factor of 1.5 a child with params width 200 is measured
            // at exactly 300 pixels.
            int scaledWidth = Math.round(_scalingFactor * params.width);
            int scaledHeight = Math.round(_scalingFactor * params.height);
            childView.measure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), 
            				MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
        }
    	
        // The state's own size is the parent overlay's bounds scaled; for example, 400 by 300 at a
        // factor of 0.5 gives 200 by 150.
        int scaledWidth = Math.round(_overlay.parent.bounds.width() * _scalingFactor);
        int scaledHeight = Math.round(_overlay.parent.bounds.height() * _scalingFactor);
        setMeasuredDimension(scaledWidth, scaledHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
    	// Ensure all children have the right scaled left and top margin position.
    	for (IContent child : _children) 
        {
    		View childView = child.getView();
    		// GONE children are skipped, and only children with RelativeLayout params are placed,
    		// which matches the params created in initializeChildOverlays.
    		if (childView.getVisibility() != View.GONE) {
	    		LayoutParams params = childView.getLayoutParams();
	    		if (params instanceof RelativeLayout.LayoutParams) 
	    		{
                	RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)params;
	                // Each edge is scaled from the unscaled margins and size; for example,
	                // leftMargin 10 and width 200 at a factor of 1.5 give left 15 and right 315.
	                int left = Math.round(relativeParams.leftMargin * _scalingFactor);
	                int top = Math.round(relativeParams.topMargin * _scalingFactor);
	                int right = Math.round((relativeParams.leftMargin + relativeParams.width) * _scalingFactor);
	                int bottom = Math.round((relativeParams.topMargin + relativeParams.height) * _scalingFactor);
	    		
	                childView.layout(left, top, right, bottom);
	    		}
    		}
        }
    }
    
    /**
     * Restores full opacity, because the slideshow crossfade animates a fading-out state's alpha
     * down to 0.
     */
    void resetToInitialState() {
        setAlpha(1.0f);
    }
    
    /**
     * Describes a transition of a state's active status, which onStateTransitionBegin uses to
     * choose between focus, pausing playable content and unfocus.
     */
    enum ActiveStateChange {
        // Not active, moving into active
        BECOME_ACTIVE,
        // Active, moving to inactive
        BECOME_INACTIVE,
        // Not selected
        NONE,
    }
}
