/*
 * Fetches one provider from ProviderApi in the background, given a pcode and an embed code as the
 * first two parameters. On an API failure it cancels itself, so onCancelled runs instead of
 * onPostExecute. It returns null and keeps the exception's message for getErrorMessage.
 */
package com.daltevio.hook.task;

import android.content.Context;
import android.util.Log;

import com.daltevio.hook.api.ProviderApi;
import com.daltevio.hook.exceptption.ApiException;
import com.daltevio.hook.exceptption.ProviderApiException;
import com.daltevio.hook.vo.ProviderVO;

public class ProviderLoadTask extends AsyncHttpTask<String, Void, ProviderVO> {

    public static final String TAG = "ProviderLoadTask";
    
    private final Context context;
    
    private String errorMessage;
    
    public ProviderLoadTask(Context cxt)
    {
        this.context = cxt;
    }
    
    public String getErrorMessage()
    {
        return errorMessage;
    }
    

    @Override
    protected ProviderVO doInBackground(String... params) {
        // At least two parameters are required: pcode first, embed code second.
        final String pcode = params[0];
        final String embedCode = params[1];
        final ProviderApi providerApi = new ProviderApi(context, pcode, embedCode);
        try
        {
            return providerApi.execute();
        }
        catch( ProviderApiException e )
        {
            Log.e(TAG, e.getMessage(), e);
            // The message is still set after cancel; onCancelled runs only after doInBackground
            // returns, so it can read it.
            cancel(false);
            errorMessage = e.getMessage();
        }
        catch( ApiException e )
        {
            Log.e(TAG, e.getMessage(), e);
            cancel(false);
            errorMessage = e.getMessage();
        }
        return null;
    }

    
}
