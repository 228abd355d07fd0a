/*
 * Shares one Handler through a public static field that starts as null.
 */
package com.belnevo.launcher;

import android.os.Handler;

public class MainHandler {
	public static Handler handler = null;
}
