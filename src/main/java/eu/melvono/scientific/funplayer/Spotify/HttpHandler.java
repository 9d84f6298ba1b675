/*
 * Sends one blocking GET with a bearer token to a Spotify Web API URL and returns the body text,
 * or null on a non-2xx status, a missing body, an interrupt or an I/O error. The host is swapped
 * for api_base_url first, and each request cancels the call left in mCall before starting its own.
 * Failures are only logged, by status code where one exists.
 */
package eu.melvono.scientific.funplayer.Spotify;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 *
 * HttpHandler fetches data from Spotify
 *
 */


public class HttpHandler {
    private static final String TAG = "HttpHandler";

    private Call mCall;

    /** Where requests for https://api.spotify.com go: the real host unless a test points it at a local stand-in. */
    public static volatile String api_base_url = "https://api.spotify.com";

    public String makeServiceCallImproved(String url, String token){
        OkHttpClient client = new OkHttpClient();
        url = url.replaceFirst("^https://api\\.spotify\\.com", api_base_url);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        cancelCall();

        mCall = client.newCall(request);

        String OK_only = null;
        try {
            // Sleeping gives an interruption point: if the thread's interrupt flag is already set,
            // this throws before any network traffic and the method returns null.
            Thread.sleep(1);

            // Blocks until the response arrives; a network failure, or a cancel of this call by a
            // later request, surfaces as IOException and yields null.
            Response response = mCall.execute();
            try{
                if(response.isSuccessful() && response.body() != null)
                {
                    OK_only = response.body().string();
                }
                else
                {
                    Log.d(TAG, "funny response");
                    Log.d(TAG, response.toString());
                    switch(response.code()) {
                        case 400: // Bad Request
                            Log.e(TAG, "Bad request");
                            break;
                        case 401: // Unauthorized
                            Log.e(TAG, "Bad request");
                            break;
                        case 403: // Forbidden
                            Log.e(TAG, "Forbidden - The server understood the request, but is refusing to fulfill it.");
                            break;
                        case 404: // Not Found
                            Log.e(TAG, "Not Found - The requested resource could not be found. ");
                            break;
                        case 429: // Too Many Requests
                            Log.e(TAG, "Too many requests");
                            break;
                        case 500: // Internal Server Error
                            Log.e(TAG, "Internal Server Error");
                            break;
                        case 502: // Bad Gateway
                            Log.e(TAG, "Bad Gateway");
                            break;
                        case 503: // Service Unavailable
                            Log.e(TAG, "Service unavailable");
                            break;
                    }
                }
            }
            catch(NullPointerException e)
        {
            Log.d(TAG, "hola");
        }
            catch(IOException e)
        {
            Log.e(TAG, "IOexception");
        }
        } catch (InterruptedException e) {
            Log.d(TAG, "sleep interrupted");
        } catch (IOException e) {
            Log.e(TAG, "Exception: " + e);
        }

        return OK_only;
    }

    private void cancelCall() {
        if (mCall != null) {
            mCall.cancel();
        }
    }
}
