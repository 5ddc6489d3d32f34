/*
 * Stand-in for Samsung's in-app purchase helper, which is not published. The app builds for
 * store "am", so it is never created.
 */
package com.sec.android.iap.lib.helper;

public class SamsungIapHelper {
	public void dispose() {
	}
}
