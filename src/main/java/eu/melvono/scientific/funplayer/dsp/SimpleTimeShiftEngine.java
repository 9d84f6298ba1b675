/*
 * Time-scales interleaved 16-bit audio by windowed overlap-add. applyFilter deinterleaves each
 * block into per-channel input buffers. While a full window is buffered, applyFilterOLA windows it
 * and adds it into a per-channel summation buffer, then drops analysis_hop_size input samples and
 * emits synthesis_hop_size finished output samples. The analysis hop is the synthesis hop times
 * speedup_factor, so output length is roughly input length divided by that factor. Input too short
 * to fill a window stays buffered across calls, and the setters rebuild all buffers.
 */
package eu.melvono.scientific.funplayer.dsp;

import android.util.Log;

import eu.melvono.scientific.funplayer.MathTools;

public class SimpleTimeShiftEngine {

    // parameters
    private TimeStretchAlgorithmType algorithmType;
    private float speedup_factor;
    private int Fs;
    /**
     * Frame length in samples per channel. It must not exceed N_max_input_samples, because whole
     * frames are zeroed by copying from zero_array_float, which has that size.
     */
    private int N_window = 16384;
    private int analysis_hop_size;
    private int synthesis_hop_size;
    private float volume_down_scaling_factor;
    /**
     * Per-channel capacity of input_buffer and return_buffer. Buffered plus newly delivered frames
     * per channel, and all output emitted in one applyFilter call, must fit within it.
     */
    private final int N_max_input_samples = 40000;
    private float[] window;
    private final float[] zero_array_float;


    private int N_channels;
    private final String TAG = "SimpleTimeShiftEngine";

    private float[][] input_buffer;
    private int input_buffer_entries;
    private float[][] return_buffer;
    private int return_buffer_entries;

    private float[] FFT_buffer;
    private float[][] summation_buffer;
    private DSPReturnBuffer my_return_buffer;

    public SimpleTimeShiftEngine(int Fs, int N_channels, float speedup_factor) {
        this.Fs = Fs;
        this.N_channels = N_channels;
        this.speedup_factor = speedup_factor;
        algorithmType = TimeStretchAlgorithmType.OLA_N_2;
        zero_array_float = new float[N_max_input_samples];
        for (int i=0;i<zero_array_float.length;i++) {
            zero_array_float[i] = 0.f;
        }
        initializeEngine();
    }


    /**
     * Derives the hop sizes from the algorithm and factor, and drops all buffered input and summed
     * overlap. Example with OLA_N_2 and speedup_factor 1.5: synthesis hop 16384/2 = 8192 and
     * analysis hop ceil(8192 × 1.5) = 12288, so each frame consumes 12288 input samples and emits
     * 8192.
     */
    private void initializeEngine() {
        switch (algorithmType) {
            case OLA_N_2:
                synthesis_hop_size = N_window/2;
                analysis_hop_size = (int)Math.ceil(synthesis_hop_size * speedup_factor);
                window = new MathTools().getHannWindow(N_window,true);
                volume_down_scaling_factor = 2.f;
                break;
            case OLA_N_4:
                synthesis_hop_size = N_window/4;
                analysis_hop_size = (int)Math.ceil(synthesis_hop_size * speedup_factor);
                window = new MathTools().getRootHanningWindow(N_window);
                volume_down_scaling_factor = 2.f;
                break;
        }
        input_buffer = new float[N_channels][N_max_input_samples];
        input_buffer_entries = 0;
        // return_buffer is kept when it is already allocated, and only its used part is cleared.
        resetReturnBuffer();
        resetFFTBuffer();
        summation_buffer = new float[N_channels][N_window];
        for (int ch=0;ch<N_channels;ch++) {
            for (int k=0;k<N_window;k++) {
                summation_buffer[ch][k] = 0.f;
            }
        }

        // A fresh object, so a DSPReturnBuffer handed out before reinitialization is no longer the
        // one that applyFilterOLA fills.
        my_return_buffer = new DSPReturnBuffer();
    }

    public void setSpeedUpFactor(float speedup_factor) {
        synchronized (this) {
            this.speedup_factor = speedup_factor;
            initializeEngine();
        }
    }

    public void setAlgorithmType(TimeStretchAlgorithmType algorithmType) {
        synchronized (this) {
            this.algorithmType = algorithmType;
            initializeEngine();
        }
    }

    /**
     * length counts interleaved samples (frames × channels). Returns only the output finished
     * during this call. Returns null on empty or null input, or if a frame step hits an array
     * bound.
     */
    public DSPReturnBuffer applyFilter(int length, short[] samples) {
        if (length < 1 || samples == null) {
            return null;
        }
        storeInputSamplesInBuffer(length, samples);
        // The same return_buffer and my_return_buffer serve every call, so the previous call's
        // output is cleared here.
        resetReturnBuffer();
        switch (algorithmType) {
            case OLA_N_2:
            case OLA_N_4:
                return applyFilterOLA();
        }
        return null;
    }

