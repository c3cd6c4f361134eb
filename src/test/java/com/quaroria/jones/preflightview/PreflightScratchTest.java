package com.quaroria.jones.preflightview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quaroria.jones.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(ScratchPreflightRunner.class)
public class PreflightScratchTest {

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("SCRATCH isPreflight " + MainApplication.isPreflight());
        ActivityController<PreflightDrawerActivity> c = Robolectric.buildActivity(PreflightDrawerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        System.out.println("SCRATCH next " + next + " finishing=" + c.get().isFinishing());
    }
}
