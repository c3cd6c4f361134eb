/*
 * Checks that the proofing screen sends the enable action when it opens, and that each tap on its
 * switch sends the opposite action, by reading the service starts Robolectric records.
 */
package com.quaroria.jones.proofing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;

import com.quaroria.jones.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The proofing screen drives the proofing service through the service's actions. */
@RunWith(RobolectricTestRunner.class)
public class ProofingActivityTest {

    @Test
    public void openingTurnsProofingOnAndTheSwitchTurnsItOffAndOnAgain() {
        // setup() brings the screen to resumed, and that alone starts the service with the enable
        // action.
        ProofingActivity activity = Robolectric.buildActivity(ProofingActivity.class).setup().get();
        assertProofingAction(activity, "dps.action.ENABLE_PROOFING");

        SwitchCompat proofingSwitch = (SwitchCompat) activity.findViewById(R.id.proofing_switch);
        // A tap toggles the switch, and each change of state sends its own action.
        proofingSwitch.performClick();
        assertProofingAction(activity, "dps.action.DISABLE_PROOFING");

        proofingSwitch.performClick();
        assertProofingAction(activity, "dps.action.ENABLE_PROOFING");
    }

    /**
     * Takes the next recorded service start, so each call uses up one intent, and checks that it
     * targets ProofingService with the expected action.
     */
    private static void assertProofingAction(ProofingActivity activity, String action) {
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(ProofingService.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
    }
}
