package com.quaroria.jones.scratchj15;

import static com.quaroria.jones.JobTestSupport.*;

import android.content.Intent;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.operation.PurchaseOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Executors;

import localservices.LocalServices;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J16ScratchTest {
    @Test
    public void probe() throws Exception {
        new File("target/j16").mkdirs();
        ShadowLog.stream = new PrintStream(new File("target/j16/log.txt"), "UTF-8");
        LocalServices services = startLocalServices(new File("stubs/server/content"));
        InAppBillingService.bind(RuntimeEnvironment.getApplication()).addOwnedItem("com.quaroria.local.protected1");
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, launcher).setup().get();
            View decor = activity.getWindow().getDecorView();
            waitFor(() -> findText(decor, "A protected article") != null);
            for (int i = 0; i < 30; i++) { idle(); Thread.sleep(100); }
            EntitlementService es = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
            DatabaseUtils db = MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class);
            Article article = db.getArticle("urn:localproj:article:protected1");
            System.err.println("ARTICLE " + article + " ents " + es.getEntitlements());
            PurchaseOperation op = Executors.newSingleThreadExecutor().submit(() -> article.purchase("com.quaroria.local.protected1", activity)).get();
            try { op.waitForCompletion(); } catch (Exception e) { System.err.println("WAIT " + e); }
            idle();
            System.err.println("OP " + op.getState() + " " + op.getThrowable());
            System.err.println("ALERT " + ShadowAlertDialog.getLatestAlertDialog());
            if (ShadowAlertDialog.getLatestAlertDialog() != null) System.err.println("ALERTMSG " + org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            System.err.println("ENTS " + es.getEntitlements());
        } finally {
            services.stop();
        }
    }
}
