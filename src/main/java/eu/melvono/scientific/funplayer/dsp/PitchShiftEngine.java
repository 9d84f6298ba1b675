/*
 * Pitch-shifts audio with a phase vocoder while keeping its duration. Incoming samples queue per
 * channel in input_buffer; whenever at least N_window samples are queued, applyFilterVocoder
 * windows and FFT-shifts a frame, takes its spectrum, advances each bin's phase by beta times its
 * measured phase step, resynthesises the frame, resamples the grain from N_window to lx samples
 * and overlap-adds it into summation_buffer. After each frame the input moves on by hop_size and
 * hop_size finished samples go to return_buffer, which the returned DSPReturnBuffer wraps.
 * Per-channel phase history in phi0_vec and psi_vec persists across calls, and initialize must
 * rerun whenever the shift changes because hop_size, lx and the buffer sizes depend on it.
 */
package eu.melvono.scientific.funplayer.dsp;

import android.support.annotation.Nullable;
import android.util.Log;

import eu.melvono.scientific.funplayer.MathTools;

import java.lang.reflect.Array;

import net.jafama.FastMath;

import org.jtransforms.fft.FloatFFT_1D;

public class PitchShiftEngine {

    /**
     * Reference hop: default_hop_size / hop_size gives the phase scaling beta, and N_window *
     * hop_size / default_hop_size gives the grain length lx.
     */
    private int default_hop_size = 4096;
    private int N_channels;
    private DSPReturnBuffer my_return_buffer;
    private float[][]  input_buffer;
    /**
     * Measured phase advance of each bin over one hop, unwrapped around omega_vec.
     */
    private float[] delta_phi_vec;
    private float[] phi_vec;
    private float[] modulus_vec;
    /**
     * Per channel, the phases of the previous frame; needed to measure each bin's phase step in
     * the next frame.
     */
    private float[][] phi0_vec;
    /**
     * Per channel, the accumulated synthesis phases; they must survive between calls so
     * consecutive grains stay phase-continuous.
     */
    private float[][] psi_vec;
    private float[] temp_phase_vec;
    private int hop_size;
    /**
     * Frame and FFT length; the spectra hold N_window/2+1 bins, DC to Nyquist.
     */
    private final int N_window = 16384;
    /**
     * Overlap-add accumulator per channel; its first hop_size samples are complete once the
     * current grain is added.
     */
    private float[][] summation_buffer;
    private float[] window;
    private MathTools mathTools;
    /**
     * Expected phase advance of each bin over hop_size samples, 2*pi*hop_size*k/N_window.
     */
    private float[] omega_vec;
    private float[] resampled_grain; //grain resampled to length lx
    /**
     * Length of the resampled grain; shorter than N_window raises the pitch, longer lowers it.
     */
    private int lx;
    private float[][] return_buffer;
    /**
     * Samples per channel written to return_buffer during the current call.
     */
    private int return_buffer_entries;
    private InterpolationEngine interpolationEngine;
    private float[] FFT_buffer;
    private FloatFFT_1D jtrans;
    private float[] FFT_shift_buffer;
    private int pitch_shift_in_semitones;
    /**
     * Capacity per channel of input_buffer and return_buffer; queueing past it raises an index
     * exception.
     */
    private final int  N_max_input_samples = 40000;
    private float[] zero_array_float;
    /**
     * Samples per channel queued in input_buffer and not yet consumed by a hop.
     */
    private int input_buffer_entries;
    private final String TAG = "PitchShiftEngine";

    public PitchShiftEngine(int num_channels, int pitch_shift_in_semitones){

        this.N_channels = num_channels;
        this.pitch_shift_in_semitones = pitch_shift_in_semitones;

        initialize();

    }

