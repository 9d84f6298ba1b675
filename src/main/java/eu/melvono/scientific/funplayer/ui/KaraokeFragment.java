/*
 * Builds the karaoke control screen and keeps it in step with the bound playback service. The
 * switch, the level seek bar and the three track radio buttons each push their change to
 * playService while the fragment is bound, then call updateUI. updateUI reads the current karaoke
 * state, track, vocal level and sampling rate back from the service and redraws every control from
 * them. updateUI runs on creation and again once binding completes. Creating the view also starts
 * a background FFT timing run that warns if the device seems too slow.
 */
package eu.melvono.scientific.funplayer.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import eu.melvono.scientific.funplayer.FunPlayerMessageEvent;
import eu.melvono.scientific.funplayer.R;
import eu.melvono.scientific.funplayer.dsp.KaraokeTrackSelector;

import org.greenrobot.eventbus.Subscribe;
import org.jtransforms.fft.DoubleFFT_1D;

public class KaraokeFragment extends CommunicationFragment
{
    /**
     * Limit in milliseconds for the total time of the speed test's 100 FFT round trips.
     */
    private static final int timeout_in_ms = 1000;
    private final String TAG = "Karaoke Fragment";
    private View karaoke_view;
    private Switch switch_karaoke;
    private SeekBar seekbar_voc_loudness;
    /**
     * Vocal share from 0 to 1: seek bar progress divided by 100, and overwritten from the service
     * on each updateUI.
     */
    private float rel_vocal_volume = 0.5f;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning early skips inflating the layout, wiring the listeners and starting the speed
        // test.
        if (container == null) {
            //   There is no parent to build upon
            return null;
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        karaoke_view = inflater.inflate(R.layout.fragment_karaoke, container, /* attachToRoot */ false);
        switch_karaoke = karaoke_view.findViewById(R.id.fragment_karaoke_switch);

        switch_karaoke.setOnCheckedChangeListener(onCheckedChangeListener);

        seekbar_voc_loudness = karaoke_view.findViewById(R.id.fragment_karaoke_sb_level);
        seekbar_voc_loudness.setOnSeekBarChangeListener(onSeekBarChangeListener);

        // Each track button sends its choice only while bound; an unbound click changes nothing
        // and redraws nothing.
        RadioButton radio_bt_drums = karaoke_view.findViewById(R.id.fragment_a_capella_rb_drums);
        radio_bt_drums.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(isBound) {
                    playService.selectKaraokeTrack(KaraokeTrackSelector.DRUMS);
                    updateUI();
                }
            }
        });

        // The button found by the guitar id selects BASS, and the BASS case in updateUI checks
        // this same id.
        RadioButton radio_bt_bass = karaoke_view.findViewById(R.id.fragment_a_capella_rb_guitar);
        radio_bt_bass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isBound) {
                    playService.selectKaraokeTrack(KaraokeTrackSelector.BASS);
                    updateUI();
                }
            }
        });

        RadioButton radio_bt_vocals = karaoke_view.findViewById(R.id.fragment_a_capella_rb_vocals);
        radio_bt_vocals.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(isBound) {
                    playService.selectKaraokeTrack(KaraokeTrackSelector.VOCALS);
                    updateUI();
                }
            }
        });

        // If the service is not bound yet this returns at once; updateMainScreenAfterBindComplete
        // draws the screen later.
        updateUI();

        runSpeedTest();

        return karaoke_view;
    }


    @Override
    void configureBroadcastReceiver() {
        // The receiver ignores every broadcast; the screen is refreshed through direct calls and
        // listeners instead.
        broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context arg0, Intent intent)
            {
            }
        };
    }


    @Override
    void updateMainScreenAfterBindComplete() {
        updateUI();
    }


    /**
     * Updates all text views on the fragment to reflect the current settings in the service
     */
    private void updateUI() {
        // Every value below comes from playService, so nothing is drawn until binding is done.
        if(!isBound) {
            return;
        }
        boolean karaoke_activated;
        RadioGroup radio_group = karaoke_view.findViewById(R.id.fragment_karaoke_radio_group_selector);
        KaraokeTrackSelector track_selector = playService.getKaraokeTrackSelector();
        rel_vocal_volume = playService.getRelativeVocalVolume();

        // A level of 0.5 puts the bar at progress 50.
        seekbar_voc_loudness.setProgress((int) (rel_vocal_volume * 100.f));


        karaoke_activated = playService.isKaraokeActivated();
        if(karaoke_activated) {
            switch_karaoke.setChecked(true);
            switch_karaoke.setText(R.string.karaoke_engine_activated);
            seekbar_voc_loudness.setEnabled(true);

            TextView textView = karaoke_view.findViewById(R.id.fragment_karaoke_tv_isolated);

            // Every child is enabled and then the child at index 1 is disabled again, so it stays
            // unclickable while karaoke is on.
            for(int i=0; i< radio_group.getChildCount(); i++)
            {
                radio_group.getChildAt(i).setEnabled(true);
            }
            radio_group.getChildAt(1).setEnabled(false);

            // Any other selector value leaves the checked button and the isolated-track text as
            // they were.
            switch(track_selector)
            {
                case DRUMS:
                    radio_group.check(R.id.fragment_a_capella_rb_drums);
                    textView.setText(R.string.drums);
                    break;

                case BASS:
                    radio_group.check(R.id.fragment_a_capella_rb_guitar);
                    textView.setText(R.string.bass);
                    break;

                case VOCALS:
                    radio_group.check(R.id.fragment_a_capella_rb_vocals);
                    textView.setText(R.string.vocals);
                    break;

                default:
                    break;
            }
        }
        else {
            // When off, the switch shows the inactive text, the choice is cleared and all track
            // buttons and the level bar are disabled.
            switch_karaoke.setChecked(false);
            switch_karaoke.setText(R.string.karaoke_engine_not_activated);
            radio_group.clearCheck();
            for (int i = 0; i < radio_group.getChildCount(); i++) {
                radio_group.getChildAt(i).setEnabled(false);
            }
            seekbar_voc_loudness.setEnabled(false);
        }

        TextView tv_distibution = karaoke_view.findViewById(R.id.fragment_karaoke_tv_distribution);
        // The cast truncates. For a level of 0.3 this gives 30 and the text "70 : 30"; 0.305 also
        // gives 30.
        int perc_value = (int) (rel_vocal_volume * 100.f);
        String text_value = (100 - perc_value) + " : " + perc_value;
        tv_distibution.setText(text_value);

        int samling_rate = playService.getSamplingRate();
        // This check runs on every refresh, so the snackbar comes back with each updateUI while
        // the rate is not 44100.
        if(samling_rate != 44100) {
            String str_wrong_sampling_rate = "The Karaoke Engine only works for tracks with a sampling rate of 44.1kHz";
            showSnackbar(str_wrong_sampling_rate);
        }
    }


    @Subscribe
    public void onMessageEvent(FunPlayerMessageEvent event)
    {
        Log.d(TAG, "eventbus received " + event.getBundle());
        Bundle msg = event.getBundle();
        if(msg != null && msg.containsKey("message")) {
            msg.getInt("message", 0);
        }
    }


    /**
     * setChecked inside updateUI calls this listener only when the state actually changes, so the
     * redraw does not loop.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isBound) {
                playService.setKaraokeEngineStatus(isChecked);
                updateUI();
            }
            else {
                Toast.makeText(getContext(), "separation button NOT BOUND", Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * The snackbar stays until its ok action is pressed; the custom colours are applied only while
     * a context is available.
     */
    private void showSnackbar(String text)
    {
        final Snackbar snackbar = Snackbar.make(karaoke_view, text, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        if (getContext() != null) {
            snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.fun_player_orange));
            View snackbar_view = snackbar.getView();
            snackbar_view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fun_player_background));
        }

        snackbar.show();
    }


    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 75 becomes 0.75.
            rel_vocal_volume = (float)progress / 100.f;
            Log.d(TAG, "Seekbar value:" + rel_vocal_volume);
            // When unbound the value is only kept locally, and updateUI then returns without
            // drawing.
            if(isBound)
                playService.setRelativeVocalVolume(rel_vocal_volume);
            updateUI();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

    };

    @SuppressLint({"SetTextI18n", "StaticFieldLeak"})
    private void runSpeedTest()
    {
        AsyncTask<Void, Void, Long> asyncTask = new AsyncTask<Void, Void, Long>() {

            @Override
            protected Long doInBackground(Void... voids) {
                // 8192 random samples serve as the test signal.
                final int FFT_SIZE = 8192;
                double[] array = new double[FFT_SIZE];
                for(int i=0; i<array.length; i++) {
                    array[i] = Math.random();
                }
                DoubleFFT_1D fft_1D = new DoubleFFT_1D(FFT_SIZE);

                // The timing covers only the transforms, not the array fill or the FFT setup.
                long start_time = System.nanoTime();
                for(int i=0; i<100; i++) {
                    fft_1D.realForward(array);
                    // With scaling on, the inverse divides by the size, so the array returns to
                    // its original scale and values do not grow over the 100 passes.
                    fft_1D.realInverse(array, true);
                }
                return (System.nanoTime() - start_time);
            }

            @Override
            protected void onPostExecute(Long result) {
                super.onPostExecute(result);
                Log.d(TAG, "Speed test yielded: " + result);
                // The elapsed time is in nanoseconds, so integer division gives milliseconds. For
                // example, 1,200,000,000 ns is 1200 ms, which is over 1000 and triggers the
                // warning; 1,000,999,999 ns gives 1000 and does not.
                if(result/1_000_000 > timeout_in_ms)
                    showSnackbar("Your phone's CPU might be too slow for a good karaoke user experience");
            }
        };
        // The thread pool executor runs this task alongside other AsyncTasks instead of queuing it
        // on the default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
