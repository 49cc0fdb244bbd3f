/*
 * Holds static values shared across the app: the intro preference file name, analytics category
 * labels, a mutable sort choice, default image display options and a shared video list.
 */
package com.daltevio.hook;

import android.graphics.Bitmap;

import com.daltevio.hook.vo.SortBy;
import com.daltevio.hook.vo.VideoInfoVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class UserData {


    public static final String APP_INTRO = "intro";
    public static final String APP_SUFFIX = "app";
    public static final String TEST_SUFFIX = "test";

    public static final String CATEGORY_RUN_BY_APP = "Run - Run By User";
    public static final String CATEGORY_RUN_BY_WEB = "Run - Run By Web Redirect";
    public static final String CATEGORY_START_SCREEN_SELECT_VIDEO = "StartScreen - Select Video";
    public static final String CATEGORY_START_SCREEN_NAVIGATE_TO_CHANNEL = "StartScreen - Navigate To Channel";
    public static final String CATEGORY_START_SCREEN_NAVIGATE_TO_HISTORY = "StartScreen - Navigate To History";


    /**
     * Mutable static state, so every reader in the process sees the same sort choice.
     */
    public static SortBy SORT_BY = SortBy.MostRecent;
    public static boolean isSort = false;

    /**
     * Used as the image loader's defaults: a stub image while loading, nopreview for an empty URI,
     * RGB_565 bitmaps cached in memory and on disc, and a 1000 delay before each load.
     */
    public static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.stub)
            .showImageForEmptyUri(R.drawable.nopreview)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .cacheInMemory()
                    .cacheOnDisc()
                    .delayBeforeLoading(1000)
                    .build();

    /**
     * The list reference is final, but its contents can be changed by any code.
     */
    public static final List<VideoInfoVO> originalChannelVideos = new ArrayList<VideoInfoVO>();


}
