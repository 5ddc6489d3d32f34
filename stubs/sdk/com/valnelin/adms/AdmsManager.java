/*
 * Stand-in for the maker's Adms ad-popup library, which is not published: it shows no popup, so
 * the start popup fails and onClosePopup leaves the back press to the app.
 */
package com.valnelin.adms;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class AdmsManager {
	private static final String TAG = "AdmsManager";
	private static AdmsManager instance;
	private String app_id;

	public static synchronized AdmsManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdmsManager();
		}
		return instance;
	}

	public void setApp_id(String app_id, String lang_cd) {
		this.app_id = app_id;
	}

	public void onStartPopup(AdmsPopupListener listener) {
		Log.i(TAG, "start popup asked for " + app_id + ": none shown");
		listener.onPopuoFailed();
	}

	public boolean onClosePopup(Activity activity) {
		return false;
	}

	public void onDestroy() {
		instance = null;
	}
}
