/*
 * Drives a control bar for a CustomVideoView that is set from outside. The buttons only dispatch
 * signals, so a listener has to act on the video, but dragging the seek bar seeks the view
 * directly. Two UI-thread runnables share the bar. The progress runnable copies duration and
 * position into the seek bar every 250 ms while the bar is visible. The hide runnable makes the
 * bar invisible, and onVisibilityChanged then removes the progress runnable. During a drag,
 * progress updates and the hide timer both hold back, so the thumb is not moved under the finger.
 */
package com.quaroria.jones.content.overlays;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.content.delegates.IPlayable;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * The control bar of a video: a play/pause button, a seek bar and a fullscreen button. The buttons
 * only announce what was asked (the toggle signal carries the state asked for); the seek bar moves
 * the video itself and follows its progress while shown. With the hide timer on, the bar hides
 * itself a few seconds after being shown or touched.
 */
public class CustomVideoControls extends FrameLayout {

    public enum FullscreenState {
        YES,
        NO
    }

    /**
     * Milliseconds after the bar is shown, toggled or released from a drag before it hides. A
     * fullscreen click does not restart this timer.
     */
    private static final int HIDE_DELAY_MS = 3000;
    private static final int PROGRESS_INTERVAL_MS = 250;

    @Inject ViewFactory _viewFactory;
    @Inject SignalFactory _signalFactory;
    @Inject ThreadUtils _threadUtils;

    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;
    private final View _togglePlayButton;
    private final SeekBar _seekBar;
    private final View _fullscreenButton;

    private CustomVideoView _videoView = null;
    private boolean _isHideTimerEnabled = false;
    /**
     * True from the start to the end of a seek bar drag. While set, updateProgress and
     * restartHideTimer do nothing.
     */
    private boolean _isTrackingTouch = false;

    private final Runnable _hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.INVISIBLE);
        }
    };

    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // It reposts itself only while visible, so the loop ends once the bar is hidden.
            // Showing the bar again starts a new loop from onVisibilityChanged.
            if (getVisibility() == View.VISIBLE) {
                _threadUtils.postOnUiThread(_progressRunnable, PROGRESS_INTERVAL_MS, true);
            }
        }
    };

    public CustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        _viewFactory.inflateVideoControls(context, this);
        _togglePlayButton = findViewById(R.id.video_controls_toggle_play);
        _seekBar = (SeekBar) findViewById(R.id.video_controls_seek_bar);
        _fullscreenButton = findViewById(R.id.video_controls_fullscreen);

        _togglePlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPlaying reports the wish to play, so a video that is still preparing to play
                // counts as playing and a click asks for PAUSED. With no video set, a click always
                // asks for PLAYING.
                boolean isPlaying = _videoView != null && _videoView.isPlaying();
                _togglePlayClickedSignal.dispatch(isPlaying ? IPlayable.PlayState.PAUSED : IPlayable.PlayState.PLAYING);
                restartHideTimer();
            }
        });
        _fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _fullscreenClickedSignal.dispatch(null);
            }
        });
        _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. Progress set from code, such as in updateProgress or
                // setSeekBarProgress, arrives with fromUser false and moves nothing. The seek
                // applies at once if the player is ready; otherwise the view keeps it until the
                // player is ready.
                if (fromUser && _videoView != null) {
                    _videoView.seekTo(progress, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                _isTrackingTouch = true;
                // Cancels any pending hide, so the bar stays up for the whole drag.
                _threadUtils.removeUiThreadRunnable(_hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                _isTrackingTouch = false;
                restartHideTimer();
            }
        });
    }

    public void setCustomVideoView(CustomVideoView videoView) {
        _videoView = videoView;
        // Fills the seek bar right away if the new view is already prepared, without waiting for
        // the next progress tick.
        updateProgress();
    }

    /** Carries the play state asked for: PLAYING to play, PAUSED to pause. */
    public Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
        return _togglePlayClickedSignal;
    }

    public Signal<Void> getFullscreenClickedSignal() {
        return _fullscreenClickedSignal;
    }

    /**
     * In fullscreen the fullscreen button leaves fullscreen; it shows as selected.
     */
    public void setFullscreenState(FullscreenState state) {
        _fullscreenButton.setSelected(state == FullscreenState.YES);
    }

    public void setSeekBarProgress(int position) {
        // Uses the seek bar's units, which updateProgress sets to milliseconds of the video.
        // Because fromUser is false, the video itself is not moved.
        _seekBar.setProgress(position);
    }

    public int getSeekBarProgress() {
        return _seekBar.getProgress();
    }

    public void setHideTimerEnabled(boolean enabled) {
        _isHideTimerEnabled = enabled;
        if (enabled) {
            restartHideTimer();
        } else {
            // Disabling only cancels a pending hide. A bar that is already hidden stays hidden.
            _threadUtils.removeUiThreadRunnable(_hideRunnable);
        }
    }

    private void restartHideTimer() {
        if (_isHideTimerEnabled && !_isTrackingTouch) {
            _threadUtils.postOnUiThread(_hideRunnable, HIDE_DELAY_MS, true);
        }
    }

    private void updateProgress() {
        if (_videoView != null && _videoView.isPrepared() && !_isTrackingTouch) {
            // Max and progress are both in milliseconds. For example, a duration of 120000 and a
            // position of 30000 put the thumb a quarter of the way along. An unprepared view
            // leaves the bar as it was.
            _seekBar.setMax(_videoView.getDuration());
            _seekBar.setProgress(_videoView.getProgress());
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Called from the super constructor, before the fields are set.
        if (_threadUtils == null || _seekBar == null) {
            return;
        }
        if (isShown()) {
            // isShown also checks the ancestors, so the loop starts with delay 0 only when the bar
            // can really be seen.
            _threadUtils.postOnUiThread(_progressRunnable, 0, true);
            restartHideTimer();
        } else {
            _threadUtils.removeUiThreadRunnable(_progressRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops both loops, so no runnable touches the view after it has left the window.
        _threadUtils.removeUiThreadRunnable(_progressRunnable);
        _threadUtils.removeUiThreadRunnable(_hideRunnable);
    }
}
