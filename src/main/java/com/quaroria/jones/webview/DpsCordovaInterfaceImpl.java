package com.quaroria.jones.webview;

import android.content.Intent;

import com.quaroria.jones.collectionview.CollectionActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;

/**
 * Custom {@link org.apache.cordova.CordovaInterface} implementation.
 * <p/>
 * Linked to the {@link CollectionActivity} instead of {@code Activity}, which
 * starts activities for results on behalf of plugins.
 */
public class DpsCordovaInterfaceImpl extends CordovaInterfaceImpl {
    private final CollectionActivity _collectionActivity;

    public DpsCordovaInterfaceImpl(CollectionActivity activity) {
        // The default gives a fresh cached thread pool for each instance.
        this(activity, Executors.newCachedThreadPool());
    }

    public DpsCordovaInterfaceImpl(CollectionActivity activity, ExecutorService threadPool) {
        super(activity, threadPool);
        _collectionActivity = activity;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        setActivityResultCallback(command);
        try {
            // Routes through the collection activity so the result comes back to this interface
            // and from there to the plugin.
            _collectionActivity.startActivityForResult(this, intent, requestCode, null);
        } catch (RuntimeException e) { // E.g.: ActivityNotFoundException
            // Clears the callback before rethrowing so a failed launch does not leave a plugin
            // waiting for a result that never comes.
            activityResultCallback = null;
            throw e;
        }
    }

    @Override
    public Object onMessage(String id, Object arg) {
        // Messages are not handled here
        return null;
    }
}
