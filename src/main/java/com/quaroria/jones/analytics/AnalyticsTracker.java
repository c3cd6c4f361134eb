/*
 * Front-end entry point for analytics. Each public call wraps its data in an AnalyticsEvent and
 * hands it to sendMessageToLibrary, which creates one AnalyticsEventHandler on first use, stamps
 * the event with network and orientation state, and queues it for the background thread. The
 * opt-in choice lives both in _optInStatus and in a stored preference; setPrivacyStatus and the
 * prompt dialog update it and forward it as a SET_PRIVACY event. Callers' metric maps are merged
 * by combineMetrics into a new concurrent map, so the extra keys added here do not land in the
 * caller's maps.
 */
package com.quaroria.jones.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.provider.Settings;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Visitor;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.articlemodel.parser.OverlayType;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.AlertUtils;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.PreferencesService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *This class handles the DPS Analytics interface to reach the library.
 * All calls here are forwarded over via a handler to a message queue to send off to the library.
 */
@Singleton
public class AnalyticsTracker {

	@Inject 
	AlertUtils _alertUtils;
	
	@Inject 
	PreferencesService _preferencesService;
	
	@Inject 
	SettingsService _settingsService;

	@Inject 
	NetworkUtils _networkUtils;
	
	@Inject 
	DeviceUtils _deviceUtils;

	/**
	 * Last privacy choice sent to the handler; isOptedIn reports it, and it stays false until
	 * setPrivacyStatus runs.
	 */
	private boolean _optInStatus = false;

	/**
	 * Built once and reused, so later prompts show the same dialog again instead of stacking new
	 * ones.
	 */
	private AlertDialog _alertDialog;
	private AnalyticsEventHandler _analyticsHandler;
	private boolean _isHandlerInitialized = false;
	/**
	 * Guards only the one-time creation of the handler thread in sendMessageToLibrary.
	 */
	private final Object _handlerLock = new Object();

	@Inject
	public AnalyticsTracker() {
		super();
	}

