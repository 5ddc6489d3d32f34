/*
 * Static helpers shared by the app: synchronous preference writes, JSON string reads, error
 * logging under one tag, HttpClient timeout parameters, the store page URL, an installed-package
 * check, a version-aware background setter and MCrypt encryption to hex.
 */
package com.valnelin.forest.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.util.Random;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class CommonUtil {
	public final static String LOG = "CommonUtil";
	private final static int HTTP_TIMEOUT = 10000;

	public static Random rnd = new Random();

	/**
	 * Each overload opens its own editor and commits on the calling thread, dropping commit's
	 * success result.
	 */
	public static void setSharedPreferences(SharedPreferences spf, String key, int value) {
		spf.edit().putInt(key, value).commit();
	}

	public static void setSharedPreferences(SharedPreferences spf, String key, long value) {
		spf.edit().putLong(key, value).commit();
	}

	public static void setSharedPreferences(SharedPreferences spf, String key, boolean value) {
		spf.edit().putBoolean(key, value).commit();
	}

	public static void setSharedPreferences(SharedPreferences spf, String key, String value) {
		spf.edit().putString(key, value).commit();
	}

	/**
	 * The value of key in record as text, or "" where the key is missing.
	 */
	public static String getJsonString(JSONObject record, String key) {
		return record.optString(key, "");
	}

	public static void logPrintStackTrace(Exception e) {
		// Logs the exception's text and stack trace at error level under the LOG tag.
		Log.e(LOG, e.toString(), e);
	}

	/**
	 * Gives the same result as getTimeoutHttpParams.
	 */
	public static HttpParams getHttpTimeout() {
		return getTimeoutHttpParams();
	}

	/**
	 * Connect and read timeouts are both 10000 ms, ten seconds; each call returns new parameters.
	 */
	public static HttpParams getTimeoutHttpParams() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
		return params;
	}

	/**
	 * This app's page in the given store; "am" is Google Play.
	 */
	public static String getDownloadUrl(String store) {
		// Any other store, or null, gives an empty string, since calling equals on the literal
		// handles null.
		if ("am".equals(store)) {
			return "https://play.google.com/store/apps/details?id=com.valnelin.forest";
		}
		return "";
	}

	/**
	 * True when the package manager finds the package installed, false when it throws
	 * NameNotFoundException.
	 */
	public static boolean isAvailableIntent(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	public static void setBtnBackGround(View view, Drawable drawable) {
		// setBackground exists from API 16 on; older devices take the deprecated call, which has
		// the same effect.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}

	/**
	 * value encrypted by MCrypt, as hex text for the server.
	 */
	public static String getEncryptString(String value, boolean flag) {
		try {
			// Any failure is logged and yields an empty string.
			return MCrypt.bytesToHex(new MCrypt().encrypt(value));
		} catch (Exception e) {
			logPrintStackTrace(e);
			return "";
		}
	}
}
