/*
 * Builds the notifications tied to pinning a collection and sorts pin failures into retryable and
 * final ones. createNotificationBuilder is the shared base: it sets the title and the tap action,
 * and both PinNotificationService's progress notification and the outcome notifications here start
 * from it. Outcome notifications are posted with the collection id as tag and one fixed id. That
 * gives each collection its own slot, which a later notify overwrites and
 * dismissSwipeableDownloadNotification clears.
 */
package com.quaroria.jones.collectionview.pinning;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.operation.exceptions.DistributionException;
import com.quaroria.jones.utils.NotificationHelper;
import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Decides which pin failures are worth retrying, and shows the notifications that tell how the
 * pin of a collection ended. Unlike the progress notification of {@link PinNotificationService},
 * these can be swiped away; each collection has one, which the latest outcome replaces.
 */
@Singleton
public class PinUtils {

    /**
     * Together with the collection-id tag, this id names one notification slot per collection.
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = 40085;

    private final Context _context;
    private final NotificationHelper _notificationHelper;

    @Inject
    public PinUtils(Context context, NotificationHelper notificationHelper) {
        _context = context;
        _notificationHelper = notificationHelper;
    }

    /**
     * True for failures of the device rather than of the content (no network, no room to store),
     * which a later attempt can get past. The pin then stays in progress to be retried; any other
     * failure ends it as pinned with error.
     */
    public boolean isRecoverableException(DistributionException exception) {
        // Only these two codes count as recoverable; any code not listed falls to default and ends
        // the pin.
        switch (exception.getErrorCode()) {
            case NETWORK_UNAVAILABLE:
            case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                return true;
            default:
                return false;
        }
    }

    public void showDownloadCompletedNotification(FilteredCollection collection) {
        NotificationCompat.Builder builder = createNotificationBuilder(collection)
                .setContentText(_context.getString(R.string.pin_button_finished_downloading))
                .setAutoCancel(true);
        showSwipeableDownloadNotification(collection, builder);
    }

    public void showDownloadFailedNoInternetNotification(FilteredCollection collection) {
        showDownloadFailedNotification(collection, R.string.loading_no_internet);
    }

    public void showDownloadFailedContentNotFoundNotification(FilteredCollection collection) {
        showDownloadFailedNotification(collection, R.string.content_not_found);
    }

    public void dismissSwipeableDownloadNotification(FilteredCollection collection) {
        // Cancels by the same tag and id that showSwipeableDownloadNotification posts with; if
        // nothing is shown for the collection, this has no effect.
        _notificationHelper.getNotificationManager().cancel(collection.getId(), DOWNLOAD_NOTIFICATION_ID);
    }

    /**
     * A notification titled with the collection that brings the app to the front when tapped.
     */
    NotificationCompat.Builder createNotificationBuilder(FilteredCollection collection) {
        // A launcher-style intent: the main action with the launcher category. NEW_TASK is added
        // because the intent is started from a notification, outside any activity.
        Intent intent = new Intent(_context, CollectionActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Falls back to the collection name when the title is null or empty.
        String title = collection.getTitle();
        return new NotificationCompat.Builder(_context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(Strings.isNullOrEmpty(title) ? collection.getName() : title)
                .setContentIntent(PendingIntent.getActivity(_context, 0, intent, 0));
    }

    private void showDownloadFailedNotification(FilteredCollection collection, int reasonResId) {
        NotificationCompat.Builder builder = createNotificationBuilder(collection)
                .setContentText(_context.getString(R.string.pin_button_error_downloading))
                .setSubText(_context.getString(reasonResId))
                .setAutoCancel(true);
        showSwipeableDownloadNotification(collection, builder);
    }

    private void showSwipeableDownloadNotification(FilteredCollection collection, NotificationCompat.Builder builder) {
        DpsLog.d(DpsLogCategory.PINNING, "Showing download notification for collection %s", collection.getId());
        // Posted with the collection id as tag, so each collection's outcome replaces only its own
        // earlier one.
        _notificationHelper.getNotificationManager().notify(collection.getId(), DOWNLOAD_NOTIFICATION_ID, builder.build());
    }
}
