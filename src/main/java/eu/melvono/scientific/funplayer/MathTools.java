package eu.melvono.scientific.funplayer;

import android.util.Log;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.log10;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

/**
 * Each instance builds its own sine and cosine lookup tables lazily on first use of fastSin,
 * fastCos or combinedCosSin. Each table holds 20000 doubles, about 160 KB.
 */
public class MathTools {
    private final int N_table = 20000;
    private double[] sin_lookup_table = null;
    private double[] cos_lookup_table= null;
    private double angular_spacing;

    public MathTools(){
    }

    /** Returns n_factorial, n!*/
    private long factorial(int n){
        // n must be non-negative, since a negative n never reaches this base case. Results fit in
        // a long only up to 20!.
        if (n==0 || n==1)
            return 1;
        else
            return n* factorial(n-1);
    }

    /** I_0(alpha) with Taylor Series Expansion (assuming alpha is real).
     * I_0(x) = sum_{k=0}^{+inf} (1/k!)^2 (x/2)^(2k)
     */
    private double BesselIWithTaylor(double alpha) {
        double value = 0;

        // Twenty terms, k = 0..19, so factorial(k) never exceeds 19! and stays within long.
        for (int k = 0; k < 20; k++) {
            double I_0_term;

            // Squaring (alpha/2)^k / k! avoids computing (k!)^2 in long, which would overflow from
            // k = 13.
            I_0_term = Math.pow((Math.pow(alpha / 2, k) / factorial(k)), 2);
            value = value + I_0_term;
        }
        return value;
    }

    /** Returns the value of I_0(alpha) */
    private double BesselI(double alpha) {
        // value is alpha / 3.75, so the first branch covers |alpha| <= 14.0625, the second alpha >
        // 14.0625, and the Taylor series alpha < -14.0625.
        double value = alpha / 3.75;

        if (abs(value) <= 3.75) {
            double t = pow(value, 2);
            value = 1.0 + 3.515625*t + 3.089904785*pow(t,2.0) + 1.206994057*pow(t,3.0)
                    + 0.265208655*pow(t,4.0) + 0.03729496711*pow(t,5.0)
                    + 0.003642086632*pow(t,6.0) + 0.0002613104248*pow(t,7.0)
                    + 1.435421035e-05*pow(t,8.0) + 6.2301261921e-07*pow(t,9.0)
                    + 2.19027867863e-08*pow(t,10.0);
        }
        else if (value > 3.75) {
            value = 0.39894228 + 0.01328592*pow(value,-1.0) + 0.00225319*pow(value,-2.0)
                    - 0.00157565*pow(value,-3.0) + 0.00916281*pow(value,-4.0)
                    - 0.02057706*pow(value,-5.0) + 0.02635537*pow(value,-6.0)
                    - 0.01647633*pow(value,-7.0) + 0.00392377*pow(value,-8.0);
            // The asymptotic series is scaled by e^alpha / sqrt(alpha). alpha is positive in this
            // branch, so the square root is defined.
            value = value * (Math.exp(alpha) / Math.sqrt(alpha));
        }
        else
            value = BesselIWithTaylor(alpha);
        
        return value;
    }






    /** Root Hamming Window Generation */
    public float[] getRootHammingWindow(int window_length){
        float[] window_function = new float[window_length];
        // Squaring each sample gives back getHammingWindow of the same length. window_length must
        // be at least 2; with 1 the denominator is zero and the only sample is NaN.
        for (int idx=0; idx < window_length; idx++)
            window_function[idx] = (float)
                    sqrt(0.54 - 0.46 * cos(2*PI*idx/(window_length-1)));
        return window_function;
    }

    /** Hamming Window Generation */
    public double[] getHammingWindowDouble(int window_length){
        double[] window_function = new double[window_length];
        // Symmetric window: dividing by window_length - 1 makes the first and last samples both
        // 0.54 - 0.46 = 0.08.
        for (int idx=0; idx < window_length; idx++)
            window_function[idx] = 0.54 - 0.46 * Math.cos(2*Math.PI*idx/(window_length-1));
        return window_function;
    }