    private void initialize(){

        final double C = 1.059463094359295; // 2^(1/12)

        // Pitch ratio 2^(n/12); -12 semitones gives 0.5, hop_size 8192 and lx 32768.
        float alpha = (float) Math.pow(C,pitch_shift_in_semitones);

        // Example: +12 semitones gives alpha 2 and hop_size round(4096/2) = 2048. summation_buffer
        // holds 2*N_window, or lx where a grain is longer (shifts below -12 semitones).
        hop_size = Math.round(default_hop_size / alpha);

        // One window serves both before analysis and after synthesis.
        window = new MathTools().getHannWindow(N_window, true);

        jtrans = new FloatFFT_1D(N_window);

        input_buffer = new float[N_channels][N_max_input_samples];

       zero_array_float = new float[N_max_input_samples];

        for (int i = 0; i < zero_array_float.length; i++) {
            zero_array_float[i] = 0;
        }

        // Allocates return_buffer on first use; it is also cleared at the start of every
        // applyFilter call.
        resetReturnBuffer();
        resetFFTBuffer();

        // buffer entries in input buffer is equal zero in the beginning
        this.input_buffer_entries = 0;


        summation_buffer = new float[N_channels][Math.max(2*N_window, hop_size*N_window/default_hop_size)];

        phi_vec = new float[N_window/2+1];
        modulus_vec = new float[N_window /2+1];
        delta_phi_vec = new float[N_window/2+1];

        phi0_vec = new float [N_channels][N_window/2+1];
        psi_vec = new float [N_channels][N_window/2+1];
        temp_phase_vec = new float [N_window/2+1];

        for (int ch = 0; ch < (N_channels); ch++) {
            for (int i = 0; i < (N_window / 2 + 1); i++) {
                phi0_vec[ch][i] = 0.0f;
            }
            for (int i = 0; i < (N_window / 2 + 1); i++) {
                psi_vec[ch][i] = 0.0f;
            }
            for (int i = 0; i < 2*N_window; i++) {
                summation_buffer[ch][i] = 0.0f;
            }
        }

        // Uses hop_size, so it has to follow the hop computation.
        initializeOmegaVec();

        mathTools = new MathTools();

        my_return_buffer = new DSPReturnBuffer();

        // Grain length scales with hop_size: +12 semitones gives 2048*16384/4096 = 8192, half a
        // frame.
        this.lx =  (int) Math.floor(hop_size*N_window/default_hop_size);

        resampled_grain = new float [lx];

        interpolationEngine = new InterpolationEngine(N_window,lx);

    }

    /**
     * Rebuilds every buffer, discarding queued input, pending overlap-add output and phase
     * history.
     */
    public void setPitchShiftInSemitones(int pitch_shift_in_semitones){
        this.pitch_shift_in_semitones = pitch_shift_in_semitones;
        initialize();
    }



    public DSPReturnBuffer applyFilter(int nb_entries_of_input_buffer, short [] input_buffer_short){

        // Returns null on empty or missing input; otherwise the count is the total of interleaved
        // samples across channels.
        if(nb_entries_of_input_buffer < 1 || input_buffer_short == null)
            return null;

        storeInputSamplesInBuffer(nb_entries_of_input_buffer,input_buffer_short);

        // Clears the previous call's output so the returned buffer holds only samples produced
        // now.
        resetReturnBuffer();

        return applyFilterVocoder();

    }

    public DSPReturnBuffer applyFilter(@Nullable DSPReturnBuffer buffer){

        if(buffer == null)
            return null;

        storeInputSamplesInBuffer(buffer);

        resetReturnBuffer();

        return applyFilterVocoder();
    }

