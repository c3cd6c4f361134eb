/*
 * Runs a foreground Android service that advertises a TCP listener over DNS-SD, so clients on the
 * local network can find it. On an enable intent it opens a server socket on a free port, hands it
 * to an MDnsSocketListenerRunnable on the background executor, and registers that port. On a
 * disable intent it unregisters, closes the socket and stops itself. The two progress actions
 * toggle a bar in the ongoing notification. A non-null _registrationListener marks a running
 * advertisement whose socket is _mdnsSocket.
 */
package com.quaroria.jones.proofing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;

public class ProofingService extends Service {
    /**
     * This is read during static initialisation, so the application context must exist before this
     * class loads.
     */
    static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();
    static final String CANONICAL_CLASS_NAME = ProofingService.class.getCanonicalName();

    /**
     * The Android notification ID for proofing.
     */
    private static final int NOTIFICATION_ID = 40083;

    private static final Set<Object> _enableProofingCallers = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    @Inject
    BackgroundExecutor _executor;
    @Inject
    DeviceUtils _deviceUtils;
    /**
     * Because this field is static, ProofingService$$StaticInjection fills it rather than the
     * per-instance injector, and every service instance shares it.
     */
    @Inject
    static ProofingUtils _proofingUtils;

    private NotificationCompat.Builder _notificationBuilder = null;
    private NsdManager.RegistrationListener _registrationListener = null;
    private ServerSocket _mdnsSocket = null;
    private final String _deviceName;

    /**
     * Injection has to happen here, before _deviceName is read, because _deviceUtils stays null
     * until the application graph fills it.
     */
    public ProofingService() {
        // Inject members.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _deviceName = _deviceUtils.getDeviceReadableName();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DpsLog.i(DpsLogCategory.PROOFING, "Proofing service %d created.", hashCode());
        _notificationBuilder = _proofingUtils.createNotificationBuilder(this);
        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setContentTitle(getResources().getString(R.string.proofing_notification_title));
        _notificationBuilder.setContentText(getResources().getString(R.string.proofing_notification_subtext));
        _notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        _notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Intent intent = new Intent();
        intent.setClassName(PACKAGE_NAME, ProofingActivity.class.getCanonicalName());
        _notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));

        // Posts the ongoing notification under NOTIFICATION_ID. The progress actions later re-post
        // under the same id, which updates it in place.
        startForeground(NOTIFICATION_ID, _notificationBuilder.build());
    }

    private void startMDnsService() {
        // A stored listener means an advertisement is already up, so a repeated enable is ignored
        // instead of opening a second socket.
        if (_registrationListener != null) {
            DpsLog.w(DpsLogCategory.PROOFING, "Tried starting mDNS service before stopping previous service.");
        } else {
            try {
                // Port 0 asks the system for any free port. The chosen port, say 51234, is read
                // back, then both served by the runnable and advertised.
                final ServerSocket mmdnsSocket = _mdnsSocket = new ServerSocket(0);
                int port = mmdnsSocket.getLocalPort();
                Runnable runnable = _proofingUtils.createMDnsSocketListenerRunnable(mmdnsSocket, _deviceName);
                _executor.execute(runnable);
                // The listener is stored only after registration is requested. If socket creation
                // throws, nothing is stored, and a later enable can try again.
                _registrationListener = startMDnsService(port);
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.PROOFING, e, "Failed to start mDNS service");
            }
        }
    }

    /**
     * Registration is asynchronous. NsdManager reports success or failure through these callbacks,
     * which only log, and the same listener object is needed later to unregister.
     */
    private NsdManager.RegistrationListener startMDnsService(int port) {
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName("DPS Preflight");
        serviceInfo.setServiceType("_http._tcp.");
        serviceInfo.setPort(port);

        NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                DpsLog.e(DpsLogCategory.PROOFING, "Registration Failed: %d", errorCode);
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                DpsLog.e(DpsLogCategory.PROOFING, "Un-Registration Failed: %d", errorCode);
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                DpsLog.i(DpsLogCategory.PROOFING, "Registration Succeeded!");
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                DpsLog.i(DpsLogCategory.PROOFING, "Un-Registration Succeeded!");
            }
        };
        NsdManager nsdManager = _proofingUtils.getNsdManager(this);
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        return registrationListener;
    }

    private void stopMDnsService() {
        if (_registrationListener == null) {
            DpsLog.w(DpsLogCategory.PROOFING, "Stopping mDNS service when a service was not started.");
        } else {
            NsdManager nsdManager = _proofingUtils.getNsdManager(this);
            nsdManager.unregisterService(_registrationListener);
            // Cleared so that a later enable can start a new advertisement.
            _registrationListener = null;
            // Closing the socket ends its MDnsSocketListenerRunnable.
            try {
                _mdnsSocket.close();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.PROOFING, e, "Failed to close the mDNS socket");
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched on their full string. An unknown action is logged and leaves the
        // service unchanged.
        final String action = intent.getAction();
        DpsLog.d(DpsLogCategory.PROOFING, "Proofing service %d received action %s", hashCode(), action);
        if ("dps.action.ENABLE_PROOFING".equals(action)) {
            startMDnsService();
        } else if ("dps.action.DISABLE_PROOFING".equals(action)) {
            stopMDnsService();
            // Disable both tears down the advertisement and stops the service, so a later start
            // goes through onCreate again.
            stopSelf();
        } else if ("dps.action.ENABLE_PROOFING_PROGRESS".equals(action)) {
            // With max 0 and indeterminate true the notification shows an indeterminate bar. The
            // matching false call below removes the bar.
            _notificationBuilder.setProgress(0, 0, true);
            NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
            notificationManager.notify(NOTIFICATION_ID, _notificationBuilder.build());
        } else if ("dps.action.DISABLE_PROOFING_PROGRESS".equals(action)) {
            _notificationBuilder.setProgress(0, 0, false);
            NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
            notificationManager.notify(NOTIFICATION_ID, _notificationBuilder.build());
        } else {
            DpsLog.e(DpsLogCategory.PROOFING, "Unhandled intent action: %s", action);
        }
        // With START_NOT_STICKY the system does not restart the service if the process is killed,
        // so the advertisement is not restored.
        return START_NOT_STICKY;
    }
}
