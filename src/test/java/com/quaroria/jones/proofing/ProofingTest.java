/*
 * Runs the proofing service for real under Robolectric. The screen's enable intent is fed to a
 * built ProofingService, and the test checks the foreground notification, the mDNS registration
 * and the socket. The disable intent is then fed in to stop it. advertised reads the registration
 * back from the shadow NsdManager by name and type, and ask opens a TCP connection to the
 * advertised port and reads one reply line. The test signs in first because getAccount is answered
 * with the signed-in profile's id; tearDown signs out again.
 */
package com.quaroria.jones.proofing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.support.v7.widget.SwitchCompat;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.PreflightTestRunner;
import com.quaroria.jones.R;
import com.quaroria.jones.utils.DeviceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Proofing in the preflight flavour: the proofing screen turns the service on, which advertises the
 * device over mDNS and answers a proofing client on its socket, and off again.
 */
@RunWith(PreflightTestRunner.class)
public class ProofingTest {

    @After
    public void tearDown() {
        // Signing out keeps this test's account from reaching other tests through the shared auth
        // manager.
        AdobeAuthManager.sharedAuthManager().logout();
    }

    @Test
    public void proofingScreenTurnsTheAnsweringServiceOnAndOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Signed in before the screen opens, so the service has an account to report.
        AdobeAuthManager.sharedAuthManager().signIn(new AdobeAuthUserProfile("pat@local", "Pat Local", "pat@example.com"), "token");
        ActivityController<ProofingActivity> screen = Robolectric.buildActivity(ProofingActivity.class).setup();

        Intent enable = shadowOf(app).getNextStartedService();
        assertEquals("dps.action.ENABLE_PROOFING", enable.getAction());
        // Robolectric records the start but does not run the service, so the recorded intent is
        // handed to a built service with start id 1.
        ServiceController<ProofingService> service = Robolectric.buildService(ProofingService.class, enable).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Tapping the notification opens the proofing screen.
        assertEquals(ProofingActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A proofing client finds the device by its mDNS name and asks it on the advertised port.
        NsdServiceInfo advertised = advertised(app);
        assertNotNull(advertised);
        // The port is read from the registration, as a client would read it.
        int port = advertised.getPort();
        // getAccount is answered with the Adobe ID of the signed-in profile.
        assertEquals("pat@local", ask(port, "getAccount"));
        String deviceName = MainApplication.getApplication().getApplicationGraph().get(DeviceUtils.class).getDeviceReadableName();
        assertEquals(deviceName, ask(port, "getDeviceName"));
        // An unknown command is not answered; the next one on the same connection is.
        assertEquals(deviceName, ask(port, "getSecrets", "getDeviceName"));

        ((SwitchCompat) screen.get().findViewById(R.id.proofing_switch)).setChecked(false);
        // Unchecking the switch records a disable start, which is fed to the same service with
        // start id 2.
        Intent disable = shadowOf(app).getNextStartedService();
        assertEquals("dps.action.DISABLE_PROOFING", disable.getAction());
        service.withIntent(disable).startCommand(0, 2);
        // After stopping, the service is no longer registered over mDNS and nothing accepts
        // connections on its port.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(advertised(app));
        try {
            ask(port, "getAccount");
            fail("The device still answers on port " + port);
        } catch (ConnectException expected) {
            // nothing listens any more
        }
    }

    /**
     * Looks the registration up by the name and type the service registers under, and returns null
     * when nothing is registered, as after disabling.
     */
    private static NsdServiceInfo advertised(Context context) {
        ShadowNsdManager nsd = Shadow.extract(context.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo query = new NsdServiceInfo();
        query.setServiceName("DPS Preflight");
        query.setServiceType("_http._tcp.");
        NsdManager.RegistrationListener listener = nsd.getRegistrationListener(query);
        return listener == null ? null : nsd.getRegisteredServiceInfo(listener);
    }

    /** The commands on one connection; the first line answered. */
    private static String ask(int port, String... commands) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A five-second read timeout makes a service that never answers fail the test rather
            // than hang it.
            socket.setSoTimeout(5000);
            // With autoflush on, each println sends its command as its own line straight away.
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
            for (String command : commands) {
                writer.println(command);
            }
            // Only the first reply line is read, so with getSecrets first this line is the
            // getDeviceName reply, which shows that the unknown command got no answer.
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }
}
