/*
 * Queues analytics events onto one background thread and replays them there into the Adobe Mobile
 * library. The constructor starts the thread and binds an AnalyticsHandler to its looper.
 * sendMessage posts a Message whose what is 1 and whose obj is an AnalyticsEvent, and
 * handleMessage dispatches on the event type. The three flags are touched only by handler methods,
 * which run on that thread: APP_LAUNCH and SET_PRIVACY events set the enabled state, and ACTION,
 * STATE and MEDIA events are dropped while it is false. Events are handled in posting order, so a
 * privacy choice sent before launch is already in place when launch runs.
 */
package com.quaroria.jones.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MobilePrivacyStatus;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.metrics.AppMetrics;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import java.util.Map;

/**
 * Passes analytics events to the Adobe library on a single background thread.
 * This decouples the front-end from Analytics specific aspects.
 */
public class AnalyticsEventHandler extends HandlerThread {

	/**
	 * Starts false, so tracking events sent before any APP_LAUNCH or opt-in SET_PRIVACY has been
	 * handled are silently dropped.
	 */
	private boolean _isAnalyticsEnabled = false;
	/**
	 * Set once a SET_PRIVACY event has been handled; from then on, initAnalytics leaves both the
	 * enabled flag and the library's privacy status as the user's choice set them.
	 */
	private boolean _isPrivacyStatusUpdated = false;

	/**
	 * Passed to Config.setDebugLogging at launch; nothing in this class ever sets it to true.
	 */
	private boolean _isDebugLogging = false;

	private final Handler _handler; // reference to the Handler instance for this background thread


	public AnalyticsEventHandler() {
		super("AnalyticsEventHandler");
        // start the background thread for analytics communication to the library
        start();
		// getLooper blocks until the started thread has prepared its looper, so start() must run
		// first; on a thread that was never started getLooper returns null.
		_handler = new AnalyticsHandler(getLooper());
	}

	public void sendMessage(Message msg) {
		// Callable from any thread; the message is handled later, in arrival order, on the
		// background thread.
		_handler.sendMessage(msg);
	}

	/**
	 * Handler with HandlerThread that processes the messages
	 */
	private class AnalyticsHandler extends Handler {

		/**
		 * Constructor gets the HandlerThread's Looper instance.
		 * @param looper
		 */
		public AnalyticsHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Checks for the message tag and calls appropriate Adobe library methods.
		 * @param msg
		 */
		@Override
		public void handleMessage(Message msg) {
			// retrieve the event data from the message.
			AnalyticsEvent.EventType eventType;

			// Only messages built by AnalyticsTracker.sendMessageToLibrary, which sets what to 1,
			// pass; anything else throws on the background thread.
			if (msg.what != 1) {  // sanity check. We have only one type of message being sent w/this handler.
				throw new IllegalArgumentException("Message is not sent for Analytics ");
			}

			// In preflight mode every event, including launch and privacy, is discarded without
			// reaching the library.
			if(!MainApplication.isPreflight()) {
				AnalyticsEvent event = (AnalyticsEvent) msg.obj;
				eventType = event.getEventType();
				switch(eventType) {
					case ACTION:
						trackAction(event);
						break;

					case STATE:
						trackState(event);
						break;

					case APP_LAUNCH:
						initAnalytics(event);
						break;

					case APP_RESUME:
						trackResumeLifecycle(event);
						break;

					case APP_PAUSE:
						trackPauseLifecycle();
						break;

					case MEDIA:
						trackMedia(event);
						break;

					case SET_PRIVACY:
						updatePrivacySettings(event);
						break;

					case SET_PUSH_IDENTIFIER:
						setPushIdentifier(event);
						break;

					default:
						throw new IllegalArgumentException("Unrecognized eventType: " + eventType);
				}
			}
		}

		private boolean isStartupEvent(String eventName) {
			// Exact, case-sensitive match against the two startup action names.
			return eventName.compareTo("AppStartup") == 0 || eventName.compareTo("AppInstall") == 0;
		}

