/*
 * Names the kinds of content entity and converts between three forms: the lowercase key each
 * constant carries, read by parse(String); a capitalized class-style name from toString; and the
 * id string from toEdsIdString, where VIEW and FILTERED_COLLECTION both become "view".
 * parse(Entity) picks the constant from an object's runtime type.
 */
package com.quaroria.jones.model.enums;

import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Banner;
import com.quaroria.jones.model.CardTemplate;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.Entity;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.Layout;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.SharedResource;

public enum EntityType {
    VIEW("view"), CARD_TEMPLATE("cardTemplate"), LAYOUT("layout"), ARTICLE("article"), BANNER("banner"), PUBLICATION("publication"), SHARED_RESOURCE("sharedResource"), FILTERED_COLLECTION("filteredCollection");

    private String _value;

    
    private EntityType(String value) {
        _value = value;
    }

    
    // String representation of the enum
    @Override public String toString() {
        return   this == VIEW ? "Collection"
               : this == CARD_TEMPLATE ? "CardTemplate"
               : this == LAYOUT ? "Layout"
               : this == ARTICLE ? "Article"
               : this == BANNER ? "Banner"
               : this == PUBLICATION ? "Publication"
               : this == SHARED_RESOURCE ? "SharedResource"
               : this == FILTERED_COLLECTION ? "FilteredCollection"
               : null;        
    }
    
    public String toEdsIdString() {
        return   this == VIEW ? "view"
               : this == FILTERED_COLLECTION ? "view"
               : toString();        
    }

    
    // Parsing
    public static EntityType parse(String value) {
        // 1st: Handle default enum parse
        for (EntityType type: EntityType.values()) {
            // Matching is exact and case-sensitive, so "Article" falls through to null; a null
            // value never matches because equals is called on the stored key.
            if(type._value.equals(value)) {
                return type;
            }
        }
        
        // 2nd: Handle "collection" as an alias for VIEW
        if ("collection".equals(value)) {
            return VIEW;
        }
        
        return null;
    }


    
    public static EntityType parse(Entity entity) {
        // The first passing instanceof test wins and instanceof also passes for subclasses, so a
        // more specific type must be tested before its parent; a null entity fails every test and
        // returns null.
        return   entity instanceof Article ? ARTICLE
               : entity instanceof FilteredCollection ? FILTERED_COLLECTION //Note: Make sure it's checked before Collection
               : entity instanceof Collection ? VIEW
               : entity instanceof CardTemplate ? CARD_TEMPLATE
               : entity instanceof Layout ? LAYOUT
               : entity instanceof Banner ? BANNER
               : entity instanceof Publication ? PUBLICATION
               : entity instanceof SharedResource ? SHARED_RESOURCE
               : null;
    }
}
