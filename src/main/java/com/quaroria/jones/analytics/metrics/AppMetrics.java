package com.quaroria.jones.analytics.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.ConfigurationUtils;

public class AppMetrics extends AnalyticsMetrics {
    public static String  APP_PREFIX = "dps.app." ;


    /**
     * We have a set formula to make the key value pair for the metrics, and remember to
     * set the metrics in the constructor using setData("name", value) rather than
     * _metrics.put("name", value)
     */
    public AppMetrics(String publicationID){

        // The application context must already be available when this constructor runs.
        Context context = MainApplication.getAppContext();
        // The viewer type is recorded as either "Development" or "Distribution".
        String viewerType = ConfigurationUtils.isDevelopmentBuild(context) ? "Development" : "Distribution";
        setData("viewerType", viewerType);
        setData("viewerVer", MainApplication.getViewerVersion());
        PackageManager packageManager = context.getPackageManager();
        // The package name doubles as the publication name and as the lookup key for the
        // application label below.
        String applicationPublicationName = context.getPackageName();

        setData("pubName", applicationPublicationName);
        setData("pubId", publicationID);

        ApplicationInfo appInfo;
        try {
            // When the label lookup fails, "pubTitle" is simply absent and every other key is
            // still set.
            appInfo = packageManager.getApplicationInfo(applicationPublicationName, PackageManager.GET_META_DATA);
            // String.valueOf keeps a null label from throwing here, turning it into the text
            // "null" instead.
            String publicationTitle = String.valueOf(packageManager.getApplicationLabel(appInfo));
            setData("pubTitle", publicationTitle);
        } catch (PackageManager.NameNotFoundException exception) {
            // should never fall here since we get the package name from the context
            DpsLog.d(DpsLogCategory.ANALYTICS, "Could not get the application name, because the package name is invalid.");
        }
    }

    @Override
    public String getPrefix(){
        return APP_PREFIX;
    }

}
