/*
 * Resamples a vector of N_source points onto N_target evenly spaced positions by linear
 * interpolation. The constructor precomputes each target's left source index and fractional offset
 * once. The interpolate methods then only blend two neighbours per point and can be reused for
 * many vectors of the same sizes.
 */
package eu.melvono.scientific.funplayer.dsp;

public class InterpolationEngine {
    private final String TAG = "InterpolationEngine";
    private int N_source, N_target;
    private float[] position_vec, left_distance_vec;
    private int[] lower_idx_vec;

    InterpolationEngine(int N_source, int N_target) {
        this.N_source = N_source;
        this.N_target = N_target;
        position_vec = new float[N_target];
        left_distance_vec = new float[N_target];
        lower_idx_vec = new int[N_target];

        for (int i = 0; i < N_target; i++) {
            // Maps the first and last targets onto the first and last sources; 4 sources and 3
            // targets give positions 0, 1.5, 3, left indices 0, 1, 3 and weights 0, 0.5, 0.
            position_vec[i] = ((float) i / (N_target - 1)) * (N_source - 1);
            lower_idx_vec[i] = (int) Math.floor(position_vec[i]);
            left_distance_vec[i] = position_vec[i] - lower_idx_vec[i];
        }
    }

    void interpolateLinear(float[] source_vec, float[] target_vec) {
        // The last target is skipped because its left index is the last source, so left_idx + 1
        // would run past the end; it is copied directly below.
        for (int i = 0; i < N_target - 1; i++) {
            int left_idx = lower_idx_vec[i];
            float alpha = left_distance_vec[i];
            target_vec[i] = (1 - alpha) * source_vec[left_idx] + alpha * source_vec[left_idx + 1];
        }
        target_vec[N_target - 1] = source_vec[N_source - 1];
    }

    public void interpolateQuadratic(double[] source_vec, double[] target_vec) {
        for (int i = 0; i < N_target - 1; i++) {
            int left_idx = lower_idx_vec[i];
            double alpha = left_distance_vec[i];
            target_vec[i] = (1 - alpha) * source_vec[left_idx] + alpha * source_vec[left_idx + 1];
        }
        target_vec[N_target - 1] = source_vec[N_source - 1];
    }
}
