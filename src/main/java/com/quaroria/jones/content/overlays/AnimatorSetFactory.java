/*
 * Hands out a new, empty AnimatorSet on every call, so no two callers ever share a set.
 */
package com.quaroria.jones.content.overlays;

import android.animation.AnimatorSet;

/**
 * Makes the animator sets of the overlay animations; one shared instance is provided by the
 * application module.
 */
public class AnimatorSetFactory {

    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
