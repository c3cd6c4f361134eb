/*
 * Maps model entities to versioned media-type strings, picking one with instanceof checks in a
 * fixed order. The constants are public, static and not final, so code elsewhere can reassign
 * them, and getMimeType returns whatever values they hold at the time of the call.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Banner;
import com.quaroria.jones.model.CardTemplate;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.Entity;
import com.quaroria.jones.model.Layout;
import com.quaroria.jones.model.Publication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VersionedEntityMimeTypes {
    @SuppressWarnings("unused")
    @Inject
    public VersionedEntityMimeTypes() {
    }

    public static String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
    public static String VIEW = "application/vnd.adobe.view+json; version=2";
    public static String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";
    public static String LAYOUT = "application/vnd.adobe.layout+json; version=1";
    public static String ARTICLE = "application/vnd.adobe.article+json; version=2";
    public static String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
    public static String BANNER = "application/vnd.adobe.banner+json; version=1";
    public static String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";
    public static String SEARCH = "application/vnd.adobe.search+json; version=2";
    public static String SEARCH_ELEMENTS = "application/vnd.adobe.searchelements+json; version=2";

    /**
     * Returns null after logging an error when the entity is null or matches none of the types
     * below, so callers must handle a null result.
     */
    public String getMimeType(Entity entity) {
        String mimetype = null;
        // If an entity is an instance of more than one of these types, the first matching branch
        // decides the result.
        if (entity instanceof Publication) {
            mimetype = PUBLICATION;
        } else if (entity instanceof Collection) {
            // A search collection maps to SEARCH and any other collection maps to VIEW; both are
            // version 2 types, while the publication type is version 1.
            if (((Collection) entity).isSearch()) {
                mimetype = SEARCH;
            } else {
                mimetype = VIEW;
            }
        } else if (entity instanceof Layout) {
            mimetype = LAYOUT;
        } else if (entity instanceof Article) {
            mimetype = ARTICLE;
        } else if (entity instanceof Banner) {
            mimetype = BANNER;
        } else if (entity instanceof CardTemplate) {
            mimetype = CARD_TEMPLATE;
        } else {
            DpsLog.e(DpsLogCategory.MODEL, "Entity mimetype not found");
        }
        return mimetype;
    }
}
