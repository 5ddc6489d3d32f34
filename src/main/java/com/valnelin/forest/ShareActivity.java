/*
 * Sends text through the system share chooser, which is titled with the share title.
 */
package com.valnelin.forest;

import android.content.Intent;

public class ShareActivity extends AmViewActivity {

	/**
	 * Hands the title, the message and the link to whichever app the user picks to share with.
	 */
	protected void doShare(String title, String message, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// The message and the link go on separate lines in one text extra.
		intent.putExtra(Intent.EXTRA_TEXT, message + "\n" + url);
		startActivity(Intent.createChooser(intent, title));
	}
}
