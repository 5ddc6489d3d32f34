/*
 * Callback that ReferenceHandlerForHttpThread calls with each message on the main thread.
 */
package com.valnelin.forest.util;

import android.os.Message;

public interface HandlerMessageForHttpThread {
	void handleMessageHttp(Message msg);
}
