/*
 * Gives the screens a shared base class with an image loader field, which each subclass assigns
 * before it shows thumbnails.
 */
package com.daltevio.hook;

import android.support.v4.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Base of the app's screens: holds the image loader they show thumbnails with.
 */
public class BaseFragmentActivity extends FragmentActivity {

    protected ImageLoader imageLoader;

}
