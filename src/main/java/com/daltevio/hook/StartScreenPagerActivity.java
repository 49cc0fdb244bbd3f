/*
 * Shows the start screen as a swipeable set of channel pages with History always at position 0,
 * built from providers stored in the local database. On create it sets up the image loader, a view
 * flipper that starts on a splash child, and a pager whose adapter shares the final providers
 * list. Resume decides whether to refresh providers through a background load task, whose result
 * updates the database and then rebuilds the page list in notifyProvidersChanged. currentPageIndex
 * is shared by the page listener, the rebuild and the history refresh, and only the History page's
 * fragment is told to reload.
 */
package com.daltevio.hook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.daltevio.hook.dao.DBAdapter;
import com.daltevio.hook.fragment.ChannelFragment;
import com.daltevio.hook.fragment.ChannelFragmentAdapter;
import com.daltevio.hook.task.ProvidersLoadTask;
import com.daltevio.hook.vo.ChannelType;
import com.daltevio.hook.vo.ProviderVO;
import com.daltevio.hook.vo.VideoInfoVO;
import com.daltevio.hook.widget.viewpagerindicator.PageIndicator;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Expects a R.id.pager ViewPager, an indicator, a main_flipper ViewFlipper and header, retry,
 * loading and no_network views in the main_pager layout.
 */
public class StartScreenPagerActivity extends BaseFragmentActivity {
    private static final String TAG = StartScreenPagerActivity.class.getSimpleName();


    public static final int HISTORY_PAGE_INDEX = 0;
    public static final int DEFAULT_PAGE_INDEX = 1;

