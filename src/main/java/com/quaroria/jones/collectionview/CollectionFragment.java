/*
 * Android fragment that shows a collection view built by a CollectionViewController and passes
 * lifecycle events on to that controller and to signals that listeners can subscribe to. The
 * constructor injects dependencies and only then creates the signals from the injected factory.
 * onCreateView builds the controller and its view the first time; when the view is created again
 * it reuses the stored view, detaching it from its old parent and pointing the activity's HUD
 * controller at the existing context. A transition cover view is faded out at once unless a
 * shared-element transition is running, in which case hideTransitionView is left for a later call.
 */
package com.quaroria.jones.collectionview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.controller.CollectionViewController;
import com.quaroria.jones.collectionview.controller.CollectionViewUtils;
import com.quaroria.jones.collectionview.controller.LoadAt;
import com.quaroria.jones.collectionview.controller.ViewControllerFactory;
import com.quaroria.jones.collectionview.view.CollectionView;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;

import javax.inject.Inject;

/**
 * A view fragment to handle content delivery & display.
 */
public class CollectionFragment extends Fragment {

  // Injections.
  @Inject ViewControllerFactory _controllerFactory ;
  @Inject CollectionViewUtils _collectionViewUtils ;
  @Inject SignalFactory _signalFactory ;

  // Controller.
  private CollectionViewController _collectionController = null ;

  // Signals.
  private final SignalFactory.SignalImpl<Void> _fragmentStartedSignal ;
  private final SignalFactory.SignalImpl<Void> _fragmentResumedSignal ;
  private final SignalFactory.SignalImpl<Void> _fragmentPausedSignal ;
  private final SignalFactory.SignalImpl<Void> _fragmentStoppedSignal ;
  private final SignalFactory.SignalImpl<Void> _fragmentDestroyedSignal ;

  // Contents.
  private CollectionView _contentView = null ;
  private View _transitionView ;
  private String _transitionName ;

  // Constructor.
  public CollectionFragment() {
    // Inject.
    MainApplication.getApplication().getApplicationGraph().inject(this) ;
    // Must follow injection, since _signalFactory is null until inject returns.
    _fragmentStartedSignal   = _signalFactory.createSignal() ;
    _fragmentResumedSignal   = _signalFactory.createSignal() ;
    _fragmentPausedSignal    = _signalFactory.createSignal() ;
    _fragmentStoppedSignal   = _signalFactory.createSignal() ;
    _fragmentDestroyedSignal = _signalFactory.createSignal() ;
  }

  // Override.
  @Override public View onCreateView(final LayoutInflater inflater,
                                     final ViewGroup container,
                                     final Bundle savedInstanceState ) {
    // Log.
    DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%s - onCreateView()", getClass().getSimpleName(), Integer.toHexString(hashCode())) ;

    // If the fragment is being replaced, a controller is set with the view already.
    final CollectionActivity mainActivity = (CollectionActivity)getActivity() ;
    // Reuse path: the controller and view already exist from an earlier onCreateView, so the view
    // is moved rather than rebuilt.
    if (_contentView != null) {
      // Remove from parent.
      if (_contentView.getParent() instanceof ViewGroup) {
        ((ViewGroup)_contentView.getParent()).removeView(_contentView) ;
      }

      // Pass the collection context to the HUD controller (in case the activity is new) and set
      // the focused content manually.
      final CollectionContext context = _collectionController.getCollectionContext() ;
      // The activity may be new, so its HUD controller is given the context and the focused
      // element, read from the scroll position; nothing is set when no element is in focus.
      if (context != null) {
        mainActivity.getHudViewController().setCollectionContext(context) ;
        final CollectionElement focusElement = context.getCollectionElementInFocus() ;
        if (focusElement != null) {
          mainActivity.getHudViewController().setFocusContent(focusElement, focusElement.getContentElement()) ;
        }
      }

      // We need to know when fragment is attached by the activity.
      _collectionController.setFragmentAdded(true) ;

      // Return.
      return _contentView ;
    }

    // First time in, no content view - create a controller for the view.
    // Load around position is either passed in as a parameter or is in the intent.
    boolean usingTransition = false;
    final LoadAt loadAt ;
    // A "load_at" argument supplies the position and marks that a transition is expected;
    // otherwise the position comes from the activity's intent.
    if ((getArguments() != null) && (getArguments().containsKey("load_at"))) {
      loadAt = (LoadAt)getArguments().getSerializable("load_at") ;
      usingTransition = true;
    } else {
      loadAt = _collectionViewUtils.getLoadAtFromIntent(getActivity().getIntent()) ;
    }
    _collectionController = _controllerFactory.createCollectionViewController(mainActivity, mainActivity.getHudViewController(), this, loadAt) ;
    _contentView = (CollectionView) _collectionController.getView() ;

    final CollectionElement collectionItem = _collectionController.getCollectionElement();

    // The view is looked up inside the controller's view, so this must run after getView.
    _transitionView = _contentView.findViewById(R.id.view_transition_screen) ;
    // The transition name applies only on Lollipop or later with a shared-element enter
    // transition; in every other case usingTransition is cleared, even when "load_at" was given.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) &&
        (getSharedElementEnterTransition() != null)) {
      _transitionView.setTransitionName(_transitionName) ;
    } else {
      usingTransition = false;
    }

