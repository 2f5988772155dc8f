/*
 * Checks the order in which GooglePlayLauncher tries links: the store app's market: link first,
 * then the web store link, then a toast when neither opens. A separate store link is used when the
 * device manufacturer is changed through ShadowBuild. handles registers a fake activity for one
 * exact VIEW URI. Because activity checks are on, only registered links can be started. opened
 * returns the data of the next started activity, or null when none was started.
 */
package com.alvaza.scporiginalvoice.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayLauncherTest {
    static final String SUBLINK = "details?id=com.alvaza.scporiginalvoice.donate";
    Activity app;

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(Activity.class).setup().get();
        // With activity checks on, starting an intent that has no matching ResolveInfo fails
        // instead of being recorded, and the launcher's fallbacks react to that failure.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    void handles(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "market.app";
        info.activityInfo.name = "market.app.Viewer";
        // Resolution matches this exact action and data, so only that URI opens.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void opensMarketThenWebThenToasts() {
        handles("market://" + SUBLINK);
        new GooglePlayLauncher().runIntent(app);
        assertEquals("market://" + SUBLINK, opened());

        // Removing the market handler forces the launcher's second attempt onto the web link.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + SUBLINK)), "market.app");
        handles("http://play.google.com/store/apps/" + SUBLINK);
        new GooglePlayLauncher().runIntent(app);
        assertEquals("http://play.google.com/store/apps/" + SUBLINK, opened());
    }

    @Test
    public void toastsWhenNothingOpensTheLink() {
        // No handler is registered, so every attempt fails and nothing is started.
        new GooglePlayLauncher().runIntent(app);
        assertNull(opened());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonDeviceOpensAmazonLink() {
        // With this manufacturer the launcher builds its store link with the scheme asserted
        // below.
        ShadowBuild.setManufacturer("Amazon");
        handles("amzn://apps/android?p=com.alvaza.scporiginalvoice.donate");
        new GooglePlayLauncher().runIntent(app);
        assertEquals("amzn://apps/android?p=com.alvaza.scporiginalvoice.donate", opened());
    }
}
