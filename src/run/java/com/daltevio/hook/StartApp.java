/*
 * Runs the app by hand for a visual check. A provider server is started on a free port and the
 * app's API host is pointed at it. If a link is given, a player is opened from it first. The
 * launcher screen is then started and left to settle, each page is selected while its header is
 * printed, and finally the window is captured as a PNG. Two helpers share the main looper: run
 * advances it in real-time steps so that background work can deliver its results, and draw
 * advances it in frame-sized steps while painting. HOST is set before any activity is built, so
 * every request goes to this server.
 */
package com.daltevio.hook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.daltevio.hook.api.AbstractApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import providerapi.ProviderApiServer;

/**
 * Starts the app in its host here, Robolectric, against the provider API stand-in: the launcher
 * activity is built and resumed as the platform would, the main looper runs until the pages are
 * built, then the screen's header and pages are printed and a picture of it is saved to
 * target/start-screen.png. With -Dlink=ooyala://... that link is opened first, as a browser would.
 * Run: mvn -q test -Dtest=StartApp [-Dlink=ooyala://alpine01/alp-ridge/web]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Alternates 100 ms of looper time with a 50 ms real sleep until the wall-clock duration has
     * passed. Posted UI work runs on the looper, and background threads get real time to post
     * their results.
     */
    private static void run(Duration time) throws InterruptedException {
        for (long end = System.currentTimeMillis() + time.toMillis(); System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * The host draws a second of frames, which also run the pager's scroll to its page.
     */
    private static void draw(View screen, Bitmap bitmap) {
        // Each of the 60 frames advances looper time by 16 ms (960 ms in all) and paints the whole
        // window into the same bitmap, so the bitmap ends up holding only the last frame.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(new Canvas(bitmap));
        }
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; getHost() then reports the address actually
        // bound.
        ProviderApiServer server = ProviderApiServer.start(0, "YOUR_SIGNING_SECRET",
                new File("stubs/providerapi/providers.json"));
        AbstractApi.HOST = server.getHost();
        String link = System.getProperty("link");
        // An empty -Dlink value is treated the same as no link.
        if (link != null && !link.isEmpty()) {
            System.out.println("Opening " + link);
            // setup() takes the player through create, start and resume with the VIEW intent, the
            // way the platform handles an opened link.
            LokiActivity player = Robolectric.buildActivity(LokiActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
            run(Duration.ofSeconds(2));
            System.out.println("Player shows: "
                    + ((TextView) player.findViewById(R.id.video_title)).getText());
            player.finish();
        }

        StartScreenPagerActivity activity =
                Robolectric.buildActivity(StartScreenPagerActivity.class).setup().get();
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.main_flipper);
        View noNetwork = activity.findViewById(R.id.no_network);
        // Polls at most 100 times, about 150 ms each, so roughly 15 seconds at most. It stops as
        // soon as the flipper leaves its first child or the no-network view becomes visible.
        for (int i = 0; i < 100 && flipper.getDisplayedChild() == 0 && noNetwork.getVisibility() != View.VISIBLE; i++) {
            run(Duration.ofMillis(150));
        }
        // The launcher may start another activity by itself, for example the intro on a first
        // start. Its link is only printed, never followed.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("Opened: " + started.getDataString());
        }
        run(Duration.ofSeconds(3));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the window's laid-out size, so the waits above must have produced a
        // layout: a width or height of zero makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        TextView header = (TextView) activity.findViewById(R.id.header_title);
        System.out.println("Header: " + header.getText());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The starting page is remembered so that the saved picture shows it, not the last page
        // visited in the loop.
        int current = pager.getCurrentItem();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            // Drawing frames runs the pager's scroll to the selected page before the header is
            // read.
            draw(screen, bitmap);
            System.out.println("Page " + i + ": " + header.getText());
        }
        pager.setCurrentItem(current);
        // Lets the scroll back to the starting page and any late loads settle before the final
        // frame is drawn.
        run(Duration.ofSeconds(2));
        draw(screen, bitmap);
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start-screen.png");
        server.stop();
    }
}
