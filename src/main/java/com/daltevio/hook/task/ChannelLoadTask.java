/*
 * Loads one provider's related-media list in the background. It GETs the provider's related-media
 * URL, parses the JSON results, and converts at most 100 of them into VideoInfoVO. After each
 * failed attempt it fetches a fresh copy of the provider through ProviderApi, copies the changed
 * URLs and name into the same object, and tries again. After the last attempt fails it returns an
 * empty list.
 */
package com.daltevio.hook.task;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.daltevio.hook.Constants;
import com.daltevio.hook.api.ProviderApi;
import com.daltevio.hook.vo.ProviderVO;
import com.daltevio.hook.vo.VideoInfoVO;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelLoadTask extends AsyncHttpTask<ProviderVO, Void, List<VideoInfoVO>> {

    private static final String TAG = "ChannelLoadTask";
    private static final int MAX_ATTEMPT = 3;
    private final Context context;
    private int providerUpdateAttempt = 0;
    
    public ChannelLoadTask(Context activity)
    {
        this.context = activity;
    }
    
    @Override
    protected List<VideoInfoVO> doInBackground( ProviderVO... providerVOs )
    {
        // Only the first provider passed is loaded.
        final ProviderVO providerVO = providerVOs[0];
        int attemptCount = 0;
        
        do
        {
            // A new client for each attempt; the finally block closes it whether the attempt
            // succeeds or fails.
            final AndroidHttpClient androidHttpClient = createHttpClient();
            try
            {
                final String relatedMediaUrl = providerVO.getRelatedMedia();
                Log.d(TAG, "Getting related media: " + relatedMediaUrl);
                final HttpEntity httpEntity = execute(androidHttpClient, URI.create(relatedMediaUrl));
                final String contentStr = EntityUtils.toString(httpEntity);
                // The body has already been read into a string; this releases the entity's stream.
                httpEntity.consumeContent();
                final JSONObject rootJson = new JSONObject(contentStr);
                final List<VideoInfoVO> videoInfoList = new ArrayList<VideoInfoVO>();
                JSONArray dataJson = rootJson.getJSONArray(Constants.RESULTS_PARAM_NAME);
                // Caps the list at 100, so 250 results give the first 100.
                final int length = (dataJson.length() > 100 ) ? 100 : dataJson.length();
                for (int i=0; i<length;i++)
                {
                    // videoInfo returns null for an item it cannot read, and that null is added to
                    // the list as well.
                    final VideoInfoVO videoInfoVO = videoInfo(dataJson.getJSONObject(i), providerVO.getPcode());
                    videoInfoList.add( videoInfoVO );
                }
                return videoInfoList;
                
            }
            catch( RuntimeException e )
            {
                Log.e(TAG, e.getMessage(), e);
            }
            catch( Exception e )
            {
                Log.e(TAG, e.getMessage(), e);
            }
            finally
            {
                androidHttpClient.close();
            }
            // Reached only after a failure. The refreshed provider may carry a new related-media
            // URL for the next attempt.
            updateProvider(providerVO);
        }while(++attemptCount <= MAX_ATTEMPT);
        return Collections.emptyList();
    }

    
    /**
     * Builds a video entry from one item of the related media results.
     * @param videoJson
     * @param pcode
     * @return the video, or null if the item could not be read
     */
    private VideoInfoVO videoInfo( final JSONObject videoJson, final String pcode )
    {
        try
        {
            // The duration field is read as milliseconds and rendered with hours.
            final String timeStr = timeStringFromMillis( videoJson.getInt(Constants.DURATION_PARAM_NAME), true );
            final String videoDescription = videoJson.getString(Constants.DESCRIPTION_PARAM_NAME);
            final String dateStr;
            
            // updated_at is preferred, then created_at. With neither, or with an unparsable value,
            // the current time is used.
            if (videoJson.has(Constants.UPDATED_AT_PARAM_NAME))
            {
                dateStr = videoJson.getString(Constants.UPDATED_AT_PARAM_NAME);
            }
            else if (videoJson.has(Constants.CREATED_AT_PARAM_NAME))
            {
                dateStr = videoJson.getString(Constants.CREATED_AT_PARAM_NAME);
            }
            else
            {
                dateStr = null;
            }
            
            Date updated;
            if (dateStr == null) 
            {
                updated = new Date();
            }
            else
            {
                try
                {
                    // The pattern expects year-month-day, 24-hour time, and a numeric zone such as
                    // +0000.
                    final SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss Z", Locale.US );
                    updated = sdf.parse(dateStr);
                }
                catch (ParseException e)
                {
                    updated = new Date();
                }
            }
            // An absent or JSON-null preview URL becomes an empty string.
            final String thumbnailUrl = videoJson.isNull(Constants.PREVIEW_IMAGE_URL_PARAM_NAME) ? "" : videoJson.getString(Constants.PREVIEW_IMAGE_URL_PARAM_NAME);
            
            
            
            VideoInfoVO videoInfoVO = new VideoInfoVO();
            videoInfoVO.setTitle( videoJson.getString(Constants.NAME_PARAM_NAME) );
            // For example, description "Intro" with a duration of 90000 gives "Intro (00:01:30)".
            videoInfoVO.setDescription( new StringBuilder( (videoDescription != null)? videoDescription : "No Description" ).append(" (").append(timeStr).append(")").toString() );
            videoInfoVO.setUpdated( updated );
            videoInfoVO.setDuration( videoJson.getInt(Constants.DURATION_PARAM_NAME) );
            videoInfoVO.setEmbedCode( videoJson.getString(Constants.EMBED_CODE_PARAM_NAME) );
            videoInfoVO.setPCode(pcode);
            videoInfoVO.setThumbnail( thumbnailUrl );
            
            return videoInfoVO;
            
        }
        catch( RuntimeException e )
        {
            Log.e(TAG, e.getMessage(), e);
        }
        catch( Throwable e )
        {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    
    /**
     * The duration is formatted as a time in UTC, whatever the device's zone. For example, 90000 ms
     * gives 00:01:30, and durations of 24 hours or more wrap around.
     */
    private String timeStringFromMillis(int timeInMillis, final boolean hasHour)
    {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        final SimpleDateFormat sdf = new SimpleDateFormat(hasHour ? "HH:mm:ss" : "mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format( cal.getTime() );
    }
    
    /** 
     * Reloads the provider from the API and copies its URLs and name when they changed.
     * @param providerVO
     */
    private void updateProvider(final ProviderVO providerVO)
    {
        if ( providerUpdateAttempt <= MAX_ATTEMPT )
        {
            try
            {
                final ProviderApi providerApi = new ProviderApi(context, providerVO.getPcode(), providerVO.getEmbedCode());
                
                final ProviderVO updatedProvider = providerApi.execute();
                
                // Fields are copied into the caller's object, which is the same object the
                // fragment holds, so it sees the new values.
                if (!updatedProvider.equals( providerVO ))
                {
                    providerVO.setDefaultUrl( updatedProvider.getDefaultUrl() );
                    providerVO.setContentName( updatedProvider.getContentName() );
                    providerVO.setRelatedMedia( updatedProvider.getRelatedMedia() );
                }
                providerUpdateAttempt++;
            }
            catch( RuntimeException e )
            {
                Log.e(TAG, e.getMessage(), e);
            }
            catch( Exception e )
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
    
    

}