    // With no element, sideloaded content or no transition, the cover is hidden at once. Otherwise
    // it stays visible until hideTransitionView is called. The null test comes first, so
    // getContentElement is never called on null.
    if ((collectionItem==null) || collectionItem.getContentElement().isSideloaded() || (!usingTransition)) {
      // Animation is complete.
      _collectionController.setActivityTransitionCompleted();
      hideTransitionView();
    }

    // We need to know when fragment is attached by the activity.
    _collectionController.setFragmentAdded(true) ;

    // Return.
    return _contentView ;
  }

  @SuppressLint("NewApi")
  public void hideTransitionView(){
    // Animation is complete.
    _collectionController.setActivityTransitionCompleted() ;
    // Fades the cover from opaque to transparent over 1000 ms.
    ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(_transitionView, View.ALPHA, 1f, 0f);
    fadeAnim.setDuration(1000);
    fadeAnim.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // Animator calls onAnimationEnd after a cancel as well, so the view ends up INVISIBLE
        // either way.
        _transitionView.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });
    fadeAnim.start();
  }

  @Override public void onStart() {
    DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%s - onStart()", getClass().getSimpleName(), Integer.toHexString(hashCode())) ;
    super.onStart() ;
    // Dispatched after super so listeners see the fragment already started; the same order holds
    // for resume, pause and stop.
    _fragmentStartedSignal.dispatch(null) ;
  }

  @Override public void onResume() {
    DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode())) ;
    super.onResume() ;

    // The controller is null until onCreateView has run once, so each lifecycle call checks it.
    if (_collectionController != null) {
      _collectionController.onResume() ;
    }
    _fragmentResumedSignal.dispatch(null) ;
  }

  @Override public void onPause() {
    DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%s - onPause()", getClass().getSimpleName(), Integer.toHexString(hashCode())) ;
    super.onPause() ;

    if (_collectionController != null) {
      _collectionController.onPause() ;
    }
    _fragmentPausedSignal.dispatch(null) ;
  }

  @Override public void onStop() {
    DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%s - onStop()", getClass().getSimpleName(), Integer.toHexString(hashCode())) ;
    super.onStop() ;
    _fragmentStoppedSignal.dispatch(null) ;
  }

  /**
   * The controller and listeners are told before super.onDestroy runs.
   */
  @Override public void onDestroy() {
    DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%s - onDestroy()", getClass().getSimpleName(), Integer.toHexString(hashCode())) ;
    if (_collectionController != null) {
      _collectionController.onDestroy() ;
    }
    _fragmentDestroyedSignal.dispatch(null) ;
    super.onDestroy();
  }

  @Override public void onDestroyView() {
    DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%s - onDestroyView()", getClass().getSimpleName(), Integer.toHexString(hashCode())) ;

    // The fragment is no longer attached.
    if (_collectionController != null) {
      // Mirrors setFragmentAdded(true) in onCreateView, so the controller knows the view has left
      // the activity.
      _collectionController.setFragmentAdded(false) ;
    }

    super.onDestroyView() ;
  }

  // Access.
  public CollectionContext getCollectionContext() {
    // Throws a NullPointerException if called before the first onCreateView, because the
    // controller does not exist yet.
    return _collectionController.getCollectionContext() ;
  }
  public View getTransitionView(){
    return _transitionView;
  }
  /**
   * Read only in the first onCreateView, so it must be set before then to take effect.
   */
  public void setTransitionName(final String transitionName) {
    _transitionName = transitionName ;
  }

  // Signals.
  public Signal<Void> getResumedSignal() {
    return _fragmentResumedSignal ;
  }
  public Signal<Void> getPausedSignal() {
    return _fragmentPausedSignal ;
  }
  public Signal<Void> getDestroyedSignal() {
    return _fragmentDestroyedSignal ;
  }
}
