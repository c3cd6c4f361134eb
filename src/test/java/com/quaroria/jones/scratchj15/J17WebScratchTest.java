package com.quaroria.jones.scratchj15;

import static com.quaroria.jones.JobTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.entitlement.EntitlementService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import localservices.LocalServices;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J17WebScratchTest {
    @Test
    public void probe() throws Exception {
        new File("target/j17").mkdirs();
        ShadowLog.stream = new PrintStream(new File("target/j17/weblog.txt"), "UTF-8");
        LocalServices services = startLocalServices(new File("stubs/server/content"));
        services.addAccount("reader", "secret", "com.quaroria.local.protected1");
        services.useWebSignIn(true);
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, launcher).setup().get();
            View decor = activity.getWindow().getDecorView();
            EntitlementService auth = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
            waitFor(() -> auth.isAuthenticationUsingWebView() && auth.isAuthenticationEnabled());
            View drawer = decor.findViewById(R.id.drawer_list);
            waitFor(() -> findText(drawer, "Sign in") != null);
            findText(drawer, "Sign in").performClick();
            idle();
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WebViewAuthenticationFragment");
            System.err.println("FRAG " + f);
            WebView web = (WebView) f.getView().findViewById(R.id.authentication_view);
            String url = shadowOf(web).getLastLoadedUrl();
            System.err.println("URL " + url);
            android.net.Uri page = android.net.Uri.parse(url);
            String body = "uuid=" + enc(page.getQueryParameter("uuid")) + "&redirect=" + enc(page.getQueryParameter("redirect"))
                    + "&username=reader&password=secret&action=signIn";
            HttpURLConnection c = (HttpURLConnection) new URL(services.getBaseUrl() + "/webauth").openConnection();
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            System.err.println("CODE " + c.getResponseCode() + " " + c.getHeaderField("Location"));
            String loc = c.getHeaderField("Location");
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, loc);
            idle();
            waitFor(() -> auth.isAuthenticated());
            System.err.println("SIGNED " + auth.isAuthenticated() + " fragAdded " + f.isAdded());
        } finally {
            services.stop();
        }
    }
    static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }
}