    /** Hamming Window */
    public float[] getHammingWindow(int window_length){
        float[] window_function = new float[window_length];
        // Float version of getHammingWindowDouble, with the same 0.08 endpoints and the same
        // length requirement.
        for (int idx=0; idx < window_length; idx++)
            window_function[idx] = (float)
                    (0.54 - 0.46 * cos(2*PI*idx/(window_length-1)));
        return window_function;
    }


    /** Root Hanning Window */
    public float[] getRootHanningWindow(int window_length){
        float[] window_function = getHanningWindow(window_length,1f);
        // Squaring each sample gives back getHanningWindow(window_length).
        for (int idx=0; idx < window_length; idx++)
            window_function[idx] = (float) sqrt(window_function[idx]);
        return window_function;
    }

    /** Hanning Window */
    public float[] getHanningWindow(int window_length){
        return getHanningWindow(window_length,1f);
    }

    public float[] getHanningWindow(int window_length, float amplitude){
        // Symmetric window: both ends are zero and the peak equals amplitude, reached exactly only
        // by the middle sample of an odd length. Length 1 gives NaN.
        int N = window_length - 1;
        float[] window_function = new float[window_length];
        for (int idx=0; idx < window_length; idx++)
            window_function[idx] = (float) (0.5 *
                    (1.0-cos(2*PI*(double)idx/(double)(N)))) * amplitude;
        return window_function;
    }

    public double[] getSineWindow(int window_length, double alpha){
        double[] window_function = new double[window_length];

        for (int idx=0; idx<window_length; idx++){
            // Dividing by window_length rather than window_length - 1 keeps sample 0 at zero but
            // the last sample above zero. alpha = 2 gives the same values as
            // getHannWindow(window_length, true).
            window_function[idx] = Math.pow(Math.sin(Math.PI * idx/window_length), alpha);
        }
        return window_function;
    }

    // Hann window, symmetric or periodic
    public float[] getHannWindow(int window_length, boolean is_periodic){
        int N;                                      // width parameter
        // Periodic divides by window_length, symmetric by window_length - 1. For length 4,
        // periodic gives 0, 0.5, 1, 0.5 and symmetric gives 0, 0.75, 0.75, 0.
        if (is_periodic) N = window_length;
        else N = window_length -1;
        float[] window_function = new float[window_length];
        for (int idx=0; idx < window_length; idx++)
            window_function[idx] = (float) (0.5*(1-cos(2*PI*idx/N)));
        return window_function;
    }

    public double[] getBlackmanWindow(int window_length) {
        double[] window_function = new double[window_length];
        for (int idx = 0; idx < window_length; idx++) {
            // Both ends evaluate to 0.42 - 0.5 + 0.08 = 0 up to rounding. window_length must be at
            // least 2.
            window_function[idx] = 0.42 - 0.5*Math.cos(2*Math.PI*idx/(window_length - 1))
                    + 0.08*Math.cos(4*Math.PI*idx/(window_length - 1));
        }
        return window_function;
    }

    /** Kaiser Window */
    public double[] getKaiserWindow(int window_length, double alpha){
        int N = window_length - 1;
        double[] window_function = new double[window_length];
        for (int idx = 0; idx < window_length; idx++) {
            double arg_1 = PI * alpha;
            // arg_2 runs from 0 at both ends to 1 at the centre. Dividing by BesselI(PI*alpha)
            // makes the centre sample 1 and the ends 1 / BesselI(PI*alpha).
            double arg_2 = sqrt(1.0 - pow(((idx*2.0)/(double)N)-1.0, 2.0));
            window_function[idx] = (1.0 / BesselI(arg_1)) * BesselI(arg_1 * arg_2);
        }
        return window_function;
    }

    /** Computes the L1 norm of a vector. */
    public double computeVectorNormL1(double[] x){
        // An empty vector gives 0.
        double p_n = 0;
        for (double v : x) { p_n += abs(v);  }
        return p_n;
    }

    /** Computes the Euclidean norm of a vector. */
    public double computeVectorNormL2(double[] x){
        double p_n = 0;
        for (double v : x) { p_n += v*v;    }
        return sqrt(p_n);
    }

