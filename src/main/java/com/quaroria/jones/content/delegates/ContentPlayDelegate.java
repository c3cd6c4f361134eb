/*
 * Keeps a three-state play state (RESET, PLAYING, PAUSED) and a volume for a playable piece of
 * content, without driving any playback itself. Each transition method returns true only when the
 * state actually changes, and only then notifies the listener, passing along the wrapped content.
 * play works from RESET or PAUSED, pause only from PLAYING, and reset from any state other than
 * RESET. Volume is checked against the 0 to 1 range before it is stored.
 */
package com.quaroria.jones.content.delegates;

import com.quaroria.jones.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable {
    private final IPlayableContent _playable;

    private PlayState _state = PlayState.RESET;
    /**
     * Only one listener is held at a time; setting another replaces it, and null turns
     * notifications off.
     */
    private OnPlayStateChangedListener _listener;
    private float _volume = 1.0f;

    public ContentPlayDelegate(IPlayableContent playable) {
        _playable = playable;
    }

    @Override
    public boolean play() {
        boolean changed = false;

        if (_state != PlayState.PLAYING) {
            _state = PlayState.PLAYING;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            }

            changed = true;
        }

        return changed;
    }

    @Override
    public boolean pause() {
        boolean changed = false;

        // Pausing from RESET or PAUSED returns false and does not notify.
        if (_state == PlayState.PLAYING) {
            _state = PlayState.PAUSED;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            }

            changed = true;
        }

        return changed;
    }

    @Override
    public void release() {
        if (_state == PlayState.PLAYING) {
        }
    }

    @Override
    public boolean reset() {
        boolean changed = false;

        if (_state != PlayState.RESET) {
            _state = PlayState.RESET;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.RESET);
            }

            changed = true;
        }

        return changed;
    }

    @Override
    public PlayState getPlayState() {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        _listener = listener;
    }

    @Override
    public boolean changeVolume(float volume) {
        // Values outside 0 to 1 throw instead of being clamped; 0 and 1 themselves are accepted.
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }

        boolean changed = false;

        // Reports a change only for a new value; setting 0.5 twice returns true and then false.
        if (_volume != volume) {
            _volume = volume;

            changed = true;
        }

        return changed;
    }

    @Override
    public float getVolume() {
        return _volume;
    }
}
