/*
 * Collects device, display, orientation, memory, version and accessibility information, mostly
 * through MainApplication's context and platform services. The orientation methods form a chain.
 * setOrientation uses an orientation from the launching intent when one is given. Otherwise it
 * calls setOrientationFromPreflightOrientationThenAppSettings, which uses a stored preflight
 * preference only in preflight mode, and that in turn falls back to setOrientationFromAppSettings,
 * which reads a tablet or phone setting. Each path ends in setRequestedOrientation, which posts
 * the change to the UI thread and reports whether a rotation is expected. The injected settings
 * and preferences services must be set before the image-size or orientation methods run.
 */
package com.quaroria.jones.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.SupportedOrientations;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.enums.Orientation;

import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The class is a singleton, so there is one shared instance and _initialOrientation keeps its
 * value across setOrientation calls from different activities.
 */
@Singleton
public class DeviceUtils {

	@Inject
	Resources _resources;

	@Inject
	SettingsService _settingsService;

	@Inject
	PreferencesService _preferencesService;

	private MemoryProfile _memoryProfile = null;
	private Dimension _portraitDisplaySpace = null;
	private Dimension _landscapeDisplaySpace = null;

	public static float IMAGE_FULL_SIZE = 1.0f;
	public static float IMAGE_70_SIZE = 0.7f;
	public static float IMAGE_50_SIZE = 0.5f;

	/**
	 * Once setOrientation sets this from an intent, it stays set, and later calls use it even when
	 * their intent carries no orientation.
	 */
	SupportedOrientations _initialOrientation = null;

	@Inject
	public DeviceUtils() {
		super();
	}

	/**
	 * Each constant carries an upper memory bound. HIGH uses Integer.MAX_VALUE, so no int value is
	 * above it.
	 */
	public enum MemoryProfile {
		LOW(180),
		MEDIUM(240),
		HIGH(Integer.MAX_VALUE);

		MemoryProfile(int maxMemoryMB) {
			this._maxMemoryMB = maxMemoryMB;
		}

		private final int _maxMemoryMB;
	}

	/**
	 * Both values are lower-cased with Locale.US so the result does not depend on the default
	 * locale. For example, manufacturer "acme" with model "acme x1" returns "acme x1", and with
	 * model "x1" returns "acme x1".
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
		String model = Build.MODEL.toLowerCase(Locale.US);
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	/**
	 * After capitalizing and trimming: an empty model returns the manufacturer, which may itself
	 * be empty. An empty manufacturer, or a model that already starts with the manufacturer,
	 * returns the model alone. The prefix check is case-sensitive.
	 */
	public String getDeviceReadableName() {
		String manufacturer = getCapitalizedString(Build.MANUFACTURER).trim();
		String model = getCapitalizedString(Build.MODEL).trim();

		if (model.isEmpty()) {
			return manufacturer;
		} else {
			if(!manufacturer.isEmpty()) {
				if (!model.startsWith(manufacturer)) {
					return manufacturer + " " + model;
				}
			}
		}

		return model;
	}

	/**
	 * A null input becomes an empty string. Only the first character is upper-cased and the rest
	 * is left unchanged.
	 */
	private String getCapitalizedString(final String s) {
		final String safeString = s == null ? "" : s;

		if(safeString.isEmpty()) {
			return safeString;
		} else {
			return Character.toUpperCase(safeString.charAt(0)) + safeString.substring(1);
		}
	}

