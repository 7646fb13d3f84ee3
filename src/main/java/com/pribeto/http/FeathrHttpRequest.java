/*
 * Sends authenticated HTTP calls to a server that expects a "Feathr-Authorization: Token ..."
 * header. The asynchronous GET, POST, PUT and DELETE variants all go through one static
 * AsyncHttpClient, which the static initializer sets up first, and they pass the response to the
 * caller's handler. SyncGET and SyncPOST instead block the calling thread, each with its own
 * short-lived client. They turn the body into a JSONObject with the HTTP status added under
 * "status_code", or return null when anything fails. The shared client keeps its headers between
 * calls, so each async method sets them again before sending.
 */
package com.pribeto.http;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FeathrHttpRequest {
    /**
     * Every async method and every caller uses this one client, so headers and SSL settings set on
     * it apply to all later requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    static {
        // Takes the https scheme's socket factory from the client's connection manager so its
        // hostname verifier can be replaced in place.
        SSLSocketFactory socketFactory = (SSLSocketFactory) client.getHttpClient().getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
        X509HostnameVerifier origHostnameVerifier = socketFactory.getHostnameVerifier();
        // The instanceof check stops the verifier from being wrapped more than once if this
        // factory was already changed.
        if (!(origHostnameVerifier instanceof MyVerifier)) {
            socketFactory.setHostnameVerifier(new MyVerifier(origHostnameVerifier));
        }
        client.setSSLSocketFactory(socketFactory);
    }

    /*
    AsyncHttpClient options for GET requests.
    */
    public static void GET(String url, String auth_token, AsyncHttpResponseHandler r_handler){
        // Headers go on the shared client rather than on this request, so the token from this call
        // is what later requests carry until another call sets it.
        client.addHeader("Feathr-Authorization", "Token " + auth_token);
        client.addHeader("Accept-Encoding", "gzip, deflate");
        client.get(url, r_handler);
    }

    public static void GET(String url, RequestParams params, String auth_token, AsyncHttpResponseHandler r_handler){
        client.addHeader("Feathr-Authorization", "Token " + auth_token);
        client.addHeader("Accept-Encoding", "gzip, deflate");
        client.get(url, params, r_handler);
    }

    /*
    Java 'native' HttpClient options for GET requests executed synchronously.
    */
    public static JSONObject SyncGET(String url, String auth_token) {
        // A new client for each call, which the finally block shuts down and closes whatever
        // happens.
        AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android Asynchronous Http Client/17 (http://loopj.com/android-async-http/)");
        HttpGet httpget = new HttpGet(url);
        httpget.addHeader("Feathr-Authorization", "Token " + auth_token);
        httpget.addHeader("Accept-Encoding", "gzip, deflate");
        JSONObject json = null;

        try {
            //Execute
            HttpResponse response = httpclient.execute(httpget);

            //Response stuff
            int statusCode = response.getStatusLine().getStatusCode();

            //Try to read the message body
                try {
                    // Because gzip is requested, the body may arrive compressed;
                    // getUngzippedContent unwraps it when the response is gzip-encoded and passes
                    // it through otherwise.
                    InputStream is = AndroidHttpClient.getUngzippedContent(response.getEntity());
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    int bytesRead = 0;
                    while ((bytesRead = is.read(buffer)) != -1) {
                            baos.write(buffer, 0, bytesRead);
                    }
                    is.close();
                    // Decoded with the platform default charset, unlike SyncPOST, which reads
                    // UTF-8.
                    String response_body = new String(baos.toByteArray());

                    // A body that is not a JSON object throws here and is caught by the outer
                    // catch, so the method returns null; a body of {"id":5} with status 200 yields
                    // {"id":5,"status_code":200}.
                    json = new JSONObject(response_body);
                    json.put("status_code", statusCode);
                }
                catch(IOException e){
                    e.printStackTrace();
                }
        }
        catch (Exception e) {
            Log.e("syncget", e.toString());
            e.printStackTrace();
        }
        finally {
            httpclient.getConnectionManager().shutdown();
            httpclient.close();

        }
        // Null whenever the request, the read or the parse failed.
        return json;
    }

    /*
    AsyncHttpClient options for basic POST requests.
    */
    public static void POST(String url, String auth_token, AsyncHttpResponseHandler r_handler){
        client.addHeader("Feathr-Authorization", "Token " + auth_token);
        client.addHeader("Accept-Encoding", "gzip, deflate");
        client.post(url, r_handler);
    }

    /*
    AsyncHttpClient options for POST requests with RequestParams.
    */
    public static void POST(String url, RequestParams params, String auth_token, AsyncHttpResponseHandler r_handler){
        client.addHeader("Feathr-Authorization", "Token " + auth_token);
        client.addHeader("Accept-Encoding", "gzip, deflate");
        client.post(url, params, r_handler);
    }

    /*
    AsyncHttpClient options for POST requests with a JSON body.
    */
    public static void POST(String url, HttpEntity j_params, String auth_token, AsyncHttpResponseHandler r_handler){
        client.addHeader("Feathr-Authorization", "Token " + auth_token);
        client.addHeader("Accept-Encoding", "gzip, deflate");
        // Passes a null context; the entity is sent as it is, with the content type fixed to
        // application/json.
        client.post(null, url,  j_params, "application/json", r_handler);
    }

    public static JSONObject SyncPOST(String url, String auth_token, StringEntity params) {
        //Setup
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        JSONObject json = null;
        int statusCode = 0;
        StringBuilder response_builder;

        try {
            //Entity and header building
            httppost.setEntity(params);
            httppost.addHeader("Feathr-Authorization", "Token " + auth_token);
            httppost.setHeader("Accept","application/json");
            httppost.setHeader("Content-type", "application/json");

            //Execute
            HttpResponse response = httpclient.execute(httppost);

            //Response stuff
            statusCode = response.getStatusLine().getStatusCode();
            // A 204 has no body to parse, so the result is just {"status_code":204}; every other
            // status, error codes included, must carry a JSON object body or the method returns
            // null.
            if (statusCode != HttpStatus.SC_NO_CONTENT){
                //Try to read the message body
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                response_builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Line breaks are put back as \n, which JSON parsing ignores.
                    response_builder.append(line).append("\n");
                }

                //Convert the string we were given, into json to be returned
                json = new JSONObject(new JSONTokener(response_builder.toString()));
                json.put("status_code", statusCode);
            }
            else{
                json = new JSONObject().put("status_code", statusCode);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        //Clean up
        httpclient.getConnectionManager().shutdown();

        // Null if any step threw; the exception is only printed, so callers must check for null.
        return json;
    }

    /*
    AsyncHttpClient options for PUT requests.
    */
    public static void PUT(String url, RequestParams params, String auth_token, AsyncHttpResponseHandler r_handler){
        client.addHeader("Feathr-Authorization", "Token " + auth_token);
        client.addHeader("Accept-Encoding", "gzip, deflate");
        client.put(url, params, r_handler);
    }

    public static void PUT(String url, HttpEntity j_params, String auth_token, AsyncHttpResponseHandler r_handler){
        client.addHeader("Feathr-Authorization", "Token " + auth_token);
        client.addHeader("Accept-Encoding", "gzip, deflate");
        // Uses the same JSON entity handling as the entity overload of POST.
        client.put(null, url, j_params, "application/json", r_handler);
    }

    /*
    AsyncHttpClient options for DELETE requests.
    */
    public static void DELETE(String url, String auth_token, AsyncHttpResponseHandler r_handler){
        client.addHeader("Feathr-Authorization", "Token " + auth_token);
        client.addHeader("Accept-Encoding", "gzip, deflate");
        client.delete(url, r_handler);
    }
}
