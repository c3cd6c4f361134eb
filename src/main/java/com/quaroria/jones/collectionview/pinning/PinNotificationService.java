/*
 * Keeps a foreground service alive only while a pin download is running, and keeps its ongoing
 * notification in step with that download. updateNotificationDisplay starts or stops the service,
 * while updateNotificationProgress hands a redraw to the main thread of whichever instance is
 * running. Each redraw asks PinManager again for the top collection, so the service holds no copy
 * of the pin. It only remembers the last collection id, state and percentage it posted. When
 * nothing is left to show, the redraw stops the service, and onDestroy clears the static reference
 * so that later progress calls do nothing.
 */
package com.quaroria.jones.collectionview.pinning;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.operation.pinning.PinCollectionOperationList;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

import dagger.Lazy;

/**
 * Foreground service whose ongoing notification shows the download progress of the collection
 * being pinned. It runs while the top of {@link PinManager}'s stack is a collection the user
 * pinned (the top-level collection's own pin shows nothing) with an operation that has not ended.
 * PinManager calls the static methods when a pin operation is added, becomes active, progresses
 * or ends.
 */
public class PinNotificationService extends Service {

    /**
     * Every startForeground call uses this one id, so each progress update replaces the
     * notification instead of adding another. It differs from the id in PinUtils, so the progress
     * notification and an outcome notification never replace each other.
     */
    private static final int NOTIFICATION_ID = 40084;

    /**
     * Lazy, so that the static injection at start-up does not create the PinManager.
     */
    @Inject static Lazy<PinManager> _pinManager;

    @Inject PinUtils _pinUtils;
    @Inject ThreadUtils _threadUtils;

    /**
     * The running service, between onCreate and onDestroy.
     */
    private static volatile PinNotificationService _runningService = null;

    /**
     * Because equals(null) is false, the first showNotification always posts, whatever the state
     * and percentage.
     */
    private String _shownCollectionId = null;
    private OperationState _shownState = null;
    private int _shownPercent = -1;

    public PinNotificationService() {
        // Injection runs in the constructor, before onCreate, so _pinUtils and _threadUtils are
        // set before any notification is built or any redraw is posted.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Starts the service when there is a pin to show and stops it when there is none.
     */
    public static void updateNotificationDisplay() {
        Context context = MainApplication.getAppContext();
        Intent intent = new Intent(context, PinNotificationService.class);
        // Uses the same test as showNotification. If the pin ends between this check and
        // onStartCommand, the service stops itself on its first redraw.
        if (getCollectionToShow() != null) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }

    /**
     * Refreshes the progress shown by the running service.
     */
    public static void updateNotificationProgress() {
        // The volatile is read once into a local, so the null check and the posted call use the
        // same instance.
        final PinNotificationService service = _runningService;
        if (service != null) {
            service._threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Between posting and running, the service may have been destroyed or replaced
                    // by a new instance; only the instance still registered redraws.
                    if (_runningService == service) {
                        service.showNotification();
                    }
                }
            });
        }
    }

    /**
     * A null top, a null operation and a finished operation all give null, which callers take as
     * "nothing to show, stop".
     */
    private static PinManager.CollectionToPin getCollectionToShow() {
        PinManager.CollectionToPin collectionToPin = _pinManager.get().getTopPinCollection();
        if (collectionToPin == null) {
            return null;
        }
        PinCollectionOperationList operation = collectionToPin.getOperation();
        return (operation != null && !operation.isDone()) ? collectionToPin : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DpsLog.d(DpsLogCategory.PINNING, "Pin notification service created");
        // Published here so that updateNotificationProgress can reach this instance; onDestroy
        // clears it.
        _runningService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification();
        // If the process is killed, the system does not recreate the service on its own; it only
        // comes back through another startService call.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        DpsLog.d(DpsLogCategory.PINNING, "Pin notification service destroyed");
        _runningService = null;
        // Passing true also removes the progress notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shows the pin at the top of the stack, or stops the service when there is none. Runs on the
     * main thread; an unchanged state and percentage is not posted again.
     */
    private void showNotification() {
        PinManager.CollectionToPin collectionToPin = getCollectionToShow();
        if (collectionToPin == null) {
            // stopSelf leads to onDestroy, which removes the notification.
            stopSelf();
            return;
        }

        PinCollectionOperationList operation = collectionToPin.getOperation();
        OperationState state = operation.getState();
        OperationProgress progress = operation.getProgress();
        // The percentage is truncated: for example, 0.427 gives (int) 42.7 = 42. The value
        // therefore only changes when a whole point is crossed, and the check below skips the
        // steps in between.
        int percent = (progress == null) ? 0 : (int) (progress.getProgressPercent() * 100.0);
        String collectionId = collectionToPin.collection.getId();

        // An unchanged collection, state and percentage is not rebuilt or re-posted, even when
        // progress callbacks arrive often.
        if (collectionId.equals(_shownCollectionId) && state == _shownState && percent == _shownPercent) {
            return;
        }
        _shownCollectionId = collectionId;
        _shownState = state;
        _shownPercent = percent;

        boolean paused = state == OperationState.PAUSED;
        // startForeground with the same id updates the notification in place. The bar is
        // indeterminate while no progress is known, so the 0 used then is not shown as an empty
        // bar.
        startForeground(NOTIFICATION_ID, _pinUtils.createNotificationBuilder(collectionToPin.collection)
                .setContentText(getString(paused ? R.string.download_paused : R.string.downloading))
                .setProgress(100, percent, progress == null)
                .setOngoing(true)
                .build());
    }
}
