package eu.melvono.scientific.funplayer;

public class FFTToolbox {

    // simple class to contain FFT related stuff
    private RealDoubleFFT transformer = null;
    private int transformer_length = 0;

    /**
     * Transforms in place. The transformer is sized by the array length and is reused until a
     * call brings another length.
     */
    public void fft_replace(double[] re) {

        int n = re.length;
        if (transformer == null || transformer_length != n) {
            transformer = new RealDoubleFFT(n);
            transformer_length = n;
        }
        transformer.ft(re);
    }

    public void ifft_replace(double[] re){

        int n = re.length;
        if (transformer == null || transformer_length != n) {
            transformer = new RealDoubleFFT(n);
            transformer_length = n;
        }
        transformer.bt(re);

        // scale output
        for (int k=0; k<re.length; k++)
            re[k] = re[k]/re.length;
    }
}
