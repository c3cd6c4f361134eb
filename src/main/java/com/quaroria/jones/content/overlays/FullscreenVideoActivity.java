/*
 * Plays a video overlay fullscreen using the view model held by MediaPlaybackManager, which keeps
 * the seek time and playing state. onCreate builds the view and wires the video listeners and the
 * control signals. onResume prepares the video, which leads to onReady, where the stored position
 * is restored and playback may start. onPause writes progress back without notifying listeners,
 * and onDestroy dispatches that state when the activity is really finishing. The tracker receives
 * start, pause, resume and stop events along this path, and the activity closes on end of
 * playback, on error, on the fullscreen button, or when the model stops playing.
 */
package com.quaroria.jones.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.VideoOverlayTracker;
import com.quaroria.jones.articlemodel.VideoOverlay;
import com.quaroria.jones.collectionview.model.AbstractContentViewModel;
import com.quaroria.jones.collectionview.model.VideoOverlayViewModel;
import com.quaroria.jones.content.MediaPlaybackManager;
import com.quaroria.jones.content.delegates.IPlayable;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.enums.Orientation;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.DpsActivity;
import com.quaroria.jones.utils.factories.ViewFactory;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnErrorListener,
                                                                    CustomVideoView.OnFinishedListener,
                                                                    CustomVideoView.OnReadyListener {
  @Inject MediaPlaybackManager _mediaManager;
  @Inject ViewFactory _viewFactory;
  @Inject DeviceUtils _deviceUtils;

  private VideoOverlayViewModel _videoViewModel;
  private VideoOverlayTracker _tracker;
  private CustomVideoView _videoView = null;

  private FullscreenCustomVideoControls _videoControls = null;
  private final boolean _immersiveModeEnabled;
  private boolean _isFirstTimeBeingReady = true;

  /*
   * Set on resume so that the next play started from the controls begins a new tracking session
   * (trackStart and trackVideoStart) instead of only tracking a resume.
   */
  private boolean _needsAnalyticsStartEvent = false;

  /**
   * Injection must happen here, before _deviceUtils is read, because _immersiveModeEnabled is
   * final and is set from that injected field.
   */
  public FullscreenVideoActivity() {
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
  }

  private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
    @Override public void onDispatch(Void data) {
      finish();
    }
  };

  /**
   * Closes the video and leaves fullscreen once the model reports that it is no longer playing.
   */
  private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
    @Override public void onDispatch(Object sender) {
      if (sender != this && !_videoViewModel.isPlaying()) {
        _videoView.close();
        finish();
      }
    }
  };

  /**
   * Handles the controls' play toggle. PLAYING sends the start events at most once after each
   * resume and then plays. PAUSED pauses. Any other state throws.
   */
  private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
    @Override
    public void onDispatch(IPlayable.PlayState playState) {
      if (playState == IPlayable.PlayState.PLAYING) {
        //noinspection ConstantConditions
        if (_needsAnalyticsStartEvent) {
          _needsAnalyticsStartEvent = false;
          _tracker.trackStart(false);
          _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }

        // A resume is tracked even right after the start events, so a new session begins with
        // start followed by resume.
        _tracker.trackVideoResume(_videoView.getProgress());
        _videoView.play();
      } else if (playState == IPlayable.PlayState.PAUSED) {
        _tracker.trackVideoPause(_videoView.getProgress());
        _videoView.pause();
      } else {
        throw new IllegalArgumentException("Unexpected play state: " + playState);
      }
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    _videoViewModel = _mediaManager.getFullscreenVideoOverlay();
    // Without a fullscreen overlay set on the manager there is nothing to play, so the activity
    // cannot continue.
    if (_videoViewModel == null) {
      throw new IllegalStateException("View model did not contain the video overlay");
    }
    _tracker = (VideoOverlayTracker) _videoViewModel.getTracker();

    // This handler is removed again in onDestroy.
    _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

    VideoOverlay model = _videoViewModel.model;

    ViewGroup contentView = _viewFactory.createFullscreenVideoView(this);
    setContentView(contentView);

    _videoView = (CustomVideoView) contentView.findViewById(R.id.videoView);
    _videoView.setDataUri(model.uri);
    _videoView.addOnReadyListener(this);
    _videoView.addOnFinishedListener(this);
    _videoView.addOnErrorListener(this);
    // Taps show or hide the controls only when the overlay allows pausing, so otherwise the
    // controls stay hidden.
    _videoView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (_videoViewModel.model.allowPause) {
          toggleControlVisibility();
        }
      }
    });

    _videoControls = (FullscreenCustomVideoControls) contentView.findViewById(R.id.videoControls);
    _videoControls.setCustomVideoView(_videoView);
    _videoControls.setVisibility(View.INVISIBLE);
    _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
    _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
    _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

    // Equal times mean the last run was played to its end, so the model is reset to start over.
    // For example, finishing at 30000 stores 30000 as both values, and the reset follows.
    if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
      _videoViewModel.reset();
    }
  }

  /**
   * Runs after each prepare started in onResume. It seeks to the stored time and auto-plays if the
   * model was playing, or on the first ready of a video that is not played in context.
   */
  @Override public void onReady() {
    adjustVideoControlsPositionInImmersiveMode();

    int seekTime = _videoViewModel.getSeekTime();
    _videoView.seekTo(seekTime, true);
    _videoControls.setSeekBarProgress(seekTime);

    if (_videoViewModel.isPlaying()
        || ((!_videoViewModel.model.playInContext && _isFirstTimeBeingReady))) {
      // Clearing the flag keeps the next PLAYING from the controls from sending the start events
      // again.
      _needsAnalyticsStartEvent = false;
      // A video that is not in context starts its tracked video session here. An in-context video
      // continues playback, so only a resume is tracked.
      if (!_videoViewModel.model.playInContext) {
        _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
      } else {
        _tracker.trackVideoResume(_videoView.getProgress());
      }

      _videoView.play();
    }

    _isFirstTimeBeingReady = false;
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // The real screen size changes with rotation, so the controls are positioned again.
    adjustVideoControlsPositionInImmersiveMode();
  }

  @Override public void onFinishedPlaying() {
    _tracker.trackVideoStop(_videoView.getProgress());
    _tracker.trackStop();
    // The final position is saved before the reset so that the next onCreate can recognize a
    // completed run.
    _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
    _videoViewModel.reset();
    finish();
  }

  @Override protected void onPause() {
    super.onPause();

    // State is read only from a prepared view. DispatchChange.NO stores it silently, and onDestroy
    // dispatches it when finishing.
    if (_videoView.isPrepared()) {
      _videoViewModel
          .setSeekTime(_videoView.getProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);
      // On rotation or finishing, the real playing state is kept so the next view can continue.
      // When the activity is backgrounded, it is stored as paused, so onReady will not auto-play
      // on return.
      if (isChangingConfigurations() || isFinishing()) {
        _videoViewModel.setPlaying(
            _videoView.getState() == CustomVideoView.State.PLAYING,
            _videoView,
            AbstractContentViewModel.DispatchChange.NO);
      } else {
        _videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.NO);
      }
    }

    if (_videoView.getState() == CustomVideoView.State.PLAYING) {
      _tracker.trackVideoPause(_videoView.getProgress());
      _videoView.pause();
    }
    // The view is prepared again in onResume, which then triggers onReady.
    _videoView.unprepare();
  }

  @Override protected void onResume() {
    super.onResume();

    _needsAnalyticsStartEvent = true;
    _videoView.prepare();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
    // Only on a real exit are the stored values set again with DispatchChange.YES, so listeners of
    // the model learn the final state. In-context sessions are not stopped here.
    if (isFinishing()) {
      _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, AbstractContentViewModel.DispatchChange.YES);
      _videoViewModel
          .setSeekTime(_videoViewModel.getSeekTime(), _videoView, AbstractContentViewModel.DispatchChange.YES);
      if (!_videoViewModel.model.playInContext) {
        _tracker.trackVideoStop(_videoView.getProgress());
        _tracker.trackStop();
      }
    }

    _videoView.close();
  }

  @Override public void finish() {
    super.finish();
    // Zero animation resources make the activity close without a transition.
    overridePendingTransition(0, 0);
  }

  @Override protected void onNewIntent(Intent intent) {
    // A new intent rebuilds the activity, so it reads the fullscreen overlay from the manager
    // again.
    recreate();
  }

  @Override public void onError(MediaPlayer mediaPlayer, int what, int extra) {
    DpsLog.e(
        DpsLogCategory.VIDEO,
        "An error occured while rendering fullscreen video (what=%d, extra=%d).",
        what,
        extra);
    // An error is treated like the end of playback: it is tracked as a stop, the model is reset,
    // and the activity closes.
    onFinishedPlaying();
  }

  /**
   * While the controls are visible, touching down suspends their auto-hide timer and lifting up
   * restarts it, so they do not vanish mid-gesture.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent ev) {
    boolean result = super.dispatchTouchEvent(ev);

    if (_videoControls.getVisibility() == View.VISIBLE) {
      if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        _videoControls.setHideTimerEnabled(false);
      } else if (ev.getAction() == MotionEvent.ACTION_UP) {
        _videoControls.setHideTimerEnabled(true);
      }
    }

    return result;
  }

  /**
   * Stops tracking only when the activity is really going away. When it is just changing
   * configuration (e.g. the screen is rotated) the tracked session is kept, since the activity is
   * recreated right away and continues the same playback.
   */
  @Override protected void onStop() {
    super.onStop();

    if (!isChangingConfigurations() && !isFinishing()) {
      _tracker.trackVideoStop(_videoView.getProgress());
      _tracker.trackStop();
    }
  }

  /**
   * Every toggle calls trackStart(false). Hiding disables the timer first, and showing enables it
   * only after the controls are visible.
   */
  private void toggleControlVisibility() {
    _tracker.trackStart(false);
    if (_videoControls.getVisibility() == View.VISIBLE) {
      _videoControls.setHideTimerEnabled(false);
      _videoControls.setVisibility(View.INVISIBLE);
    } else {
      _videoControls.setVisibility(View.VISIBLE);
      _videoControls.setHideTimerEnabled(true);
    }
  }

  /**
   * In immersive mode only, the controls are pinned to the bottom of the real screen size. In
   * portrait or on tablets, the navigation bar height is subtracted; for example, 1920 − 150 − 126
   * gives 1644. In landscape on phones, the bar width becomes the right margin instead. With
   * TalkBack on, no bar offset is applied.
   */
  @SuppressLint("NewApi") private void adjustVideoControlsPositionInImmersiveMode() {
    if (_immersiveModeEnabled) {
      Point deviceScreenSize = new Point();
      getWindowManager().getDefaultDisplay().getRealSize(deviceScreenSize);

      RelativeLayout.LayoutParams layoutParams =
          new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT,
              _videoControls.getHeight());

      if (Orientation.PORTRAIT == _deviceUtils.getCurrentOrientation()
          || MainApplication.isTablet()) {
        layoutParams.topMargin =
          deviceScreenSize.y
              - _videoControls.getHeight()
              - (_deviceUtils.isTalkbackEnabled() ? 0 : _deviceUtils.getSoftNavigationBarHeight());
      } else {
        layoutParams.topMargin = deviceScreenSize.y - _videoControls.getHeight();
        layoutParams.rightMargin =
            _deviceUtils.isTalkbackEnabled() ? 0 : _deviceUtils.getSoftNavigationBarWidth();
      }

      _videoControls.setLayoutParams(layoutParams);
    }
  }
}
