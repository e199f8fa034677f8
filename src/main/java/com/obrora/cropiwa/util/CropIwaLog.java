/*
 * Writes debug and error messages to the Android log under one fixed tag, both gated by a static
 * switch that setEnabled flips process-wide.
 */
package com.obrora.cropiwa.util;

import android.util.Log;

public class CropIwaLog
{
	private static final String LOG_TAG = "CropIwaLog";
	private static boolean LOG_ON = true;

	public static void d(String message, Object... args)
	{
		if (LOG_ON)
		{
			// Arguments go through String.format, so a literal percent sign in message must be
			// escaped.
			Log.d(LOG_TAG, String.format(message, args));
		}
	}

	public static void e(String message, Throwable throwable)
	{
		if (LOG_ON)
		{
			Log.e(LOG_TAG, message, throwable);
		}
	}

	public static void setEnabled(boolean enabled)
	{
		LOG_ON = enabled;
	}
}
