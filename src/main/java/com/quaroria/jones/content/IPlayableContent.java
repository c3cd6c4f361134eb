package com.quaroria.jones.content;

import com.quaroria.jones.content.delegates.IPlayable;

/**
 * Interface for any content that has an audio component that can be played
 */
public interface IPlayableContent {
    /**
     * The IPlayable implementation
     */
    IPlayable getPlayDelegate();
}
