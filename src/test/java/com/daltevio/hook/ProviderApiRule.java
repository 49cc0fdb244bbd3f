/*
 * A JUnit rule shared by the app's tests. Before each test it starts a server on the providers
 * file, sets the global AbstractApi.HOST, opens the database and resets LokiActivity's static
 * fields; after the test it stops the server. waitFor is the common polling loop that lets
 * main-looper work run between checks.
 */
package com.daltevio.hook;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daltevio.hook.api.AbstractApi;
import com.daltevio.hook.dao.DBAdapter;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import providerapi.ProviderApiServer;

/**
 * Starts the provider API stand-in on a free port for each test and points the app at it; runs
 * the main looper until the background work that a test waits for has landed.
 */
final class ProviderApiRule extends ExternalResource {

    ProviderApiServer server;
    DBAdapter db;

    @Override
    protected void before() throws Exception {
        server = ProviderApiServer.start(0, "YOUR_SIGNING_SECRET", new File("stubs/providerapi/providers.json"));
        AbstractApi.HOST = server.getHost();
        db = new DBAdapter(RuntimeEnvironment.getApplication());
        // These static fields outlive any one activity. Clearing them stops one test's player
        // state from carrying into the next test.
        LokiActivity.launchedFromApp = false;
        LokiActivity.lastViewed = 0;
    }

    @Override
    protected void after() {
        server.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up with an AssertionError after 15 seconds. The condition is checked after each
        // idle and before the deadline check, so it can still pass on the final round.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle() runs only work that has already been posted, so the 20 ms sleep gives
            // background threads real time to post more.
            Thread.sleep(20);
        }
    }
}
