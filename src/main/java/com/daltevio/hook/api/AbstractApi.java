/*
 * Base for API calls that send one HTTP GET and map the response to T. Subclasses build a path,
 * prefix it with the shared host through getURL, send it through execute with a client from
 * createHttpClient, and close that client themselves.
 */
package com.daltevio.hook.api;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.daltevio.hook.R;
import com.daltevio.hook.exceptption.ApiException;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public abstract class AbstractApi<T> {

	private static final String USER_AGENT = "loki-android-user-agent";

	/**
	 * Loaded from resources by the first instance, then shared by every subclass. Later
	 * constructors leave it unchanged.
	 */
	public static String HOST;

	protected final Context context;

	public AbstractApi(Context context) {
		this.context = context;

		if (HOST == null) {
			HOST = context.getString(R.string.host_url);
		}
	}

	AndroidHttpClient createHttpClient() {
		return AndroidHttpClient.newInstance(USER_AGENT);
	}

	public String getURL(int urlStringResource) {
		return HOST + context.getString(urlStringResource);
	}

	public String getURL(String url) {
		return HOST + url;
	}

	/**
	 * Any exception from sending the request or reading the entity is rethrown as ApiException.
	 * The entity is returned without checking the HTTP status.
	 */
	HttpEntity execute(AndroidHttpClient restClient, URI uri) throws ApiException {
		HttpGet httpGet = new HttpGet();
		httpGet.setURI(uri);

		HttpResponse response;
		try {
			response = restClient.execute(httpGet);
		} catch (RuntimeException ex) {
			throw new ApiException(ex);
		} catch (Exception ex) {
			throw new ApiException(ex);
		}

		// Send on the response
		try {
			return response.getEntity();
		} catch (RuntimeException ex) {
			throw new ApiException(ex);
		} catch (Exception ex) {
			throw new ApiException(ex);
		}
	}

	public abstract T execute() throws ApiException;

}
