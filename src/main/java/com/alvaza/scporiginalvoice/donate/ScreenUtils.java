/*
 * Reads screen sizes from the resources' current configuration. getContentWidth multiplies
 * smallestScreenWidthDp by the display density and truncates the result: 360dp at density 2.625
 * gives 945 pixels, in either orientation.
 */
package com.alvaza.scporiginalvoice.donate;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils
{
	/**
	 * True when the screen is at least 600dp wide.
	 */
	public static boolean isWideLayout(Context context)
	{
		return context.getResources().getConfiguration().screenWidthDp >= 600;
	}

	/**
	 * The smallest screen width, in pixels.
	 */
	public static int getContentWidth(Context context)
	{
		Configuration configuration = context.getResources().getConfiguration();
		return (int) (configuration.smallestScreenWidthDp * context.getResources().getDisplayMetrics().density);
	}
}
