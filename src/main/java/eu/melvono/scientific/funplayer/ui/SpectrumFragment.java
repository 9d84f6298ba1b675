/*
 * Shows the playing audio's spectrum in one of two modes chosen by a radio group: a line chart
 * rebuilt on every update, or a spectrogram view that receives one new dB frame per update. A
 * broadcast receiver handles player messages. A stop message clears the chart, while start and
 * track-position messages call plotSpectrum. plotSpectrum reads the current complex spectrum from
 * the bound play service, converts it to dB in a reused buffer and passes it to the selected
 * display. Changing the mode empties the graph container, and choosing the spectrogram inflates a
 * new spectrogram view into it.
 */
package eu.melvono.scientific.funplayer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import eu.melvono.scientific.funplayer.Constants;
import eu.melvono.scientific.funplayer.FunPlayerMessageEvent;
import eu.melvono.scientific.funplayer.MathTools;
import eu.melvono.scientific.funplayer.R;
import eu.melvono.scientific.funplayer.visualization.SpectrogramView;
import eu.melvono.scientific.funplayer.visualization.SpectrumPlotGenerator;

import org.achartengine.GraphicalView;
import org.greenrobot.eventbus.Subscribe;

public class SpectrumFragment extends CommunicationFragment {
    private final String TAG = "FragmentSpectrum";

    // --------------------- plotting spectrum ---------------------
    private View view = null;
    /**
     * Non-null only while the spectrogram button is selected: the radio listener inflates it for
     * that choice and sets it back to null when the plain spectrum is chosen.
     */
    private SpectrogramView spectrogramView = null;
    private boolean use_spectrogram_instead_of_spectrum = false;
    private SpectrumPlotGenerator spectrumPlotGenerator;
    private LinearLayout buttonGraph = null;
    /**
     * Allocated on the first plot at half the service's FFT length, for example 512 values for an
     * nfft of 1024, and then reused for every later frame.
     */
    private float[] audio_spectrum_dB = null;
    private MathTools mathTools = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Without a container no layout is inflated and configureSpectrumView never runs, so
        // buttonGraph stays null and plotSpectrum draws nothing.
        if (viewGroup == null) {
            return null;
        }

        view = layoutInflater.inflate(R.layout.tab_spectrum, viewGroup, false);

        mathTools = new MathTools();
        configureSpectrumView();

        return view;
    }

    private void plotSpectrum() {
        // The play service is read below, so nothing is plotted before the binding completes.
        if(!isBound) {
            return;
        }
        if (buttonGraph != null && playService.isPlaying()) {
            int sampling_rate = playService.getSamplingRate();
            if (audio_spectrum_dB == null) {
                audio_spectrum_dB = new float[playService.getNfft()/2];
            }
            if (spectrumPlotGenerator == null) {
                spectrumPlotGenerator = new SpectrumPlotGenerator(getActivity());
            }
            // Writes the dB values of the service's current complex spectrum into the shared
            // buffer, which both display modes read.
            mathTools.convertComplexSpectrumTodB(playService.getCurrentSpectrum(), audio_spectrum_dB);

            // In spectrogram mode the frame goes to the spectrogram view along with the current
            // sampling rate, and no line chart is built.
            if (use_spectrogram_instead_of_spectrum && spectrogramView != null) {
                spectrogramView.setSamplingRate(sampling_rate);
                spectrogramView.addNewAudioSpectrum(audio_spectrum_dB);
                return;
            }
            GraphicalView graphicalView;
            // A new chart is generated for each frame, and the old one is removed before the new
            // one is inserted, so the container holds a single chart.
            graphicalView = spectrumPlotGenerator.generateViewFromSpectrum(audio_spectrum_dB, sampling_rate, null, null);
            if (graphicalView != null && !use_spectrogram_instead_of_spectrum) {
                buttonGraph.removeAllViews();
                buttonGraph.addView(graphicalView, 0);
            }
        }
    }

    private void clearSpectrum() {
        // A stop message clears only the line chart; in spectrogram mode the spectrogram view and
        // its frames stay on screen.
        if (buttonGraph != null && !use_spectrogram_instead_of_spectrum) {
            buttonGraph.removeAllViews();
        }
    }

    private void configureSpectrumView() {
        RadioGroup spectrum_type_radio_group = (RadioGroup) view.findViewById(R.id.spectrum_tab_radio_group);
        buttonGraph = (LinearLayout) view.findViewById(R.id.tab_spectrum_buttonGraph);
        if (spectrum_type_radio_group != null) {
            spectrum_type_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Every mode switch first empties the container, which drops the previous
                    // chart or spectrogram view before the new mode is set up.
                    if (buttonGraph != null) {
                        buttonGraph.removeAllViews();
                    }
                    switch (checkedId){
                        case R.id.spectrum_tab_radio_button_spectrum:
                            Toast.makeText(getContext(), "spectrum", Toast.LENGTH_SHORT).show();
                            spectrogramView = null;
                            use_spectrogram_instead_of_spectrum = false;
                            break;
                        case R.id.spectrum_tab_radio_button_spectrogram:
                            Toast.makeText(getContext(), "spectrogram", Toast.LENGTH_SHORT).show();
                            if (buttonGraph != null) {
                                LayoutInflater layoutInflater = LayoutInflater.from((getContext()));
                                // The view is inflated without attaching and then added
                                // explicitly, so each selection of this mode starts a new
                                // spectrogram view.
                                spectrogramView = (SpectrogramView) layoutInflater.inflate(R.layout.spectrogram_view, buttonGraph, false);
                                buttonGraph.addView(spectrogramView);
                            }
                            use_spectrogram_instead_of_spectrum = true;
                            break;
                    }
                }
            });
        }
    }

    // --------------------------- abstract classes implementation ---------------------------
    @Override
    void updateMainScreenAfterBindComplete() {
    }

    @Override
    void configureBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is the fallback for a missing extra and matches none of the handled cases.
                int data = intent.getIntExtra("message", -1);
                if (!isBound) {
                    return;
                }
                // Stopping clears the plot; starting and each position update plot the current spectrum
                switch (data) {
                    case Constants.FUN_PLAYER_STOPPING:
                        clearSpectrum();
                        break;
                    case Constants.FUN_PLAYER_STARTING:
                        Log.d(TAG, "playing music");
                        plotSpectrum();
                        break;
                    case Constants.FUN_PLAYER_TRACK_POSITION:
                        plotSpectrum();
                        break;
                }
            }
        };
    }

    @Subscribe
    public void onMessageEvent(FunPlayerMessageEvent event) {
    }
}
