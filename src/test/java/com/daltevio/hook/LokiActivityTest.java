/*
 * Checks the player activity as opened by a VIEW link whose last path segment tells where it came
 * from. A link ending in app sets launchedFromApp, records the video in history from the
 * provider's data, and shows its title. A link ending in web to a provider the server refuses
 * shows a toast and finishes without recording anything. ProviderApiRule gives each test a fresh
 * server and resets the player's static fields.
 */
package com.daltevio.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.daltevio.hook.vo.VideoInfoVO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LokiActivityTest {

    @Rule
    public final ProviderApiRule api = new ProviderApiRule();

    /**
     * setup() runs create, start and resume, so the player is resumed when this returns.
     */
    private static ActivityController<LokiActivity> open(String uri) {
        return Robolectric.buildActivity(LokiActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
    }

    @Test
    public void playerFromTheAppRecordsTheVideoAndItsProviderGetsAPage() throws Exception {
        ActivityController<LokiActivity> player = open("ooyala://harbor02/hbr-ferry/app");
        assertTrue(LokiActivity.launchedFromApp);
        // The history row appears only after posted work has run on the main looper, so the test
        // polls for it.
        ProviderApiRule.waitFor(() -> !api.db.findHistory().isEmpty());
        VideoInfoVO video = api.db.findHistory().get(0);
        assertEquals("harbor02", video.getPCode());
        assertEquals("Night Ferry", video.getTitle());
        // The thumbnail URL is built on the server's own host, which includes the random port
        // chosen for this test.
        assertEquals(api.server.getHost() + "/images/red.png", video.getThumbnail());
        assertEquals(90000, video.getDuration());
        assertEquals("Night Ferry",
                ((TextView) player.get().findViewById(R.id.video_title)).getText().toString());

        // before is taken ahead of pause, so a lastViewed at or after it shows that pause stamped
        // the current time.
        long before = System.currentTimeMillis();
        player.pause();
        assertTrue(LokiActivity.lastViewed >= before);

        final StartScreenPagerActivity start =
                Robolectric.buildActivity(StartScreenPagerActivity.class).setup().get();
        final ViewPager pager = (ViewPager) start.findViewById(R.id.pager);
        // History names one provider, so the launcher reaches two pages: History plus that
        // provider's page.
        ProviderApiRule.waitFor(() -> pager.getAdapter().getCount() == 2);
        assertEquals("Harbor Lights",
                ((TextView) start.findViewById(R.id.header_title)).getText().toString());
    }

    @Test
    public void refusedProviderShowsTheErrorAndRecordsNothing() throws Exception {
        final LokiActivity player = open("ooyala://nosuch/none/web").get();
        assertFalse(LokiActivity.launchedFromApp);
        // The refused player finishes itself; the test polls isFinishing until that happens.
        ProviderApiRule.waitFor(player::isFinishing);
        // The toast text doubles as the failure message, so a mismatch shows what was actually
        // displayed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("unknown pcode"));
        assertTrue(api.db.findHistory().isEmpty());
    }
}
