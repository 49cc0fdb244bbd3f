package com.daltevio.hook.api;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.google.analytics.tracking.android.Log;
import com.daltevio.hook.Constants;
import com.daltevio.hook.exceptption.ApiException;
import com.daltevio.hook.exceptption.ProviderApiException;
import com.daltevio.hook.utils.DigestUtils;
import com.daltevio.hook.vo.ProviderVO;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fetches provider related media for one pCode and embedCode pair and maps the data object to a
 * ProviderVO.
 */
public class ProviderApi extends AbstractApi<ProviderVO> {

	private String pCode;

	private String embedCode;

	public static final String TAG = "ProviderApi";

	private String errorMessage;

	public ProviderApi(Context context, String pCode, String embedCode) {
		super(context);
		this.pCode = pCode;
		this.embedCode = embedCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public ProviderVO execute() throws ApiException {

		ProviderVO providerVO;
		String sgn;
		try {
			// The signature comes from both codes. Any failure here is reported as ApiException
			// before a client is created or a request is sent.
			sgn = DigestUtils.computeSignature(pCode, embedCode);
		} catch (RuntimeException ex) {
			throw new ApiException(ex);
		} catch (Exception ex) {
			throw new ApiException(ex);
		}
		AndroidHttpClient restClient = createHttpClient();

		// /api/v1/provider_related_media/{pcode}/{embedCode}?signature=*&timestamp=*
		String section = String.format("/api/v1/provider_related_media/%s/%s?signature=%s&timestamp=100000000000",
				pCode, embedCode, sgn);
		try {
			HttpEntity entity = super.execute(restClient, URI.create(getURL(section)));

			// transform the response to a java object
			String responseString = EntityUtils.toString(entity);

			JSONObject jObj = new JSONObject(responseString);
			// A response without "error" counts as success. An "error" value counts as failure
			// unless it is "ok", in any case. The text is kept for getErrorMessage.
			if (jObj.has(Constants.ERROR_PARAM_NAME) && !jObj.getString(Constants.ERROR_PARAM_NAME).equalsIgnoreCase("ok")) {
				errorMessage = "Error: " + jObj.getString(Constants.ERROR_PARAM_NAME);
				// This exception is caught below and rewrapped, so callers always see ApiException
				// and read the text through getErrorMessage.
				throw new ProviderApiException(errorMessage);
			}

			providerVO = new ProviderVO();
			// A missing data object or field throws JSONException, which ends up as ApiException.
			JSONObject data = jObj.getJSONObject(Constants.DATA_PARAM_NAME);
			providerVO.setContentName(data.getString(Constants.CONTENT_NAME_PARAM_NAME));
			providerVO.setDefaultUrl(data.getString(Constants.DEFAULT_URL_PARAM_NAME));
			providerVO.setPcode(data.getString(Constants.PCODE_PARAM_NAME));
			providerVO.setRelatedMedia(data.getString(Constants.RELATED_MEDIA_PARAM_NAME));
			providerVO.setEmbedCode(embedCode);

		} catch (RuntimeException ex) {
			Log.e("Error from provider_related_media: " + section);
			throw new ApiException(ex);
		} catch (Exception ex) {
			Log.e("Error from provider_related_media: " + section);
			throw new ApiException(ex);
		} finally {
			// The client is closed on success and on every failure once the request has been
			// attempted.
			restClient.close();
		}

		return providerVO;
	}

}
