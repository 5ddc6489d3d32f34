/*
 * Delivers messages posted from background threads to a HandlerMessageForHttpThread on the main
 * thread, and drops them once the target is gone.
 */
package com.valnelin.forest.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-looper Handler that holds its target weakly, so a pending message does not keep a
 * finished activity or service alive.
 */
public class ReferenceHandlerForHttpThread extends Handler {
	private final WeakReference<HandlerMessageForHttpThread> mTarget;

	public ReferenceHandlerForHttpThread(HandlerMessageForHttpThread target) {
		// Pinned to the main looper, so it can be built on any thread and always delivers on the
		// UI thread.
		super(Looper.getMainLooper());
		mTarget = new WeakReference<HandlerMessageForHttpThread>(target);
	}

	@Override
	public void handleMessage(Message msg) {
		HandlerMessageForHttpThread target = mTarget.get();
		if (target != null) {
			target.handleMessageHttp(msg);
		}
	}
}
