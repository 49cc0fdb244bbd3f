/*
 * Loads each Roboto typeface from the app's assets the first time it is asked for and keeps it in
 * a static field. Later calls return that same Typeface without reading the asset again. Once a
 * font is cached, the AssetManager passed to its getter is ignored.
 */
package com.daltevio.hook.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * helper to load correct Font
 */

public class FontUtils {

    private static Typeface medium;
    private static Typeface bold;
    private static Typeface regular;

    public static Typeface getFont(AssetManager assets) {
        if (regular == null) {
            regular = Typeface.createFromAsset(assets, "Roboto-Regular.ttf");
        }
        return regular;
    }

    public static Typeface getMediumFont(AssetManager assets) {
        if (medium == null) {
            medium = Typeface.createFromAsset(assets, "Roboto-Medium.ttf");
        }
        return medium;
    }

    public static Typeface getBoldFont(AssetManager assets) {
        if (bold == null) {
            bold = Typeface.createFromAsset(assets, "Roboto-Bold.ttf");
        }
        return bold;
    }
}
