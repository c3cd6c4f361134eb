/*
 * Abstract base activity that logs every lifecycle callback it overrides with the subclass name
 * and hex identity hash, keeps a paused flag, and tracks which activity is current. On resume it
 * registers itself with MainApplication as the current activity. On destroy it unregisters only if
 * it is still the registered one, then cancels purchases. Activity results go on to the purchasing
 * service, so purchase flows started from any subclass finish here.
 */
package com.quaroria.jones.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.purchasing.PurchasingService;

import javax.inject.Inject;

public abstract class DpsActivity extends AppCompatActivity {

    /**
     * Package-private so the inject adapter in this package can assign it; it may still be null,
     * which both callbacks that use it check.
     */
    @Inject
    PurchasingService _purchasingService;

    /**
     * False until the first onPause, so isPaused reports false before the activity has ever
     * resumed.
     */
    private boolean _isPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onStart();
    }

    @Override
    protected void onResume() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onResume();
        _isPaused = false;
        // Makes this the activity that other code, such as ExternalIntentHandler, uses as the
        // context for starting intents.
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing());
        super.onPause();
        _isPaused = true;
    }

    @Override
    protected void onStop() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isChangingConfigurations());
        super.onStop();
    }

    @Override
    protected void onRestart() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());
        // Runs before super.onDestroy; the equality check inside keeps a destroyed activity from
        // clearing another one that has since resumed and registered itself.
        clearReferences();
        super.onDestroy();
        if (_purchasingService != null) {
            _purchasingService.cancelPurchases();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());
        super.onActivityResult(requestCode, resultCode, data);
        if (_purchasingService != null) {
            // Every result is passed on unfiltered, whatever its request code.
            _purchasingService.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onSaveInstanceState()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onSaveInstanceState(outState);
    }

    private void clearReferences() {
        Activity curActivity = MainApplication.getCurrentActivity();
        if (this.equals(curActivity)) {
            MainApplication.setCurrentActivity(null);
        }
    }

    /**
     * Reflects whichever of onPause or onResume ran last; true between onPause and the next
     * onResume.
     */
    public boolean isPaused() {
        return _isPaused;
    }

}
