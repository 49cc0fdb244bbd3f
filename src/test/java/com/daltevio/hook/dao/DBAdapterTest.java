/*
 * Tests the app's database directly under Robolectric with a fresh application for each test. It
 * covers history order and replacement, the list of unique providers that leaves out a given embed
 * code, and replacing, removing and clearing providers.
 */
package com.daltevio.hook.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daltevio.hook.vo.ProviderVO;
import com.daltevio.hook.vo.VideoInfoVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    private final DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());

    /**
     * Every field is derived from the pcode and name, so two calls with the same arguments build
     * objects that contains() below can match through equals.
     */
    private static ProviderVO provider(String pcode, String name) {
        ProviderVO provider = new ProviderVO();
        provider.setPcode(pcode);
        provider.setEmbedCode("e-" + pcode);
        provider.setContentName(name);
        provider.setDefaultUrl("http://" + pcode);
        provider.setRelatedMedia("http://" + pcode + "/media");
        return provider;
    }

    @Test
    public void historyIsNewestFirstWithOneRowPerEmbedCode() throws Exception {
        db.save("p1", "old", "Old", "thumb-old", 1000);
        db.save("p2", "new", "New", "thumb-new", 2000);
        // Places the third save more than a second after the others so that it sorts first.
        Thread.sleep(1100);
        // Same pcode as the first save but a different embed code and title. History still has two
        // rows, and this save comes first with all of its own fields.
        db.save("p1", "OLD", "Old again", "thumb-old", 1000);

        List<VideoInfoVO> history = db.findHistory();
        assertEquals(2, history.size());
        VideoInfoVO newest = history.get(0);
        assertEquals("OLD", newest.getEmbedCode());
        assertEquals("Old again", newest.getTitle());
        assertEquals("p1", newest.getPCode());
        assertEquals("thumb-old", newest.getThumbnail());
        assertEquals(1000, newest.getDuration());
        assertEquals("new", history.get(1).getEmbedCode());
    }

    @Test
    public void uniqueProvidersLeaveTheGivenEmbedCodeOut() {
        db.save("p1", "a", "A", "", 1);
        db.save("p1", "b", "B", "", 1);
        db.save("intro", "intro-code", "Intro", "", 1);

        // p1's two videos collapse into one entry, and the intro row is excluded by its embed
        // code, leaving one.
        List<VideoInfoVO> unique = db.findUniqueProviderVideoInfo("intro-code");
        assertEquals(1, unique.size());
        assertEquals("p1", unique.get(0).getPCode());
    }

    @Test
    public void providersAreReplacedByPcodeAndRemovedWithTheirHistoryOrAll() {
        db.replaceProvider(provider("p1", "First"));
        // Replacing p1 a second time keeps a single p1 entry, now named Renamed.
        db.replaceProvider(provider("p1", "Renamed"));
        db.replaceProvider(provider("p2", "Second"));
        db.save("p1", "a", "A", "", 1);
        db.save("p2", "b", "B", "", 1);

        List<ProviderVO> providers = db.findProviders();
        assertEquals(2, providers.size());
        assertTrue(providers.contains(provider("p1", "Renamed")));

        // Removing p1 also removes its history row, leaving only p2's.
        db.removeAllForProvider("p1");
        assertEquals(1, db.findHistory().size());
        assertEquals("p2", db.findHistory().get(0).getPCode());

        db.clearAll();
        assertTrue(db.findHistory().isEmpty());
        assertTrue(db.findProviders().isEmpty());
    }
}
