/*
 * Six-band equalizer screen whose slider positions are saved in shared preferences and broadcast
 * over EventBus. Each slider holds a gain in dB shifted up by gain_offset, so progress p stands
 * for p − 12 dB. The label above each slider follows every change, while saving and broadcasting
 * happen only when a drag ends or the reset button is pressed. On creation the layout is inflated,
 * each band container is wired to its own listener, and the saved gains are read back, with 0 dB
 * for every band when the stored list converts to null.
 */
package eu.melvono.scientific.funplayer.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.melvono.scientific.funplayer.AndroidUtilities;
import eu.melvono.scientific.funplayer.Constants;
import eu.melvono.scientific.funplayer.FunPlayerMessageEvent;
import eu.melvono.scientific.funplayer.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class EqualizerFragment extends Fragment {

    private View equalizer_view;

    // Sizes the three view arrays and bounds every loop; it has to match the six band containers
    // wired in configureUI.
    private final int Number_of_bands = 6;

    private SeekBar[] seekBarArray = new SeekBar[Number_of_bands];
    private TextView[] gainViewArray = new TextView[Number_of_bands];
    private TextView[] frequencyLabelViewArray = new TextView[Number_of_bands];

    // Progress 0 means -12 dB and progress 12 means 0 dB, so progress 15 is +3 dB.
    private final int gain_offset = 12;// to avoid negative values, add this positive offset

    public EqualizerFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        if (container == null) {
            equalizer_view = null;
            return null;
        }

        equalizer_view = inflater.inflate(R.layout.fragment_equalizer_horizontal, container, false);
        configureUI();

        return equalizer_view;
    }

    // Expects the layout to hold all six band containers and the reset button, each looked up
    // without a null check.
    private void configureUI() {
        // seekbar resources per  band
        View view = equalizer_view.findViewById(R.id.fragment_equalizer_seekbar_0);
        seekBarArray[0] = view.findViewById(R.id.seekBar);

        addSeekBarToList(R.id.fragment_equalizer_seekbar_0, 0);
        addSeekBarToList(R.id.fragment_equalizer_seekbar_1, 1);
        addSeekBarToList(R.id.fragment_equalizer_seekbar_2, 2);
        addSeekBarToList(R.id.fragment_equalizer_seekbar_3, 3);
        addSeekBarToList(R.id.fragment_equalizer_seekbar_4, 4);
        addSeekBarToList(R.id.fragment_equalizer_seekbar_5, 5);

        // frequency indicator texts
        frequencyLabelViewArray[0].setText(R.string.eq_center_freq_0);
        frequencyLabelViewArray[1].setText(R.string.eq_center_freq_1);
        frequencyLabelViewArray[2].setText(R.string.eq_center_freq_2);
        frequencyLabelViewArray[3].setText(R.string.eq_center_freq_3);
        frequencyLabelViewArray[4].setText(R.string.eq_center_freq_4);
        frequencyLabelViewArray[5].setText(R.string.eq_center_freq_5);

        // Runs after the containers are wired, so the saved gains overwrite the default progress
        // of gain_offset.
        setSeekbarProgress();

        Button button = equalizer_view.findViewById(R.id.equalizer_reset_button);
        button.setOnClickListener(onResetButtonClickListener);
    }

    // Every band container uses the same child IDs, so each per-band view is found inside its own
    // container; the listener is attached before setProgress, so a change made by that call
    // already reaches the gain label.
    private void addSeekBarToList(int id, int idx) {
        View view = equalizer_view.findViewById(id);
        gainViewArray[idx] = view.findViewById(R.id.topText);
        frequencyLabelViewArray[idx] = view.findViewById(R.id.bottomText);
        seekBarArray[idx] = view.findViewById(R.id.seekBar);
        seekBarArray[idx].setOnSeekBarChangeListener(new mySeekbarListener(idx));
        seekBarArray[idx].setProgress(gain_offset); // set the default value later when reading from sharedpreferences
    }


    // Reads the same preferences file and key that storeSettingsinSharedPreferences writes;
    // without an activity nothing changes.
    private void setSeekbarProgress() {
        if (getActivity() == null) {
            return;    // activity not yet created?
        }

        SharedPreferences sharedpref;
        sharedpref = getActivity().getSharedPreferences(
                "eu.melvono.scientific.funplayer.sharedprefs", Context.MODE_PRIVATE);

        String json_gains = sharedpref.getString("equalizer_gain_array_log", null);
        ArrayList<Integer> array = new AndroidUtilities().convertStringToIntegerList(json_gains);


        for (int i = 0; i < Number_of_bands; i++) {
            // A null list gives 0 dB for each band; a non-null list is read by index, so it needs
            // at least Number_of_bands entries.
            int gain = ((array != null)? (int)array.get(i): 0);// if no default value available - set default value to 0

            // A stored -3 sets progress 9 and the label " -3dB".
            seekBarArray[i].setProgress(gain + gain_offset);
            gainViewArray[i].setText(convertGainToString(gain));
        }
    }


    private String convertGainToString(int gain) {
        return " " + Integer.toString(gain) + "dB";
    }

    // Sends the current gains in band order, each computed as progress minus gain_offset, as an
    // integer list inside a Bundle tagged with the audio-effects-changed message.
    private void sendGainValuesViaEventBus() {
        Bundle myBundle = new Bundle();
        myBundle.putInt("message", Constants.EVENTBUS_AUDIO_EFFECTS_CHANGED);
        ArrayList<Integer> array = new ArrayList<>();
        for (int i = 0; i < Number_of_bands; i++) {
            array.add(seekBarArray[i].getProgress() - gain_offset);
        }
        myBundle.putIntegerArrayList("equalizer_gain_array_log", array);

        EventBus ebus = EventBus.getDefault();
        ebus.post(new FunPlayerMessageEvent(myBundle));
    }

    private View.OnClickListener onResetButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reset sets each slider to 0 dB, broadcasts and saves, then reloads from preferences;
            // apply updates the in-memory preferences at once, so the reload sees the zeros just
            // stored.
            for (int i = 0; i < Number_of_bands; i++) {
                seekBarArray[i].setProgress(gain_offset);
            }

            sendGainValuesViaEventBus();
            storeSettingsinSharedPreferences();
            setSeekbarProgress();
        }
    };

    private void storeSettingsinSharedPreferences() {
        if (getActivity() == null) {
            return;     // activity not yet created?
        }

        SharedPreferences sharedpref;
        sharedpref = getActivity().getSharedPreferences(
                "eu.melvono.scientific.funplayer.sharedprefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedpref.edit();

        // get current values of seekbars
        List<Integer> gain_values = new ArrayList<>();
        for (int i = 0; i < Number_of_bands; i++) {
            gain_values.add(seekBarArray[i].getProgress() - gain_offset);
        }

        // converting the list to a string
        String str_list = new AndroidUtilities().convertIntegerListToString(gain_values);

        // store current eq-settings to shared Preferences
        editor.putString("equalizer_gain_array_log", str_list);
        editor.apply();

    }


    // This is the class that listens to the seekbar value changes
    private class mySeekbarListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * The band this listener serves, used to pick which gain label to update.
         */
        private int seekbar_idx;

        mySeekbarListener(int idx) {
            seekbar_idx = idx;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Updates only the label, for user drags and programmatic setProgress calls alike.
            String str = convertGainToString(progress - gain_offset);
            gainViewArray[seekbar_idx].setText(str);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saving and broadcasting wait until the finger lifts, so one drag sends a single
            // update rather than one per step.
            sendGainValuesViaEventBus();
            storeSettingsinSharedPreferences();
        }
    }
}
