package eu.melvono.scientific.funplayer;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Real FFT of a fixed length n with the classic FFTPACK layout, computed by JTransforms.
 * <p>
 * Layout of the spectrum (X[k] = sum x[j] exp(-2*pi*i*j*k/n)):
 * r[0] = Re X[0], r[2k-1] = Re X[k], r[2k] = Im X[k] for 0 < k < (n+1)/2, and for even n
 * r[n-1] = Re X[n/2].
 * JTransforms' realForward layout differs (it keeps Re X[n/2] or Im X[(n-1)/2] in slot 1), so the
 * array is reordered after the forward and before the backward transform.
 * <p>
 * Neither direction is scaled: bt(ft(x)) gives n*x, and FFTToolbox.ifft_replace divides by n.
 */
public class RealDoubleFFT {

    private final int n;
    private final DoubleFFT_1D jTransforms;
    private final double[] work;          // scratch array for the reordering

    public RealDoubleFFT(int n) {
        this.n = n;
        this.jTransforms = new DoubleFFT_1D(n);
        this.work = new double[n];
    }

    /**
     * Forward transform in place. x must hold at least n values; only the first n are used.
     */
    public void ft(double[] x) {
        if (n < 2) {
            // The transform of a single value is the value itself.
            return;
        }
        jTransforms.realForward(x);

        // JTransforms: a[0] = Re0, a[2k] = Re k, a[2k+1] = Im k for 0 < k < n/2 (even n) or
        // k < (n-1)/2 (odd n); even n: a[1] = Re n/2; odd n: a[n-1] = Re (n-1)/2, a[1] = Im (n-1)/2.
        work[0] = x[0];
        if (n % 2 == 0) {
            for (int k = 1; k < n / 2; k++) {
                work[2 * k - 1] = x[2 * k];
                work[2 * k] = x[2 * k + 1];
            }
            work[n - 1] = x[1];
        } else {
            int m = (n - 1) / 2;
            for (int k = 1; k < m; k++) {
                work[2 * k - 1] = x[2 * k];
                work[2 * k] = x[2 * k + 1];
            }
            work[n - 2] = x[n - 1];
            work[n - 1] = x[1];
        }
        System.arraycopy(work, 0, x, 0, n);
    }

    /**
     * Backward transform in place, the unscaled inverse of ft: bt(ft(x)) = n*x.
     */
    public void bt(double[] x) {
        if (n < 2) {
            return;
        }
        work[0] = x[0];
        if (n % 2 == 0) {
            for (int k = 1; k < n / 2; k++) {
                work[2 * k] = x[2 * k - 1];
                work[2 * k + 1] = x[2 * k];
            }
            work[1] = x[n - 1];
        } else {
            int m = (n - 1) / 2;
            for (int k = 1; k < m; k++) {
                work[2 * k] = x[2 * k - 1];
                work[2 * k + 1] = x[2 * k];
            }
            work[n - 1] = x[n - 2];
            work[1] = x[n - 1];
        }
        System.arraycopy(work, 0, x, 0, n);

        // realInverse(x, false) of JTransforms 3.1 returns n/2 * x instead of n * x when n is a
        // power of two, so the scaled inverse is used and the factor n applied here.
        jTransforms.realInverse(x, true);
        for (int i = 0; i < n; i++) {
            x[i] *= n;
        }
    }
}