    // Using the jtransform package
    private DSPReturnBuffer applyFilterVocoder() {
        // The pass holds the object lock, the same one the buffer helpers take.
        synchronized (this) {
            try {
                float beta;

                // Each frame consumes hop_size samples, and anything short of N_window waits for
                // the next call; hop_size 2048 with 20000 queued runs two frames and leaves 15904.
                while(input_buffer_entries >= N_window) {
                    // resample
                    beta = (float) default_hop_size / (float) hop_size;
                    // vocoder
                    for (int ch = 0; ch < N_channels; ch++) {
                        // prepare residue for fft
                        resetFFTBuffer();

                        // Takes the oldest N_window samples, since advanceInputBuffer keeps the
                        // queue left-aligned.
                        System.arraycopy(input_buffer[ch], 0, FFT_buffer, 0, N_window);

                        applyWindowToFFTBuffer();

                        // shift data
                        FFTshift(FFT_buffer);

                        // In-place real FFT in JTransforms' packed layout; the two helpers after
                        // it unpack it into bin order.
                        jtrans.realForward(FFT_buffer);

                        // store phases and modulus
                        computeFFTModulusJTrans();
                        computeFFTPhaseJTrans();

                        // calculate delta phi
                        for (int i = 0; i < delta_phi_vec.length; i++) {
                            // Wrapping the deviation to about [-pi, pi] lets a bin slightly off
                            // its centre frequency keep its true advance instead of the nominal
                            // omega.
                            delta_phi_vec[i] = omega_vec[i]
                                    + princArg(phi_vec[i]
                                    - phi0_vec[ch][i]
                                    - omega_vec[i]);
                        }

                        // calculate psi
                        for (int i = 0; i < delta_phi_vec.length; i++) {
                            // Scaling by beta (2 for +12 semitones) makes the synthesis hop
                            // default_hop_size; resampling to lx later scales it back to hop_size,
                            // so duration is kept.
                            psi_vec[ch][i] = princArg(psi_vec[ch][i] + (beta) * delta_phi_vec[i]);
                        }

                        // set first phase in vector
                        System.arraycopy(phi_vec,0,phi0_vec[ch],0,phi_vec.length);

                        // Rebuilds the packed spectrum from the original magnitudes and the new
                        // phases.
                        multiplyModulusWithComplexPhaseJTrans(psi_vec[ch]);

                        // The true flag scales the inverse by 1/N_window so the forward and
                        // inverse round trip keeps the amplitude.
                        jtrans.realInverse(FFT_buffer, true);

                        // shift data
                        FFTshift(FFT_buffer);

                        // The synthesis window tapers the resynthesised grain so overlapping
                        // grains join smoothly.
                        applyWindowToFFTBuffer();

                        // interpolate grain to length lx
                        interpolationEngine.interpolateLinear(FFT_buffer, resampled_grain);

                        // add linear interpolated grains
                        for (int i = 0; i < lx; i++) {
                            // Each output sample receives lx/hop_size grains, e.g. 8192/2048 = 4
                            // for +12 semitones.
                            summation_buffer[ch][i] = summation_buffer[ch][i] + resampled_grain[i];
                        }

                    }

                    // Input and output both move by hop_size per frame, keeping them in step.
                    advanceInputBuffer();
                    advanceOutputBuffer();
                }
            }
            catch (IndexOutOfBoundsException ex){
                // An index past a buffer's end, such as queued input beyond N_max_input_samples,
                // ends the call with null, and samples produced earlier in this call are not
                // returned.
                Log.e(TAG,ex.getLocalizedMessage());
                return null;
            }

            // Passes the whole return_buffer together with the count of valid samples per channel.
            my_return_buffer.storeBuffer(return_buffer, return_buffer_entries);

        return my_return_buffer;

        }
    }


    private void storeInputSamplesInBuffer(DSPReturnBuffer buffer){

        synchronized (this) {

            float[][] samples = buffer.getSamples();
            int samples_per_channel = buffer.getNumberOfEntriesPerChannel();

            if (samples == null || samples_per_channel < 1)
                return;

            for (int channel = 0; channel < N_channels; channel++) {

                // Appends after the already queued samples.
                System.arraycopy(samples[channel], 0, input_buffer[channel],
                        input_buffer_entries, samples_per_channel);

            }

            input_buffer_entries += samples_per_channel;
        }
    }


    private void storeInputSamplesInBuffer(int nb_of_samples, short[] data_l_r){
        synchronized (this) {

            // Input is interleaved (L, R, L, R for stereo), so the per-channel count is the total
            // divided by the channel count, dropping any remainder.
            int nb_of_entries_per_channel = nb_of_samples / N_channels;

            for (int i = 0; i < nb_of_entries_per_channel; i++) {
                if (N_channels == 1) {
                    input_buffer[0][input_buffer_entries + i] = (float) data_l_r[i];
                }
                if (N_channels == 2) {
                    input_buffer[0][input_buffer_entries + i] = (float) data_l_r[2 * i];
                    input_buffer[1][input_buffer_entries + i] = (float) data_l_r[2 * i + 1];
                }
            }
            input_buffer_entries += nb_of_entries_per_channel;
        }
    }

    private void advanceInputBuffer() {
        synchronized (this) {
            // for next loop iteration
            input_buffer_entries = input_buffer_entries - hop_size;

            // Check if we set the value to zero if we are on the border
            if (input_buffer_entries < 0) {
                // set value to zero
                input_buffer_entries = 0;
            }

            // Moves unconsumed samples to the front; 20000 queued with hop 2048 leaves 17952
            // starting at index 0.
            for (int ch = 0; ch < N_channels; ch++) {
                System.arraycopy(input_buffer[ch],hop_size,
                                    input_buffer[ch],0,input_buffer_entries);
            }
        }
    }

