/*
 * Designs FIR coefficient vectors for low-pass, high-pass, band-pass and band-stop responses as
 * truncated sinc sums centred on the middle tap, and lets callers build custom filters by summing
 * or convolving coefficient vectors. Design needs the inherited sampling rate Fs. While Fs is
 * null, the type, frequencies and gain are only stored, and setSamplingRate or getFilterCoeffs
 * later produce the coefficients through computeFilterCoefficients. Any add or convolve turns the
 * filter into CUSTOM_MADE_FILTER and clears its frequencies. The stored coefficients stay
 * unwindowed; a Hamming window is applied only to the copy used for the spectrum.
 */
package eu.melvono.scientific.funplayer.dsp;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import eu.melvono.scientific.funplayer.MathTools;

import java.util.ArrayList;
import java.util.List;

import org.jtransforms.fft.FloatFFT_1D;

public class FIRFilter extends AudioEffect {

    // region App-specific constants
    private static final String LABEL = "";
    private static final String DESCRIPTION = "Linear Phase FIR Filter";
    // endregion

    // region FIRFilter Members
    private FIRFilterType filterType;
    /**
     * Used by the low-pass and high-pass types only; null for the band types and for custom
     * filters.
     */
    private Integer center_frequency = null;
    /**
     * Band edges in Hz for band-pass and band-stop; null otherwise.
     */
    private Integer f_min = null;
    private Integer f_max = null;
    /**
     * Multiplies every designed tap, so it scales the whole response; it is not applied to
     * coefficients added or convolved in.
     */
    private float filter_gain = 1f;
    /**
     * Unwindowed taps: this array is what getFilterCoeffs returns and what gets parcelled; null
     * until designed or supplied.
     */
    private float[] original_filter_coeff_vec = null;
    /**
     * Hamming-windowed copy, rebuilt by applyWindowToFilter on every spectrum request and never
     * parcelled.
     */
    private float[] windowed_filter_coeff_vec = null;
    /**
     * The band types use the long length and the low-pass and high-pass types use the short one;
     * both are odd, so M/2.0 is a whole index and the centre tap takes the limit value instead of
     * the sinc quotient.
     */
    private int N_filter_long = 2801;
    private int N_filter_short = 301;
    // endregion

    // region Construction
    FIRFilter(int samplingRate) {
        // Starts as a custom filter with no coefficients, so taps arrive only through
        // addFilterCoefficients or convolveFilterCoefficients.
        Fs = samplingRate;
        filterType = FIRFilterType.CUSTOM_MADE_FILTER;
        center_frequency = null;
        f_min = null;
        f_max = null;
    }

    public FIRFilter(@Nullable Integer samplingRate, FIRFilterType filterType, int centerFrequency,
                     @Nullable Float gain) {
        Fs = samplingRate;
        this.filterType = filterType;
        center_frequency = centerFrequency;
        if (gain != null) filter_gain = gain;
        // A null rate defers design until setSamplingRate; f_min and f_max stay null, so a band
        // type passed here designs nothing.
        if (Fs != null) computeFilterCoefficients();
    }

    public FIRFilter(@Nullable Integer samplingRate, FIRFilterType filterType, int minFrequency,
                     int maxFrequency, @Nullable Float gain) {
        Fs = samplingRate;
        this.filterType = filterType;
        f_min = minFrequency;
        f_max = maxFrequency;
        if (gain != null) filter_gain = gain;
        // Also deferred without a rate; with a low-pass or high-pass type the centre frequency is
        // null and no taps are designed.
        if (Fs != null) computeFilterCoefficients();
    }
// endregion

    // region Parcelable implementation
    private FIRFilter(Parcel in) {
        // The frequencies a type does not use, and the rate before playback, are null.
        filterType = FIRFilterType.CREATOR.createFromParcel(in);
        // Read in exactly the order writeToParcel writes; readValue restores the nullable
        // Integers. Filter lengths and the windowed copy are not read, so they return to their
        // defaults.
        Fs = (Integer) in.readValue(Integer.class.getClassLoader());
        center_frequency = (Integer) in.readValue(Integer.class.getClassLoader());
        f_min = (Integer) in.readValue(Integer.class.getClassLoader());
        f_max = (Integer) in.readValue(Integer.class.getClassLoader());
        filter_gain = in.readFloat();
        original_filter_coeff_vec = in.createFloatArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        filterType.writeToParcel(dest, flags);
        dest.writeValue(Fs);
        dest.writeValue(center_frequency);
        dest.writeValue(f_min);
        dest.writeValue(f_max);
        dest.writeFloat(filter_gain);
        // A null coefficient array is written as such and comes back as null from
        // createFloatArray.
        dest.writeFloatArray(original_filter_coeff_vec);
    }

