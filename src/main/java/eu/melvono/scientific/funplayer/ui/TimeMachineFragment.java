/*
 * Lets the user choose a playback speed from 50 % to 200 % on a wheel and a time-stretching
 * algorithm with radio buttons, and passes both choices to a bound AudioPlayerService. onCreate
 * starts and binds the service. Once the binding completes, updateUI sets the wheel and the radio
 * group from the service's current settings. Until then, the listeners skip the service calls.
 * Each time the view is created, a background FFT timing test runs, and a warning snackbar appears
 * if it takes more than one second.
 */
package eu.melvono.scientific.funplayer.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lantouzi.wheelview.WheelView;

import eu.melvono.scientific.funplayer.AudioPlayerService;
import eu.melvono.scientific.funplayer.R;
import eu.melvono.scientific.funplayer.dsp.TimeStretchAlgorithmType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jtransforms.fft.DoubleFFT_1D;

public class TimeMachineFragment extends Fragment{
    private static final String TAG = "ConfigureTimeMachine";

    /**
     * Static, so every instance of this fragment shares the service reference last set by
     * onServiceConnected.
     */
    protected static AudioPlayerService playService;

    /**
     * Speed as a fraction of normal, where 1f is 100 %. It is recomputed from the wheel index on
     * each change or selection.
     */
    private float time_scale_factor = 1f;
    protected boolean isBound = false;

    @SuppressLint("StaticFieldLeak")
    private static View time_machine_view;

    private WheelView wv_speedup_factor;

    /**
     * Held so that onDestroy can cancel it; a new test replaces it whenever the view is created.
     */
    private static AsyncTask<Void,Void,Long> speedTestTask;
    /**
     * Limit in milliseconds for the whole speed test, compared against the elapsed time in
     * onPostExecute.
     */
    private static final int timeout_in_ms = 1000;

