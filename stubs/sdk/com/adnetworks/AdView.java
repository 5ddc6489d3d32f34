/*
 * Stand-in for the ad networks' SDKs (Adam, T-ad, Amazon), which no registry here serves: a
 * visible placeholder that names the network where its ad would show.
 */
package com.adnetworks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, String network) {
		super(context);
		setText(network + " ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF37474F);
		setPadding(0, 16, 0, 16);
	}

	/** A full-screen ad of the network, closed with the back key. */
	public static void showInterstitial(Activity activity, String network) {
		Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(new AdView(activity, network));
		dialog.show();
	}
}
