package eu.melvono.scientific.funplayer;

public class FFTToolbox {

    // simple class to contain FFT related stuff
    private RealDoubleFFT transformer = null;

    /**
     * Transforms in place. The transformer is sized by the first array length it sees and is
     * reused afterwards.
     */
    public void fft_replace(double[] re) {

        int n = re.length;
        if (transformer == null)
            transformer = new RealDoubleFFT(n);
        transformer.ft(re);
    }

    public void ifft_replace(double[] re){

        int n = re.length;
        if (transformer == null)
            transformer = new RealDoubleFFT(n);
        transformer.bt(re);

        // scale output
        for (int k=0; k<re.length; k++)
            re[k] = re[k]/re.length;
    }
}