    public static final Parcelable.Creator<FIRFilter> CREATOR = new Parcelable.Creator<FIRFilter>() {
        public FIRFilter createFromParcel(Parcel in) {
            return new FIRFilter(in);
        }

        public FIRFilter[] newArray(int size) {
            return new FIRFilter[size];
        }
    };
    //endregion

    //region DSP - Related Functions
    @Override
    public float[][] apply(@NonNull float[][] samples) {
        return samples;
    }

    // endregion

    //region Setters & Getters
    @Override
    public void setSamplingRate(int samplingRate) {
        super.setSamplingRate(samplingRate);
        // Redesigns for the new rate; for a custom filter this sets the coefficients to null.
        computeFilterCoefficients();
    }

    /**
     * Only stores the edges; the taps keep the old design until computeFilterCoefficients runs,
     * for example through setSamplingRate.
     */
    public void setFilterFrequencies(int minFrequency, int maxFrequency) {
        this.f_min = minFrequency;
        this.f_max = maxFrequency;
    }

    public void setCenterFrequency(int centerFrequency) {
        // Also leaves the existing taps untouched.
        this.center_frequency = centerFrequency;
    }

    @Override
    public String getLabel() {
        switch (filterType) {
            case LOW_PASS_FILTER:
                return "Low Pass Filter";
            case BAND_PASS_FILTER:
                return "Band Pass Filter";
            case HIGH_PASS_FILTER:
                return "High Pass Filter";
            case BAND_STOP_FILTER:
                return "Band Stop Filter";
            default:
                return DESCRIPTION + "Custom Filter";
        }
    }

    @Override
    public String getDetailDescription() {
        switch (filterType) {
            case LOW_PASS_FILTER:
                return "Cut-Off Frequency: " + center_frequency + " Hz";
            case BAND_PASS_FILTER:
                return "Pass-Band: " + f_min + " Hz to " + f_max + " Hz";
            case HIGH_PASS_FILTER:
                return "Cut-Off Frequency: " + center_frequency + " Hz";
            case BAND_STOP_FILTER:
                return "Stop-Band: " + f_min + " Hz to " + f_max + " Hz";
            default:
                return LABEL + " Custom Filter";
        }
    }

    float[] getFilterCoeffs() {
        // Designs lazily, for a filter built before the rate was known; the result is still null
        // if Fs or the needed frequencies are null. The array itself is returned, not a copy.
        if (original_filter_coeff_vec == null && filterType != FIRFilterType.CUSTOM_MADE_FILTER)
            computeFilterCoefficients();
        return original_filter_coeff_vec;
    }

    int getFilterLength() {
        // Zero while no coefficients exist, so callers need not check for null.
        if (original_filter_coeff_vec == null) return 0;
        else return original_filter_coeff_vec.length;
    }

    public FIRFilterType getFilterType() {
        return filterType;
    }

    public List<Integer> getFilterFrequencies() {
        List<Integer> frequencyList = new ArrayList<>();
        // Returns the centre frequency, or f_min then f_max, in that order; null entries are
        // skipped and a custom filter gives an empty list.
        if (filterType == FIRFilterType.LOW_PASS_FILTER ||
                filterType == FIRFilterType.HIGH_PASS_FILTER) {
            if (center_frequency != null) frequencyList.add(center_frequency);
        } else if (filterType == FIRFilterType.BAND_PASS_FILTER ||
                filterType == FIRFilterType.BAND_STOP_FILTER) {
            if (f_min != null) frequencyList.add(f_min);
            if (f_max != null) frequencyList.add(f_max);
        }
        return frequencyList;
    }

    float[] getWindowedFilterSpectrum(int N_fft, boolean norm_output) {
        if (original_filter_coeff_vec == null) return null;
        // Rebuilt from the current coefficients on each call, so it follows any add or convolve
        // done since.
        applyWindowToFilter();
        float[] filter_spectrum_vec = new float[N_fft];
        // N_fft must be at least the filter length, or arraycopy throws; the remainder stays zero
        // as padding. For example, 301 taps with N_fft 1024 leave 723 zeros.
        System.arraycopy(windowed_filter_coeff_vec, 0,
                filter_spectrum_vec, 0, windowed_filter_coeff_vec.length);
        FloatFFT_1D fftAudio = new FloatFFT_1D(N_fft);
        // In-place real FFT: the array then holds JTransforms' packed layout, with real and
        // imaginary parts interleaved, not magnitudes.
        fftAudio.realForward(filter_spectrum_vec);
        if (norm_output) {
            MathTools mt = new MathTools();
            // The divisor comes from the unwindowed taps, and every entry, real or imaginary, is
            // divided by this one number.
            float filter_energy = mt.computeVectorNormL2(original_filter_coeff_vec);
            for (int i = 0; i < N_fft; i++)
                filter_spectrum_vec[i] = filter_spectrum_vec[i] / filter_energy;
        }

        return filter_spectrum_vec;
    }

