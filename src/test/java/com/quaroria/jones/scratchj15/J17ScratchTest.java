package com.quaroria.jones.scratchj15;

import static com.quaroria.jones.JobTestSupport.*;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.entitlement.EntitlementService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import localservices.LocalServices;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J17ScratchTest {
    @Test
    public void probe() throws Exception {
        new File("target/j17").mkdirs();
        ShadowLog.stream = new PrintStream(new File("target/j17/log.txt"), "UTF-8");
        LocalServices services = startLocalServices(new File("stubs/server/content"));
        services.addAccount("reader", "secret", "com.quaroria.local.protected1");
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, launcher).setup().get();
            View decor = activity.getWindow().getDecorView();
            EntitlementService auth = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
            waitFor(() -> auth.isAuthenticationEnabled());
            View drawer = decor.findViewById(R.id.drawer_list);
            waitFor(() -> findText(drawer, "Sign in") != null);
            findText(drawer, "Sign in").performClick();
            idle();
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AuthDialog");
            System.err.println("FRAG " + f);
            Dialog d = f.getDialog();
            ((EditText) d.findViewById(R.id.auth_edit_id)).setText("reader");
            ((EditText) d.findViewById(R.id.auth_edit_password)).setText("wrong");
            d.findViewById(R.id.auth_button_positive).performClick();
            idle();
            waitFor(() -> ((TextView) d.findViewById(R.id.auth_error_text)).getText().length() > 0);
            System.err.println("ERROR " + ((TextView) d.findViewById(R.id.auth_error_text)).getText() + " signed " + auth.isAuthenticated());
            ((EditText) d.findViewById(R.id.auth_edit_password)).setText("secret");
            idle();
            d.findViewById(R.id.auth_button_positive).performClick();
            waitFor(() -> auth.isAuthenticated());
            idle();
            System.err.println("SIGNED " + auth.isAuthenticated() + " fragAdded " + f.isAdded() + " drawer " + (findText(drawer, "Sign out") != null));
            EntitlementService es = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
            Thread t = new Thread(() -> { try { es.refreshEntitlements(Arrays.asList("com.quaroria.local.protected1")); } catch (Exception e) { e.printStackTrace(); } });
            t.start(); t.join();
            System.err.println("ENT " + es.getEntitlements());
            waitFor(() -> findText(drawer, "Sign out") != null);
            findText(drawer, "Sign out").performClick();
            waitFor(() -> !auth.isAuthenticated());
            for (int i = 0; i < 10; i++) { idle(); Thread.sleep(100); }
            System.err.println("SIGNEDOUT next=" + org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            System.err.println("ENT2 " + es.getEntitlements());
        } finally {
            services.stop();
        }
    }
}
