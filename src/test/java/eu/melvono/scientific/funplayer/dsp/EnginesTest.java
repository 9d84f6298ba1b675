package eu.melvono.scientific.funplayer.dsp;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.function.BiFunction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The DSP classes where no screen reaches the input: long blocks, shifts beyond the pitch wheel,
 * filter designs the menu does not make, an engine no screen uses, and a restored wah-wah.
 */
@RunWith(RobolectricTestRunner.class)
public class EnginesTest {

    /** A tone on bin 164 of the engines' 16384-point frames, where their peak search looks. */
    static final double TONE = 164 * 44100.0 / 16384;

    /** The tone at 44100 Hz, mono, amplitude 8000, 3 s handed over in blocks; the output. */
    static float[] run(BiFunction<Integer, short[], DSPReturnBuffer> engine, int block) {
        float[] out = new float[0];
        for (int from = 0; from < 3 * 44100; from += block) {
            short[] x = new short[block];
            for (int i = 0; i < block; i++)
                x[i] = (short) (8000 * Math.sin(2 * Math.PI * TONE * (from + i) / 44100));
            DSPReturnBuffer r = engine.apply(block, x);
            if (r != null && r.getNumberOfEntriesPerChannel() > 0) {
                out = Arrays.copyOf(out, out.length + r.getNumberOfEntriesPerChannel());
                System.arraycopy(r.getSamples()[0], 0, out, out.length - r.getNumberOfEntriesPerChannel(), r.getNumberOfEntriesPerChannel());
            }
        }
        return out;
    }

    /** RMS of the middle half. */
    static double rms(float[] x) {
        double sum = 0;
        for (int i = x.length / 4; i < 3 * x.length / 4; i++)
            sum += x[i] * x[i];
        return Math.sqrt(sum / (x.length / 2));
    }

    /** The loudest over the quietest 50 ms of the middle half. */
    static double levelSwing(float[] x) {
        double low = Double.MAX_VALUE, high = 0;
        for (int from = x.length / 4; from + 2205 <= 3 * x.length / 4; from += 2205) {
            double sum = 0;
            for (int i = from; i < from + 2205; i++)
                sum += x[i] * x[i];
            low = Math.min(low, sum);
            high = Math.max(high, sum);
        }
        return Math.sqrt(high / low);
    }

    static PhaseLockedPitchShiftEngine locked(int semitones) {
        PhaseLockedPitchShiftEngine engine = new PhaseLockedPitchShiftEngine(1, semitones);
        engine.activatePhaseLocking();
        return engine;
    }

    /** An octave down the grains are twice a frame long, below that longer still. */
    @Test
    public void pitchShiftersAddWholeGrainsAnOctaveDownAndBelow() {
        assertEquals(rms(run(locked(12)::applyFilter, 2048)), rms(run(locked(-12)::applyFilter, 2048)), 300);
        assertTrue(levelSwing(run(new PitchShiftEngine(1, -12)::applyFilter, 2048)) < 1.3);
        assertTrue(run(locked(-13)::applyFilter, 2048).length > 44100);
        assertTrue(run(new PitchShiftEngine(1, -13)::applyFilter, 2048).length > 44100);
    }

    @Test
    public void stretchEnginesTakeLongBlocksAndLockPhasesToThePeaks() {
        // blocks of 8192 frames: the overlap-add FIFO keeps less than a frame between calls
        assertTrue(run(new TimeShiftEngine(44100, 1, 1.1f)::applyFilter, 8192).length > 44100);
        // each peak takes its phase from the nearest peak of the frame before: the tone keeps its level
        ExperimentalTimeShiftEngine vocoder = new ExperimentalTimeShiftEngine(44100, 1, 0.5f);
        vocoder.setAlgorithmType(TimeStretchAlgorithmType.VOCODER_PHASE_LOCKED_N_4);
        assertEquals(8000 / Math.sqrt(2), rms(run(vocoder::applyFilter, 2048)), 1000);
    }

    @Test
    public void compressorTakesBlocksLongerThan20000Samples() {
        assertEquals(30000, new DynamicGainCompressor(44100, 2).apply(new float[2][30000])[0].length);
    }

    @Test
    public void filterDesigns() {
        // a band stop takes its gain
        float[] one = new FIRFilter(44100, FIRFilterType.BAND_STOP_FILTER, 1000, 2000, 1f).getFilterCoeffs();
        float[] two = new FIRFilter(44100, FIRFilterType.BAND_STOP_FILTER, 1000, 2000, 2f).getFilterCoeffs();
        assertEquals(2 * one[1400], two[1400], 1e-6);
        assertEquals(2 * one[1000], two[1000], 1e-6);
        // an even length has no centre tap: the taps stay symmetric
        FIRFilter even = new FIRFilter(44100, FIRFilterType.LOW_PASS_FILTER, 1000, null);
        even.setUserDefinedFilterLength(300);
        even.computeFilterCoefficients();
        assertEquals(even.getFilterCoeffs()[150], even.getFilterCoeffs()[149], 1e-7);
        // summing taps leaves the filters they came from as they were
        float[] low = new FIRFilter(44100, FIRFilterType.LOW_PASS_FILTER, 1000, null).getFilterCoeffs();
        float[] kept = low.clone();
        FIRFilter sum = new FIRFilter(44100);
        sum.addFilterCoefficients(low);
        sum.addFilterCoefficients(new FIRFilter(44100, FIRFilterType.HIGH_PASS_FILTER, 5000, null).getFilterCoeffs());
        assertArrayEquals(kept, low, 0);
    }

    @Test
    public void wahWahRestoredFromAParcelRuns() {
        WahWah wah = new WahWah();
        wah.setSamplingRate(44100);
        wah.setNumberOfChannels(2);
        Parcel parcel = Parcel.obtain();
        wah.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(512, WahWah.CREATOR.createFromParcel(parcel).apply(new float[2][512])[1].length);
        parcel.recycle();
    }
}