    private void advanceOutputBuffer() {
        synchronized (this) {
            for (int ch = 0; ch < N_channels; ch++) {
                // These hop_size samples are final, because every grain that overlaps them has
                // already been added.
                System.arraycopy(summation_buffer[ch],0,return_buffer[ch],return_buffer_entries,hop_size);
            }

            // advance the write position in the return buffer
            return_buffer_entries = return_buffer_entries + hop_size;

            for (int ch = 0; ch < N_channels; ch++) {
                // Slides the accumulator left by hop_size and zeros the freed tail, so the next
                // grain, added at index 0, lands hop_size after the previous one.
                System.arraycopy(summation_buffer[ch],hop_size,summation_buffer[ch],0, summation_buffer[ch].length-hop_size);
                // then set values at the end to zero
                for (int i = summation_buffer[ch].length - hop_size; i < summation_buffer[ch].length; i++) {
                    summation_buffer[ch][i] = 0;
                }
            }
        }
    }

    private void applyWindowToFFTBuffer(){

        if(window == null || FFT_buffer == null)
            return;

        for (int i = 0; i < N_window; i++) {
            FFT_buffer[i] = FFT_buffer[i] * window[i];
        }
    }

    private void resetFFTBuffer(){
        // Allocated lazily, then zeroed before every frame from zero_array_float.
        if (FFT_buffer == null)
        FFT_buffer = new float[N_window];

        System.arraycopy(zero_array_float,0,FFT_buffer,0, N_window);

    }

    private void resetReturnBuffer(){
        synchronized (this) {
            // Allocated once; its size does not depend on the pitch shift.
            if (return_buffer == null) {
                return_buffer = new float[N_channels][N_max_input_samples];
                for (int i = 0; i < N_channels; i++) {
                    System.arraycopy(zero_array_float, 0,
                            return_buffer[i], 0,
                            return_buffer[i].length);
                }

                Log.d(TAG, "New creation");
            }

            // reset output buffer with zeros
            // (return_buffer[i].length >= zero_array_float.length)
            for (int i = 0; i < N_channels; i++) {
                // Only the first return_buffer_entries samples can hold data, so zeroing those
                // restores an all-zero buffer.
                System.arraycopy(zero_array_float, 0,
                        return_buffer[i], 0,
                        return_buffer_entries);
            }

            return_buffer_entries = 0;
        }
    }


    // FFT_shift_buffer is the temporary array in this function
    private void FFTshift(float[] input_array){

        // init buffer
        if(FFT_shift_buffer == null)
            FFT_shift_buffer = new float[N_window/2];

        // Swapping the two halves moves the window centre to index 0, so phases are measured
        // relative to the frame centre; a second swap after the inverse transform restores the
        // order.
        if(input_array == null || input_array.length != N_window )
            return;

        // copy first half of length of the array to buffer
        System.arraycopy(
                input_array, 0, FFT_shift_buffer, 0, N_window/2);

        // copy second half of length of the array to first half of input array
        System.arraycopy(
                input_array, N_window/2, input_array,0,N_window/2);

        // copy first half of length of the buffer to second half of input array
        System.arraycopy(
                FFT_shift_buffer,0,input_array,N_window/2,N_window/2);

    }


    private void initializeOmegaVec(){

        omega_vec = new float[N_window/2+1];

        for (int i = 0; i < (N_window/2+1); i++) {
            // Example: bin 1 with hop 2048 and N_window 16384 advances pi/4 rad per hop.
            omega_vec[i] = (float) (2.0 * Math.PI* hop_size * i/ N_window);
        }

    }

    // Assumes the FFT_buffer is already computed via
    // jtrans.realForward(FFT_buffer);
    private void computeFFTModulusJTrans(){

        // "Pack" real DFT result
        modulus_vec[0] = Math.abs(FFT_buffer[0]);
        // JTransforms stores the real Nyquist value at index 1.
        modulus_vec[1] = Math.abs(FFT_buffer[1]);

        for (int i = 2; i < (N_window/2 + 1); i++) {
            // The packed pair at 2i-2 and 2i-1 is bin i-1, so for now index i holds bin i-1 and
            // index 1 holds Nyquist.
            modulus_vec[i] = (float) FastMath.sqrt(FFT_buffer[2*i-2]*FFT_buffer[2*i-2]+FFT_buffer[2*i-1]*FFT_buffer[2*i-1]);
        }

        // write equivalent negative frequencies
        float modN_half_plus_1 = modulus_vec[1];
        // Shifts bins 1 to N/2-1 down one slot and puts Nyquist last, giving natural order 0 to
        // N_window/2.
        System.arraycopy(modulus_vec,2,modulus_vec,1,N_window/2-1);
        modulus_vec[N_window/2] = modN_half_plus_1;
    }

