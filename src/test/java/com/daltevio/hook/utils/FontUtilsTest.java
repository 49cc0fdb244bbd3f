/*
 * Checks under Robolectric that FontUtils gives a non-null regular, medium and bold face from the
 * application's assets.
 */
package com.daltevio.hook.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontUtilsTest {

    @Test
    public void loadsTheThreeRobotoFacesFromTheAppAssetsOnce() {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        assertNotNull(FontUtils.getFont(assets));
        assertNotNull(FontUtils.getMediumFont(assets));
        assertNotNull(FontUtils.getBoldFont(assets));
        // A null AssetManager must still return the same bold object, so the face is kept from the
        // first call instead of being read again.
        assertSame(FontUtils.getBoldFont(assets), FontUtils.getBoldFont(null));
    }
}
