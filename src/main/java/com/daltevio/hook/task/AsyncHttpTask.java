/*
 * Base for background tasks that fetch over HTTP. A subclass makes a client with createHttpClient,
 * passes it with a URI to execute, and receives the response body entity. Any failure is wrapped
 * in ApiException. The caller owns the client and must close it.
 */
package com.daltevio.hook.task;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.daltevio.hook.exceptption.ApiException;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public abstract class AsyncHttpTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public static final String HOST_NAME = "http://player.ooyala.com";
    private static final String USER_AGENT = "loki-android-user-agent";

    /**
     * Override this method to use a custom HttpClient implementation;
     */
    AndroidHttpClient createHttpClient()
    {
        return AndroidHttpClient.newInstance(USER_AGENT);
    }

    
    /**
     * Sends a GET and returns the body without examining the status code. HttpResponse.getEntity
     * may return null when a response has no body.
     */
    HttpEntity execute(final AndroidHttpClient androidHttpClient, URI url) throws ApiException
    {
        final HttpGet httpGet = new HttpGet();
        httpGet.setURI( url );
        HttpResponse execute =null;
        try
        {
            execute = androidHttpClient.execute(httpGet);
        }
        catch( RuntimeException e )
        {
            // Runtime and checked failures alike become ApiException, so callers handle one type.
            throw new ApiException(e);
        }
        catch( Exception e )
        {
            throw new ApiException(e);
        }
        
        try
        {
            return execute.getEntity();
        }  
        catch( RuntimeException e )
        {
            throw new ApiException(e);
        }
        catch( Exception e )
        {
            throw new ApiException(e);
        }
    }
    
    
    
}
