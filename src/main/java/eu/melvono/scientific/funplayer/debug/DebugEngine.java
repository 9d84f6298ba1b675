/*
 * Holds manual check routines that exercise the app's libraries and write their results to the
 * log. runJTransTests runs a real forward and inverse FFT over 16 values, checkWindowGenerator
 * logs a 16-point window from MathTools, checkSplineInterpolation interpolates refractive indices
 * with a cubic spline, and checkVolleyCommunication sends a GET for radio stations through Volley.
 * Only the Volley check keeps state between calls: its request queue and pending request are
 * fields, stopped and cancelled before each new check.
 */
package eu.melvono.scientific.funplayer.debug;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import eu.melvono.scientific.funplayer.MathTools;
import eu.melvono.scientific.funplayer.webradio.RadioBrowser;
import eu.melvono.scientific.funplayer.webradio.TLSSocketFactory;

import flanagan.interpolation.CubicSplineFast;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jtransforms.fft.DoubleFFT_1D;

public class DebugEngine {

    private JsonArrayRequest apiRequest;
    private RequestQueue apiRequestQueue;
    private final String TAG = "DebugEngine";

    public DebugEngine() {
    }

    public void runJTransTests(){

        int NUM_TIMES = 16;
        double[] window = new double[NUM_TIMES];



        DoubleFFT_1D doubleFFT_1D = new DoubleFFT_1D(NUM_TIMES);

        // Fills the input with the ramp 0, 1, ..., 15, whose transform is easy to check in the
        // log.
        for (int i = 0; i < NUM_TIMES; i++){

            double time = i;
            window[i] = time;
        }

        Log.d(TAG, "Testing JTransforms");

        // realForward works in place, replacing the 16 samples with the packed real and imaginary
        // parts of the spectrum.
        doubleFFT_1D.realForward(window);
        Log.d(TAG, "Forward Transform done");

        // With scale set to false the inverse is not scaled back, so the array holds a multiple of
        // the ramp rather than the ramp itself.
        doubleFFT_1D.realInverse(window, false);
        Log.d(TAG, "Forward Transform done");


    }

    public void checkVolleyCommunication(Activity context) {
        // The queue of an earlier check is stopped, as each check starts a new one.
        if (apiRequestQueue != null)
            apiRequestQueue.stop();

        // On API level 19 and below the queue is built on a HurlStack using TLSSocketFactory;
        // higher levels use Volley's default stack.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HurlStack hurlStack = null;
            try {
                hurlStack = new HurlStack(null, new TLSSocketFactory());
                Log.d(TAG, "Building your own stack...");
            } catch (KeyManagementException e) {
                e.printStackTrace();
                Log.e("Your Wrapper Class", "Could not create new stack for TLS v1.2");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                Log.e("Your Wrapper Class", "Could not create new stack for TLS v1.2");
            }

            if (hurlStack != null)
            {
                apiRequestQueue = Volley.newRequestQueue(context, (HttpStack) hurlStack);
            }
        }
        else
        {
            apiRequestQueue = Volley.newRequestQueue(context);
        }

        // Cancelling the earlier request keeps its listeners from being called after a new check
        // has started.
        if (apiRequest != null)
            apiRequest.cancel();

        Log.d(TAG, RadioBrowser.getStationsEndpoint("", 0));
        // The response is parsed as a JSON array; success logs the whole array and failure logs
        // the VolleyError.
        apiRequest = new JsonArrayRequest(Request.Method.GET, RadioBrowser.getStationsEndpoint("", 0), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("Response", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,error.toString());
            }
        });

        apiRequestQueue.add(apiRequest);


    }

    private void updateStationsList(JSONObject response) {

        try {
            JSONArray stationsArray = response.getJSONArray("@graph");

            for (int i=0; i < stationsArray.length(); i++) {
                JSONObject stationJSON = stationsArray.getJSONObject(i);

                if (stationJSON.has("@id") && stationJSON.has("schema:name") && stationJSON.has("schema:url")) {
                    String stationName = stationJSON.getString("schema:name");
                    // The stream URL is the "@id" of a nested "schema:url" object, and the logo
                    // likewise; without "schema:logo" the logo stays null and prints as "null".
                    String stationUrl = stationJSON.getJSONObject("schema:url").getString("@id");
                    String stationLogo = null;

                    if (stationJSON.has("schema:logo")) {
                        stationLogo = stationJSON.getJSONObject("schema:logo").getString("@id");
                    }

                    // Only URLs ending in .m3u8 are logged on their own.
                    if (stationUrl.endsWith(".m3u8")) {
                        Log.d(TAG, stationUrl);
                    }

                    String displayRadioStation = stationName +", " + stationUrl + ", " + stationLogo;

                    Log.d(TAG, "New radio station: " + stationName);
                }

            }
        } catch (Exception e) {
            // Any parsing error ends the whole loop, so entries after a malformed one are not
            // read.
            Log.e(TAG, e.toString());
        }


    }

    public void checkWindowGenerator(){

        int FFT_size = 16;

        MathTools mathTools = new MathTools();

        // The window is requested with FFT_size points and then logged index by index.
        double[] window = mathTools.getSineWindow(FFT_size, 1);

        Log.d(TAG, "window created");
        for (int i = 0; i < FFT_size; i++){

            Log.d(TAG, i + ": " + window[i]) ;
        }

    }

    public void checkSplineInterpolation(){



        // wavelengths in metres
        double[] wavelength = {185.0e-9, 214.0e-9, 275.0e-9, 361.0e-9, 509.0e-9, 589.0e-9, 656.0e-9};
        // Each refractive index pairs with the wavelength at the same position, covering 185 nm to
        // 656 nm.
        double[] refIndex = {1.57464, 1.53386, 1.49634, 1.47503, 1.46190, 1.45830, 1.45640};

        CubicSplineFast csi = new CubicSplineFast(wavelength, refIndex);

        // wavelength in nm
        double wavelengthi = 250D;
        // The query is in metres like the data, while wavelengthi only feeds the message in
        // nanometres; 250 nm lies between the 214 nm and 275 nm samples.
        double refIndexi =csi.interpolate(250e-9);
        System.out.println("The refractive index of fused quartz at " + wavelengthi +
                " nm is " + refIndexi);
        Log.d(TAG, "The refractive index of fused quartz at " + wavelengthi +
                " nm is " + refIndexi);


        wavelengthi = 590D;
        // 590 nm lies just above the 589 nm sample, so the result stays close to 1.45830.
        refIndexi =csi.interpolate(590e-9);
        System.out.println("The refractive index of fused quartz at " + wavelengthi +
                " nm is " + refIndexi);



    }

}
