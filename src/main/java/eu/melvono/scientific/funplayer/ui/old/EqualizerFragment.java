package eu.melvono.scientific.funplayer.ui.old;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.melvono.scientific.funplayer.Constants;
import eu.melvono.scientific.funplayer.FunPlayerMessageEvent;
import eu.melvono.scientific.funplayer.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Six-band equalizer screen. Each band's gain is kept in dB, and the seekbar progress is that gain
 * shifted by gain_offset. Gains are sent on the EventBus and saved in SharedPreferences when a
 * drag ends or when reset is pressed.
 */
public class EqualizerFragment extends Fragment {

    private final int Number_of_bands = 6;
    private SeekBar[] seekBarArray = new SeekBar[Number_of_bands];
    private TextView[] gainViewArray = new TextView[Number_of_bands];

    /**
     * Seekbar progress cannot go below 0, so gains are stored shifted up. Progress 0 is -20 dB,
     * progress 20 is 0 dB (the reset value), and progress 35 is 15 dB.
     */
    private final int gain_offset = 20;

    private View equalizer_view;

    public EqualizerFragment(){}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //  If there is no parent container no view is created
        if (container == null){
            // Without a container, configureUI is skipped, so both arrays keep only null entries.
            equalizer_view = null;
        }else {
            // If a container is present, inflate the layout and set up the controls
            equalizer_view = inflater.inflate(R.layout.fragment_equalizer, container, false);
            // This must run after inflation, because configureUI finds every control inside
            // equalizer_view.
            configureUI();
        }
        return equalizer_view;
    }

    private void configureUI(){
        // Store all 6 seekbars in an array
        seekBarArray[0] = (SeekBar) equalizer_view.findViewById(R.id.equalizer_seekBar_0);
        seekBarArray[1] = (SeekBar) equalizer_view.findViewById(R.id.equalizer_seekBar_1);
        seekBarArray[2] = (SeekBar) equalizer_view.findViewById(R.id.equalizer_seekBar_2);
        seekBarArray[3] = (SeekBar) equalizer_view.findViewById(R.id.equalizer_seekBar_3);
        seekBarArray[4] = (SeekBar) equalizer_view.findViewById(R.id.equalizer_seekBar_4);
        seekBarArray[5] = (SeekBar) equalizer_view.findViewById(R.id.equalizer_seekBar_5);

        // Add a listener to all 6 seekbars
        for (SeekBar seekBar : seekBarArray){
            seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        }

        gainViewArray[0] = (TextView) equalizer_view.findViewById(R.id.equalizer_gain_0);
        gainViewArray[1] = (TextView) equalizer_view.findViewById(R.id.equalizer_gain_1);
        gainViewArray[2] = (TextView) equalizer_view.findViewById(R.id.equalizer_gain_2);
        gainViewArray[3] = (TextView) equalizer_view.findViewById(R.id.equalizer_gain_3);
        gainViewArray[4] = (TextView) equalizer_view.findViewById(R.id.equalizer_gain_4);
        gainViewArray[5] = (TextView) equalizer_view.findViewById(R.id.equalizer_gain_5);

        // Set center frequencies (id's are from 0 to 5 if six bands are present)
        TextView center_freq_text = (TextView) equalizer_view.findViewById(R.id.equalizer_frequency_0);
        center_freq_text.setText(R.string.eq_center_freq_0);
        center_freq_text = (TextView) equalizer_view.findViewById(R.id.equalizer_frequency_1);
        center_freq_text.setText(R.string.eq_center_freq_1);
        center_freq_text = (TextView) equalizer_view.findViewById(R.id.equalizer_frequency_2);
        center_freq_text.setText(R.string.eq_center_freq_2);
        center_freq_text = (TextView) equalizer_view.findViewById(R.id.equalizer_frequency_3);
        center_freq_text.setText(R.string.eq_center_freq_3);
        center_freq_text = (TextView) equalizer_view.findViewById(R.id.equalizer_frequency_4);
        center_freq_text.setText(R.string.eq_center_freq_4);
        center_freq_text = (TextView) equalizer_view.findViewById(R.id.equalizer_frequency_5);
        center_freq_text.setText(R.string.eq_center_freq_5);

        //  Add listener to reset button
        Button reset = (Button) equalizer_view.findViewById(R.id.equalizer_reset_button);
        reset.setOnClickListener(onResetButtonClickListener);

        // This has to stay last. A changed progress calls onProgressChanged, which writes into
        // gainViewArray, so the listener and the gain labels must already be set up.
        setSeekbarProgress();

    }

    // Method which reads the last inputted values out of the SharedPreferences and sets the progress
    //  after that the seekbars get drawn with this information
    private void setSeekbarProgress() {
        // Retrieve seekbar progress information from SharedPrefs
        if (getActivity() == null){
            // With no activity there are no preferences to read, and the seekbars keep their
            // current progress.
            return;
        }
        // This file name must match the one in storeSettingsinSharedPreferences, or saved gains
        // are never restored.
        SharedPreferences prefs =
                getActivity().getSharedPreferences("eu.melvono.scientific.funplayer.sharedprefs", Context.MODE_PRIVATE);

        for (int i = 0; i < Number_of_bands; i++){
            // A band with no saved value starts at 0 dB, which is progress 20.
            int gain = prefs.getInt(generateGainName(i), 0);
            seekBarArray[i].setProgress(gain + gain_offset);
        }
    }

    //  Method to send the current equalizer values via EventBus
    private void sendGainValuesViaEventBus() {
        // Create Bundle for equalizer
        Bundle eq_bundle = new Bundle();
        eq_bundle.putInt("message", Constants.EVENTBUS_AUDIO_EFFECTS_CHANGED);

        // Create gain array
        ArrayList<Integer> eq_gain_array_log = new ArrayList<>(Number_of_bands);

        for (int i = 0; i < Number_of_bands; i++){
            // Progress is turned back into dB, e.g. progress 26 becomes 6 dB. List position i is
            // band i.
            eq_gain_array_log.add(seekBarArray[i].getProgress() - gain_offset);
        }

        // Add the log gain values to the bundle
        eq_bundle.putIntegerArrayList("equalizer_gain_array_log", eq_gain_array_log);

        // Send the bundle via Eventbus
        EventBus.getDefault().post(new FunPlayerMessageEvent(eq_bundle));

    }

    //  Method to store the current equalizer values in SharedPreferences
    private void storeSettingsinSharedPreferences() {

        if (getActivity() == null){
            return;
        }
        //  Store settings in SharedPreferences to restore them even if app is restarted.
        SharedPreferences prefs = getActivity().getSharedPreferences("eu.melvono.scientific.funplayer.sharedprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();

        for (int i = 0; i < Number_of_bands; i++){
            int gain = seekBarArray[i].getProgress() - gain_offset;
            prefEdit.putInt(generateGainName(i), gain);
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so a read
        // straight after sees the new values.
        prefEdit.apply();
    }

    // SeekBar listener
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // The TextView, which shows the actual gain should be updated
            String gain = " " + Integer.toString(progress - gain_offset) + " dB";  // example: ' -20 dB'
            // A seekbar is matched to its gain label by view id, using the same band order as
            // configureUI.
            switch (seekBar.getId()){
                case R.id.equalizer_seekBar_0:
                gainViewArray[0].setText(gain);
                    break;
                case R.id.equalizer_seekBar_1:
                    gainViewArray[1].setText(gain);
                    break;
                case R.id.equalizer_seekBar_2:
                    gainViewArray[2].setText(gain);
                    break;
                case R.id.equalizer_seekBar_3:
                    gainViewArray[3].setText(gain);
                    break;
                case R.id.equalizer_seekBar_4:
                    gainViewArray[4].setText(gain);
                    break;
                case R.id.equalizer_seekBar_5:
                    gainViewArray[5].setText(gain);
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // This fires only when a user drag ends, not on setProgress calls. That is why the reset
        // handler sends and stores the gains itself.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // For now output a Toast
            StringBuilder seekbar_state = new StringBuilder();

            for (int i = 0; i < Number_of_bands; i++){
                seekbar_state.append("Band ").append(i).append(": Gain ");
                seekbar_state.append(seekBarArray[i].getProgress() - gain_offset).append("\n");
            }

            Toast.makeText(getContext(), seekbar_state, Toast.LENGTH_SHORT).show();

            sendGainValuesViaEventBus();

            storeSettingsinSharedPreferences();
        }
    };

    //  On Click listener for the reset button
    private View.OnClickListener onResetButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Equalizer reset button was pressed
            // Set all seekbars to their default values (= center)

            Toast.makeText(getContext(), "Reset clicked", Toast.LENGTH_SHORT).show();

            for (int i = 0; i < Number_of_bands; i++){
                // Progress equal to gain_offset is 0 dB for every band.
                seekBarArray[i].setProgress(gain_offset);
            }

            sendGainValuesViaEventBus();

            storeSettingsinSharedPreferences();

            // This reads back the zeros just stored, so the seekbars stay centred.
            setSeekbarProgress();
        }
    };

    private String generateGainName(int i){
        // One key per band, e.g. "gain_3". Storing and restoring both rely on this format.
        return "gain_" + Integer.toString(i);
    }
}