    /** Computes the Euclidean norm of a vector. */
    public float computeVectorNormL2(float[] x){
        // Squares are summed in float, so long or large-valued vectors lose more precision than
        // with the double overload.
        float p_n = 0;
        for (float v : x) { p_n += v*v;    }
        return (float) sqrt(p_n);
    }

    /** Computes the mean value of a vector */
    private float mean(float[] input_vector){
        // Sums in float; an empty vector gives 0/0 = NaN.
        float mean_val = 0;
        for (int idx = 0; idx < input_vector.length; idx++)
            mean_val += input_vector[idx];
        return mean_val / input_vector.length;
    }

    /**  Function that implements moving average smoothing method. */
    float[] smooth(float[] input, int w){
        // Causal moving average: output i is the mean of the last w inputs up to i, costing N*w
        // operations. Needs w >= 1 and a non-empty input. With w = 3, input 3, 6, 9 gives 3, 4, 6.
        int N = input.length;
        float[] input_smoothed = new float[N];
        float[] local_input = new float[w];

        // Prefilling with input[0] instead of zeros keeps the first outputs from being pulled
        // towards zero.
        for (int middle_idx = 0; middle_idx < w; middle_idx++) {
            local_input[middle_idx] = input[0];
        }

        for (int i = 0; i < N; i++) {
            // Drop the oldest sample by shifting left, then append the newest at the end.
            System.arraycopy(local_input, 1, local_input, 0, w-1);
            local_input[w-1] = input[i];
            input_smoothed[i] = mean(local_input);
        }
        return input_smoothed;
    }

    // as above, but using preallocated smoothed array
    /**  Function that implements moving average smoothing method. */
    public void smooth(float[] input, int w, float[] input_smoothed){
        // Same computation as smooth(float[], int), but writing into input_smoothed. A null or
        // differently sized output returns without writing anything.
        int N = input.length;

        if (input_smoothed == null) {
            return;
        }
        else if (input_smoothed.length != input.length) {
            return;
        }
        else {
            float[] local_input = new float[w];

            for (int middle_idx = 0; middle_idx < w; middle_idx++) {
                local_input[middle_idx] = input[0];
            }

            for (int i = 0; i < N; i++) {
                System.arraycopy(local_input, 1, local_input, 0, w-1);
                local_input[w-1] = input[i];
                input_smoothed[i] = mean(local_input);
            }
        }
    }


    /** Simple downsampling of input array by factor D. */
    public void downsample(float[] input_sig, int D, float output_sig[]){
        // Keeps every D-th sample starting at index 0, with no low-pass filtering first.
        if (input_sig == null || D < 1)
            return;
        // Integer division already truncates: 10 samples with D = 3 give 3 outputs, from indices
        // 0, 3 and 6. output_sig must have exactly this length, or nothing is written.
        int N_points = input_sig.length / D; // target length
        if (output_sig.length != N_points)
            return; // incompatible resolutions

        // directly decimate the input array
        for (int i = 0; i < N_points; i++) {
            output_sig[i] = input_sig[D*i];
        }
    }

    /**  Computes power spectrum from the complex spectrum (array of floats, length N) */
    public void convertComplexSpectrumTodB(float[] input_spectrum, float[] amplitudeInDecibels){
        if (input_spectrum == null || amplitudeInDecibels == null)
            return;

        // input_spectrum holds interleaved real/imaginary pairs, and an odd trailing element is
        // ignored. amplitudeInDecibels needs at least L entries.
        int L = input_spectrum.length / 2;

        for (int idx = 0; idx < L; idx++) {
            // 20*log10 of the magnitude: re 3, im 4 gives 20*log10(5) ≈ 13.98 dB. A zero bin gives
            // -Infinity.
            amplitudeInDecibels[idx] = (float) (20 * log10(sqrt(pow(input_spectrum[2*idx], 2) +
                                                    pow(input_spectrum[2*idx+1], 2))));
        }
    }

