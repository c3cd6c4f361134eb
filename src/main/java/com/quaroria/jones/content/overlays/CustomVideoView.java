/*
 * Keeps two wishes apart from the MediaPlayer's lifecycle: _shouldPrepare asks for a player and
 * _wantsToPlay asks for playback. open only builds a player once a surface, a URI and the wish to
 * prepare all exist, so prepare, play and surfaceCreated can come in any order. Preparing is
 * asynchronous: onPlayerPrepared records the duration and video size, applies any kept seek, tells
 * the ready listeners and then plays if that is still wanted. Releasing the player, through
 * unprepare, an error or a lost surface, saves its position as a pending seek, so a later prepare
 * resumes at the same spot.
 */
package com.quaroria.jones.content.overlays;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * Plays a video on a surface through a MediaPlayer that it makes when asked to prepare or play
 * (once the surface exists) and releases when unprepared or closed. A seek made while there is no
 * player, or asked not to apply at once, is kept and applied when the player is ready or plays.
 * Listeners hear when the player is ready, finishes, fails, or stops playing on its own.
 */
public class CustomVideoView extends SurfaceView implements SurfaceHolder.Callback {

    public enum State {
        UNPREPARED,
        PREPARING,
        READY,
        PLAYING,
        PAUSED
    }

    public interface OnReadyListener {
        void onReady();
    }

    public interface OnFinishedListener {
        void onFinishedPlaying();
    }

    public interface OnErrorListener {
        void onError(MediaPlayer mediaPlayer, int what, int extra);
    }

    public interface OnPlayStateChangeListener {
        enum Playing {
            YES,
            NO
        }

        /** The view started or stopped playing by itself (not through play or pause). */
        void onPlayStateChange(Playing playing);
    }

    @Inject SignalFactory _signalFactory;

    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;
    /**
     * Copy-on-write lists let a listener add listeners while the view iterates over them, without
     * a ConcurrentModificationException.
     */
    private final List<OnReadyListener> _readyListeners = new CopyOnWriteArrayList<OnReadyListener>();
    private final List<OnFinishedListener> _finishedListeners = new CopyOnWriteArrayList<OnFinishedListener>();
    private final List<OnErrorListener> _errorListeners = new CopyOnWriteArrayList<OnErrorListener>();
    private final List<OnPlayStateChangeListener> _playStateListeners = new CopyOnWriteArrayList<OnPlayStateChangeListener>();

