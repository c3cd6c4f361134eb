// Stand-in for the maker's analytics SDK class com.adobe.mobile.MediaSettings (not served by any
// registry): the settings of one tracked media item.
package com.adobe.mobile;

public class MediaSettings {

    public String milestones;
    public boolean segmentByMilestones;
    public int completeCloseOffsetThreshold;
}
