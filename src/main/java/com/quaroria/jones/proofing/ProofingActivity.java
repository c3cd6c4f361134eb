/*
 * Sends the proofing service an enable request when the screen is first created, and afterwards
 * one request per flip of the switch, as the action of a service start intent.
 */
package com.quaroria.jones.proofing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.quaroria.jones.R;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.DpsActivity;

/**
 * Proofing screen, which the proofing notification opens. Opening it turns proofing on; its
 * switch turns {@link ProofingService} off and on again.
 */
public class ProofingActivity extends DpsActivity {

    private SwitchCompat _proofingSwitch = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proofing);
        // The switch is kept for onPostCreate, where its listener is attached.
        _proofingSwitch = (SwitchCompat) findViewById(R.id.proofing_switch);

        // Only on a fresh start: after a restore, such as a rotation, no second enable request is
        // sent.
        if (savedInstanceState == null) {
            setProofingEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Set after the switch got back its saved state, so a restore sends nothing.
        _proofingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setProofingEnabled(isChecked);
            }
        });
    }

    private void setProofingEnabled(boolean enabled) {
        // Each call starts the service with one of these actions; startService delivers every
        // intent even when the service already runs, so each flip arrives.
        String action = enabled ? "dps.action.ENABLE_PROOFING" : "dps.action.DISABLE_PROOFING";
        DpsLog.d(DpsLogCategory.PROOFING, "Proofing screen sends %s", action);
        Intent intent = new Intent(this, ProofingService.class);
        intent.setAction(action);
        startService(intent);
    }
}