    private DSPReturnBuffer applyFilterOLA() {
        synchronized (this) {

            // Each pass handles one frame for every channel. A remainder shorter than N_window
            // waits for the next call.
            while (input_buffer_entries >= N_window) {
                // read window from buffer & apply window function
                try {
                    for (int ch = 0; ch < N_channels; ch++) {
                        resetFFTBuffer();
                        System.arraycopy(input_buffer[ch], 0, FFT_buffer, 0, N_window);
                        applyWindowToFFTBuffer();
                        // add result to summation buffer
                        for (int k = 0; k < N_window; k++) {
                            // Each windowed frame is scaled by 1/volume_down_scaling_factor and
                            // added onto the still-open tail of earlier frames.
                            summation_buffer[ch][k] = summation_buffer[ch][k] + FFT_buffer[k]/volume_down_scaling_factor;
                        }
                    }
                    // Consumes analysis_hop_size input samples but emits synthesis_hop_size output
                    // samples per frame; their ratio sets the tempo change.
                    advanceInputBuffer();
                    advanceOutputBuffer();
                }
                catch (IndexOutOfBoundsException e) {
                   Log.e(TAG,e.getLocalizedMessage());
                   return null;
                }
            }
            my_return_buffer.storeBuffer(return_buffer,return_buffer_entries);
            return my_return_buffer;
        }
    }

    private void storeInputSamplesInBuffer(int length, short[] samples) {
        synchronized (this) {
            // Frames per channel; only mono and stereo are deinterleaved. Example: length 4096 in
            // stereo gives 2048 frames, with channel 0 taken from even indices and channel 1 from
            // odd indices.
            int N_in = length/N_channels;
            for (int n = 0; n < N_in; n++) {
                if (N_channels ==1 ) {  // mono
                    input_buffer[0][input_buffer_entries + n] = samples[n];
                }
                if (N_channels == 2) {  // stereo
                    input_buffer[0][input_buffer_entries + n] = samples[2 * n];
                    input_buffer[1][input_buffer_entries + n] = samples[2 * n + 1];
                }
            }
            input_buffer_entries += N_in;
        }
    }

    private void advanceInputBuffer() {
        synchronized (this) {
            // The clamp covers a hop longer than the buffered input. For example, OLA_N_2 at
            // speedup_factor 3 gives a hop of 24576 against as few as 16384 buffered samples.
            input_buffer_entries -= analysis_hop_size;
            if (input_buffer_entries<0)
                input_buffer_entries = 0;
            for (int ch=0;ch<N_channels;ch++) {
                System.arraycopy(input_buffer[ch],analysis_hop_size,input_buffer[ch],0,input_buffer_entries);
            }
        }
    }


    /**
     * Emits the first synthesis_hop_size summed samples, which no later frame overlaps. It then
     * shifts the summation buffer left by that hop and zeroes the freed tail for the next frame.
     */
    private void advanceOutputBuffer() {
        synchronized (this) {
            for (int ch = 0; ch < N_channels; ch++) {
                System.arraycopy(summation_buffer[ch], 0, return_buffer[ch], return_buffer_entries, synthesis_hop_size);
            }
            return_buffer_entries += synthesis_hop_size;
            for (int ch = 0; ch < N_channels; ch++) {
                System.arraycopy(summation_buffer[ch], synthesis_hop_size, summation_buffer[ch], 0, N_window - synthesis_hop_size);
                System.arraycopy(zero_array_float, 0, summation_buffer[ch], N_window - synthesis_hop_size, synthesis_hop_size);
            }
        }
    }

    private void applyWindowToFFTBuffer() {
        if (window!=null && FFT_buffer != null) {
            // apply window to signal
            for (int k = 0; k < N_window; k++) {
                FFT_buffer[k] = FFT_buffer[k] * window[k];
            }
        }
    }

    private void resetFFTBuffer() {
        if (FFT_buffer == null) {
            FFT_buffer = new float[N_window];
        }
        System.arraycopy(zero_array_float,0,FFT_buffer,0,N_window);
    }

    /**
     * Output is written contiguously from index 0, so zeroing the first return_buffer_entries
     * samples clears everything written since the last reset.
     */
    private void resetReturnBuffer() {
        synchronized (this) {
            if (return_buffer == null) {
                return_buffer = new float[N_channels][N_max_input_samples];
                for (int ch = 0; ch < N_channels; ch++) {
                    System.arraycopy(zero_array_float, 0, return_buffer[ch], 0, return_buffer[ch].length);
                }
                Log.d(TAG, "New creation");
            }
            for (int ch = 0; ch < N_channels; ch++) {
                System.arraycopy(zero_array_float, 0, return_buffer[ch], 0, return_buffer_entries);
            }
            return_buffer_entries = 0;
        }
    }


}
