package com.quaroria.jones.content;

/**
 * Listener for a view entering or leaving the screen.
 */
public interface OnImmediateScreenChangeListener {

	/**
	 * Called when the view is received by the screen.
	 */
	public void onImmediateScreenEnter();

	/**
	 * Called when the view is leaving the screen.
	 */
	public void onImmediateScreenExit();

}
