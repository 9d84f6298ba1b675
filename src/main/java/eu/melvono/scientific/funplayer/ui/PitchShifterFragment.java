/*
 * Shows a wheel of pitch shifts from -12 to +12 semitones and a phase-locking checkbox, and
 * forwards each choice to AudioPlayerService. onCreate starts and binds the service. Only after
 * onServiceConnected sets isBound do the listeners call into the service. On connection the wheel
 * is moved to the service's current shift. onDestroy unbinds, and because playService is static,
 * every instance of this fragment shares the last service reference.
 */
package eu.melvono.scientific.funplayer.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lantouzi.wheelview.WheelView;

import eu.melvono.scientific.funplayer.AudioPlayerService;
import eu.melvono.scientific.funplayer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PitchShifterFragment extends Fragment {
    private final static String TAG = "PitchShifter";
    private View pitch_shifter_view;
    protected boolean isBound = false;
    /**
     * Set on each connection and not cleared on disconnect, so isBound, not a null check, decides
     * whether calls into the service are made.
     */
    protected static AudioPlayerService playService;
    private WheelView wv_pitch_shift;


    private WheelView.OnWheelItemSelectedListener onWheelItemSelectedListener = new WheelView.OnWheelItemSelectedListener() {
        @Override
        public void onWheelItemSelected(WheelView view, int position) {
            if (isBound) {
                // Wheel index maps to semitones by subtracting 12, matching the 25 labels built in
                // configureUI where index 12 holds "0"; for example index 15 gives +3 and index 0
                // gives -12.
                int selected_pitch_shift_semitones = position - 12;
                Toast.makeText(getContext(), "Pitch shift in semitones: " + selected_pitch_shift_semitones,
                        Toast.LENGTH_SHORT).show();
                playService.setPitchShiftInSemitones(selected_pitch_shift_semitones);
            }
        }

        @Override
        public void onWheelItemChanged(WheelView view, int position) {
        }
    };

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Toggles made before the service is bound are not forwarded to it.
            if (!isBound)
                return;
            if (isChecked) {
                Toast.makeText(getContext(), "Phase locking activated", Toast.LENGTH_SHORT).show();
                playService.activatePitchShiftPhaseLocking();
            } else {
                Toast.makeText(getContext(), "Phase locking deactivated", Toast.LENGTH_SHORT).show();
                playService.deactivatePitchShiftPhaseLocking();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // With no container there is nothing to attach the layout to, so nothing is inflated and
        // null is returned.
        if (container == null)
        {
            pitch_shifter_view = null;
        } else {
            pitch_shifter_view = inflater.inflate(R.layout.fragment_pitch_shifter, container, false);

            configureUI();
        }

        return pitch_shifter_view;
    }

    /**
     * Parses each wheel label as an int and returns the index of the label equal to the service's
     * current shift, for example -2 gives index 10. It returns 0, the -12 item, when unbound or
     * when no label matches. It needs wv_pitch_shift to be set, which the caller checks.
     */
    private int pitchShiftToWheelProgress(){
        if (!isBound)
            return 0;
        int pitch_shift_semitones = playService.getPitchShiftInSemitones();
        int item_index = 0;

        for (int i = 0; i < wv_pitch_shift.getItems().size(); ++i){
            if (Integer.parseInt(wv_pitch_shift.getItems().get(i)) == pitch_shift_semitones)
                item_index = i;
        }

        return item_index;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting the service before binding keeps it running as a started service after this
        // fragment unbinds in onDestroy.
        Intent playIntent = new Intent(getContext(), AudioPlayerService.class);
        Objects.requireNonNull(getActivity()).startService(playIntent);
        if (!isBound)
            getActivity().bindService(playIntent, myPlayerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate; resetting isBound makes the listeners stop
        // calling into the service.
        if (myPlayerServiceConnection != null){
            Objects.requireNonNull(getActivity()).unbindService(myPlayerServiceConnection);
            isBound = false;
            Log.d(TAG, "Unbinding service");
        }
    }

    private void configureUI(){
        if ((pitch_shifter_view != null) && (getContext() != null)){

            TextView tv_title = (TextView) pitch_shifter_view.findViewById(R.id.fragment_pitch_shifter_top_layout_tv_title);

            if (tv_title != null) {
                String title_str = getContext().getResources().getString(R.string.configure_pitch_shifter);
                tv_title.setText(title_str);
            }

            TextView tv_pitch = (TextView) pitch_shifter_view.findViewById(R.id.fragment_pitch_shifter_top_layout_tv_pitch);

            if (tv_pitch != null){
                String pitch_str = getContext().getResources().getString(R.string.pitch_shift);
                tv_pitch.setText(pitch_str);
            }

            wv_pitch_shift = (WheelView) pitch_shifter_view.findViewById(R.id.fragment_pitch_shifter_wheel_view);
            if (wv_pitch_shift != null){
                // Labels run from 0 - 12 up to 24 - 12, so the list is "-12" to "12" and index
                // 25/2 = 12 is the "0" item selected until the service reports its real shift.
                int n_pitch_shift_values = 25;
                List<String> pitch_shift_strings = new ArrayList<>();
                for (int i = 0; i < n_pitch_shift_values; ++i){
                    pitch_shift_strings.add(Integer.toString(i - n_pitch_shift_values/2));
                }
                wv_pitch_shift.setItems(pitch_shift_strings);
                wv_pitch_shift.selectIndex(n_pitch_shift_values/2);

                wv_pitch_shift.setOnWheelItemSelectedListener(onWheelItemSelectedListener);
            }

            CheckBox phase_locking_check_box = (CheckBox) pitch_shifter_view.findViewById(R.id.fragment_pitch_shifter_check_box_phase_locking);

            if (phase_locking_check_box != null){
                phase_locking_check_box.setOnCheckedChangeListener(onCheckedChangeListener);
            }

        }
    }


    private ServiceConnection myPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder returned by AudioPlayerService is cast to its own binder class to reach
            // the service instance.
            AudioPlayerService.playServiceBinderMaster binder = (AudioPlayerService.playServiceBinderMaster) iBinder;
            playService = binder.getService();
            isBound = true;

            Log.d(TAG, "binding complete");

            // moves the slider to the position previously acquired from either the initialization screen, or the
            // pitch shift from the previously playing song
            if (wv_pitch_shift != null) {
                // Only runs when the view already exists; with the service at +5 this selects
                // index 17.
                int pitch_shift_progress = pitchShiftToWheelProgress();
                wv_pitch_shift.selectIndex(pitch_shift_progress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears the flag; playService keeps its old reference, and the listeners then
            // ignore input until the next connection.
            isBound = false;
        }
    };

}
