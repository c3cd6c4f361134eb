package com.quaroria.jones.socialshare;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.quaroria.jones.collectionview.CollectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import localservices.LocalServices;

@RunWith(RobolectricTestRunner.class)
public class ProbeScratchTest {
    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        LocalServices services = LocalServices.start(new File("stubs/server/content"), 8765);
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<CollectionActivity> c = Robolectric.buildActivity(CollectionActivity.class, intent).setup();
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            dump(c.get().getWindow().getDecorView(), "");
            java.lang.reflect.Method m = CollectionActivity.class.getDeclaredMethod("getCollectionElementInFocus");
            m.setAccessible(true);
            System.out.println("PROBE focus=" + m.invoke(c.get()));
        } finally {
            services.stop();
        }
    }

    private void dump(View v, String indent) {
        System.out.println("PROBE " + indent + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight()
                + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
