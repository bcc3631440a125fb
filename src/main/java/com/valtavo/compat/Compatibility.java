/*
 * Gathers SDK-level checks and device, app and screen queries behind static methods. version()
 * reads Build.VERSION.SDK_INT through a field looked up once in the static initializer, and
 * returns 3 when that field is missing or unreadable. The Display, Activity and ScrollView
 * wrappers compare that level to choose an ApiN helper or skip the call. getUniqueUserID joins the
 * IMSI, Android ID and IMEI and hashes them with FileUtils.md5, with empty strings or the Android
 * ID filling in where telephony data is absent.
 */
package com.valtavo.compat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ScrollView;

import com.valtavo.utils.FileUtils;

import java.lang.reflect.Field;

/**
 * This class provides an unified interface to deal with the different
 * versions.
 */
public class Compatibility {
	private static final String TAG = "##Compat##";

	/**
	 * When true, telephony failures print their stack traces; otherwise they are silently
	 * swallowed.
	 */
	public static boolean debuggable = false;

	/**
	 * SDK_INT looked up by reflection
	 */
	static Field mSDK_INT;

	public static int Intent_FLAG_ACTIVITY_NO_ANIMATION;

	static {
		mSDK_INT = null;
		try {
			// If the field does not exist, mSDK_INT stays null, and version() catches the
			// resulting exception and returns 3.
			mSDK_INT = Build.VERSION.class.getField("SDK_INT");
		} catch (NoSuchFieldException ignore) {
		}

		Intent_FLAG_ACTIVITY_NO_ANIMATION = Api4.Intent_FLAG_ACTIVITY_NO_ANIMATION;
	}

	public static int version() {
		int resul = 3;

		try {
			resul = mSDK_INT.getInt(null);
		} catch (Exception ignore) {
		}
		return resul;
	}
	
	
	public static String versionName() {
		// Levels above 12 fall to the default label; for example, level 14 yields "+2.3.3".
		switch (version()) {
		case 1: 
			return "1.0";
		case 2: 
			return "1.1";
		case 3: 
			return "1.5";
		case 4: 
			return "1.6";
		case 5: 
			return "2.0";
		case 6: 
			return "2.0.1";
		case 7: 
			return "2.1";
		case 8: 
			return "2.2";
		case 9: 
			return "2.3.1";
		case 10: 
			return "2.3.3";
		case 11: 
			return "3.0";
		case 12: 
			return "3.1";
		default:
			return "+2.3.3";
		}
	}

	/*
	 * Display class
	 */
	public static int Display_getRotation(Display me) {
		// Levels below 8 use getOrientation; level 8 and above use getRotation.
		if (version() < 8) {
			return Api3.Display_getRotation(me);
		} else {
			return Api8.Display_getRotation(me);
		}
	}

	/*
	 * Activity Methods
	 */
	public static void Activity_overridePendingTransition(Activity me,
			int enterAnim, int exitAnim) {
		// Below level 5 this method does nothing.
		if (version() >= 5) {
		Api5.Activity_overridePendingTransition(me, enterAnim, exitAnim);
		}
	}

	/*
	 * ScrollView methods
	 */
	public static void ScrollView_setScrollbarFadingEnabled(ScrollView me, boolean fadeScrollbars) {
	if (version() >= 5) {
	Api5.ScrollView_setScrollbarFadingEnabled(me, fadeScrollbars);
	}
	}
	
	/*
	 * Telephony Methods
	 */
	public static String getUserIMSI(Context context) {
		String cad = null;

		try {
			TelephonyManager tMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			cad = tMgr.getSubscriberId();
		} catch (Exception e) {
			if (debuggable)
				e.printStackTrace();
		}
		// A null IMSI, or one shorter than 14 characters, is replaced by the Android ID.
		if (cad == null || cad.length() < 14) {
			cad = getDeviceAndroID(context);
		}
		if (cad == null)
			cad = "";
		return cad;
	}

	public static String getDeviceIMEI(Context context) {
		String cad = null;

		try {
			TelephonyManager tMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			cad = tMgr.getDeviceId();
		} catch (Exception e) {
			if (debuggable)
				e.printStackTrace();
		}
		if (cad == null)
			cad = "";
		return cad;
	}

	public static String getDeviceAndroID(Context context) {
		// Prefixing "" turns a null lookup result into the text "null" instead of returning null.
		return "" 
				+ Settings.Secure.getString(context.getContentResolver(), 
											Settings.Secure.ANDROID_ID);
	}
	
	public static String getUniqueUserID(Context context) {
		// The parts are joined with "#", so an empty IMEI still keeps its slot, giving "A#B#".
		return FileUtils.md5(getUserIMSI(context) + "#" + getDeviceAndroID(context) + "#" + getDeviceIMEI(context));
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	public static int getAppVersionCode(Context context) {
		// Stays 0 if the package lookup throws.
		int resul = 0;

		try {
			PackageInfo pi = context.getPackageManager ().getPackageInfo (context.getPackageName (), 0);
			resul = pi.versionCode;
		} catch (Exception e) {
		}

		return resul;
	}
	
	public static String getAppVersionName(Context context) {
		// Stays empty if the package lookup throws.
		String resul = "";

		try {
			PackageInfo pi = context.getPackageManager ().getPackageInfo (context.getPackageName (), 0);
			resul = pi.versionName;
		} catch (Exception e) {
		}

		return resul;
	}
	
	public static int[] getScreenSize(Activity activity) {
		int[] res = new int[3];
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Each pixel count is scaled by density and rounded; for example, 480 pixels at density
		// 1.5 gives 720.
		res[0] = (int)Math.rint(metrics.widthPixels * metrics.density);
		res[1] = (int)Math.rint(metrics.heightPixels * metrics.density);
		res[2] = metrics.densityDpi;
		
		// Swaps the values so res[0] holds the shorter side in either orientation.
		if (res[0] > res[1]) {
			int aux = res[0];
			res[0] = res[1];
			res[1] = aux;
		}
		
		return res;
	}

	public static String getScreenSizeString(Activity activity) {
		int res[] = getScreenSize(activity);
		// Produces "shorter x longer @ dpi", for example "720x1280@240".
		return res[0] + "x" + res[1] + "@" + res[2];
	}

}
