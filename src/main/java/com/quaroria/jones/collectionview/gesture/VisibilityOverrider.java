/*
 * Declares one boolean query, actingVisible, that an implementing object answers on request.
 */
package com.quaroria.jones.collectionview.gesture;

public interface VisibilityOverrider {
	public boolean actingVisible();
}