    // Assumes the FFT_buffer is already computed via
    // jtrans.realForward(FFT_buffer);
    private void computeFFTPhaseJTrans(){

        // "Pack" real DFT result
            /*
            From documentation:
            "On completion, a[0] = Re[0], a[1] = Re[N/2]
			and for 0<k<N/2, a[2*k] = Re[k], a[2*k+1] = Im[k]."
			*/
        if (FFT_buffer[0] >= 0) phi_vec[0] = 0; else phi_vec[0] = (float) Math.PI;
        // DC and Nyquist are real, so their phase is 0 or pi depending on sign.
        if (FFT_buffer[1] >= 0) phi_vec[1] = 0; else phi_vec[1] = (float) Math.PI;
        for (int i = 2; i < (N_window/2 + 1); i++) {
            // Same index offset as the magnitudes: the pair at 2i-2 and 2i-1 is bin i-1.
            phi_vec[i] = (float) mathTools.fastAtan2(FFT_buffer[2*i-1],FFT_buffer[2*i-2]);
        }

        // write equivalent negative frequencies
        float phN_half_plus_1 = phi_vec[1];
        System.arraycopy(phi_vec,2,phi_vec,1,N_window/2-1);
        phi_vec[N_window/2] = phN_half_plus_1;

    }

    // Assume phasevector is "packed correctly"
    private void multiplyModulusWithComplexPhaseJTrans(float[] phases){

        // "Pack" real DFT result
            /*
            From documentation:
			for 0<k<N/2, a[2*k] = Re[k], a[2*k+1] = Im[k].
			Example
			k	a[2*k]	a[2*k+1]
			0	a[0]=Re[0]	a[1]=Re[N/2]
			1	a[2]=Re[1]	a[3]=Im[1]
			2	a[4]=Re[2]	a[5]=Im[2]
			...	...	...
			N/2-2	a[N-4]=Re[N/2-2]	a[N-3]=Im[N/2-2]
			N/2-1	a[N-2]=Re[N/2-1]	a[N-1]=Im[N/2-1]
			*/

        // reconstruct packed sequence
        float mod_temp = modulus_vec[N_window/2];
        // Reverses the reordering of computeFFTModulusJTrans, putting Nyquist at index 1 and bin k
        // at k+1; modulus_vec stays in packed order, which holds because it is recomputed every
        // frame.
        System.arraycopy(modulus_vec,1,modulus_vec,2,N_window/2-1);
        modulus_vec[1] = mod_temp;

        // reconstruct phases
        temp_phase_vec[0] = phases[0];
        // Phases take the same packed order as the magnitudes.
        temp_phase_vec[1] = phases[N_window/2];
        System.arraycopy(phases,1,temp_phase_vec,2,N_window/2-1);

        // multiply modulus with complex exponential of phases and write to output fft buffer
        FFT_buffer[0] = modulus_vec[0] * (float) mathTools.fastCos(temp_phase_vec[0]);
        // DC and Nyquist get only a real part because the packed format has no slot for their
        // imaginary parts.
        FFT_buffer[1] = modulus_vec[1] * (float) mathTools.fastCos(temp_phase_vec[1]);

        for (int i = 2; i < N_window/2 + 1; i++) {
            FFT_buffer[2*i-2] =  modulus_vec[i] * (float) mathTools.fastCos(temp_phase_vec[i]);
            FFT_buffer[2*i-1] =  modulus_vec[i] * (float) mathTools.fastSin(temp_phase_vec[i]);
        }
    }

    // compute the principal argument of an phase
    private float princArg(float phi) {
        float phi_pa;
        if (phi >= 0) {
            // Example: phi = 4 gives (4 + pi) mod 2pi - pi = -2.283, which is 4 - 2pi.
            phi_pa = (float) ((phi + Math.PI) % (2 * Math.PI) - Math.PI);
        } else {
            // Java's % keeps the dividend's sign, hence the separate branch: phi = -4 gives -0.858
            // + pi = 2.283.
            phi_pa = (float) ((phi - Math.PI) % (-2 * Math.PI) + Math.PI);
        }
        return phi_pa;
    }
}