    /**
     * Changes during a drag only update the local factor, while the end of the drag pushes the
     * factor to the service.
     */
    private WheelView.OnWheelItemSelectedListener onWheelItemSelectedListener = new WheelView.OnWheelItemSelectedListener() {
        @Override
        public void onWheelItemChanged(WheelView wheelView, int position) {
            Log.d(TAG,"item changed to " + position);
            // Every wheel movement while bound switches the karaoke engine off in the service.
            if(isBound)
                playService.setKaraokeEngineStatus(false);
            // Unbound or web radio: min and max selectable index are both set to 10, which pins
            // the wheel at the 100 % item until onWheelItemSelected ends the drag.
            if(!isBound || (playService.getCurrentSong() != null && playService.getCurrentSong().isWebRadioTrack())){
                time_scale_factor = 1f;
                wheelView.setMaxSelectableIndex(10);
                wheelView.setMinSelectableIndex(10);
            }else {
                // Maps a wheel index to a factor: index 14 gives (14*5+50)/100 = 1.2, and index 0
                // gives 0.5.
                time_scale_factor = (float) (position * 5 + 50) / 100f;
            }
        }

        @Override
        public void onWheelItemSelected(WheelView wheelView, int position) {
            // the drag has ended: a pin set in onWheelItemChanged is lifted
            wheelView.setMinSelectableIndex(0);
            // With 31 items this restores the full range of indices 0 to 30.
            wheelView.setMaxSelectableIndex(wheelView.getItems().size() - 1);
            if(!isBound)
                return;
            // With no song yet, the factor is kept for the first one.
            if(playService.getCurrentSong() == null || !playService.getCurrentSong().isWebRadioTrack()){
                time_scale_factor = (float) (position * 5 + 50) / 100f;
                int percent = (int)(time_scale_factor*100f);
                // Only this callback applies the speed to the service; onWheelItemChanged never
                // does.
                playService.setSpeedUpFactor(time_scale_factor);
                Toast.makeText(getContext(),"Playback speed: "+percent+"%",Toast.LENGTH_SHORT).show();
            } else {
                time_scale_factor = 1f;
                // Moves the wheel back to the 100 % item, so the display matches the factor of 1.
                wv_speedup_factor.selectIndex(10);
                final Snackbar snackbar = Snackbar.make(time_machine_view, "Time stretching does not work with web radio. Sorry!", Snackbar.LENGTH_INDEFINITE);
                String dismiss = "ok";
                snackbar.setAction(dismiss, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                    }
                });
                if(getContext() != null) {
                    snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.fun_player_orange));
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_gray_headline));
                }

                snackbar.show();
            }
        }
    };


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no container, no view is built, and the UI setup and speed test are skipped.
        if(container == null) {
            time_machine_view = null;
        } else {
            time_machine_view = inflater.inflate(R.layout.fragment_time_machine, container, false);
            configureUI();
            runSpeedTest();
        }
        return time_machine_view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting the service before binding keeps it running after unbinding; BIND_AUTO_CREATE
        // would otherwise tie its life to this binding.
        Intent intent = new Intent(getContext(),AudioPlayerService.class);
        // Start the service
        Objects.requireNonNull(getActivity()).startService(intent);

        // Bind to above service
        if(!isBound)
            getActivity().bindService(intent, myPlayerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // a result arriving after the fragment has left would crash in showSnackbar
        if (speedTestTask != null)
            speedTestTask.cancel(true);
        if (myPlayerServiceConnection != null) {
            // Sets isBound to false so that listeners still attached skip the service calls.
            Objects.requireNonNull(getActivity()).unbindService(myPlayerServiceConnection);
            isBound = false;
            Log.d(TAG, "Unbinding service");
        }
    }

    private ServiceConnection myPlayerServiceConnection = new ServiceConnection() {

        // Runs on the main thread once the bind is done, so updateUI can safely touch the views
        // here.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the service instance
            playService = ((AudioPlayerService.playServiceBinderMaster) service).getService();
            isBound = true;
            Log.d(TAG,"binding complete");
            updateUI();
        }

        public void onServiceDisconnected(ComponentName className) {
            isBound = false;
        }
    };

    private void configureUI(){
        if(time_machine_view == null || getContext() == null)
            return;

        wv_speedup_factor = time_machine_view.findViewById(R.id.fragment_config_fir_filter_wheel_view);

        if(wv_speedup_factor != null) {
            List<String> items = new ArrayList<>();

            // Builds 31 labels from "50" to "200" in steps of 5. Their order must match the index
            // formula in the wheel listener.
            for(int k = 0; k <=30; ++k){
                items.add(Integer.toString(k*5+50));
            }
            wv_speedup_factor.setItems(items);
            // Index 10 is the "100" label, which is normal speed before the service's value is
            // known.
            wv_speedup_factor.selectIndex(10);
            wv_speedup_factor.setAdditionCenterMark(" %");

            wv_speedup_factor.setOnWheelItemSelectedListener(onWheelItemSelectedListener);
        }

        RadioButton rb = time_machine_view.findViewById(R.id.fragment_config_time_machine_rb_OLA_auto);
        if(rb != null){
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks made before the binding completes change only the radio selection and
                    // not the service.
                    if(isBound)
                        playService.setTimeStretchingAlgorithm(TimeStretchAlgorithmType.OLA_N_2);
                }
            });
        }
        rb = time_machine_view.findViewById(R.id.fragment_config_time_machine_rb_voc_auto);
        if(rb != null){
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isBound)
                        playService.setTimeStretchingAlgorithm(TimeStretchAlgorithmType.VOCODER_PHASE_LOCKED_N_2);
                }
            });
        }
        rb = time_machine_view.findViewById(R.id.fragment_config_time_machine_rb_HPSS);
        if(rb != null){
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isBound)
                        playService.setTimeStretchingAlgorithm(TimeStretchAlgorithmType.HPSS);
                }
            });
        }
        TextView tv = time_machine_view.findViewById(R.id.fragment_config_time_machine_tv_speed_test);
        // Lets the speed test text view scroll when its text runs past its height.
        tv.setMovementMethod(new ScrollingMovementMethod());
    }

    private void updateUI(){
        if(!isBound || time_machine_view == null)
            return;
        RadioGroup rg = time_machine_view.findViewById(R.id.fragment_config_time_radio_group_algorithm);
        if(rg != null){

            // The N_2 and N_4 variants of a method share one radio button; an unmatched value
            // leaves the group as it was.
            switch (playService.getTimeStretchAlgorithm()){
                case OLA_N_2:
                    rg.check(R.id.fragment_config_time_machine_rb_OLA_auto);
                    break;
                case OLA_N_4:
                    rg.check(R.id.fragment_config_time_machine_rb_OLA_auto);
                    break;
                case VOCODER_PHASE_LOCKED_N_2:
                    rg.check(R.id.fragment_config_time_machine_rb_voc_auto);
                    break;
                case VOCODER_PHASE_LOCKED_N_4:
                    rg.check(R.id.fragment_config_time_machine_rb_voc_auto);
                    break;
                case HPSS:
                    rg.check(R.id.fragment_config_time_machine_rb_HPSS);
                    break;
                default:
            }
        }

        if(wv_speedup_factor != null){
            // lifts a pin set before the binding, which would hold the wheel at 100 %
            wv_speedup_factor.setMinSelectableIndex(0);
            wv_speedup_factor.setMaxSelectableIndex(wv_speedup_factor.getItems().size() - 1);
            // Must run after the range reset above, or selectIndex could be limited to the pinned
            // item.
            int pos = speedUpFactorToWheelProgress();
            wv_speedup_factor.selectIndex(pos);
        }
    }

    // Index of the wheel item closest to the service's current speed-up factor
    private int speedUpFactorToWheelProgress(){
        // When unbound, returns index 0, which is the "50" item.
        if(!isBound)
            return 0;
        // A factor of 1.23 becomes 123. Item 120 (index 14) differs by 3 and item 125 (index 15)
        // differs by 2, so the result is index 15.
        int speedup_factor = (int)(playService.getSpeedUpFactor()*100.0);
        // Larger than any possible gap, so the first item always becomes the starting best match.
        int min_diff = 20000;
        int best_ind = 0;
        for(int i = 0; i < wv_speedup_factor.getItems().size(); ++i){
            int temp = Math.abs(Integer.parseInt(wv_speedup_factor.getItems().get(i)) - speedup_factor);
            // The strict comparison keeps the lower index on a tie.
            if(temp < min_diff){
                min_diff = temp;
                best_ind = i;
            }
        }
        return best_ind;
    }


    private void showSnackbar(){
        String fail = getResources().getString(R.string.time_machine_speed_fail);
        // Stays until the user taps "ok", because of LENGTH_INDEFINITE.
        Snackbar snackbar = Snackbar.make(time_machine_view, fail, Snackbar.LENGTH_INDEFINITE);
        String dismiss = "ok";
        snackbar.setAction(dismiss, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        if(getContext() != null) {
            snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.fun_player_orange));
            View view = snackbar.getView();
            view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fun_player_background));
            TextView textView = view.findViewById(R.id.snackbar_text);
            int maxLines = 4;
            // Allows the longer failure text to wrap up to four lines instead of being cut short.
            textView.setMaxLines(maxLines);
        }
        snackbar.show();
    }

    @SuppressLint({"SetTextI18n", "StaticFieldLeak"})
    private void runSpeedTest(){
        // A real-input transform of 8192 doubles is the workload being timed.
        int blockSize_ForwardFFT = 8192;
        speedTestTask = new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... voids) {
                double[] buf = new double[blockSize_ForwardFFT];
                for(int i = 0; i < blockSize_ForwardFFT; ++i)
                    buf[i] = Math.random();
                DoubleFFT_1D fft = new DoubleFFT_1D(blockSize_ForwardFFT);
                Long start_time = System.nanoTime();
                // Times 100 forward and scaled inverse transform pairs on the same buffer. Scaling
                // keeps the values from growing across rounds.
                for(int i = 0; i < 100; ++i){
                    fft.realForward(buf);
                    fft.realInverse(buf,true);
                }
                return System.nanoTime()-start_time;
            }

            @Override
            protected void onPostExecute(Long time) {
                super.onPostExecute(time);
                Log.d(TAG,"Speed test yielded: " + time);
                // Converts nanoseconds to milliseconds: 1,500,000,000 ns is 1500 ms, which is over
                // 1000, so the warning shows.
                if((time/1000000) > timeout_in_ms) showSnackbar();
            }
        };

        // The thread pool executor lets this test run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        speedTestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