	public boolean isOptInDialogRequired() {
		Boolean confStatus = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		// True only when configuration asks for the dialog, the app is not a preview, and no
		// choice has been stored yet; a null config value counts as not asking.
		return (confStatus != null && confStatus && !_settingsService.isPreview() && _preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS) == null);
	}

	public void setPrivacyStatus(Boolean userHasOptedIn) {

		// A null argument means restore: a stored choice wins, and with none stored the default is
		// opt-in, except in preview, which defaults to opt-out.
		if(userHasOptedIn == null) {
			Boolean savedOptInStatus = _preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS);
			if (savedOptInStatus == null) {
				if (_settingsService.isPreview()) {
					_optInStatus = false;
				} else {
					_optInStatus = true;
				}
			} else {
				_optInStatus = savedOptInStatus;
			}
		} else {
			if (userHasOptedIn) {
				_optInStatus = true;
			} else {
				_optInStatus = false;
			}
		}
		// The event is sent on every call, even when the value has not changed.
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
		event.configValue = _optInStatus;
		sendMessageToLibrary(event);
	}

	public boolean isOptedIn() {

		return _optInStatus;
	}
	
	
	public void showEnableUsageTrackerPrompt(final Activity activity) {
		// The dialog keeps the builder and activity from its first creation; later calls only show
		// it again if it is hidden.
		if(_alertDialog == null) {
			AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
			builder.setTitle(activity.getResources().getString(R.string.alert_enable_tracking_title));
            builder.setMessage(activity.getResources().getString(R.string.alert_enable_tracking));

            builder.setPositiveButton(R.string.alert_allow, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
					// Each button stores the choice before sending it, which also makes
					// isOptInDialogRequired return false from then on.
					_preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, true);
					setPrivacyStatus(true);
                }
            });

            builder.setNegativeButton(R.string.alert_do_not_allow, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
					_preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, false);
					setPrivacyStatus(false);
                }
            });

            // Not cancelable, so the prompt can only be closed by choosing one of the two buttons.
            builder.setCancelable(false);
            _alertDialog = builder.show();
		} else if(!_alertDialog.isShowing()) {
			_alertDialog.show();
		}
	}
	
	
	public static String getTrackingIdentifier() {
		// Prefers the Analytics tracking ID and falls back to the Marketing Cloud visitor ID; the
		// result is still null if neither is available.
		String trackingIdentifier = Analytics.getTrackingIdentifier();
		if (trackingIdentifier == null) {
			trackingIdentifier = Visitor.getMarketingCloudId();
		}
		return trackingIdentifier;
	}  
	
	public String getDeviceId() {
        String id;
        // pre-flight uses the android_id
        if (MainApplication.isPreflight()) {
            id = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
			id = getTrackingIdentifier();
			if (id == null) {
                 // fall back to the android_id when no tracking identifier is available
                 id = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
        return id;
	}
	
	public void setPushIdentifier(String pushIdentifier) {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PUSH_IDENTIFIER);
		event.pushIdentifier = pushIdentifier;
		sendMessageToLibrary(event);
	}

	/**
	 * Records an action.
	 * Use metrics variable arguments to add a list of generic attributes;
	 * the maps are combined into one before sending.
	 * 
	 * @param actionName
	 * @param metrics
	 */
	public void trackAction(String actionName, Map<String, Object>... metrics) {

		Map<String, Object> combinedMap = combineMetrics(metrics);
		// Later maps override earlier ones on duplicate keys; for example, passing {a=1} then
		// {a=2} sends a=2.
		sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, actionName, combinedMap));
	}

	public void trackState(String actionName, String pageName, Map<String, Object>... metrics) {
		Map<String, Object> dataToSend = combineMetrics(metrics);
		// Both keys are set after merging, so they overwrite any caller values under those names.
		dataToSend.put("dps.state", actionName);
		dataToSend.put("dps.event", actionName);
		
		sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.STATE, actionName, dataToSend, pageName));  
	}

	public void trackMedia(String actionName, Map<String, Object>... metrics) {

		Map<String, Object> combinedMap = combineMetrics(metrics);
		sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.MEDIA, actionName, combinedMap));
	}
    
    public void trackApplicationLaunched(Context context)
    {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH);
		// Until this launch event, or an opt-in privacy event, is handled, the handler drops all
		// tracking events.
		event.context = context;
		sendMessageToLibrary(event);
    }
    
    public void onActivityResume(Activity activity)
    {

		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME);
		// The activity is handed to the library's lifecycle collection when the handler processes
		// this event.
		event.activity = activity;
  
    	sendMessageToLibrary(event);
    }
    
    public void onActivityPause()
    {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE);
		sendMessageToLibrary(event);
    }

	public void trackURLClick(String url, UrlDestination urlDestination, Map<String, Object>... metrics) {
		
		Map<String, Object> combinedMap = combineMetrics(metrics);
		
		// Only when combineMetrics returned null, that is when the metrics array itself was null,
		// is a new map made and tagged as an application overlay; otherwise any type the caller
		// supplied is kept.
		if (combinedMap == null) {
			combinedMap = new ConcurrentHashMap<String, Object>();
			combinedMap.put("dps.rich.type", OverlayType.APPLICATION);
		}
		
		combinedMap.put("dps.rich.url", url);
		combinedMap.put("dps.rich.destination", urlDestination);
		
		// Passed on as a single map, which combineMetrics copies again inside trackAction.
		trackAction("URLClick", combinedMap);
	}

	public enum UrlDestination {

		IN_APP_VIEWER("InAppViewer"),
		IN_DEVICE_BROWSER("InDeviceBrowser"),
		IN_WEB_VIEWER("InWebViewer");

		private String _destination;

		private UrlDestination(String destination) {
			_destination = destination;
		}

		@Override
		public String toString() {
			// Supplies the readable label, such as InDeviceBrowser, wherever the enum is turned
			// into a string, for example when event data is logged.
			return _destination;
		}
	}

	private void sendMessageToLibrary(AnalyticsEvent event) {
		// The lock makes concurrent first calls start only one background thread.
		synchronized(_handlerLock) {
			if(!_isHandlerInitialized) {
				// initialize it once ...
				_analyticsHandler = new AnalyticsEventHandler();
				_isHandlerInitialized = true;
			}
		}

		// Network state and orientation are captured here on the caller's thread, not later when
		// the handler runs.
		event.addNetwork(_networkUtils.isOnline());
		event.addOrientation(_deviceUtils.getCurrentOrientation());

		if(event.eventData != null) {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s, data:%s", event.type, event.eventName, event.eventData.toString());
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s with No Data", event.type, event.eventName);
		}

		//put event into the Handler's queue
		Message msg = new Message();
		msg.what = 1; // we always use 1 to indicate a message with type AnalyticsEvent ...
		msg.obj = event;
		// Returns at once; the library call happens later on the background thread, in send order.
		_analyticsHandler.sendMessage(msg);
	}

	public static Map<String, Object> combineMetrics(Map<String, Object>... metrics) {

		Map<String, Object> combinedMap = null;
		if (metrics != null) {
			// A null array yields null, while an empty array yields an empty map.
			// ConcurrentHashMap rejects null keys and values, so putAll throws if any input map
			// holds one, and a null map inside the array also throws.
			combinedMap = new ConcurrentHashMap<String, Object>();
			for (Map<String, Object> m : metrics) {
				combinedMap.putAll(m);
			}
		}
		
		return combinedMap;
	}
}
