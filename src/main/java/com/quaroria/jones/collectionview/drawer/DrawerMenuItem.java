/*
 * Pairs a drawer entry type with an optional payload that the holder casts according to the type.
 * Both fields are final.
 */
package com.quaroria.jones.collectionview.drawer;

public class DrawerMenuItem {

    public final ItemType type;
    public final Object extra; // May be a CollectionElement or an AuthenticationModel

    public enum ItemType {
        BRANDING_IMAGE,
        COLLECTION_ELEMENT,
        SIGN_IN,
        SETTINGS,
        MY_PROJECTS,
        DIVIDER,
        TEST_ACTIVITY,
    }

    public DrawerMenuItem(ItemType type, Object extra) {
        this.type = type;
        this.extra = extra;
    }

    /**
     * Used for entries that need no payload. The holder reads extra only for collection-element
     * and sign-in rows.
     */
    public DrawerMenuItem(ItemType type) {
        this.type = type;
        extra = null;
    }
}
