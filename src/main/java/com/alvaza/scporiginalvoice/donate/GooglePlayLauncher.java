/*
 * Opens a store page named by a string-resource sub-link, choosing the store from
 * MarketLinkHelper's build checks and giving openLink an app deep link plus a web fallback.
 */
package com.alvaza.scporiginalvoice.donate;

import android.content.Context;
import android.widget.Toast;

public class GooglePlayLauncher
{
	public void runIntent(Context context)
	{
		String subLink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1600079589_3db29893b3_sublink);

		if(MarketLinkHelper.isAmazonBuild())
		{
			String amazonId = MarketLinkHelper.getAmazonAppId(subLink);
			// An empty id shows a toast instead of opening a link.
			if(amazonId.length() > 0)
				MarketLinkHelper.openLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else if(MarketLinkHelper.usesCustomMarket())
		{
			String customLink = MarketLinkHelper.getCustomMarketLink(context, subLink);
			// A null or empty custom link opens nothing and shows no message.
			if(customLink != null && !customLink.equals(""))
			{
				MarketLinkHelper.openLink(context, customLink, customLink);
			}
		}
		else
		{
			String deepLink = "market://" + subLink;
			String webLink = "http://play.google.com/store/";
			if(subLink.startsWith("details?") || subLink.startsWith("developer?"))
				webLink += "apps/";
			else if(subLink.startsWith("dev?"))
				webLink = "https://play.google.com/store/apps/";
			webLink += subLink;

			MarketLinkHelper.openLink(context, deepLink, webLink);
		}
	}
}