    private DBAdapter dbAdapter;
    private ViewPager mPager;
    private PageIndicator mIndicator;
    /**
     * Same instance is given to the adapter in onCreate, so it is only ever cleared and refilled,
     * never reassigned.
     */
    private final  LinkedList<ProviderVO> providers = new LinkedList<ProviderVO>();
    private ProvidersLoadTask providerLoadTask;
    private ChannelFragmentAdapter mAdapter;
    private ViewFlipper viewFlipper;
    private TextView headerTextView;
    private View noNetwork;
    private Animation animation;
    private ImageView loadingView;
    /**
     * Stays -1 until a page is chosen, which makes onResume reload providers and lets
     * notifyProvidersChanged fall back to page 0.
     */
    private int currentPageIndex = -1;
    private long lastPlayerViewed;
    private boolean skipIntro;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.hook_menu, menu);
        // Returning false while the flipper still shows child 0, the splash, keeps the menu hidden
        // until pages appear.
        return viewFlipper.getDisplayedChild() != 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.clear_all:
                if (dbAdapter != null) {
                    // A running load is cancelled first so its onPostExecute cannot write
                    // providers back after the clear.
                    if (providerLoadTask != null &&
                            providerLoadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        providerLoadTask.cancel(true);
                    }
                    dbAdapter.clearAll();
                    notifyProvidersChanged();
                    // Removes cached page fragments at positions 0 to 3 by their pager tag,
                    // stopping at the first position with none, so the pager builds fresh ones for
                    // the rebuilt list.
                    for (int i = 0; i < 4; i++) {
                        Fragment channelFragment = getSupportFragmentManager().
                                findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
                        if (channelFragment != null) {
                            getSupportFragmentManager().beginTransaction()
                                    .remove(channelFragment).commit();
                        } else {
                            break;
                        }
                    }
                }
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Frees decoded bitmaps held in memory while the screen is not visible; the disc cache is
        // kept.
        ImageLoader.getInstance().clearMemoryCache();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Time since LokiActivity.lastViewed, compared with 900 below.
        lastPlayerViewed = System.currentTimeMillis() - LokiActivity.lastViewed;
        // Because && binds tighter than ||, providers reload when the player was launched from
        // here over 900 ago, when it was not launched from here, or when no page was chosen yet;
        // e.g. returning 500 after launching from here while on page 1 does nothing.
        if (lastPlayerViewed > 900 && LokiActivity.launchedFromApp
                || !LokiActivity.launchedFromApp
                || currentPageIndex < 0
                ) {
            LokiActivity.launchedFromApp = false;
            updateProviders();
        }else {
            // A quick return from the player only needs the History list refreshed, and only if it
            // is the current page.
            if (currentPageIndex == HISTORY_PAGE_INDEX) {
                updateHistory();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The intro is skipped only if "skip" is stored as true in the APP_INTRO preferences.
        SharedPreferences settings = getSharedPreferences(UserData.APP_INTRO, MODE_PRIVATE);
        skipIntro = settings.getBoolean(Constants.SKIP_INTRO_PARAM_NAME, false);
        setContentView(R.layout.main_pager);

        dbAdapter = new DBAdapter(this);
        File cacheDir = StorageUtils.getCacheDirectory(this);
        // Configure the image loader before any view asks for images. The memory cache holds 2 *
        // 1024 * 1024 = 2,097,152 bytes. The disc cache in cacheDir holds 50 * 1024 * 1024 bytes
        // (an explicit disc cache takes the place of the size and file-count settings), and
        // decoded images are limited to 480x800 and saved as JPEG at quality 75.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800)
                .discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 75)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .discCache(new TotalSizeLimitedDiscCache(cacheDir, new HashCodeFileNameGenerator(), 50 * 1024 * 1024))
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileCount(100)
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(this))
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .defaultDisplayImageOptions(UserData.options)
                .build();
        // init must come before any image request, which is why it runs before the layout's views
        // are wired up.
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();

        viewFlipper = (ViewFlipper) findViewById(R.id.main_flipper);
        noNetwork = findViewById(R.id.no_network);
        noNetwork.setVisibility(View.GONE);
        View retry = findViewById(R.id.retry);
        loadingView = (ImageView) findViewById(R.id.loading);
        // Retry appears with the no_network view after a cancelled load and simply starts a new
        // load.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    updateProviders();
            }
        });

        animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        animation.setDuration(700);
        out.setDuration(700);
        viewFlipper.setAnimateFirstView(true);
        viewFlipper.setAnimation(animation);
        viewFlipper.setInAnimation(animation);
        viewFlipper.setOutAnimation(out);
        // The fade-in is already attached to the flipper, so the field is reused for the loading
        // spinner's animation, which onPreExecute later reattaches.
        animation = AnimationUtils.loadAnimation(this, R.anim.main_load);
        loadingView.setAnimation(animation);

        mPager = (ViewPager) findViewById(R.id.pager);
        mIndicator = (PageIndicator)findViewById(R.id.indicator);

        // Pages are read from providers, so its order sets page positions.
        mAdapter = new ChannelFragmentAdapter(getSupportFragmentManager(), providers);

        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);

        headerTextView = (TextView)findViewById(R.id.header_title);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }



            @Override
            public void onPageSelected(int i) {
                // Stored before anything else so updateHistory and onResume see the page the user
                // is on.
                currentPageIndex = i;
                final ProviderVO channelVO = providers.get(i);
                String title = changeTitle(channelVO, headerTextView, i, providers.size());
                // Fragments are looked up by the tag made of the pager id and page position; a
                // page not yet created gives null and nothing is refreshed or tracked.
                ChannelFragment channelFragment = (ChannelFragment)getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:"+R.id.pager+":"+i);
                if (channelFragment != null)  {
                    channelFragment.onChange();

                    EasyTracker.getInstance().setContext(StartScreenPagerActivity
                            .this);

                    // History events report the fragment's video count as the label, other
                    // channels report the shown title.
                    if (channelVO.getChannelType().equals(ChannelType.history)){
                        EasyTracker.getTracker().sendEvent(UserData.
                                        CATEGORY_START_SCREEN_NAVIGATE_TO_HISTORY,
                                    String.valueOf(channelFragment.getVideosSize()),"",1L);
                    } else {
                        EasyTracker.getTracker().sendEvent(UserData.
                                        CATEGORY_START_SCREEN_NAVIGATE_TO_CHANNEL,
                                    title,"",1L);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * Starts one provider load from the stored video info, or, if there is none, builds the pages
     * straight from the database with no load.
     */
    private void updateProviders(){
        final List<VideoInfoVO> _providers = dbAdapter.findUniqueProviderVideoInfo(Constants.OOYALA_INTRO_EMBED_CODE);
        providerLoadTask = new ProvidersLoadTask(this) {
            @Override
            protected void onCancelled() {
                super.onCancelled();
                // A cancelled load, including one cancelled by clear_all, ends the spinner and
                // shows the no-network view with its retry button.
                loadingView.setVisibility(View.GONE);
                loadingView.clearAnimation();
                noNetwork.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPreExecute() {
                noNetwork.setVisibility(View.GONE);
                loadingView.setAnimation(animation);
                loadingView.setVisibility(View.VISIBLE);
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(List<ProviderVO> providersVO) {
                super.onPostExecute(providersVO);
                // The database changes only when the fetched list differs from the pages after
                // History, which is always first. Opted-out providers lose all their history and
                // are not stored, and unknown ones are saved.
                if (providers.isEmpty() || ! providers.subList(1, providers.size()).equals(providersVO)){
                    for (ProviderVO newProviderVO :providersVO){
                        if (newProviderVO.getOptOut()){
                            Log.d("ProviderLoadTask", "removing all history for provider: " + newProviderVO.getPcode());
                            dbAdapter.removeAllForProvider(newProviderVO.getPcode());
                            continue;
                        }
                        if (! providers.contains(newProviderVO)){
                            dbAdapter.replaceProvider(newProviderVO);
                        }
                    }
                    updateHistory();
                    notifyProvidersChanged();
                } else {
                    // A video just watched may still be new to History.
                    updateHistory();
                }

                // When the intro is skipped, leave the splash as soon as data arrives instead of
                // waiting for notifyPageAdapterChanged's delayed step.
                if (skipIntro && (viewFlipper.getDisplayedChild() == 0)) {
                    viewFlipper.showNext();
                }
            }
        };
        if (_providers.size() > 0) {
            // The database rows are passed to the task as a VideoInfoVO array.
            providerLoadTask.execute(_providers.toArray(new VideoInfoVO[_providers.size()]));
        } else {
            notifyProvidersChanged();
        }
    }

    /**
     * Rebuilds the page list as History plus the stored providers and picks the page to show; does
     * nothing before mPager exists.
     */
    private void notifyProvidersChanged(){
        if (mPager != null){
            ProviderVO historyProviderVO = new ProviderVO(ChannelType.history);
            historyProviderVO.setContentName(getString(R.string.history_channel_name));
            LinkedList<ProviderVO> newProviders = new LinkedList<ProviderVO>(dbAdapter.findProviders());
            newProviders.addFirst(historyProviderVO);

            // E.g. two stored providers give a list of 3, so page 1 is shown; with none the list
            // has 1, and an index of -1 or 1 or more becomes 0.
            if (newProviders.size() > 1){
                /* at least one channel besides history: show the default page */
                currentPageIndex = DEFAULT_PAGE_INDEX;
            } else if (currentPageIndex == -1 ||
                    newProviders.size() <= currentPageIndex){
                /* only history is available */
                currentPageIndex = 0;
            }
            // Called before the list changes, so it uses the newly chosen index and the fragment
            // tagged for position 0.
            updateHistory();
            // An unchanged non-empty list only moves the pager, indicator and title to the chosen
            // page, without notifying the adapter.
            if ((newProviders.equals(providers)) && (providers.size() != 0)) {
                if (mPager.getCurrentItem() != currentPageIndex){
                    mPager.setCurrentItem(currentPageIndex);
                    mIndicator.setCurrentItem(currentPageIndex);
                    changeTitle(providers.get(currentPageIndex), headerTextView, currentPageIndex, providers.size());
                }
            }else {
                providers.clear();
                providers.addAll(newProviders);
                notifyPageAdapterChanged();
                if (mPager.getCurrentItem() != currentPageIndex){
                    mPager.setCurrentItem(currentPageIndex);
                    mIndicator.setCurrentItem(currentPageIndex);
                }
                // Title is always reset here, since the page behind the current index may have
                // changed even if the index did not.
                changeTitle(providers.get(currentPageIndex), headerTextView, currentPageIndex, providers.size());
            }
        }
    }

    /**
     * Tells the adapter and indicator that providers changed, then schedules the move off the
     * splash.
     */
    private void notifyPageAdapterChanged(){
        mAdapter.notifyDataSetChanged();
        mPager.getAdapter().notifyDataSetChanged();
        mIndicator.notifyDataSetChanged();

        // After a short delay leave the splash view, playing the intro once if not skipped
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 1000 after the call; if the flipper already left child 0, as with a skipped
                // intro, it does nothing.
                if (viewFlipper.getDisplayedChild() == 0){
                    if (! skipIntro){
                        Intent openLokiActivity = new Intent(StartScreenPagerActivity.this, LokiActivity.class);
                        openLokiActivity.setData(Uri.parse(
                                "ooyala://YOUR_OOYALA_PCODE/pxZnZpYTrkmDFDxepeaQWyZAJjPoLglj/intro"));
                        startActivity(openLokiActivity);
                        // Set in memory only, so later rebuilds in this activity do not launch the
                        // intro again; the stored preference is not written here.
                        skipIntro = true;
                    }
                    viewFlipper.showNext();
                }
            }
        }, 1000);
    }

    /**
     * Reloads the History fragment only while History is the current page, so other pages are not
     * touched.
     */
    private void updateHistory() {
        if (currentPageIndex == HISTORY_PAGE_INDEX) {
            ChannelFragment historyChannelFragment = (ChannelFragment) getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + HISTORY_PAGE_INDEX);
            if (historyChannelFragment != null) {
                historyChannelFragment.onChange();
            }
        }
    }

    /**
     * Puts the title and side arrows on the header and returns the title for tracking.
     */
    private String changeTitle(final ProviderVO channelVO, TextView headerTextView, int pos,
                             int size) {
        // E.g. pos 0 of size 3 shows only the right arrow, pos 2 of size 3 only the left, and a
        // single page shows neither.
        boolean last = pos + 1 >= size;
        boolean first = pos == 0;
        headerTextView.setCompoundDrawablesWithIntrinsicBounds(first ? 0 : R.drawable.arrow_left, 0, last ? 0 : R.drawable.arrow_right, 0);
        // TextUtils.isEmpty is true for null or empty, so a provider without a content name is
        // titled by its default URL.
        String title = TextUtils.isEmpty(channelVO.getContentName()) ? channelVO.getDefaultUrl() : channelVO.getContentName();
        headerTextView.setText(title);
        return title;
    }
}