		private void initAnalytics(AnalyticsEvent event) {
			Context context = event.getContextForAnalytics();
			Config.setContext(context);
			Config.setSmallIconResourceId(R.drawable.ic_announcement_white);
			// With no SET_PRIVACY handled yet, the flag becomes true, and the branch below either
			// sets the library status to UNKNOWN or, if the library already reports OPT_OUT,
			// clears the flag again. If a privacy choice arrived first, the flag keeps the value
			// updatePrivacySettings gave it and the library status is not touched.
			_isAnalyticsEnabled = _isAnalyticsEnabled || !_isPrivacyStatusUpdated;

			if(!_isPrivacyStatusUpdated) {
				if (Config.getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
					Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
				} else {
					_isAnalyticsEnabled = false;
				}
			}

			Config.setDebugLogging(_isDebugLogging);
		}

		private void setPushIdentifier(AnalyticsEvent event) {
			Config.setPushIdentifier(event.pushIdentifier);
		}

		private void trackState(AnalyticsEvent event) {
			if(_isAnalyticsEnabled) {
				Analytics.trackState(event.getPageName(), event.getEventData());
			}
		}

		private void trackAction(AnalyticsEvent event) {
			if(_isAnalyticsEnabled) {
				String eventName = event.getEventName();
				Map<String, Object> eventData = event.getEventData();

				// Startup actions are enriched with the visitor ID and, when present, the user ID;
				// the puts write into the event's own map, so both the log line and the sent data
				// include them.
				if (isStartupEvent(eventName)) {
					eventData.put(AppMetrics.APP_PREFIX + "visitorId", AnalyticsTracker.getTrackingIdentifier());
					String userID = Config.getUserIdentifier();
					if (userID != null) {
						eventData.put(AppMetrics.APP_PREFIX + "userId", Config.getUserIdentifier());
					}
					DpsLog.d(DpsLogCategory.ANALYTICS, "Adding visitorID and UserId to App Startup: eventName %s eventData: %s", eventName, eventData.toString());
				}

				Analytics.trackAction(eventName, eventData);
			}
		}

		private void trackResumeLifecycle(AnalyticsEvent event) {
			Activity activity = event.getActivityForAnalytics();
			// Unlike the tracking calls, lifecycle collection ignores the enabled flag, so it also
			// runs after an opt-out.
			Config.collectLifecycleData(activity);
		}

		private void trackPauseLifecycle() {
			Config.pauseCollectingLifecycleData();
		}

		private void trackMedia(AnalyticsEvent event) {
			if(_isAnalyticsEnabled) {
				String eventName = event.getEventName();
				Map<String, Object> eventData = event.getEventData();

				String videoName = (String) eventData.get("videoName");
				MediaSettings mediaSettings = (MediaSettings) eventData.get("mediaSettings");
				// The map must hold a Double under progress, or this unboxing throws; a missing
				// videoName or mediaSettings is passed on as null.
				double progress = (Double) eventData.get("progress");

				// VideoStart opens the item before playing and VideoStop stops then closes it;
				// pause and resume only stop and play, so the item stays open between them. Any
				// other event name is ignored.
				if ("VideoStart".equals(eventName)) {
					Media.open(mediaSettings, null);
					Media.play(videoName, progress);
				} else if ("VideoPause".equals(eventName)) {
					Media.stop(videoName, progress);
				} else if ("VideoResume".equals(eventName)) {
					Media.play(videoName, progress);
				} else if ("VideoStop".equals(eventName)) {
					Media.stop(videoName, progress);
					Media.close(videoName);
				}
			}
		}

		private void updatePrivacySettings(AnalyticsEvent event) {
			// configValue must be a non-null Boolean, or the unboxing in the if throws.
			Boolean optInStatus = (Boolean) event.getEventConfigValue();
			if(optInStatus) {
				Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
				_isAnalyticsEnabled = true;
			} else {
				Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
				_isAnalyticsEnabled = false;
			}
			// Recorded so that a later APP_LAUNCH neither re-enables tracking nor overwrites this
			// privacy status.
			_isPrivacyStatusUpdated = true;
		}
	}
}
