/*
 * Contract for storing arbitrary data per overlay and retrieving it later.
 */
package com.quaroria.jones.content.overlays;

import com.quaroria.jones.articlemodel.Overlay;

public interface IOverlayDataStore {
  void storeDataForOverlay(Overlay overlay, Object data);
  Object retrieveDataForOverlay(Overlay overlay);
}
