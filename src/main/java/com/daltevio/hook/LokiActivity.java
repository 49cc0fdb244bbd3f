/*
 * Opens the player screen for the video named by the launching URI. The host is the provider code,
 * the first path segment is the embed code, and the second segment tells whether the app launched
 * it. The screen sets up the shared image loader if it is not ready, reports the launch to
 * analytics, and then chains two background tasks. The provider load's result feeds the channel
 * load, whose video list is searched for the embed code. The matching video is shown and saved
 * through DBAdapter. A failed provider load shows its error and closes the screen.
 */
package com.daltevio.hook;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.daltevio.hook.dao.DBAdapter;
import com.daltevio.hook.task.ChannelLoadTask;
import com.daltevio.hook.task.ProviderLoadTask;
import com.daltevio.hook.vo.ProviderVO;
import com.daltevio.hook.vo.VideoInfoVO;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * The player screen, opened with ooyala://<pcode>/<embedCode>/<suffix>. It loads the video's
 * provider and related media, records the video in History and shows its picture and title.
 * Decoding the video stream is the player maker's SDK, which is not part of this build.
 */
public class LokiActivity extends BaseFragmentActivity {

    /**
     * When the player was last on screen, in milliseconds; the start screen compares it with now.
     */
    public static long lastViewed;

    /**
     * True when the player was opened from the app rather than from a web link.
     */
    public static boolean launchedFromApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.player);
        // A web link may open the player before the start screen has configured the loader.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
        imageLoader = ImageLoader.getInstance();

        // The intent must carry a URI with at least two path segments; without one, these lines
        // throw.
        final Uri uri = getIntent().getData();
        final String pCode = uri.getHost();
        final List<String> segments = uri.getPathSegments();
        final String embedCode = segments.get(0);
        launchedFromApp = UserData.APP_SUFFIX.equals(segments.get(1));

        EasyTracker.getInstance().setContext(this);
        EasyTracker.getTracker().sendEvent(launchedFromApp ? UserData.CATEGORY_RUN_BY_APP
                : UserData.CATEGORY_RUN_BY_WEB, pCode, embedCode, 1L);

        // Opening the intro video sets SKIP_INTRO_PARAM_NAME to true in the intro preferences.
        // commit() writes the value synchronously.
        if (Constants.OOYALA_INTRO_EMBED_CODE.equals(embedCode)) {
            getSharedPreferences(Constants.INTRO_PREFERENCE_NAME, MODE_PRIVATE).edit()
                    .putBoolean(Constants.SKIP_INTRO_PARAM_NAME, true).commit();
        }

        // The channel load starts only inside the provider load's onPostExecute, because it needs
        // the ProviderVO that load returns.
        new ProviderLoadTask(this) {
            @Override
            protected void onPostExecute(ProviderVO providerVO) {
                new ChannelLoadTask(LokiActivity.this) {
                    @Override
                    protected void onPostExecute(List<VideoInfoVO> videos) {
                        // Only the first matching video is shown and saved, and null entries are
                        // skipped. With no match, the loading view stays visible and nothing is
                        // recorded.
                        for (VideoInfoVO video : videos) {
                            if (video != null && embedCode.equals(video.getEmbedCode())) {
                                show(video);
                                new DBAdapter(LokiActivity.this).save(pCode, embedCode,
                                        video.getTitle(), video.getThumbnail(), video.getDuration());
                                break;
                            }
                        }
                    }
                }.execute(providerVO);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // getErrorMessage() is the task's own message, shown before the screen finishes.
                Toast.makeText(LokiActivity.this, getErrorMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        }.execute(pCode, embedCode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The time is stamped on every pause, so it holds the last moment the player left the
        // foreground.
        lastViewed = System.currentTimeMillis();
    }

    /**
     * Hides the loading view, sets the title and starts an asynchronous thumbnail load with the
     * shared UserData.options.
     */
    private void show(VideoInfoVO video) {
        findViewById(R.id.loading).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.video_title)).setText(video.getTitle());
        imageLoader.displayImage(video.getThumbnail(), (ImageView) findViewById(R.id.video_thumb),
                UserData.options);
    }
}
