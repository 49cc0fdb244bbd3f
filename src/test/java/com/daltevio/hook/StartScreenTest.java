/*
 * Drives the launcher activity against the provider server and the database to check paging, list
 * rows, the menu, retry, the intro and behaviour on return. Each test seeds history with db.save
 * and starts the activity with the intro preference set as needed. It then polls through
 * ProviderApiRule.waitFor until pages or list rows appear, since they land only after background
 * work reaches the main looper. The page count is one History page plus one page per provider
 * named in history. The intro's provider and opted-out providers add no page.
 */
package com.daltevio.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltevio.hook.api.AbstractApi;
import com.daltevio.hook.vo.ChannelVO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Rule
    public final ProviderApiRule api = new ProviderApiRule();

    /**
     * commit() writes the intro preference synchronously, so it is already stored when setup()
     * creates the activity.
     */
    private static ActivityController<StartScreenPagerActivity> start(boolean skipIntro) {
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.INTRO_PREFERENCE_NAME, 0)
                .edit().putBoolean(Constants.SKIP_INTRO_PARAM_NAME, skipIntro).commit();
        return Robolectric.buildActivity(StartScreenPagerActivity.class).setup();
    }

    private static String title(StartScreenPagerActivity activity) {
        return ((TextView) activity.findViewById(R.id.header_title)).getText().toString();
    }

    private static int pages(StartScreenPagerActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount();
    }

    /**
     * Looks up a page's fragment by the tag FragmentPagerAdapter gives it, android:switcher:<pager
     * id>:<position>. This finds only pages the adapter has already created.
     */
    private static ListView list(StartScreenPagerActivity activity, int page) {
        View view = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
        return (ListView) view.findViewById(R.id.list_view);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void opensOnHistoryPage() {
        // With empty history there are no providers, so only the History page exists.
        StartScreenPagerActivity activity = start(true).get();
        assertEquals("History", title(activity));
        assertEquals(1, pages(activity));
    }

    @Test
    public void providersNamedByHistoryGetPagesThatThePagerAndIndicatorSelect() throws Exception {
        api.db.save("alpine01", "alp-ridge", "Ridge Walk", "", 125400);
        api.db.save("harbor02", "hbr-ferry", "Night Ferry", "", 90000);
        // The intro video is in history but adds no page, so three saves give three pages: History
        // plus the two providers.
        api.db.save(Constants.OOYALA_INTRO_P_CODE, Constants.OOYALA_INTRO_EMBED_CODE, "Welcome", "", 30000);
        final StartScreenPagerActivity activity = start(true).get();
        ProviderApiRule.waitFor(() -> pages(activity) == 3);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        View indicator = activity.findViewById(R.id.indicator);
        // When provider pages exist, the pager opens on the first provider at index 1, not on
        // History.
        assertEquals(1, pager.getCurrentItem());
        String first = title(activity);
        pager.setCurrentItem(2);
        String second = title(activity);
        // The indicator's private currentPage field is read by reflection to show that it follows
        // the pager.
        assertEquals(2, (int) ReflectionHelpers.getField(indicator, "currentPage"));
        // The order of the two provider pages is not fixed, so either order of the names passes.
        assertTrue(first + " " + second, (first + second).equals("Alpine TrailsHarbor Lights")
                || (first + second).equals("Harbor LightsAlpine Trails"));
        pager.setCurrentItem(0);
        assertEquals("History", title(activity));
        assertEquals(0, (int) ReflectionHelpers.getField(indicator, "currentPage"));
        // Returning to History must have logged, under the GAV2 tag, an event that begins with the
        // navigate-to-history category.
        assertTrue(ShadowLog.getLogsForTag("GAV2").stream().anyMatch(
                log -> log.msg.startsWith("sendEvent: " + UserData.CATEGORY_START_SCREEN_NAVIGATE_TO_HISTORY)));
    }

    @Test
    public void channelPageShowsRowsOfThreeAndATapOpensThePlayer() throws Exception {
        api.db.save("alpine01", "alp-ridge", "Ridge Walk", "", 125400);
        TimeZone zone = TimeZone.getDefault();
        // The time zone is pinned while the rows are built and restored in finally. This keeps
        // formatted times independent of the machine running the test, and other tests keep the
        // default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        final StartScreenPagerActivity activity;
        final ListView list;
        try {
            activity = start(true).get();
            ProviderApiRule.waitFor(() -> pages(activity) == 2);
            assertEquals("Alpine Trails", title(activity));
            list = list(activity, 1);
            // Two rows at three videos per row, with the last row holding a single video, means
            // four videos.
            ProviderApiRule.waitFor(() -> list.getChildCount() == 2);
        } finally {
            TimeZone.setDefault(zone);
        }
        // The fragment's private channelVO is read by reflection, because the description appends
        // the duration as hours, minutes and seconds.
        ChannelVO channel = ReflectionHelpers.getField(activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1"), "channelVO");
        assertEquals("Along the ridge at dawn (00:02:05)", channel.getVideoList().get(0).getDescription());

        View row = list.getChildAt(0);
        assertEquals("Ridge Walk", text(row, R.id.video_full_title1));
        assertEquals("Glacier Lake", text(row, R.id.video_full_title2));
        assertEquals("Mountain Hut", text(row, R.id.video_full_title3));
        // Row times drop the hour: the description's 00:02:05 is shown here as 02:05.
        assertEquals("02:05", text(row, R.id.video_full_time1));
        assertEquals("10:00", text(row, R.id.video_full_time3));
        assertEquals("3 days ago", text(row, R.id.video_updated1));
        assertEquals("2 days ago", text(row, R.id.video_updated3));
        View last = list.getChildAt(1);
        assertEquals("02:00", text(last, R.id.video_full_time1));
        // The empty second slot of the last row is INVISIBLE rather than GONE, so it still takes
        // up its space.
        assertEquals(View.INVISIBLE, last.findViewById(R.id.item_two).getVisibility());

        // Tapping the second thumbnail opens the player with a link ending in app, the form the
        // player treats as launched from the app.
        row.findViewById(R.id.video_thumb2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LokiActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ooyala://alpine01/alp-lake/app", intent.getDataString());
    }

    @Test
    public void pagesAreBuiltAgainWhenTheSystemRecreatesTheActivity() throws Exception {
        api.db.save("alpine01", "alp-ridge", "Ridge Walk", "", 125400);
        ActivityController<StartScreenPagerActivity> controller = start(true);
        ProviderApiRule.waitFor(() -> pages(controller.get()) == 2);
        // recreate() destroys the activity and builds a new instance from its saved state, as the
        // system does on a configuration change. The new instance must again reach two pages and
        // fill its list.
        controller.recreate();
        final StartScreenPagerActivity activity = controller.get();
        ProviderApiRule.waitFor(() -> pages(activity) == 2);
        final ListView list = list(activity, 1);
        ProviderApiRule.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Alpine Trails", title(activity));
    }

    @Test
    public void historyPageShowsWatchedVideosNewestFirstInRowsOfTwo() throws Exception {
        api.db.save("alpine01", "alp-ridge", "Ridge Walk", "", 125400);
        // Puts more than a second between the two saves so that their order in history is certain.
        Thread.sleep(1100);
        api.db.save("alpine01", "alp-lake", "Glacier Lake", "", 59000);
        final StartScreenPagerActivity activity = start(true).get();
        ProviderApiRule.waitFor(() -> pages(activity) == 2);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        final ListView list = list(activity, 0);
        ProviderApiRule.waitFor(() -> list.getChildCount() == 1);

        View row = list.getChildAt(0);
        assertEquals("Glacier Lake", text(row, R.id.video_full_title1));
        assertEquals("Ridge Walk", text(row, R.id.video_full_title2));
        // Two videos fill a single history row of two, and that row's single-video layout is GONE.
        assertEquals(View.GONE, row.findViewById(R.id.one_layout).getVisibility());
    }

    @Test
    public void optedOutProviderLosesItsHistoryAndGetsNoPage() throws Exception {
        api.db.save("alpine01", "alp-ridge", "Ridge Walk", "", 125400);
        // closed03 is the opted-out provider: loading deletes its history, leaving one row and
        // only alpine01's page.
        api.db.save("closed03", "cls-last", "Last Show", "", 75000);
        final StartScreenPagerActivity activity = start(true).get();
        ProviderApiRule.waitFor(() -> pages(activity) == 2);
        assertEquals("Alpine Trails", title(activity));
        assertEquals(1, api.db.findHistory().size());
        assertEquals("alpine01", api.db.findHistory().get(0).getPCode());
    }

    @Test
    public void clearAllEmptiesHistoryAndProvidersAndLeavesTheHistoryPage() throws Exception {
        api.db.save("alpine01", "alp-ridge", "Ridge Walk", "", 125400);
        final StartScreenPagerActivity activity = start(true).get();
        ProviderApiRule.waitFor(() -> pages(activity) == 2);

        // clickMenuItem calls the options-menu handler for clear_all directly, without opening the
        // menu.
        shadowOf(activity).clickMenuItem(R.id.clear_all);
        ProviderApiRule.waitFor(() -> pages(activity) == 1);
        assertEquals("History", title(activity));
        assertTrue(api.db.findHistory().isEmpty());
        assertTrue(api.db.findProviders().isEmpty());
    }

    @Test
    public void noNetworkViewShowsAndRetryLoadsOnceTheServerAnswers() throws Exception {
        api.db.save("alpine01", "alp-ridge", "Ridge Walk", "", 125400);
        // A port is bound and then closed before the activity starts, so connections to it are
        // refused and loading fails.
        ServerSocket closed = new ServerSocket(0);
        AbstractApi.HOST = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        final StartScreenPagerActivity activity = start(true).get();
        final View noNetwork = activity.findViewById(R.id.no_network);
        ProviderApiRule.waitFor(() -> noNetwork.getVisibility() == View.VISIBLE);
        // When loading fails, no page is shown at all, not even History.
        assertEquals(0, pages(activity));

        // Pointing the host back at the running server before tapping retry lets the second load
        // succeed and hide the no-network view again.
        AbstractApi.HOST = api.server.getHost();
        activity.findViewById(R.id.retry).performClick();
        ProviderApiRule.waitFor(() -> pages(activity) == 2);
        assertEquals(View.GONE, noNetwork.getVisibility());
    }

    @Test
    public void introOpensOnceOnFirstStart() throws Exception {
        StartScreenPagerActivity activity = start(false).get();
        // Advancing the looper one second lets the posted start of the intro run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals("ooyala://YOUR_OOYALA_PCODE/" + Constants.OOYALA_INTRO_EMBED_CODE + "/intro",
                intro.getDataString());

        // Opening the intro in the player records it in history. The next launcher then starts
        // nothing, and since the intro gets no page, it shows only History.
        Robolectric.buildActivity(LokiActivity.class, intro).setup();
        ProviderApiRule.waitFor(() -> !api.db.findHistory().isEmpty());
        ActivityController<StartScreenPagerActivity> next =
                Robolectric.buildActivity(StartScreenPagerActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(next.get()).getNextStartedActivity());
        assertEquals(1, pages(next.get()));
    }

    @Test
    public void returnFromThePlayerReloadsProvidersOnlyAfterAPause() throws Exception {
        api.db.save("alpine01", "alp-ridge", "Ridge Walk", "", 125400);
        ActivityController<StartScreenPagerActivity> controller = start(true);
        final StartScreenPagerActivity activity = controller.get();
        ProviderApiRule.waitFor(() -> pages(activity) == 2);
        api.db.save("harbor02", "hbr-ferry", "Night Ferry", "", 90000);

        LokiActivity.launchedFromApp = true;
        LokiActivity.lastViewed = System.currentTimeMillis();
        // With lastViewed equal to now, pause and resume leave launchedFromApp set.
        controller.pause().resume();
        assertTrue(LokiActivity.launchedFromApp);

        // Two seconds in the past counts as a real return. The resume clears the flag and reloads
        // providers, picking up the harbor02 row saved after the first load, which gives three
        // pages.
        LokiActivity.lastViewed = System.currentTimeMillis() - 2000;
        controller.pause().resume();
        assertFalse(LokiActivity.launchedFromApp);
        ProviderApiRule.waitFor(() -> pages(activity) == 3);
    }
}
