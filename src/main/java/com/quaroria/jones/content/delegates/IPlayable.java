/*
 * Contract for play, pause and reset control of content with a volume setting. The transition
 * methods return whether the state changed, and a single listener hears about changes.
 */
package com.quaroria.jones.content.delegates;

import com.quaroria.jones.content.IPlayableContent;

public interface IPlayable {
    public enum PlayState {
        RESET,
        PLAYING,
        PAUSED
    }

    public interface OnPlayStateChangedListener {
        public void onPlayStateChange(IPlayableContent playable, PlayState state);
    }

    public boolean play();

    public boolean pause();

    public void release();

    public boolean reset();

    public PlayState getPlayState();

    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

    public boolean changeVolume(float volume);

    public float getVolume();
}
