package eu.melvono.scientific.funplayer.dsp.old;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import eu.melvono.scientific.funplayer.dsp.DSPReturnBuffer;

import static org.junit.Assert.assertEquals;

/** The older time-stretch engine, which no screen reaches, on a steady tone. */
@RunWith(RobolectricTestRunner.class)
public class CrazyPhaseLockedTimeShiftEngineTest {

    @Test
    public void aToneKeepsItsPitchWhenSpedUpWithAndWithoutPhaseLocking() {
        float[] plain = stretch(1.5f, false);
        assertEquals(1000, pitchAndPeak(plain, plain.length - 44100)[0], 2);

        // locking on for the first half of the input, then off as the tone moves to 1500 Hz
        float[] locked = stretch(2f, true);
        double[] first = pitchAndPeak(locked, locked.length / 2 - 50000);
        assertEquals(1000, first[0], 2);
        // Hann windows at a quarter-window hop: 1.5/4 of the input's 10000
        assertEquals(3750, first[1], 150);
        assertEquals(1500, pitchAndPeak(locked, locked.length - 44100)[0], 2);
    }

    /** The mono output for 200 blocks of a 1000 Hz tone at speed; with locking, 1500 Hz after 100. */
    private static float[] stretch(float speed, boolean lockFirstHalf) {
        CrazyPhaseLockedTimeShiftEngine engine = new CrazyPhaseLockedTimeShiftEngine(44100, 1);
        engine.setTimeStretchFactor(speed);
        float[] out = new float[0];
        short[] in = new short[2048];
        double phase = 0;
        for (int block = 0; block < 200; block++) {
            engine.setPhaseLocking(lockFirstHalf && block < 100);
            for (int i = 0; i < in.length; i++) {
                phase += 2 * Math.PI * (lockFirstHalf && block >= 100 ? 1500 : 1000) / 44100;
                in[i] = (short) (10000 * Math.sin(phase));
            }
            DSPReturnBuffer result = engine.applyFilter(in.length, in);
            if (result != null) {
                int size = out.length;
                out = Arrays.copyOf(out, size + result.getNumberOfEntriesPerChannel());
                System.arraycopy(result.getSamples()[0], 0, out, size, result.getNumberOfEntriesPerChannel());
            }
        }
        return out;
    }

    /** The pitch in Hz (from zero crossings) and the peak of the second of out from start. */
    private static double[] pitchAndPeak(float[] out, int start) {
        int crossings = 0;
        double peak = 0;
        for (int i = start + 1; i < start + 44100; i++) {
            if ((out[i - 1] < 0) != (out[i] < 0))
                crossings++;
            peak = Math.max(peak, Math.abs(out[i]));
        }
        return new double[]{crossings / 2.0, peak};
    }
}
