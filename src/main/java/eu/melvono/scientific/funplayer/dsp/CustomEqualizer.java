package eu.melvono.scientific.funplayer.dsp;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;

/**
 * The class CustomEqualizer
 * <p>
 * A class that initializes one lowpass filter, four bandpass filters
 * and one highpass filter covering the upper frequency range
 */
class CustomEqualizer {
    private final String TAG = "Equalizer";
    private FIRFilter equalizer_filter;
    /**
     * Same tap count for every band filter.
     */
    private int N_coeff = 701;

    /**
     * Instantiates a new Custom Equalizer
     */
    CustomEqualizer() {

    }

    /**
     * Instantiates and initializes the equalizer filter to be applied to each
     * incoming sample. The equalizer FIR filter length is currently prefixed to 701.
     *
     * @param Fs     the Fs
     * @param gain_dB the gain db
     */
    void designEqualizerFilter(int Fs, ArrayList<Integer> gain_dB) {

        final int f_cut_lp = 710;
        final int number_bandpasses = 4;

        // Needs six gains (lowpass, four bandpasses, highpass). A shorter list makes get() throw
        // IndexOutOfBoundsException; extra entries are ignored.
        ArrayList<Float> gain_linear = dBToLin(gain_dB, number_bandpasses + 2);

        int first_frequency = f_cut_lp;
        int second_frequency, upper_frequency = 0;

        this.equalizer_filter = new FIRFilter(Fs);

        FIRFilter filter = new FIRFilter(Fs, FIRFilterType.LOW_PASS_FILTER, f_cut_lp, gain_linear.get(0));
        this.addCurrentFilterCoefficients(filter);

        for (int i = 0; i < number_bandpasses; ++i) {

            // Each band spans one octave: 710-1420, 1420-2840, 2840-5680 and 5680-11360 Hz. After
            // the loop, upper_frequency puts the highpass at 11360 Hz.
            second_frequency = upper_frequency = 2 * first_frequency;
            filter = new FIRFilter(Fs, FIRFilterType.BAND_PASS_FILTER, first_frequency, upper_frequency, gain_linear.get(i + 1));
            this.addCurrentFilterCoefficients(filter);

            Log.d(TAG, "Band-pass @" + first_frequency + " Hz");

            first_frequency = second_frequency;
        }

        filter = new FIRFilter(Fs, FIRFilterType.HIGH_PASS_FILTER, upper_frequency, gain_linear.get(number_bandpasses + 1));
        this.addCurrentFilterCoefficients(filter);
        Log.d(TAG, "High-pass @" + first_frequency + " Hz");
    }

    /**
     * Converts the input gains in dB to linear gains
     *
     * @return the linear gain arraylist
     */
    private ArrayList<Float> dBToLin(ArrayList<Integer> gain_dB, int number_bands) {

        ArrayList<Float> linear_gain_list = new ArrayList<>();

        // Convert from dB to linear scale
        if (gain_dB != null) {
            // value / 20.0 is floating-point division, so odd dB values are not truncated. For
            // example, 6 dB gives about 1.995 and -20 dB gives 0.1.
            for (Integer value : gain_dB) {
                // 20*log10(linear_value) = gain_dB
                linear_gain_list.add((float) Math.pow(10, value / 20.0));
            }
        } else {
            // A null list gives unity gain in all six bands.
            for (int i = 0; i < number_bands; ++i) {
                linear_gain_list.add(1.f);
            }
        }

        return linear_gain_list;
    }

    /**
     * Designs the given filter and adds the filter coefficients provided by the FIRFilter object
     * to the overall equalizer filter coefficients
     *
     * @param filter engine object to perform the FIR filtering
     */
    private void addCurrentFilterCoefficients(@NonNull FIRFilter filter) {
        // The length is set before the coefficients are computed, so each band has N_coeff taps.
        filter.setUserDefinedFilterLength(this.N_coeff);
        filter.computeFilterCoefficients();
        this.equalizer_filter.addFilterCoefficients(filter.getFilterCoeffs());
    }

    /**
     * Gets equalizer filter.
     *
     * @return the equalizer filter
     */
    FIRFilter getEqualizerFilter() {
        return this.equalizer_filter;
    }



}