    private Uri _uri = null;
    private Dimension _size = null;
    private SurfaceHolder _surfaceHolder = null;
    private MediaPlayer _player = null;
    private State _state = State.UNPREPARED;
    /**
     * Set by prepare and play, and cleared by unprepare and on errors. A destroyed surface keeps
     * it, so the player is made again when the surface returns.
     */
    private boolean _shouldPrepare = false;
    /**
     * Set by play, and cleared by pause, unprepare, completion, errors and a destroyed surface.
     * While it is set, onPlayerPrepared starts playback.
     */
    private boolean _wantsToPlay = false;
    private int _seekPosition = 0;
    /**
     * When true, _seekPosition is a target not yet applied to the player, and getProgress reports
     * it instead of the player's position.
     */
    private boolean _hasPendingSeek = false;
    private int _duration = 0;
    private int _videoWidth = 0;
    private int _videoHeight = 0;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        getHolder().addCallback(this);
    }

    public void setDataUri(Uri uri) {
        // Unprepare runs first because releasing saves the old video's position. The reset below
        // then discards that position, so the new video starts at 0.
        if (_player != null) {
            unprepare();
        }
        _seekPosition = 0;
        _hasPendingSeek = false;
        _uri = uri;
    }

    /**
     * The largest size the video is shown at, used when the parent leaves the size open.
     */
    public void setSize(Dimension size) {
        _size = size;
        requestLayout();
    }

    public void addOnReadyListener(OnReadyListener listener) {
        _readyListeners.add(listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener) {
        _finishedListeners.add(listener);
    }

    public void addOnErrorListener(OnErrorListener listener) {
        _errorListeners.add(listener);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateListeners.add(listener);
    }

    /** Dispatched just before the view makes its media player. */
    public Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    public State getState() {
        return _state;
    }

    public boolean isPrepared() {
        return _state == State.READY || _state == State.PLAYING || _state == State.PAUSED;
    }

    /** Playing, or going to play once the player is ready. */
    public boolean isPlaying() {
        return _wantsToPlay;
    }

    /** Milliseconds. */
    public int getProgress() {
        if (_player != null && isPrepared() && !_hasPendingSeek) {
            // A pending seek takes priority over the player's position, so a seek bar shows the
            // requested spot before the player reaches it.
            return _player.getCurrentPosition();
        }
        return _seekPosition;
    }

    /** Milliseconds; 0 until the player has been ready. */
    public int getDuration() {
        return _duration;
    }

    // -------------------- Control -------------------- //

    public void prepare() {
        _shouldPrepare = true;
        open();
    }

    public void play() {
        _wantsToPlay = true;
        // When prepared, the kept seek goes to the player before start, so playback begins at the
        // saved or requested position.
        if (isPrepared()) {
            applyPendingSeek();
            _player.start();
            _state = State.PLAYING;
        } else {
            // When not prepared, prepare makes the player if it can, or does nothing if one is
            // already preparing. onPlayerPrepared then calls play again because _wantsToPlay is
            // set.
            prepare();
        }
    }

    public void pause() {
        _wantsToPlay = false;
        // In READY, before any start, only the wish is cleared, so the player stays ready without
        // playing.
        if (_state == State.PLAYING) {
            _player.pause();
            _state = State.PAUSED;
        }
    }

    /**
     * Moves to the position (milliseconds); with applyNow false, or without a ready player, the
     * move is made when the player is ready or starts playing.
     */
    public void seekTo(int position, boolean applyNow) {
        _seekPosition = position;
        _hasPendingSeek = true;
        if (applyNow && isPrepared()) {
            applyPendingSeek();
        }
    }

    private void applyPendingSeek() {
        if (_hasPendingSeek) {
            _hasPendingSeek = false;
            _player.seekTo(_seekPosition);
        }
    }

    /**
     * Releases the player; the position is kept for the next time the view is prepared.
     */
    public void unprepare() {
        _shouldPrepare = false;
        _wantsToPlay = false;
        releasePlayer();
    }

    public void close() {
        unprepare();
    }

    private void releasePlayer() {
        if (_player != null) {
            // A target that is already pending is kept rather than overwritten with the player's
            // position. For example, releasing at 42000 ms while playing sets _seekPosition to
            // 42000, and the next prepared player seeks there.
            if (isPrepared() && !_hasPendingSeek) {
                _seekPosition = _player.getCurrentPosition();
                _hasPendingSeek = true;
            }
            _player.release();
            _player = null;
        }
        _state = State.UNPREPARED;
    }

    private void open() {
        // Any missing piece makes this call do nothing. Whichever of prepare or surfaceCreated
        // supplies the last piece triggers the real open.
        if (_player != null || !_shouldPrepare || _surfaceHolder == null || _uri == null) {
            return;
        }
        _creatingMediaPlayerSignal.dispatch(this);
        final MediaPlayer player = new MediaPlayer();
        _player = player;
        _state = State.PREPARING;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setScreenOnWhilePlaying(true);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Callbacks from a player that has since been released and replaced are ignored by
                // comparing the player with _player.
                if (mp == _player) {
                    onPlayerPrepared();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == _player) {
                    _wantsToPlay = false;
                    // PAUSED keeps isPrepared true, so a later play starts the same player without
                    // preparing it again.
                    _state = State.PAUSED;
                    for (OnFinishedListener listener : _finishedListeners) {
                        listener.onFinishedPlaying();
                    }
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == _player) {
                    _wantsToPlay = false;
                    // Clearing _shouldPrepare stops a returning surface from reopening the failing
                    // URI. Only an explicit prepare or play tries again.
                    _shouldPrepare = false;
                    releasePlayer();
                    for (OnErrorListener listener : _errorListeners) {
                        listener.onError(mp, what, extra);
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                _videoWidth = width;
                _videoHeight = height;
                requestLayout();
            }
        });
        try {
            player.setDataSource(getContext(), _uri);
            player.setDisplay(_surfaceHolder);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            DpsLog.e(DpsLogCategory.VIDEO, e, "Cannot open video %s", _uri);
            _wantsToPlay = false;
            _shouldPrepare = false;
            releasePlayer();
            for (OnErrorListener listener : _errorListeners) {
                listener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void onPlayerPrepared() {
        _state = State.READY;
        _duration = _player.getDuration();
        _videoWidth = _player.getVideoWidth();
        _videoHeight = _player.getVideoHeight();
        // Layout is redone with the real video size, so onMeasure can fit the aspect ratio.
        requestLayout();
        // The seek is applied before the ready listeners run, so they already see the kept
        // position.
        applyPendingSeek();
        for (OnReadyListener listener : _readyListeners) {
            listener.onReady();
        }
        // A listener may have closed the view or started it already.
        if (_wantsToPlay && _state == State.READY) {
            play();
        }
    }

    // -------------------- Surface -------------------- //

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _surfaceHolder = holder;
        open();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Without a surface there is nothing to play on: the player is released, to be made again
     * when the surface comes back; listeners hear that playing stopped.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        _surfaceHolder = null;
        // Read before releasing, since releasePlayer sets the state to UNPREPARED.
        boolean wasPlaying = _state == State.PLAYING;
        if (_player != null) {
            // Playback does not resume when the surface returns: the player is rebuilt and
            // prepared only, at the saved position.
            _wantsToPlay = false;
            releasePlayer();
        }
        if (wasPlaying) {
            for (OnPlayStateChangeListener listener : _playStateListeners) {
                listener.onPlayStateChange(OnPlayStateChangeListener.Playing.NO);
            }
        }
    }

    // -------------------- Layout -------------------- //

    /**
     * Fits the video's aspect ratio inside the space given (or inside the size set when the
     * parent leaves it open).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED && _size != null
                ? _size.width : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED && _size != null
                ? _size.height : MeasureSpec.getSize(heightMeasureSpec);
        // Until the video size is known, or when a side is 0 (for example, unspecified with no
        // size set), the given size is used unchanged.
        if (_videoWidth > 0 && _videoHeight > 0 && width > 0 && height > 0) {
            // The long products compare the aspect ratios without int overflow. For example, a
            // 1920x1080 video in 1000x1000 gives 1920000 > 1080000, so the video is wider: the
            // height becomes round(562.5) = 563 and the width stays 1000.
            if ((long) _videoWidth * height > (long) width * _videoHeight) {
                height = Math.round(width * _videoHeight / (float) _videoWidth);
            } else {
                // A taller video keeps the height instead. For example, a 1080x1920 video in
                // 1000x1000 gets a width of round(562.5) = 563.
                width = Math.round(height * _videoWidth / (float) _videoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }
}
