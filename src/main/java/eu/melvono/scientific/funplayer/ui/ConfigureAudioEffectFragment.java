package eu.melvono.scientific.funplayer.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lantouzi.wheelview.WheelView;

import eu.melvono.scientific.funplayer.MathTools;
import eu.melvono.scientific.funplayer.R;
import eu.melvono.scientific.funplayer.dsp.AudioEffect;
import eu.melvono.scientific.funplayer.dsp.FIRFilter;
import eu.melvono.scientific.funplayer.dsp.FIRFilterType;
import eu.melvono.scientific.funplayer.dsp.Flanger;
import eu.melvono.scientific.funplayer.dsp.PlainDelay;
import eu.melvono.scientific.funplayer.dsp.RingModulation;
import eu.melvono.scientific.funplayer.dsp.Tremolo;
import eu.melvono.scientific.funplayer.dsp.WahWah;
import eu.melvono.scientific.funplayer.visualization.FilterPlotGenerator;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.GraphicalView;

/**
 * Lets the user pick one main parameter of an AudioEffect (a frequency or a delay time) on a
 * wheel, plus the band width for FIR band filters, and reports each change to the host activity
 * with the effect's index.
 */
public class ConfigureAudioEffectFragment extends Fragment {
    private onConfigureAudioEffectDoneInterface mListener;

    /**
     * Define an interface that needs to be implemented by the parent activity.
     */
    public interface onConfigureAudioEffectDoneInterface {
        /**
         * Take the updated audio effect and pass it on
         */
        void passOnModifiedAudioEffect(@Nullable AudioEffect audioEffect, int ix);
    }

    /**
     * Handle to display the  configuration ui
     */
    private View configuration_view;

    /**
     * Define the initial and the remaining frequency (or time delays) of interest
     */
    private int center_freq = 500;
    /**
     * N_WHEEL_VIEW is overwritten per effect type and only sizes the item loops.
     * MIN_PITCH_FREQUENCY and MAX_PITCH_FREQUENCY bound only the FIR log wheel.
     */
    private int N_WHEEL_VIEW = 400;
    private double frequency_ratio = 2;
    private int MIN_PITCH_FREQUENCY = 500;
    private int MAX_PITCH_FREQUENCY = 13000;

    /**
     * Handle to the wheel view
     */
    private WheelView wv_frequency_pitch;

    /**
     * The audio effect to configure
     */
    private AudioEffect audioEffect = null;

    /**
     * The audio effect index
     */
    private int audio_effect_index = -1;

