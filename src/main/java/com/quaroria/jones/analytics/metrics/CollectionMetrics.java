/*
 * Describes a collection under "dps.col." keys: name, title, type and layout name, plus subscriber
 * id and type copied from the collection's entitlement. A CollectionElement is unwrapped and typed
 * HOME or STATIC before being passed to the Collection overload, while search results are filled
 * from a term. The open count is stored separately and is lost whenever a setter clears the map,
 * so set it after them.
 */
package com.quaroria.jones.analytics.metrics;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.Entitlement;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.joins.CollectionElement;

public class CollectionMetrics extends AnalyticsMetrics {

    public enum CollectionType {
        STATIC("static"),
        DYNAMIC("dynamic"),
        MENU("menu"),
        HOME("home"),
        SEARCH("search");

        private final String _value;
        private CollectionType(String value) {
            this._value = value;
        }

        @Override
        public String toString() {
            return this._value;
        }
    }

    public CollectionMetrics() {}

    public CollectionMetrics(CollectionElement collectionElement) {
        setMetrics(collectionElement);
    }

    public void setMetrics(CollectionElement collectionElement) {
        ContentElement contentElement = collectionElement != null ? collectionElement.getContentElement() : null;
        if (contentElement instanceof Collection) {
            // Without a parent collection the element is treated as the home collection.
            CollectionType type = collectionElement.getCollection() == null ? CollectionType.HOME : CollectionType.STATIC;
            setMetrics((Collection)contentElement, type);
        } else {
            clearMetrics();
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Collection Metrics created due to missing CollectionElement");
        }
    }

    public void setMetrics(Collection collection, CollectionType type) {
        clearMetrics();
        setData("name", collection.getName());
        setData("title", collection.getTitle());
        // The enum itself is stored, not its text; its toString gives the lowercase label, such as
        // "home".
        setData("type", type);
        Entitlement e = collection.getEntitlement();
        if (e != null) {
            if (e.getSubscriberId() != null) {
                // Subscriber keys are put straight into the map without the "dps.col." prefix, so
                // getData can't read them, but clearMetrics still removes them.
                _metrics.put("dps.subscriber.id", e.getSubscriberId());
            }
            if(e.getSubscriberType()!=null) {
                _metrics.put("dps.subscriber.type", e.getSubscriberType());
            }
        }

        if (collection.getLayout() != null){
            setData("layoutName", collection.getLayout().getName());
        }else{
            setData("layoutName", null);
        }
    }

    public void setSearchCollectionMetrics(String term) {
        clearMetrics();
        // For the term "news", both name and title become "Search Collection for news".
        setData("name", "Search Collection for " + term);
        setData("title", "Search Collection for " + term);
        setData("type", CollectionType.SEARCH);
    }

    @Override
    public void clearMetrics() {
        super.clearMetrics();
    }

    public String getCollectionName() {
        String defaultName = null;
        try {
            // Reads the prefixed name key directly; when it is absent, get returns null and the
            // caught NullPointerException leaves the result null.
            defaultName = _metrics.get("dps.col.name").toString();
        } catch (NullPointerException e) {}
        return defaultName;
    }

    public void setCollectionOpenCount(int count) {
        // A negative count removes the entry, so -1 drops it; zero is kept.
        if (count < 0) {
            _metrics.remove("dps.col.count");
        } else {
            _metrics.put("dps.col.count", count);
        }
    }

    @Override
    public String getPrefix() {
        return "dps.col.";
    }
}
