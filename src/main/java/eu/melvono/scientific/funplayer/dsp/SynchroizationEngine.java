/*
 * Pairs the harmonic and percussive parts of a multichannel signal, which arrive in separate
 * batches, and hands out their sample-wise sum only as far as both parts are present. Each add
 * method appends samples to its own per-channel queue and advances a shared fill count.
 * getCombinedSamples sums the common prefix into one reused return buffer and shifts the leftovers
 * forward.
 */
package eu.melvono.scientific.funplayer.dsp;

public class SynchroizationEngine {
    private final String TAG="SyncEngine";

    /**
     * Pending samples per channel in each queue; every channel holds the same count.
     */
    private int N_percussive;
    private int N_harmonic;
    private int N_channels;
    private float[][] harmonic_channel;
    private float[][] percussive_channel;
    private float[][] combined_signal;
    private DSPReturnBuffer dspReturnBuffer;

    public SynchroizationEngine(final int numberOfChannels) {
        N_channels=numberOfChannels;
        // Harmonic samples may wait here for their percussive partners: the vocoder and the OLA
        // can run different hops and so hand out their parts in different steps.
        harmonic_channel=new float[N_channels][80000];
        // Pending plus new percussive samples must stay within 40000; combined_signal can match
        // this size because no call combines more than the percussive count.
        percussive_channel=new float[N_channels][40000];
        combined_signal=new float[N_channels][40000];
        dspReturnBuffer=new DSPReturnBuffer();
        N_percussive=0;
        N_harmonic=0;
    }

    public void addSamplesToHarmonicChannel(final DSPReturnBuffer returnBuffer) {
        float[][] input=returnBuffer.getSamples();
        int entries_per_channel=returnBuffer.getNumberOfEntriesPerChannel();
        if(input==null || entries_per_channel<1)
            return;
        for(int i=0;i<N_channels;i++) {
            // Pending plus new samples must stay within 80000 per channel, or arraycopy throws.
            System.arraycopy(input[i],0,harmonic_channel[i],N_harmonic,entries_per_channel);
        }
        N_harmonic+=entries_per_channel;
    }

    public void addSamplesToPercussiveChannel(final DSPReturnBuffer returnBuffer) {
        float[][] input=returnBuffer.getSamples();
        int entries_per_channel=returnBuffer.getNumberOfEntriesPerChannel();
        if(input==null || entries_per_channel<1)
            return;
        for(int i=0;i<N_channels;i++) {
            System.arraycopy(input[i],0,percussive_channel[i],N_percussive,entries_per_channel);
        }
        N_percussive+=entries_per_channel;
    }

    public DSPReturnBuffer getCombinedSamples() {
        // With 1500 harmonic and 1024 percussive samples pending, 1024 are summed, leaving 476
        // harmonic and 0 percussive.
        int entriesPerChannel=Math.min(N_harmonic,N_percussive);
        dspReturnBuffer.reset();
        if(entriesPerChannel>0) {
            for(int i=0;i<N_channels;i++) {
                for(int j=0;j<entriesPerChannel;j++) {
                    combined_signal[i][j]=harmonic_channel[i][j]+percussive_channel[i][j];
                }
            }
        }
        // The counts are lowered first so they now give how many leftovers to shift.
        N_percussive-=entriesPerChannel;
        N_harmonic-=entriesPerChannel;
        // The same DSPReturnBuffer object is returned by every call.
        dspReturnBuffer.storeBuffer(combined_signal,entriesPerChannel);
        // move the samples not yet combined to the front of each channel
        for(int i=0;i<N_channels;i++) {
            // System.arraycopy copies overlapping ranges within one array correctly.
            System.arraycopy(harmonic_channel[i],entriesPerChannel,harmonic_channel[i],0,N_harmonic);
            System.arraycopy(percussive_channel[i],entriesPerChannel,percussive_channel[i],0,N_percussive);
        }
        return dspReturnBuffer;
    }

    /**
     * Only the counts are cleared; old samples are overwritten by later adds.
     */
    public void resetEngine() {
        N_percussive=0;
        N_harmonic=0;
    }

}
