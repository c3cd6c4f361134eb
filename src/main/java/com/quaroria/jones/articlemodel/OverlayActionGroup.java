/*
 * A composite action. Its actions may hold further groups to any depth, since the reader recurses
 * into nested sequence and parallel elements, and an onEvent with several actions becomes a
 * SEQUENCE group.
 */
package com.quaroria.jones.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions run one after the other (SEQUENCE) or all at once (PARALLEL), loopCount times; a
 * negative loopCount repeats until cancelled.
 */
public class OverlayActionGroup extends BaseOverlayAction {

    public enum Type {
        SEQUENCE,
        PARALLEL
    }

    public final Type type;
    public final List<BaseOverlayAction> actions = new ArrayList<BaseOverlayAction>();

    public OverlayActionGroup(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "OverlayActionGroup(" + type + ", " + actions + ")";
    }
}
