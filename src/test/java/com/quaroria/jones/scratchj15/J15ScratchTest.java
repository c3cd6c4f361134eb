package com.quaroria.jones.scratchj15;

import static com.quaroria.jones.JobTestSupport.*;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.quaroria.jones.browseview.view.CardView;
import com.quaroria.jones.collectionview.CollectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PrintStream;

import localservices.LocalServices;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J15ScratchTest {
    @Test
    public void probe() throws Exception {
        new File("target/j15").mkdirs();
        ShadowLog.stream = new PrintStream(new File("target/j15/log.txt"), "UTF-8");
        LocalServices services = startLocalServices(new File("stubs/server/content"));
        services.setMeteringRemaining(1);
        services.addAccount("reader", "secret", "com.quaroria.local.protected1");
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, launcher).setup().get();
            View decor = activity.getWindow().getDecorView();
            waitFor(() -> findText(decor, "A metered article") != null);
            for (int i = 0; i < 30; i++) { idle(); Thread.sleep(100); }
            System.err.println("PREFS " + RuntimeEnvironment.getApplication().getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE).getAll());
            View card = findText(decor, "A metered article");
            while (!(card instanceof CardView)) card = (View) card.getParent();
            card.performClick();
            for (int i = 0; i < 250; i++) { idle(); Thread.sleep(100); }
            System.err.println("PREFS2 " + RuntimeEnvironment.getApplication().getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE).getAll());
            dump(decor, "target/j15/views1.txt");
        } finally {
            services.stop();
        }
    }

    static void dump(View v, String file) throws Exception {
        StringBuilder b = new StringBuilder();
        append(b, v, "");
        try (PrintStream out = new PrintStream(new File(file), "UTF-8")) { out.print(b); }
    }

    static void append(StringBuilder b, View view, String indent) {
        b.append(indent).append(view.getClass().getName()).append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)");
        try { if (view.getId() != View.NO_ID) b.append(" #").append(view.getResources().getResourceEntryName(view.getId())); } catch (RuntimeException e) { }
        b.append(' ').append(view.getLeft()).append(',').append(view.getTop()).append(' ').append(view.getWidth()).append('x').append(view.getHeight());
        if (view instanceof android.widget.TextView) b.append(" \"").append(((android.widget.TextView) view).getText()).append('"');
        b.append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) append(b, ((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
