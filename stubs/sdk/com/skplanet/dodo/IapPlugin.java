/*
 * Stand-in for the T-store in-app billing plug-in, which is not published. The app builds for
 * store "am", so it is never created.
 */
package com.skplanet.dodo;

public class IapPlugin {
	public void exit() {
	}
}
