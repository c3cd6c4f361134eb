package com.quaroria.jones.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * Manages animations for the multi-state overlay slideshow element.
 */

public class SlideshowAnimator implements Animator.AnimatorListener 
{
    private final MultiStateOverlayView _msoView;
    private final StateView _fadeInView;
    private final StateView _fadeOutView;
    private final AnimatorSet _animatorSet;
    private final Object _synchronizer;
    private final boolean _needsSoftwareRendering;
    
    private boolean _isCanceled = false;
    private boolean _isTerminated = false; // The terminated flag insures that an animation that has finished/canceled cannot start.
    
    private Signal.Handler<StateView> _handler;
    
    @Inject 
    AnimatorSetFactory _animatorSetFactory;
    
    public SlideshowAnimator(final MultiStateOverlayView msoView, StateView fadeInView, StateView fadeOutView, 
    				int duration, SignalFactory factory, Object synchronizationObject) 
    {
    	// Injection must run first, because _animatorSetFactory is read a few lines below to build
    	// the animator set.
    	MainApplication.getApplication().getApplicationGraph().inject(this);
    	
        // At least one view is required to build the crossfade.
        if (fadeInView == null && fadeOutView == null) 
        {
            throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");
        }

        _msoView = msoView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;
        _synchronizer = synchronizationObject;
        _animatorSet = _animatorSetFactory.createAnimatorSet();
        
        Collection<Animator> animators = new ArrayList<Animator>();

        // Animate the fade-in view, so it fades in instead of just popping.
        if (fadeInView != null) 
        {
	        ObjectAnimator anim = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0.0f, 1.0f);
	        anim.setDuration(duration);
	        animators.add(anim);
        }
        
        if (fadeOutView != null)
        {
	        ObjectAnimator anim = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1.0f, 0.0f);
	        anim.setDuration(duration);
	        animators.add(anim);
        }
        
        // Registering as listener routes the set's natural end into terminate(true), which is what
        // fires the completion handler.
        _animatorSet.addListener(this);
        // Both fades share one duration and run together. With only one view, the set holds a
        // single animator.
        _animatorSet.playTogether(animators);
        
        // Use software rendering for the fade on Ice Cream Sandwich MR1
        _needsSoftwareRendering = (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
    }

    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler)
    {
        _handler = handler;
    }
    
    /**
     * Starts the animations, unless this animator has already been terminated.
     */
	public void start() 
    {
    	synchronized(_synchronizer)
    	{
	        // Once terminate has run, start is a no-op, so a finished or canceled crossfade never
	        // replays. The check shares the _synchronizer lock with terminate so the two cannot
	        // interleave.
	        if (!_isTerminated)
	        {
		    	if (_fadeInView != null)
		    	{
			    	if (_needsSoftwareRendering)
			        {
						_fadeInView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE);
			        }
			    	
			    	// Let the fade-in view become visible while it animates.
			    	_fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
		    	}
		    	
		    	if (_fadeOutView != null)
		    	{
		    		if (_needsSoftwareRendering)
			        {
		    			_fadeOutView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE);
			        }
		    	}
		    	
		        _animatorSet.start();
	        }
    	}
    }
    
    /**
     * Cancels the animations if they are playing.
     */
    public void cancel() 
    {
        terminate(false);
    }
    
    /**
     * True if the animation was canceled, false otherwise.
     */
    public boolean isCanceled() 
    {
        // This is read without taking _synchronizer.
        return _isCanceled;
    }
    
    /**
     * Marks the animator as terminated, ends the animations when canceled, blocks the fade-out view
     * and notifies the handler when the animations finished.
     */
    private void terminate(boolean hasEnded)
    {
    	synchronized(_synchronizer)
    	{
    		// After a cancel, every later terminate call does nothing. The lock is reentrant, so
    		// when end() below calls onAnimationEnd on this thread, the nested terminate(true)
    		// returns here without dispatching the handler.
    		if (!_isCanceled)
    		{
    			_isTerminated = true;
    			
    			if (!hasEnded)
    			{
	    			// Cancel animators.
	    			_isCanceled = true;
	    			
	    			if (_animatorSet.isRunning())
	    			{
	    				// end() jumps the alphas to their final values: the fade-in view ends
	    				// opaque and the fade-out view ends transparent.
	    				_animatorSet.end();
	    			}
		    		
	    			if (_fadeInView != null && _needsSoftwareRendering)
	    			{
	    				_fadeInView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE);
	    			}
	    			
	    			if (_fadeOutView != null && _needsSoftwareRendering)
	    			{
	    				_fadeOutView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE);
	    			}
    			}
    			
    			// The fade-out view is blocked on both the cancel path and the natural-end path.
    			// The blocker is keyed by _msoView, matching the removal in start.
    			if (_fadeOutView != null)
    			{
    				_fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
    			}

    			if (hasEnded && _handler != null)
    			{
                    // The handler receives the fade-in view, which is null when only a fade-out
                    // view was given.
                    _handler.onDispatch(_fadeInView);
    			}
    		}
    	}
    }

	@Override
	public void onAnimationStart(Animator animation) 
	{
	}

	@Override
	public void onAnimationEnd(Animator animation) 
	{
		terminate(true);
	}

	@Override
	public void onAnimationCancel(Animator animation) 
	{
	}

	@Override
	public void onAnimationRepeat(Animator animation) 
	{
	}
}