    //endregion

    //region FIR-related Methods
    void addFilterCoefficients(float[] add_coeff_vec) {
        // A null vector changes nothing, not even the type.
        if (add_coeff_vec == null) return;
        if (original_filter_coeff_vec == null) {
            // A copy, since the sums below change it in place.
            original_filter_coeff_vec = add_coeff_vec.clone();
        } else {
            // A vector of a different length is not added, yet the type and frequencies are still
            // reset below.
            if (add_coeff_vec.length == original_filter_coeff_vec.length) {
                for (int i = 0; i < original_filter_coeff_vec.length; i++)
                    original_filter_coeff_vec[i] += add_coeff_vec[i];
            }
        }
        // The sum no longer matches a designed type, so a later computeFilterCoefficients would
        // drop it.
        filterType = FIRFilterType.CUSTOM_MADE_FILTER;
        center_frequency = null;
        f_min = null;
        f_max = null;
    }

    void convolveFilterCoefficients(float[] conv_coeff_vec) {
        if (conv_coeff_vec == null) return;
        if (original_filter_coeff_vec == null) {
            original_filter_coeff_vec = conv_coeff_vec.clone();
        } else {
            // Full linear convolution: lengths a and b give a+b-1 taps, so 301 and 301 give 601,
            // and the result is longer than either design length.
            int N_out = (original_filter_coeff_vec.length + conv_coeff_vec.length - 1);
            float[] conv_vec = new float[N_out];
            for (int i_sample = 0; i_sample < conv_vec.length; i_sample++)
                conv_vec[i_sample] = 0;
            for (int i_sample = 0; i_sample < N_out; i_sample++) {
                for (int i = 0; i < original_filter_coeff_vec.length; i++) {
                    // Keeps the index into conv_coeff_vec in bounds, so terms past either end
                    // count as zero.
                    if (((i_sample - i) >= 0) && ((i_sample - i) < conv_coeff_vec.length)) {
                        conv_vec[i_sample] += original_filter_coeff_vec[i] * conv_coeff_vec[i_sample - i];
                    }
                }
            }
            original_filter_coeff_vec = conv_vec;
        }
        filterType = FIRFilterType.CUSTOM_MADE_FILTER;
        center_frequency = null;
        f_min = null;
        f_max = null;
    }

    /**
     * An even length leaves no tap at exactly M/2.0, so the sinc branch is used everywhere and
     * never divides by zero (the design methods compare with M/2.0, not the truncated M/2).
     */
    void setUserDefinedFilterLength(int filter_length) {
        N_filter_long = filter_length;
        N_filter_short = filter_length;
    }

    void computeFilterCoefficients() {
        // Without a rate nothing is designed and any existing taps are kept.
        if (Fs == null) return;
        switch (filterType) {
            case LOW_PASS_FILTER:
                // A missing frequency leaves the previous coefficients in place rather than
                // clearing them.
                if (center_frequency != null)
                        original_filter_coeff_vec = designLowPassFilter(center_frequency, filter_gain, N_filter_short);
                break;
            case BAND_PASS_FILTER:
                if (f_min != null && f_max != null)
                    original_filter_coeff_vec = designBandPassFilter(f_min, f_max, filter_gain, N_filter_long);
                break;
            case HIGH_PASS_FILTER:
                if (center_frequency != null)
                    original_filter_coeff_vec = designHighPassFilter(center_frequency, filter_gain, N_filter_short);
                break;
            case BAND_STOP_FILTER:
                if (f_min != null && f_max != null)
                    original_filter_coeff_vec = designNotchFilter(f_min, f_max, filter_gain, N_filter_long);
                break;
            // A custom filter cannot be redesigned from parameters, so its taps are dropped.
            default:
                original_filter_coeff_vec = null;
        }
    }

    private void applyWindowToFilter() {
        if (original_filter_coeff_vec == null) return;
        // Window length follows the current coefficients, which after a convolution may differ
        // from both design lengths.
        int N_filter = original_filter_coeff_vec.length;
        windowed_filter_coeff_vec = new float[N_filter];
        MathTools mt = new MathTools();
        float[] hamming_window_vec = mt.getHammingWindow(N_filter);
        for (int n = 0; n < N_filter; n++)
            windowed_filter_coeff_vec[n] = original_filter_coeff_vec[n] * hamming_window_vec[n];
    }

