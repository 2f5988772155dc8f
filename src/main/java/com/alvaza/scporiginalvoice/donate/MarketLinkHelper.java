/*
 * Opens store pages, falling back from an app deep link to a web link and then to a short toast.
 * It also tells whether the device maker is Amazon and rewrites a Play-style details sublink into
 * Amazon's form.
 */
package com.alvaza.scporiginalvoice.donate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

public class MarketLinkHelper
{
	/**
	 * Opens the deep link, or the web link when no app handles it, or toasts when neither opens.
	 */
	public static void openLink(Context context, String deepLink, String webLink)
	{
		try
		{
			// Only ActivityNotFoundException is caught, so the web link is tried only when no
			// installed app takes the deep link; any other exception reaches the caller.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)));
		} catch(ActivityNotFoundException e)
		{
			try
			{
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
			} catch(ActivityNotFoundException e2)
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static boolean isAmazonBuild()
	{
		// The comparison ignores case, so "amazon" and "AMAZON" also match.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * "details?id=com.example" gives "android?p=com.example"; any other sublink gives "".
	 */
	public static String getAmazonAppId(String subLink)
	{
		String prefix = "details?id=";
		return subLink.startsWith(prefix) ? "android?p=" + subLink.substring(prefix.length()) : "";
	}

	/**
	 * This is a Google Play build.
	 */
	public static boolean usesCustomMarket()
	{
		return false;
	}

	public static String getCustomMarketLink(Context context, String subLink)
	{
		// subLink fills the format argument of the custom_market_link string.
		return context.getString(R.string.custom_market_link, subLink);
	}
}
