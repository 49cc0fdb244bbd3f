package com.daltevio.hook.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.daltevio.hook.api.ProviderApi;
import com.daltevio.hook.exceptption.ApiException;
import com.daltevio.hook.exceptption.ProviderApiException;
import com.daltevio.hook.vo.ProviderVO;
import com.daltevio.hook.vo.VideoInfoVO;

import java.util.ArrayList;
import java.util.List;

public class ProvidersLoadTask extends AsyncTask<VideoInfoVO, Void, List<ProviderVO>> {

    public static final String TAG = "ProviderLoadTask";
    
    private final Context context;
    
    private String errorMessage;
    
    public ProvidersLoadTask(Context cxt)
    {
        this.context = cxt;
    }
    
    public String getErrorMessage()
    {
        return errorMessage;
    }
    

    @Override
    protected List<ProviderVO> doInBackground(final VideoInfoVO... videoInfos)
    {
        final List<ProviderVO> providerList = new ArrayList<ProviderVO>();
        for (VideoInfoVO videoInfo : videoInfos)
        {
            final String pcode = videoInfo.getPCode();
            final String embedCode = videoInfo.getEmbedCode();
            final ProviderApi providerApi = new ProviderApi(context, pcode, embedCode);
            try
            {
                providerList.add( providerApi.execute() );
            }
            catch( ProviderApiException e )
            {
                Log.e(TAG, e.getMessage(), e);
                // Cancelling does not stop the loop; errorMessage ends up holding the last
                // failure's message.
                cancel(false);
                errorMessage = e.getMessage();
            }
            catch( ApiException e )
            {
                // The class must match exactly; a cause that is a subclass of ProviderApiException
                // takes the other branch.
                if (e.getCause().getClass() == ProviderApiException.class)
                {
                    Log.e(TAG, "Error from provider_related_media.  mark for deletion");
                    ProviderVO po = new ProviderVO();
                    // Set so the caller can tell which provider's pcode failed and should be
                    // dropped.
                    po.setOptOut(true);
                    po.setPcode( pcode );
                    providerList.add( po );
                }
                else
                {
                    Log.e(TAG, e.getMessage(), e);
                    cancel(false);
                    errorMessage = e.getMessage();
                }
            }
        }
        
        return providerList;
    }

    
}