    /**
     * Fragments are recreated through a public no-argument constructor. Inputs therefore arrive
     * through the arguments Bundle.
     */
    public ConfigureAudioEffectFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container the fragment shows no UI and returns null. All view-dependent setup
        // is skipped.
        if (container == null) {
            configuration_view = null;
        } else {
            // inflate the configuration layout
            configuration_view = inflater.inflate(R.layout.fragment_config_audio_effects, container, false);

            //check if we can restore an audio effect
            Bundle b = this.getArguments();
            if(b != null){
                if (b.containsKey("audioEffect")){
                    // restore the audio effect
                    audioEffect = b.getParcelable("audioEffect");
                    // Bundle.getInt returns 0 when the key is absent, so the -1 default is
                    // replaced whenever an audio effect was passed.
                    audio_effect_index = b.getInt("audio_effect_index");

                    if(audioEffect instanceof  FIRFilter){
                        // Band filters need at least two stored frequencies here, and low-pass and
                        // high-pass filters need at least one.
                        FIRFilterType filterType = ((FIRFilter) audioEffect).getFilterType();
                        List<Integer> filterFrequencies = ((FIRFilter) audioEffect).getFilterFrequencies();

                        // A band filter is restored as a geometric center and a ratio, so
                        // computeMinFreq and computeMaxFreq give the same band back before
                        // rounding. For example, 354 and 707 give a center of 500 and a ratio of
                        // about 1.997.
                        if(filterType == FIRFilterType.BAND_PASS_FILTER ||
                                filterType == FIRFilterType.BAND_STOP_FILTER){
                            // compute the geometric mean
                            center_freq = (int) Math.sqrt(filterFrequencies.get(0).intValue()*filterFrequencies.get(1).intValue());
                            // compute the ratio
                            frequency_ratio = ((double)filterFrequencies.get(1).intValue())/((double)filterFrequencies.get(0).intValue());
                        }
                        else if(filterType == FIRFilterType.LOW_PASS_FILTER ||
                                filterType == FIRFilterType.HIGH_PASS_FILTER){
                            // Low-pass and high-pass filters use the first frequency as the
                            // cutoff. frequency_ratio keeps its default of 2, which only matters
                            // for the hidden width controls.
                            center_freq = filterFrequencies.get(0).intValue();
                        }
                    }
                    else if(audioEffect instanceof RingModulation){
                        MAX_PITCH_FREQUENCY = 1000;
                        MIN_PITCH_FREQUENCY = 1;
                        center_freq = ((RingModulation) audioEffect).getModulationFrequency();
                    }
                    else if(audioEffect instanceof Tremolo){
                        MAX_PITCH_FREQUENCY = 20;
                        MIN_PITCH_FREQUENCY = 1;
                        center_freq = ((Tremolo) audioEffect).getModulationFrequency();
                    }
                    else if(audioEffect instanceof WahWah){
                        center_freq = ((WahWah) audioEffect).getWhaFrequency();
                    }
                    else if(audioEffect instanceof Flanger){
                        // For Flanger and PlainDelay, center_freq holds milliseconds.
                        // updateAudioFilter divides by 1000 when writing back, so 15 becomes
                        // 0.015.
                        center_freq = ((Flanger) audioEffect).getDelayTimeInMilliSeconds();
                    }
                    else if(audioEffect instanceof PlainDelay){
                        center_freq = ((PlainDelay) audioEffect).getDelayTimeInMilliSeconds();
                    }
                }
            }

            //show the configuration ui
            configureUserInterface();
            // Order matters: configureUserInterface snaps center_freq to a wheel item first, so
            // the label and the plot show the snapped value and not the raw restored one.
            updateView();
            updateFilterPlot();
        }
        return configuration_view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the callback, and the failed cast is rethrown with
            // a readable message. mListener is set only here, so processUserInputAndPassItOn needs
            // the fragment to be attached.
            mListener = (onConfigureAudioEffectDoneInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onConfigureAudioEffectDoneInterface");
        }
    }

    /**
     * Configure the user interface
     */
    private void configureUserInterface() {
        // --------------------------------------------------------------
        // check if the configuration view exists
        if (configuration_view == null) return;

        // --------------------------------------------------------------
        // set the name of the audio effect
        TextView tv_filter_name = (TextView) configuration_view.findViewById(R.id.fragment_config_fir_filter_tv_filter_name);
        if (audioEffect != null && tv_filter_name != null) {
            String text = audioEffect.getLabel();
            tv_filter_name.setText(text);
        }

        // --------------------------------------------------------------
        TextView tv_freq_label = (TextView) configuration_view.findViewById(R.id.fragment_config_fir_filter_tv_freq_label);
        // getContext is null when the fragment is detached. In that case the label keeps its
        // layout text.
        if (audioEffect != null && tv_freq_label != null && getContext() != null) {
            // set the type of the label depending on the filter type
            String text = "";

            if(audioEffect instanceof  FIRFilter){
                FIRFilterType filterType = ((FIRFilter) audioEffect).getFilterType();
                switch (filterType){
                    case LOW_PASS_FILTER:
                        text = getContext().getResources().getString(R.string.cut_off_frequency);
                        break;
                    case HIGH_PASS_FILTER:
                        text = getContext().getResources().getString(R.string.cut_off_frequency);
                        break;
                    case BAND_PASS_FILTER:
                    case BAND_STOP_FILTER:
                        text = getContext().getResources().getString(R.string.center_frequency);
                        break;
                    default:
                        break;
                }
            }
            else if(audioEffect instanceof Tremolo){
                text = getContext().getResources().getString(R.string.tremolo_mod_frequency);
            }
            else if(audioEffect instanceof WahWah){
                text = getContext().getResources().getString(R.string.wah_wah_frequency);
            }
            else if(audioEffect instanceof Flanger){
                text = getContext().getResources().getString(R.string.flanger_delay_time);
            }
            else if(audioEffect instanceof PlainDelay){
                text = getContext().getResources().getString(R.string.simple_delay_time);
            }
            else if(audioEffect instanceof RingModulation){
                text = getContext().getResources().getString(R.string.ring_modulation_frequency);
            }

            // An unmatched effect or filter type sets an empty label.
            tv_freq_label.setText(text);
        }

        // --------------------------------------------------------------
        // display the logarithmic frequency wheel
        wv_frequency_pitch = (WheelView) configuration_view.findViewById(R.id.fragment_config_fir_filter_wheel_view);
        if (wv_frequency_pitch != null) {
            // build the list
            List<String> items = new ArrayList<>();
            // Gives N_WHEEL_VIEW + 1 log-spaced frequencies from MIN_PITCH_FREQUENCY to
            // MAX_PITCH_FREQUENCY. Values that round to the same number are dropped, so the list
            // can be shorter than 401 and a wheel index need not equal the loop index.
            if(audioEffect instanceof  FIRFilter){
                // run with increasing index through the frequencies
                for (int i = 0; i <= N_WHEEL_VIEW; i++) {
                    // get the frequency for this index
                    double freq_double = new MathTools().convertLinToLog(i, MIN_PITCH_FREQUENCY, MAX_PITCH_FREQUENCY, N_WHEEL_VIEW);
                    // round the frequency
                    int freq_out = new MathTools().getRoundedFrequency(freq_double);
                    // ensure that we do not have a double entry in our list
                    if (!items.contains(Integer.toString(freq_out))) {
                        items.add(Integer.toString(freq_out));
                    }
                }
            }
            else if(audioEffect instanceof  WahWah){
                // WahWah wheel: 30 items, from 100 to 3000 Hz in steps of 100.
                N_WHEEL_VIEW = (int) (300/10.0);
                for (int i = 0; i < N_WHEEL_VIEW; i++) {
                    items.add(Integer.toString(100 + 100*i));
                }
            }
            else if(audioEffect instanceof  Tremolo){
                // Tremolo wheel: 1 to 20 Hz.
                N_WHEEL_VIEW = 20;
                for (int i = 0; i < N_WHEEL_VIEW; i++) {
                    items.add(Integer.toString(1 + i));
                }
            }
            else if(audioEffect instanceof  RingModulation){
                // RingModulation wheel: 60 items, from 50 to 3000 Hz in steps of 50.
                N_WHEEL_VIEW = 60;
                for (int i = 0; i < N_WHEEL_VIEW; i++) {
                    items.add(Integer.toString(50 + 50*i));
                }
            }
            else if(audioEffect instanceof  Flanger){
                // Flanger wheel: 1 to 15 ms.
                N_WHEEL_VIEW = 15;
                for (int i = 0; i < N_WHEEL_VIEW; i++) {
                    items.add(Integer.toString(1 + i));
                }
            }
            else if(audioEffect instanceof  PlainDelay){
                // PlainDelay wheel: 1 to 130 ms.
                N_WHEEL_VIEW = 130;
                for (int i = 0; i < N_WHEEL_VIEW; i++) {
                    items.add(Integer.toString(1 + i));
                }
            }

            // add to the wheel view
            wv_frequency_pitch.setItems(items);
            // set the default value
            int ix = frequencyToWheelProgress();
            wv_frequency_pitch.selectIndex(ix);
            // Read center_freq back from the selected item so that state, label and plot all use a
            // value that is on the wheel. For example, a restored WahWah value of 530 becomes 500.
            // This lookup needs at least one item, and only the effect types handled above produce
            // any.
            center_freq = Integer.parseInt(wv_frequency_pitch.getItems().get(ix));
            // add the marker for the hertz unit
            wv_frequency_pitch.setAdditionCenterMark(" Hz");

            if(audioEffect instanceof  Flanger){
                // The later call replaces " Hz" for time-based effects.
                wv_frequency_pitch.setAdditionCenterMark(" ms");
            }
            if(audioEffect instanceof  PlainDelay){
                wv_frequency_pitch.setAdditionCenterMark(" ms");
            }
            // set the listener
            wv_frequency_pitch.setOnWheelItemSelectedListener(onWheelItemSelectedListener);
        }

        // --------------------------------------------------------------
        // define the filter width
        RadioButton rb_half_octave = (RadioButton) configuration_view.findViewById(R.id.fragment_config_fir_filter_rb_half_octave);
        if (rb_half_octave != null) {
            rb_half_octave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // set the filter width to half an octave
                    frequency_ratio = Math.sqrt(2.0);
                    updateFilterPlot();
                    updateView();
                    // Pushes the changed width to the parent at once, since no wheel event follows
                    // a button click.
                    processUserInputAndPassItOn();
                }
            });
        }

        RadioButton rb_one_octave = (RadioButton) configuration_view.findViewById(R.id.fragment_config_fir_filter_rb_one_octave);
        if (rb_one_octave != null) {
            rb_one_octave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // set the filter width to one octave
                    frequency_ratio = 2;
                    updateFilterPlot();
                    updateView();
                    processUserInputAndPassItOn();
                }
            });
        }
    }

    /**
     * Update the view with the latest text for the frequencies in Hertz
     */
    private void updateView() {

        // --------------------------------------------------------------
        // update the label for the frequency
        TextView tv_display_freq = (TextView) configuration_view.findViewById(R.id.fragment_config_fir_filter_tv_display_freq);
        if (tv_display_freq != null) {
            String text = String.format(getResources().getString(R.string.show_selected_frequency), Integer.toString(center_freq));
            if(audioEffect instanceof Flanger || audioEffect instanceof PlainDelay){
                text = String.format(getResources().getString(R.string.show_selected_time), Integer.toString(center_freq));
            }
            tv_display_freq.setText(text);
        }

        // --------------------------------------------------------------
        // update the label for the width
        TextView tv_filter_settings = (TextView) configuration_view.findViewById(R.id.fragment_config_fir_filter_tv_filter_settings);
        TextView tv_filter_width = (TextView) configuration_view.findViewById(R.id.fragment_config_fir_filter_tv_filter_width);
        // Width controls stay visible only for band-pass and band-stop filters, which are the only
        // types whose band is shown.
        if (audioEffect != null && tv_filter_settings != null && tv_filter_width != null) {
            // update the values only if we are dealing with a fir filter
            if(audioEffect instanceof  FIRFilter){
                FIRFilterType filterType = ((FIRFilter) audioEffect).getFilterType();
                if(filterType == FIRFilterType.BAND_PASS_FILTER || filterType == FIRFilterType.BAND_STOP_FILTER){
                    // compute the min and max frequency
                    int freq_min = computeMinFreq();
                    int freq_max = computeMaxFreq();
                    //update the caption
                    String text = String.format(getResources().getString(R.string.show_filter_settings), Integer.toString(freq_min), Integer.toString(freq_max));
                    tv_filter_settings.setText(text);
                }
                else{
                    // hide the fields
                    tv_filter_settings.setVisibility(View.GONE);
                    tv_filter_width.setVisibility(View.GONE);
                }
            }
            else{
                // hide the fields
                tv_filter_settings.setVisibility(View.GONE);
                tv_filter_width.setVisibility(View.GONE);
            }
        }

        // --------------------------------------------------------------
        // mark the octave button
        RadioGroup rg = (RadioGroup) configuration_view.findViewById(R.id.fragment_config_fir_filter_radio_groud_filter_width);
        if (rg != null) {
            // A tolerance is used because a restored ratio comes from rounded frequencies, for
            // example 707/354 is about 1.997. The two targets are about 0.59 apart, so at most one
            // button gets checked. A ratio near neither leaves the group unchanged.
            if(Math.abs(frequency_ratio - Math.sqrt(2)) <0.1) rg.check(R.id.fragment_config_fir_filter_rb_half_octave);
            if(Math.abs(frequency_ratio - 2) <0.1) rg.check(R.id.fragment_config_fir_filter_rb_one_octave);
        }

        // --------------------------------------------------------------
        // hide the filter width for low pass and high pass filters
        if (rg != null && audioEffect != null) {
            // update the values only if we are dealing with a fir filter
            if(!(audioEffect instanceof  FIRFilter)){
                // The width buttons only affect band filters, so the group is hidden for
                // everything else.
                rg.setVisibility(View.GONE);
            }
            else if(((FIRFilter) audioEffect).getFilterType() == FIRFilterType.LOW_PASS_FILTER ||
                    ((FIRFilter) audioEffect).getFilterType() == FIRFilterType.HIGH_PASS_FILTER){
                // hide the radio group
                rg.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Update the graph.
     */
    private void updateFilterPlot(){
        // Only FIR filters are written back and plotted here. For every other effect the wheel
        // value reaches the effect only through processUserInputAndPassItOn, so scrolling
        // (onWheelItemChanged) changes the label but not the effect until an item is selected.
        if(!(audioEffect instanceof  FIRFilter)) return;

        //update the filter settings
        updateAudioFilter();

        // create the view
        LinearLayout plot_ll = (LinearLayout) configuration_view.findViewById(R.id.fragment_config_fir_filter_graph_layout);
        // The chart is built from the filter as updated just above, so the plot matches the
        // current center and width.
        GraphicalView mChart = new FilterPlotGenerator(getActivity()).generateViewForFIRFilter((FIRFilter) audioEffect);

        // draw everything
        if (plot_ll != null) {
            // Clear the layout so each update replaces the chart instead of adding another one.
            plot_ll.removeAllViews();
            plot_ll.addView(mChart, 0);
        }
    }

    /**
     * Compute the minimum frequency
     * @return  the minimum frequency in Hertz
     */
    private int computeMinFreq (){
        // compute the new frequency
        double freq_double = center_freq/Math.sqrt(frequency_ratio);
        // round this frequency to a reasonable value
        return new MathTools().getRoundedFrequency(freq_double);
    }

    /**
     * Compute the maximum frequency
     * @return  the maximum frequency in Hertz
     */
    private int computeMaxFreq(){
        // compute the new frequency
        double freq_double = center_freq*Math.sqrt(frequency_ratio);
        // round this frequency to a reasonable value
        return new MathTools().getRoundedFrequency(freq_double);
    }

    /**
     * Determines the position of the current frequency in the wheel view
     */
    private int frequencyToWheelProgress() {
        int ix = 0;
        // Only an item closer than 20000 can be chosen. Ties keep the lower index because the test
        // is strict. With no such item the result is index 0.
        int min_diff = 20000;

        // Items are decimal strings, so each one is parsed back before comparing.
        for (int i = 0; i < wv_frequency_pitch.getItems().size(); i++) {
            int val = Integer.parseInt(wv_frequency_pitch.getItems().get(i));
            int current_diff = Math.abs(val - center_freq);
            if (current_diff < min_diff) {
                ix = i;
                min_diff = current_diff;
            }
        }
        return ix;
    }

    /**
     * Define that we need something to happen when the wheel item change
     */
    private WheelView.OnWheelItemSelectedListener onWheelItemSelectedListener = new WheelView.OnWheelItemSelectedListener() {
        @Override
        public void onWheelItemChanged(WheelView wheelView, int position) {
            // While scrolling, only the display and the FIR plot follow the wheel. The parent is
            // not notified.
            center_freq = Integer.parseInt(wheelView.getItems().get(position));
            updateView();
            updateFilterPlot();
        }

        @Override
        public void onWheelItemSelected(WheelView wheelView, int position) {
            // A final selection also pushes the effect to the parent activity.
            center_freq = Integer.parseInt(wheelView.getItems().get(position));
            updateView();
            updateFilterPlot();
            // pass the audio effect on
            processUserInputAndPassItOn();
        }
    };


    /**
     * This method will update the audio filter.
     */
    private void updateAudioFilter() {
        // get the current filter ranges
        int freq_min = computeMinFreq();
        // Min and max are computed for every effect type, but only band-pass and band-stop filters
        // use them.
        int freq_max = computeMaxFreq();

        // check if the audio effect is initialized
        if(audioEffect != null){
            // set the filter frequencies
            if(audioEffect instanceof  FIRFilter){
                // only change the filter parameters depending on the type
                FIRFilterType filterType = ((FIRFilter) audioEffect).getFilterType();

                if(filterType == FIRFilterType.BAND_PASS_FILTER ||
                        filterType == FIRFilterType.BAND_STOP_FILTER){
                    ((FIRFilter) audioEffect).setFilterFrequencies(freq_min, freq_max);
                }
                else if(filterType == FIRFilterType.LOW_PASS_FILTER ||
                        filterType == FIRFilterType.HIGH_PASS_FILTER){
                    ((FIRFilter) audioEffect).setCenterFrequency(center_freq);
                }
            }
            else if(audioEffect instanceof  RingModulation){
                ((RingModulation) audioEffect).setModulationFrequency(center_freq);
            }
            else if(audioEffect instanceof  Tremolo){
                ((Tremolo) audioEffect).setModulationFrequency(center_freq);
            }
            else if(audioEffect instanceof  WahWah){
                ((WahWah) audioEffect).setWhaFrequency(center_freq);
            }
            else if(audioEffect instanceof  Flanger){
                ((Flanger) audioEffect).setMaxDelay((center_freq/1000f));
            }
            else if(audioEffect instanceof  PlainDelay){
                ((PlainDelay) audioEffect).setMaxDelay((center_freq/1000f));
            }
        }
    }

    /**
     * This method will take the inputs and pass the updated audio effect on to the parent activity.
     */
    private void processUserInputAndPassItOn() {
        // update the audio effect
        updateAudioFilter();
        // pass it on
        mListener.passOnModifiedAudioEffect(audioEffect, audio_effect_index);
    }
}
