package com.quaroria.jones.collectionview.controller;

import com.quaroria.jones.model.Tile;

/**
 * A container for information related to a tile and its loading state.
 */
public class FixedLayoutTileHelper {
    public final Tile tile;
    /**
     * The current state of loading for this tile asset.
     */
    private TileLoadState _loadState = TileLoadState.NONE;

    /**
     * A new helper starts at NONE; only setLoadState changes it, so callers own every transition.
     */
    public enum TileLoadState {
        NONE,
        TILE_ASSETS_AND_OVERLAYS,
    }

    public FixedLayoutTileHelper(Tile tile) {
        this.tile = tile;
    }

    public TileLoadState getLoadState() {
        return _loadState;
    }

    public void setLoadState(TileLoadState loadState) {
        _loadState = loadState;
    }
}