    /** Maps linear scale (integer number) to logarithmic scale, reflecting how  frequencies
     * appear to human hearing (linear order in 1 to 10s range, 20s decade 1, 200s decade 2, etc...).
     * Useful for finding cutoffs for bands in display. */
    public int convertLinToLog(int index_in_linear_scale, int min_freq, int max_freq, int max_linear_idx) {
        // Index 0 maps to min_freq and max_linear_idx to max_freq, spaced geometrically in
        // between. With 20..20000 Hz over 100 steps, index 50 gives 20 * 1000^0.5 ≈ 632. min_freq
        // and max_linear_idx must be non-zero.
        double fraction = (double) index_in_linear_scale / (double) max_linear_idx;
        return (int) Math.round(min_freq * Math.pow((double)max_freq/(double)min_freq, fraction));
    }

    /** Maps from a frequency in log-scale (hearing-related scaling of frequencies) to
     * linear scale. */
    int convertLogToLin(int freq_in_log_scale, int min_freq, int max_freq, int max_linear_idx){
        // Inverse of convertLinToLog: 632 Hz with 20..20000 Hz over 100 steps gives round(100 *
        // ln(31.6) / ln(1000)) = 50.
        return (int) Math.round(Math.log(freq_in_log_scale/(double)min_freq)/Math.log((double)max_freq/(double)min_freq)*max_linear_idx);
    }

    int computeCenterFrequency(int min_freq, int max_freq){
        // 20 and 20000 give 632; 100 and 1000 give 316, which is then raised to the 500 floor.
        double f_center= Math.sqrt((double)min_freq * (double)max_freq); // geometric mean
        if (f_center < 500) // lower bound
            f_center = 500;
        return Math.round((float) f_center);
    }

    /** Returns a frequency that is rounded according to its size. Smaller frequencies are rounded
     * to tens, larger to twenties, 50s, etc. Mostly used in frequency axis tick plotting. */
    private int getRoundedFrequency(int f_in_Hz){
        int f_rounded = f_in_Hz;
        // Bands are chosen from the unrounded input, so a value can round onto the next band's
        // boundary. For example, 495 becomes 500, 3875 becomes 3900, and 1234 becomes 1250.
        if (f_in_Hz < 500)          // round to 10
            f_rounded = (int)Math.round(f_in_Hz / 10.0) * 10;
        else if (f_in_Hz < 1000)    // round to 20
            f_rounded = (int)Math.round(f_in_Hz / 20.0) * 20;
        else if (f_in_Hz < 3900)    // round to 50
            f_rounded = (int)Math.round(f_in_Hz / 50.0) * 50;
        else if (f_in_Hz >= 3900)   // round to 100
            f_rounded = (int)Math.round(f_in_Hz / 100.0) * 100;
        return f_rounded;
    }
    public int getRoundedFrequency(double f_in_Hz){
        // Rounds to the nearest whole hertz through float before the size-dependent rounding.
        return getRoundedFrequency(Math.round((float)f_in_Hz));
    }

