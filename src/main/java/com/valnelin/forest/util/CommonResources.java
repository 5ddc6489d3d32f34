/*
 * Keeps one Context in a static field that any code may set or read.
 */
package com.valnelin.forest.util;

import android.content.Context;

public class CommonResources {
	public static Context COMMON_CONTEXT;
}
