// Stand-in for the TensorFlow Lite Interpreter: the served tensorflow-lite AAR holds native code for
// Android devices only, so this plain Java class takes its place with only the members FunPlayer
// calls. It is NOT a neural network and does no inference: the model file is ignored and run()
// is an honest pass-through. KaraokeEngine reads the output as a separation mask that multiplies
// the mix spectrum, so the pass-through mask is all ones: the "separated" track equals the mix,
// exactly as in KaraokeEngine's own do-nothing branch.

package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

public class Interpreter {

    public static class Options {

        private boolean use_nnapi = false;
        private int num_threads = 1;

        /**
         * Stored only; the stand-in runs no accelerated code.
         */
        public Options setUseNNAPI(boolean use_nnapi) {
            this.use_nnapi = use_nnapi;
            return this;
        }

        /**
         * Stored only; the stand-in runs on the calling thread.
         */
        public Options setNumThreads(int num_threads) {
            this.num_threads = num_threads;
            return this;
        }
    }

    public Interpreter(MappedByteBuffer model, Options options) {
        if (model == null) {
            throw new IllegalArgumentException("model must not be null");
        }
    }

    /**
     * Fills the whole float32 output buffer with 1.0 (a mask that keeps everything). The input
     * buffer is not read and neither buffer's position is moved.
     *
     * @param input  float32 ByteBuffer of the model input
     * @param output float32 ByteBuffer of the same size as the input
     */
    public void run(Object input, Object output) {
        if (!(input instanceof ByteBuffer) || !(output instanceof ByteBuffer)) {
            throw new IllegalArgumentException("input and output must be ByteBuffers");
        }
        ByteBuffer out = (ByteBuffer) output;
        int n_floats = out.capacity() / 4;
        for (int i = 0; i < n_floats; i++) {
            out.putFloat(4 * i, 1.0f);
        }
    }
}
