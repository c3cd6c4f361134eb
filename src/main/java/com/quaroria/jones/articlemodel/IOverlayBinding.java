package com.quaroria.jones.articlemodel;

/**
 * A binding of a {@link BindableOverlay}: {@link OnEventOverlayBinding} or
 * {@link MatchOverlayBinding}.
 */
public interface IOverlayBinding {
}
