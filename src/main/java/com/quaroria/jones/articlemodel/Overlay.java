/*
 * The base of every overlay. The id is fixed at construction, while bounds and description are set
 * by the reader afterwards and tiles are filled when overlays are placed on pages, so bounds stay
 * null until then.
 */
package com.quaroria.jones.articlemodel;

import android.graphics.Rect;

import com.quaroria.jones.model.Tile;

import java.util.ArrayList;
import java.util.List;

/**
 * An interactive element placed over an article's content. The bounds of a top-level overlay are
 * in article pixels; those of a child overlay are relative to its parent's bounds.
 */
public abstract class Overlay {

    public final String id;
    public Rect bounds;
    public String contentDescriptionForAutomation;
    /** The pages the overlay lies on (a child overlay: those of its parent). */
    public final List<Tile> tiles = new ArrayList<Tile>();

    protected Overlay(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + id + ")";
    }
}