    String convertTimeToString(Long time_ms) {
        // Minutes are not wrapped into hours and milliseconds are truncated, so 3,725,000 ms gives
        // 62:05. A null time_ms throws on unboxing.
        return String.format(Locale.getDefault(), "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(time_ms),
                TimeUnit.MILLISECONDS.toSeconds(time_ms) -
                        TimeUnit.MINUTES.toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(time_ms))
        );
    }

    public String convertTimeToString(int time_ms){
        return String.format(Locale.getDefault(), "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(time_ms),
                TimeUnit.MILLISECONDS.toSeconds(time_ms) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time_ms))
        );
    }

    public long getTodayAsLong(){
        // Returns the current time in milliseconds since the epoch, not the start of today.
        return new Date(System.currentTimeMillis()).getTime();
    }

    /** Fast implementation of Sine. Allocates a lookup table with N_table values over
     * [-PI, PI). Default: N_table = 20000; neglect interpolation between points. */
    public double fastSin(double x){
        // No interpolation is done, so the lookup error is bounded by the spacing 2*PI/20000 ≈
        // 3.14e-4 rad.
        if (sin_lookup_table == null){
            sin_lookup_table = new double[N_table];
            angular_spacing = 2 * PI/N_table;
            for (int idx_element = 0; idx_element < N_table; idx_element++){
                sin_lookup_table[idx_element] = Math.sin(idx_element * angular_spacing - PI);
            }
        }

        // Truncation maps x in [-PI, PI) to indices 0..19999. Inputs from PI upwards, or more than
        // one spacing below -PI, return 0, so angles must be wrapped into [-PI, PI) first.
        int current_element = (int) ((x + PI) / angular_spacing);
        try {
            return sin_lookup_table[current_element];
        }
        catch (IndexOutOfBoundsException ex){
            // if we are near the axis transition, return 0 instead of throwing exception
            return 0;
        }
    }

    /** Fast implementation of cosine. Allocates a lookup table with N_table values over
     * [-PI, PI). Default: N_table = 20000; neglect interpolation between points. */
    public double fastCos(double x){
        if (cos_lookup_table == null){
            cos_lookup_table = new double[N_table];
            angular_spacing = 2 * PI/N_table;
            for (int idx_element = 0; idx_element < N_table; idx_element++){
                cos_lookup_table[idx_element] = Math.cos(idx_element * angular_spacing - PI);
            }
        }

        // Same indexing as fastSin; out-of-range inputs also return 0 rather than the cosine.
        int current_element = (int) ((x + PI) / angular_spacing);
        try {
            return cos_lookup_table[current_element];
        }
        catch (IndexOutOfBoundsException ex){
            // if we are near the axis transition, return 0 instead of throwing exception
            return 0;
        }
    }

    /** Writes cosine to cos_result[0] and sine to cos_result[1], using the lookup tables. */
    public void combinedCosSin(double x, double[] cos_result){
        // Rebuilds both tables if either is missing, replacing a table already built by fastSin or
        // fastCos with identical values.
        if (cos_lookup_table == null || sin_lookup_table == null){
            cos_lookup_table = new double[N_table];
            sin_lookup_table = new double[N_table];
            angular_spacing = 2 * PI/N_table;
            for (int idx_element = 0; idx_element < N_table; idx_element++){
                double currentAngle = idx_element * angular_spacing - PI;
                cos_lookup_table[idx_element] = Math.cos(currentAngle);
                sin_lookup_table[idx_element] =  Math.sin(currentAngle);
            }
        }

        // cos_result needs at least two entries. An out-of-range x only logs, leaving cos_result
        // holding whatever it held before.
        int current_element = (int) ((x + PI) / angular_spacing);
        try {
            cos_result[0] = cos_lookup_table[current_element];
            cos_result[1] = sin_lookup_table[current_element];
        }
        catch (IndexOutOfBoundsException ex){
            // if we are near the axis transition, leave the result untouched
            Log.e("MathTools", "Combined Sin-Cos: " + ex.getLocalizedMessage());
        }
    }

    /** Polynomial approximation of atan2. */
    public double fastAtan2(double y, double x) {
        // The tiny offset keeps the denominators non-zero when x and y are both 0; that input
        // returns about PI/2.
        double abs_y = Math.abs(y) + 1e-10f;     // avoid division by zero
        double r;
        double angle;
        if (x < 0) {
            // r runs from -1 to 1 within each half-plane, and the cubic corrects the base angle
            // PI/4 or 3*PI/4. y = 0 gives about 0 for x > 0 and about PI for x < 0.
            r = (x + abs_y) / (abs_y - x);
            angle = 3*PI/4;
        } else {
            r = (x - abs_y) / (x + abs_y);
            angle = PI/4;
        }
        angle += (0.1963f * r * r - 0.9817f) * r;
        if (y < 0)
            return -angle;     // negate if in quad III or IV
        else
            return angle;
    }

    public double fastAtan2_v2(double y, double x) {
        // Linear approximation. Points on the negative x-axis return -PI here, while fastAtan2
        // returns PI for them.
        final double coeff_1 = PI/4;
        final double coeff_2 = 3*coeff_1;
        if (y == 0 && x == 0)
            return 0;   // the origin, as Math.atan2 gives, in place of 0/0
        if (y > 0) {
            if (x >= 0)
                return coeff_1 - coeff_1 * (x - y) / (x + y);
            else
                return coeff_2 - coeff_1 * (x + y) / (y - x);
        } else {
            if (x >= 0)
                return coeff_1 * (x + y) / (x - y) - coeff_1;
            else
                return -coeff_2 - coeff_1 * (x - y) / (y + x);
        }
    }
}