	public float getDeviceDensity() {
		return MainApplication.getAppContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * Boolean.TRUE.equals treats a missing (null) setting as disabled. When the setting is
	 * enabled, densityDpi selects the scale: 240 gives 1.0, 320 gives 0.7 and 480 gives 0.5.
	 */
	public float getImageSizePercent() {
		boolean imageSizeOptimization = Boolean.TRUE.equals(_settingsService.getBoolean("EnableImageSizeOptimization"));

		float result = IMAGE_FULL_SIZE;
		if(imageSizeOptimization) {
			@SuppressWarnings("deprecation")
			float dpi = MainApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;

			if(dpi <= 280) {
				result = IMAGE_FULL_SIZE;
			} else if(dpi <= 360) {
				result = IMAGE_70_SIZE;
			} else {
				result = IMAGE_50_SIZE;
			}
		}

		return result;
	}

	public Orientation getCurrentOrientation() {
		Dimension dimen = getUsableScreenDimensions();
		// A square display counts as portrait, because equal sides fail the greater-than test.
		return dimen.width > dimen.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}


	/**
	 * With checkManifest set, an activity whose manifest fixes screenOrientation returns false and
	 * requests nothing. If the manifest lookup fails, this is logged and the request goes ahead.
	 * The current orientation is read before the change is posted.
	 */
	public boolean setRequestedOrientation(Activity activity, SupportedOrientations orientations, boolean checkManifest) {
		if (checkManifest) {
			try {
				final PackageManager packageManager = activity.getPackageManager();
				ActivityInfo info = packageManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
				if (info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
					return false;
				}
			} catch (PackageManager.NameNotFoundException e) {
				DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Unable to determine whether to lock the screen orientation.");
			}
		}

		Orientation currentOrientation = getCurrentOrientation();

		int requestedOrientation;
		switch (orientations) {
			case LANDSCAPE_ONLY:
				DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to landscape.");
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
				break;
			case PORTRAIT_ONLY:
				DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to portrait.");
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
				break;
			case BOTH:
				DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Permitting any device orientation.");
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
				break;
			default:
				throw new IllegalArgumentException("Unable to set device orientation to " + orientations.toString());
		}

		// The weak reference keeps the posted runnable from holding the activity alive. If the
		// activity has been collected by the time the runnable runs, the request is dropped.
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
		final int orientationToSet = requestedOrientation;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = activityRef.get();
				if (activity != null) {
					activity.setRequestedOrientation(orientationToSet);
				}
			}
		});

		DpsLog.d(DpsLogCategory.ACTIVITY, "Activity needs to rotate and recreate. currentOrientation:%s, requestedOrientation:%d", currentOrientation, requestedOrientation);

		// Only landscape-only requested from portrait, or portrait-only requested from landscape,
		// counts as a rotation. BOTH never reports one.
		boolean rotated = false;
		if ((requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE && currentOrientation == Orientation.PORTRAIT) ||
				(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT && currentOrientation == Orientation.LANDSCAPE)) {
			rotated = true;
		}

		return rotated;
	}

	/**
	 * Any setting other than "landscape" (compared case-insensitively), including a null setting,
	 * gives portrait. The manifest is not checked on this path.
	 */
	public boolean setOrientationFromAppSettings(Activity activity) {
		String setting;
		if (MainApplication.isTablet()) {
			setting = _settingsService.getString("ScreenOrientation/Tablet");
		} else {
			setting = _settingsService.getString("ScreenOrientation/Phone");
		}

		if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(setting)) {
			return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
		} else {
			return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
		}
	}

	public boolean setOrientationFromPreflightOrientationThenAppSettings(Activity activity) {
		// The preference is read on every call but used only in preflight mode. A missing or
		// unrecognized value falls back to the app settings.
		String setting = _preferencesService.getString("PreflightOrientation");

		if (!MainApplication.isPreflight()) {
			return setOrientationFromAppSettings(activity);
		}
		else if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(setting)) {
			return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
		} else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(setting)){
			return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
		} else {
			return setOrientationFromAppSettings(activity);
		}
	}

	public boolean setOrientation(Activity activity) {
		Intent intent = activity.getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null) {
			if(bundle.containsKey("initialOrientation")) {
				// The extra is cast to String. A value that is neither landscape nor portrait
				// leaves any orientation remembered from an earlier call in place.
				String intentOrientationString = (String) bundle.get("initialOrientation");
				if(Orientation.LANDSCAPE.toString().equalsIgnoreCase(intentOrientationString)) {
					_initialOrientation = SupportedOrientations.LANDSCAPE_ONLY;
				} else if(Orientation.PORTRAIT.toString().equalsIgnoreCase(intentOrientationString)) {
					_initialOrientation = SupportedOrientations.PORTRAIT_ONLY;
				}
			}
		}

		if(_initialOrientation != null) {
			return setRequestedOrientation(activity, _initialOrientation, false);
		} else {
			return setOrientationFromPreflightOrientationThenAppSettings(activity);
		}
	}

	/**
	 * Returns the package versionName, or an empty string if the package lookup fails; the failure
	 * is logged.
	 */
	public String getMarketingVersion() {
		String clientVersion = "";

		try {
			final PackageInfo pInfo = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0);
			clientVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
		}

		return clientVersion;
	}

	public String getApplicationId() {
		return MainApplication.getAppContext().getPackageName();
	}

	/**
	 * Resolves the label from the application's own ApplicationInfo and returns an empty string if
	 * the lookup fails.
	 */
	public String getApplicationLabel() {
		String appname = "";
		try
		{
			final PackageManager pm = MainApplication.getAppContext().getPackageManager();
			ApplicationInfo ai;
			ai = pm.getApplicationInfo(getApplicationId(), PackageManager.GET_META_DATA);
			appname = String.valueOf(pm.getApplicationLabel(ai));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app should always have a name");
		}

		return appname;
	}

	/**
	 * The result has the form "<viewer version> (<git hash>)".
	 */
	public String getClientVersion() {
		return MainApplication.getViewerVersion() + " (" + MainApplication.getGitHash() + ")";
	}

	@SuppressWarnings("deprecation")
	public Dimension getUsableScreenDimensions() {
		// The metrics describe the default display as it is currently oriented, so width and
		// height swap when the device rotates.
		final WindowManager windowManager = (WindowManager)MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		
		return new Dimension(width, height);
	}

	/**
	 * The heap limit in megabytes is capped by the large memory class and floored at zero. For
	 * example, a 512 MB maxMemory with a large class of 256 returns 256.
	 */
	public int getMaxMemory() {
		Runtime info = Runtime.getRuntime();
		int max = (int)(info.maxMemory() / 1024 / 1024);
		
		final ActivityManager manager = (ActivityManager)MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		int largeHeapSize = manager.getLargeMemoryClass();
		max = Math.max(0, Math.min(largeHeapSize, max));

		return max;
	}

	/**
	 * Unlike getMaxMemory, this returns bytes: total heap minus free heap, narrowed to int.
	 */
	public int getCurrentMemoryUsage()
	{
		Runtime rt = Runtime.getRuntime();
		long usedMemInBytes = rt.totalMemory() - rt.freeMemory();

		return (int)usedMemInBytes;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean isPrimaryUser() {
		UserManager um;
		long userSerialNumber;
		// Defaults to true when the API level is below 17 or no UserManager is available.
		boolean isPrimaryUser = true;
		final int SDK_VERSION = Build.VERSION.SDK_INT;

		if (SDK_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			um = (UserManager) MainApplication.getAppContext()
					.getSystemService(Context.USER_SERVICE);
			if (null != um) {
				userSerialNumber = um.getSerialNumberForUser(Process
						.myUserHandle());
				isPrimaryUser = userSerialNumber == 0; // Serial num. of primary
				// user is known to be 0,
				// how ever, this not
				// officially documented.
			}
		}

		return isPrimaryUser;
	}

	public String getEnv(final String name) {
		return System.getenv(name);
	}

	/**
	 * A device without a hardware Home key is taken to have an on-screen navigation bar.
	 */
	public boolean hasSoftNavigationBar() {
		boolean hasHardwareHome = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		return !hasHardwareHome;
	}

	/**
	 * Returns 0 when there is no soft bar; otherwise returns the framework's navigation_bar_height
	 * dimension in pixels.
	 */
	public int getSoftNavigationBarHeight() {
		if (!hasSoftNavigationBar()) {
			return 0;
		}

		return getResourceDimension("navigation_bar_height");
	}

	public int getSoftNavigationBarWidth() {
		if (!hasSoftNavigationBar()) {
			return 0;
		}

		return getResourceDimension("navigation_bar_width");
	}

	public int getStatusBarHeight() {
		return getResourceDimension("status_bar_height");
	}

	/**
	 * Looks up a dimension by name in the "android" framework package. getIdentifier returns 0
	 * when the name is not found, and this method then returns 0 pixels.
	 */
	private int getResourceDimension(String resourceName) {
		Resources resources = MainApplication.getAppContext().getResources();
		int resourceId = resources.getIdentifier(resourceName, "dimen", "android");

		int height = 0;
		if (resourceId > 0) {
			height = resources.getDimensionPixelSize(resourceId);
		}

		return height;
	}

	/**
	 * Resolves actionBarSize from the activity's theme, with a default of 0 if it is unset. The
	 * TypedArray is recycled after the single read, and the int cast drops any fractional pixel.
	 */
	public int getActionBarHeight(Activity activity) {
		int height;

		TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
		height = (int) styledAttributes.getDimension(0,0);
		styledAttributes.recycle();

		return height;
	}

	/**
	 * True only when a soft navigation bar is present and the API level is 19 or higher.
	 */
	public boolean isImmersiveModeEnabled() {
		return hasSoftNavigationBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public AccessibilityManager getAccessibilityManager() {
		AccessibilityManager am = (AccessibilityManager)MainApplication.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
		return am;
	}

	/**
	 * Requires accessibility to be enabled and touch exploration to be on. The manager is fetched
	 * again for each check.
	 */
	public boolean isTalkbackEnabled() {
		if (getAccessibilityManager().isEnabled() && getAccessibilityManager().isTouchExplorationEnabled()) {
			return true;
		} else {
			return false;
		}
	}
}
