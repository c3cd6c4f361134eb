/*
 * Carries article-preview entitlement data: whether previews are enabled, the period, threshold,
 * next period start, remaining count and the set of consumed previews.
 */
package com.quaroria.jones.entitlement;

import java.util.HashSet;
import java.util.Set;

public class ArticlePreviewResponse extends EntitlementResponse {
    public boolean enabled = false;
    public String period = null;
    public int threshold = 0;
    public long nextPeriodStart = 0;
    public int remainingPreviews = 0;
    public Set<String> consumedPreviews = new HashSet<String>();
}
