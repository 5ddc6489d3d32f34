/*
 * Pairs a message string with a Context through plain getters and setters, with no other logic.
 */
package com.valnelin.forest.util;

import android.content.Context;

public class GcmMessageQueue {
	private String message;
	private Context context;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
