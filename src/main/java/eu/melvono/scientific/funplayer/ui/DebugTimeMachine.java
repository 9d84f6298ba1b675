/*
 * Debug settings screen for the audio player service's time stretching. It starts and binds the
 * service, then lets the user pick a stretching algorithm, a playback speed from 50% to 200%, a
 * spectral filter length, and two toggles inside the service. The constructor prepares the service
 * connection, onCreate starts and binds the service, and onCreateView inflates the layout and
 * wires the listeners. The binding callback then copies the service's current algorithm and speed
 * back into the widgets. Every use of the shared playService is guarded by isBound, so controls
 * used before the binding completes do not reach the service. While a web radio track plays, the
 * speed wheel is pinned at 100%, and a new speed is sent only when a wheel selection settles.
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
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class DebugTimeMachine extends Fragment {

    private static final String TAG = "DebugTimeMachine";
    // Speed factor derived from the wheel position, where 1.0 means 100%; it is updated on wheel
    // movement and handed to the service only when a selection settles.
    private float time_scale_factor = 1.0f;

    private WheelView wv_speedup_factor;
    private View configuration_view;
    // Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy; every read of
    // playService in this class checks it first.
    protected boolean isBound = false;


    // connection to service
    private ServiceConnection myPlayerServiceConnection;
    // Static, so it is shared by all instances of this fragment; it is assigned when the binder
    // delivers the service.
    protected static AudioPlayerService playService;

    public DebugTimeMachine() {
        // One connection object per fragment instance, so the same object reaches both bindService
        // and unbindService.
        myPlayerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to the service's own binder type to reach the service
                // instance; updateUI then copies the service's settings into the widgets, if the
                // view already exists.
                playService = ((AudioPlayerService.playServiceBinderMaster) service).getService();
                isBound = true;
                Log.d(TAG, "binding complete");
                updateUI();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared, so later clicks skip their service calls.
                isBound = false;
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Without a container nothing is inflated and configuration_view stays null, which makes
        // configureUI and updateUI return early.
        if (container == null) {
            configuration_view = null;
            return null;
        }
        configuration_view = inflater.inflate(R.layout.fragment_debug_time_machine, container, false);
        configureUI();
        return configuration_view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent playService_intent = new Intent(this.getContext(), AudioPlayerService.class);
        // The service is started as well as bound, so as a started service it keeps running after
        // onDestroy unbinds; requireNonNull throws if the fragment has no activity yet.
        Objects.requireNonNull(getActivity()).startService(playService_intent);

        // bind this user interface to the player service
        if (!isBound) {
            // BIND_AUTO_CREATE creates the service if needed; the connection result arrives later
            // in onServiceConnected, not during this call.
            getActivity().bindService(playService_intent, myPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myPlayerServiceConnection != null) {
            // Unbinding goes through the activity, the same object that did the binding;
            // requireNonNull throws if the fragment is no longer attached.
            Objects.requireNonNull(getActivity()).unbindService(myPlayerServiceConnection);
            isBound = false;
            Log.d(TAG, "Unbinding service");
        }
    }


    // called after Interface has been inflated
    // in order to avoid NullpointerExceptions
    private void configureUI() {
        // Each widget below is looked up on its own and skipped if the layout lacks it.
        if (null == configuration_view || getContext() == null) {
            return;
        }
        // Title
        TextView tv_section_title = configuration_view.findViewById(R.id.fragment_config_time_machine_tv_title);
        if (null != tv_section_title) {
            tv_section_title.setText(getContext().getResources().getString(R.string.configure_time_machine));
        }

        TextView tv_time_stretching_title = configuration_view.findViewById(R.id.fragment_config_time_machine_tv_speed);
        if (null != tv_time_stretching_title) {
            tv_time_stretching_title.setText(getContext().getResources().getString(R.string.time_machine_playback_speed));
        }

        wv_speedup_factor = configuration_view.findViewById(R.id.fragment_config_fir_filter_wheel_view);
        if (wv_speedup_factor != null) {
            List<String> list = new ArrayList<>();
            // Builds 31 items from 50 to 200 percent in steps of 5, so item i stands for 50 + 5i
            // and index 10 is 100; the wheel listener uses the same formula to turn a position
            // back into a factor.
            for (int i = 0; i <= 30; i++) {
                list.add(Integer.toString(50 + i * 5));
            }
            wv_speedup_factor.setItems(list);
            // Starts at 100% until updateUI moves the wheel to the service's actual factor.
            wv_speedup_factor.selectIndex(10);
            wv_speedup_factor.setAdditionCenterMark(" %");

            wv_speedup_factor.setOnWheelItemSelectedListener(onWheelItemSelectedListener);
        }

        WheelView wv_lambda = configuration_view.findViewById(R.id.fragment_config_time_machine_wv_lambda);
        if (wv_lambda != null) {
            List<String> list = new ArrayList<>();
            // Builds 16 odd values 1, 3, ..., 31, so item i stands for 1 + 2i, matching the
            // arithmetic in onChangeLambda; index 5 preselects 11.
            for (int i = 0; i <= 15; i++) {
                list.add(Integer.toString(1 + i * 2));
            }
            wv_lambda.setItems(list);
            wv_lambda.selectIndex(5);
            wv_lambda.setAdditionCenterMark("");

            wv_lambda.setOnWheelItemSelectedListener(onChangeLambda);
        }

        RadioButton rb_algorithm;
        // Each algorithm button confirms the choice with a toast and passes its algorithm type to
        // the service only when bound; before the binding only the toast appears.
        rb_algorithm = configuration_view.findViewById(R.id.fragment_config_time_machine_rb_OLA_N_2);
        if (rb_algorithm != null) {
            rb_algorithm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast toast = Toast.makeText(getContext(),
                            "OLA_N_2", Toast.LENGTH_SHORT);
                    toast.show();

                    if (isBound) {
                        playService.setTimeStretchingAlgorithm(TimeStretchAlgorithmType.OLA_N_2);
                    }
                }
            });
        }

        rb_algorithm = configuration_view.findViewById(R.id.fragment_config_time_machine_rb_OLA_N_4);
        if (rb_algorithm != null) {
            rb_algorithm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast toast = Toast.makeText(getContext(),
                            "OLA_N_4", Toast.LENGTH_SHORT);
                    toast.show();

                    if (isBound) {
                        playService.setTimeStretchingAlgorithm(TimeStretchAlgorithmType.OLA_N_4);
                    }
                }
            });
        }

        rb_algorithm = configuration_view.findViewById(R.id.fragment_config_time_machine_rb_N_2);
        if (rb_algorithm != null) {
            rb_algorithm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast toast = Toast.makeText(getContext(),
                            "Overlap: N/2", Toast.LENGTH_SHORT);
                    toast.show();

                    if (isBound) {
                        playService.setTimeStretchingAlgorithm(TimeStretchAlgorithmType.VOCODER_PHASE_LOCKED_N_2);
                    }
                }
            });
        }
        rb_algorithm = configuration_view.findViewById(R.id.fragment_config_time_machine_rb_N_4);
        if (rb_algorithm != null) {
            rb_algorithm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast toast = Toast.makeText(getContext(),
                            "Overlap: N/4", Toast.LENGTH_SHORT);
                    toast.show();

                    if (isBound) {
                        playService.setTimeStretchingAlgorithm(TimeStretchAlgorithmType.VOCODER_PHASE_LOCKED_N_4);
                    }
                }
            });
        }

        rb_algorithm = configuration_view.findViewById(R.id.fragment_config_time_machine_rb_HPSS);
        if (rb_algorithm != null) {
            rb_algorithm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast toast = Toast.makeText(getContext(),
                            "HPSS", Toast.LENGTH_SHORT);
                    toast.show();

                    if (isBound) {
                        playService.setTimeStretchingAlgorithm(TimeStretchAlgorithmType.HPSS);
                    }
                }
            });
        }


        android.widget.Button button;
        // Both buttons flip a state held inside the service; this screen keeps no copy of it, so
        // the toast cannot say which state is now active.
        button = configuration_view.findViewById(R.id.fragment_config_time_machine_button_hp);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast toast = Toast.makeText(getContext(),
                            "toggle H/P", Toast.LENGTH_SHORT);
                    toast.show();

                    if (isBound) {
                        playService.toggleHPReturnSpectrum();
                    }
                }
            });
        }


        button = configuration_view.findViewById(R.id.fragment_config_time_machine_button_lin_log);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast toast = Toast.makeText(getContext(),
                            "toggle Lin/Log", Toast.LENGTH_SHORT);
                    toast.show();

                    if (isBound) {
                        playService.toggleLinLog();
                    }
                }
            });
        }
    }

    private void updateUI() {
        // Needs both the binding and the inflated view; it is called from onServiceConnected.
        if (!isBound || configuration_view == null) {
            return;
        }

        RadioGroup rg_algorithm = configuration_view.findViewById(R.id.fragment_config_time_radio_group_algorithm);
        if (rg_algorithm != null) {
            TimeStretchAlgorithmType timeStretchingAlgorithm = playService.getTimeStretchAlgorithm();
            // An algorithm value without a case below leaves the group's current check as it was.
            switch (timeStretchingAlgorithm) {
                case OLA_N_2:
                    rg_algorithm.check(R.id.fragment_config_time_machine_rb_OLA_N_2);
                    break;
                case OLA_N_4:
                    rg_algorithm.check(R.id.fragment_config_time_machine_rb_OLA_N_4);
                    break;
                case VOCODER_PHASE_LOCKED_N_2:
                    rg_algorithm.check(R.id.fragment_config_time_machine_rb_N_2);
                    break;
                case VOCODER_PHASE_LOCKED_N_4:
                    rg_algorithm.check(R.id.fragment_config_time_machine_rb_N_4);
                    break;
                case HPSS:
                    rg_algorithm.check(R.id.fragment_config_time_machine_rb_HPSS);
                    break;
            }
        }

        if (wv_speedup_factor != null) {
            // lifts a pin set before the binding, which would hold the wheel at 100%
            wv_speedup_factor.setMinSelectableIndex(0);
            wv_speedup_factor.setMaxSelectableIndex(wv_speedup_factor.getItems().size() - 1);
            // Moves the wheel to the item nearest the service's current factor.
            int index = speedUpFactorToWheelProgress();
            wv_speedup_factor.selectIndex(index);
        }
    }

    // index of the wheel item closest to the current speed-up factor in percent
    private int speedUpFactorToWheelProgress() {
        if (!isBound) {
            return 0;
        }
        // The factor is truncated to whole percent, so 1.23 becomes 123; the loop then picks 125
        // (distance 2) over 120 (distance 3), which is index 15.
        int percent = (int) (playService.getSpeedUpFactor() * 100.);
        int bestDeltaIndex = 0;
        int delta = 20000;

        for (int i = 0; i < wv_speedup_factor.getItems().size(); i++) {
            String name = wv_speedup_factor.getItems().get(i);
            int d = Math.abs(Integer.parseInt(name) - percent);
            // Values beyond the range land on the nearest end, so 300% selects 200 at index 30.
            if (d < delta) {
                delta = d;
                bestDeltaIndex = i;
            }
        }
        return bestDeltaIndex;
    }

    // Handles the speed wheel in two stages: onWheelItemChanged runs while the wheel moves and
    // only updates the local factor or pins the wheel, and onWheelItemSelected runs when it
    // settles and is the only place the factor is sent to the service.
    private WheelView.OnWheelItemSelectedListener onWheelItemSelectedListener = new  WheelView.OnWheelItemSelectedListener() {
        @Override
        public void onWheelItemChanged(WheelView wheelView, int position) {
            // A position maps to a percentage of 50 + 5 × position, so position 14 is 120% and a
            // factor of 1.2.
            Log.d(TAG, "item changed to " + position);

            // When unbound or playing web radio, the wheel is pinned to index 10 (100%) by making
            // it the only selectable index, until onWheelItemSelected ends the drag.
            if (!isBound || (playService.getCurrentSong() != null && playService.getCurrentSong().isWebRadioTrack())) {
                // The factor is forced back to 1.0, but nothing is sent to the service here.
                time_scale_factor = 1.0f;
                // disable selecting anything different
                wheelView.setMaxSelectableIndex(10);
                wheelView.setMinSelectableIndex(10);
            } else {
                // item 10 is that of the value 100%
                time_scale_factor = (50 + position * 5) / 100.0f;
            }
        }

        @Override
        public void onWheelItemSelected(WheelView wheelView, int position) {
            // the drag has ended: a pin set in onWheelItemChanged is lifted
            wheelView.setMinSelectableIndex(0);
            // For the 31-item list the last index is 30, so the whole range from 50% to 200%
            // becomes selectable again.
            wheelView.setMaxSelectableIndex(wheelView.getItems().size() - 1);
            // When unbound, the pin is still lifted, but no factor is sent and no toast is shown.
            if (!isBound) {
                return;
            }

            // The factor reaches the service only when the selection settles, not on every
            // intermediate change. With no song yet, the factor is kept for the first one.
            if (playService.getCurrentSong() == null || !playService.getCurrentSong().isWebRadioTrack()) {
                // item 10 is that of the value 100%
                time_scale_factor = (50 + position * 5) / 100.0f;

                // Whole percent for the toast only; the service receives the float factor.
                int percent = (int)(time_scale_factor * 100f);

                playService.setSpeedUpFactor(time_scale_factor);

                Toast toast = Toast.makeText(getContext(),
                        "Playback speed: " + percent + "%", Toast.LENGTH_SHORT);
                toast.show();

            } else { // playing web radio; stretching is not possible
                // The factor is reset and the wheel moved back to index 10, so the wheel again
                // shows 100%.
                time_scale_factor = 1.0f;
                 // reset to 100%
                wv_speedup_factor.selectIndex(10);

                // LENGTH_INDEFINITE keeps the message on screen until its ok action dismisses it;
                // it is anchored to this fragment's view.
                final Snackbar snackbar = Snackbar.make(configuration_view, "Time stretching does not work with web radio. Sorry!", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
                // Colors are applied only when a context is available; otherwise the snackbar
                // keeps its default styling.
                if (getContext() != null) {
                    snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.fun_player_orange));
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_gray_headline));
                }
                snackbar.show();
            }
        }
    };


    // Only a settled selection matters here; intermediate changes are ignored.
    private WheelView.OnWheelItemSelectedListener onChangeLambda = new  WheelView.OnWheelItemSelectedListener() {
        @Override
        public void onWheelItemChanged(WheelView wheelView, int position) {

        }

        @Override
        public void onWheelItemSelected(WheelView wheelView, int position) {
            // Same mapping as the list built in configureUI, so position 5 gives 11.
            int value = 1 + 2 * position;
            // The toast appears even when unbound, although the value then never reaches the
            // service.
            Toast toast = Toast.makeText(getContext(),
                    "new lambda: " + value, Toast.LENGTH_SHORT);
            toast.show();

            if (!isBound) {
                return;
            }

            playService.setSpectralFilterLength(value);
        }
    };
}
