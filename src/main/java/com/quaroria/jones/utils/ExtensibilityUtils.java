package com.quaroria.jones.utils;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ContentElement;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExtensibilityUtils {

    @Inject
    PreferencesService _preferencesService;

    @Inject
    public ExtensibilityUtils() {
        // Do nothing
    }

    /**
     * @param contentElement ContentElement to check extensibility for
     * @return The preference override if set, otherwise the trusted flag.
     */
    public boolean isExtensibilityEnabled(ContentElement contentElement) {
        // A stored preference, true or false, overrides the article's flag; null means no override
        // is set.
        Boolean isEnabled = _preferencesService.getBoolean("EnableExtensibility");
        if (isEnabled == null) {
            // No override, use trusted flag
            if (contentElement instanceof Article) {
                isEnabled = ((Article) contentElement).isTrusted();
            } else {
                // Content elements other than Article never get extensibility unless the
                // preference enables it.
                isEnabled = false;
            }
        }
        DpsLog.v(DpsLogCategory.PLUGIN, "%s isExtensibilityEnabled=%b", contentElement.getEntityId(), isEnabled);
        return isEnabled;
    }

}
