/*
 * Runs DrmInitializer as a thread against the recording Player, joining it before each check so
 * its one posted event is in place. With portal key, DRM server and Android id key set, it posts
 * Initialized OK and generateSessionKey then returns normally; with only the server set, it posts
 * InitializeFailed naming WVPortalKey.
 */
package com.ralrivel.drm.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralrivel.drmapi.android.WVStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DrmInitializerTest {

    private final Player player = new Player();
    private final HashMap<String, Object> settings = new HashMap<String, Object>();

    @Test
    public void initializesWithPortalKeyAndServer() throws Exception {
        settings.put("WVPortalKey", "portal");
        settings.put("WVDRMServer", "http://127.0.0.1:9/drm");
        settings.put("WVAndroidIDKey", "android-id");
        DrmInitializer initializer = new DrmInitializer(player, settings);
        initializer.start();
        initializer.join();
        assertEquals("[Initialized OK null]", player.events.toString());
        initializer.generateSessionKey();
    }

    @Test
    public void failsWithoutAMandatorySetting() throws Exception {
        settings.put("WVDRMServer", "http://127.0.0.1:9/drm");
        DrmInitializer initializer = new DrmInitializer(player, settings);
        initializer.start();
        initializer.join();
        assertEquals("[InitializeFailed MandatorySettingAbsent WVPortalKey absent]", player.events.toString());

        // The map is changed after construction, so generateSessionKey is expected to check the
        // settings as they are at call time and to throw for the now missing WVDRMServer.
        settings.put("WVPortalKey", "portal");
        settings.remove("WVDRMServer");
        try {
            initializer.generateSessionKey();
            fail();
        } catch (DrmException e) {
            assertEquals(WVStatus.MandatorySettingAbsent, e.status);
            assertEquals("WVDRMServer absent", e.getMessage());
        }
    }
}