    private float[] designLowPassFilter(int f_c, float gain, int N) {
        int M = (N - 1);
        float[] h = new float[N];
        // Cut-off as a fraction of Fs; for example, 1000 Hz at 44100 Hz gives about 0.0227.
        float f_c_norm = (float) f_c / Fs;
        for (int i = 0; i < N; i++) {
            // Sinc centred at M/2, which is 150 for 301 taps. At i = 150 the quotient would be
            // 0/0, so the else branch uses its limit, 2*f_c_norm, about 0.0454 in the example.
            if (i != (M / 2.0)) h[i] = (float) (Math.sin(2.0 * Math.PI * f_c_norm *
                    (i - (M / 2.0))) / (Math.PI * (i - (M / 2.0))));
            else h[i] = 2.0f * f_c_norm;
            h[i] = h[i] * gain;
        }
        return h;
    }

    private float[] designHighPassFilter(int f_c, float gain, int N) {
        int M = (N - 1);
        float[] h = new float[N];
        float f_c_norm = (float) f_c / Fs;
        for (int i = 0; i < N; i++) {
            // Negated low-pass sinc; with the centre set to 1 - 2*f_c_norm, the result is a unit
            // impulse minus the low-pass taps, before gain.
            if (i != (M / 2.0)) h[i] = (float) (-Math.sin(2.0 * Math.PI * f_c_norm *
                    (i - (M / 2.0))) / (Math.PI * (i - (M / 2.0))));
            else h[i] = 1.0f - 2.0f * f_c_norm;
            h[i] = h[i] * gain;
        }
        return h;
    }

    private float[] designBandPassFilter(int f_min, int f_max, float gain, int N) {
        int M = (N - 1);
        float[] h = new float[N];
        for (int i = 0; i < N; i++)
            h[i] = 0;
        float f_min_norm = (float) f_min / Fs;
        float f_max_norm = (float) f_max / Fs;

        for (int i = 0; i < N; i++) {
            if (i != (M / 2.0)) {
                // Off-centre taps are the low-pass sinc at f_max minus the one at f_min.
                h[i] = (float) (-Math.sin(2.0 * Math.PI * f_min_norm * (i - (M / 2.0))) / (Math.PI * (i - (M / 2.0))));
                h[i] += (float) (Math.sin(2.0 * Math.PI * f_max_norm * (i - (M / 2.0))) / (Math.PI * (i - (M / 2.0))));
            } else {
                // The three steps reduce to 2*(f_max_norm - f_min_norm); for 300 to 3000 Hz at
                // 48000 Hz that is 2*(0.0625 - 0.00625) = 0.1125.
                h[i] = -2.0f * f_min_norm;
                h[i] -= (1.0f - 2.0f * f_max_norm);
                h[i] += 1.0;
            }
            h[i] = h[i] * gain;
        }
        return h;
    }

    /**
     * A low-pass response at f_min plus a high-pass response at f_max, times the gain. The centre
     * tap is 2*f_min + 1 - 2*f_max, normalised to Fs.
     */
    private float[] designNotchFilter(int f_min, int f_max, float gain, int N) {
        int M = (N - 1);
        float[] h = new float[N];
        for (int i = 0; i < N; i++) h[i] = 0;
        float f_min_norm = (float) f_min / Fs;
        float f_max_norm = (float) f_max / Fs;

        for (int i = 0; i < N; i++) {
            if (i != (M / 2.0)) {
                h[i] = (float) (Math.sin(2.0 * Math.PI * f_min_norm * (i - (M / 2.0))) / (Math.PI * (i - (M / 2.0))));
                h[i] += (float) (-Math.sin(2.0 * Math.PI * f_max_norm * (i - (M / 2.0))) / (Math.PI * (i - (M / 2.0))));
            } else {
                // For 300 to 3000 Hz at 48000 Hz and unit gain, the centre tap is 0.0125 + 1 -
                // 0.125 = 0.8875.
                h[i] = f_min_norm * 2.0f;
                h[i] += (1.0f - 2.0f * f_max_norm);
            }
            h[i] = h[i] * gain;
        }
        return h;
    }

    /* Unit impulse at the center tap */
    private float[] designAllPassFilter(int N) {
        int M = (N - 1);
        float[] h = new float[N];
        for (int i = 0; i < N; i++)
            h[i] = 0;
        // Integer division puts the impulse in the middle for odd N; for even N it falls just left
        // of centre, so N = 4 gives index 1.
        h[(M / 2)] = 1;
        return h;
    }
    //endregion
}
