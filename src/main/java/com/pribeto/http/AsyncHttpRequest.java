/*
 * Sends HTTP requests through one static AsyncHttpClient that every caller shares, and every
 * request asks for gzip or deflate. The async methods pass results to the caller's handler.
 * SyncGET and SyncPOST block on the client's underlying HttpClient and return the parsed JSON body
 * tagged with its status.
 */
package com.pribeto.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * FeathrHttpRequest without the Feathr-Authorization header, on a client of its own (that client's headers
 * stick to it): login, version check, LinkedIn and analytics.
 */
public class AsyncHttpRequest {
	/**
	 * Created, and given its header, when the class loads, before any request can be made.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	static {
		client.addHeader("Accept-Encoding", "gzip, deflate");
	}

	public static void GET(String url, AsyncHttpResponseHandler r_handler) {
		client.get(url, r_handler);
	}

	public static void POST(String url, AsyncHttpResponseHandler r_handler) {
		client.post(url, r_handler);
	}

	public static void POST(String url, HttpEntity j_params, AsyncHttpResponseHandler r_handler) {
		// Passes a null context, so the request is not tied to a Context.
		client.post(null, url, j_params, "application/json", r_handler);
	}

	public static void DELETE(String url, AsyncHttpResponseHandler r_handler) {
		client.delete(url, r_handler);
	}

	/**
	 * Blocks until the response arrives, so Android refuses it on the main thread.
	 */
	public static JSONObject SyncGET(String url) {
		return execute(new HttpGet(url));
	}

	public static JSONObject SyncPOST(String url, StringEntity params) {
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(params);
		// These headers apply to this request only, unlike the client-wide Accept-Encoding.
		httppost.setHeader("Accept", "application/json");
		httppost.setHeader("Content-type", "application/json");
		return execute(httppost);
	}

	// Runs on the client's own HttpClient; the body as JSON with "status_code" set to the HTTP status
	// (a 204 gives that key alone); null on failure.
	private static JSONObject execute(HttpUriRequest request) {
		try {
			HttpResponse response = client.getHttpClient().execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// A body that is not JSON throws and gives null, as any network error does. A 404 with
			// a JSON body still comes back as that body plus status_code 404.
			JSONObject json = statusCode == HttpStatus.SC_NO_CONTENT ? new JSONObject() : new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			return json.put("status_code", statusCode);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
