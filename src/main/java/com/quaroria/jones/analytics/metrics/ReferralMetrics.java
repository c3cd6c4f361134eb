/*
 * Describes where the user came from when navigating, storing type, name, title and gesture under
 * "dps.ref." keys. It is marked as a javax.inject singleton, so one instance and its cached search
 * term are shared. setSerchTerm must be called before setMetrics for a search collection to be
 * named after the term.
 */
package com.quaroria.jones.analytics.metrics;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.joins.CollectionElement;

import javax.inject.Singleton;

@Singleton
public class ReferralMetrics extends AnalyticsMetrics {

    private String _cachedSearchTerm = null;

    public enum EntityType {
        COLLECTION("collection"),
        ARTICLE("article");

        private final String _value;
        private EntityType(String value) {
            this._value = value;
        }

        @Override
        public String toString() {
            return this._value;
        }
    }

    public enum GestureType {
        CLICK("click"),
        SWIPE("swipe"),
        UP("up"),
        BACK("back"),
        NAVTO("navto"),
        SCROLL("scroll"),
        SEARCH("search");

        private final String _value;
        private GestureType(String value) {
            this._value = value;
        }

        @Override
        public String toString() {
            return this._value;
        }
    }

    public void setMetrics(CollectionElement collectionElement, GestureType gesture) {
        clearMetrics();
        if (collectionElement != null) {
            ContentElement contentElement = collectionElement.getContentElement();

            if(contentElement instanceof Collection) {
                Collection collection = collectionElement.getCollection();
                // The search check looks at the parent collection from getCollection, not at the
                // content element; for the term "news" the name becomes "Search Collection for
                // news", and the type key stays absent.
                if(collection!=null && collection.isSearch()) {
                    String name="Search Collection for "+_cachedSearchTerm;
                    setData("name", name);
                    setData("title", name);
                    setData("gesture", gesture);
                    return; // Early exit
                }
                setData("type",EntityType.COLLECTION);
            } else if (contentElement instanceof Article) {
                // Content that is neither a Collection nor an Article still records name, title
                // and gesture, with no type.
                setData("type",EntityType.ARTICLE);
            }
            setData("name", contentElement.getName());
            setData("title", contentElement.getTitle());
            setData("gesture", gesture);
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Referral Metrics created due to missing CollectionElement");
        }
    }

    public void setSerchTerm(String searchTerm) {
        _cachedSearchTerm = searchTerm;
    }

    @Override
    protected void clearMetrics() {
        // Only these four keys are removed, unlike the base clear, so anything else in the map
        // survives; passing null goes through setData's removal path.
        setData("type",null);
        setData("name",null);
        setData("title",null);
        setData("gesture",null);
    }

    @Override
    public String getPrefix() {
        return "dps.ref.";
    }
}
