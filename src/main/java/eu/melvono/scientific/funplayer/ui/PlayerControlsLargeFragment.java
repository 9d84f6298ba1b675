/*
 * Shows the full player controls (play/pause, next, previous, shuffle, repeat, and a seek bar with
 * elapsed and total time) and sends taps to the bound playback service inherited from
 * CommunicationFragment. Button listeners are attached once in onCreateView. Each listener checks
 * isBound, calls the service, and then lets updateMainScreen redraw the icons from the service's
 * current state. Broadcasts handled by the receiver built in configureBroadcastReceiver also end
 * in updateMainScreen, and position broadcasts additionally drive the time labels and the seek
 * bar. The seek bar's activated flag is state shared between the seek listener and the receiver,
 * so broadcasts do not move the thumb during a drag.
 */
package eu.melvono.scientific.funplayer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.melvono.scientific.funplayer.AudioPlayerService;
import eu.melvono.scientific.funplayer.Constants;
import eu.melvono.scientific.funplayer.FunPlayerMessageEvent;
import eu.melvono.scientific.funplayer.MathTools;
import eu.melvono.scientific.funplayer.MusicTrack;
import eu.melvono.scientific.funplayer.R;

import org.greenrobot.eventbus.Subscribe;


public class PlayerControlsLargeFragment extends CommunicationFragment {
    /**
     * Inflated layout, kept so later callbacks can look up widgets. It stays null when
     * onCreateView got no container, and updateMainScreen, configureButtons and
     * displayErrorSnackbar return early while it is null.
     */
    private View view = null;
    private final String TAG="PlayerControlsLarge";

    public PlayerControlsLargeFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without a parent container nothing is inflated, so view stays null and the fragment
        // shows no UI.
        if (container == null) return null;
        view = inflater.inflate(R.layout.fragment_player_controls_large,
                container, false);
        // Listeners are wired right after inflation, so the controls respond as soon as the view
        // is returned.
        configureButtons();
        return view;
    }

    /**
     * Redraws the play/pause, shuffle and repeat icons purely from service state and reads nothing
     * back from the widgets, so it can follow any action or broadcast. It stops before touching
     * icons while the service is not bound.
     */
    private void updateMainScreen() {
        if (view == null) {
            return;
        }
        ImageButton playPauseButton = (ImageButton) view.findViewById(R.id.large_player_controls_play_pause);
        if (!isBound || playPauseButton == null) return;
        if (playService.isPlaying()) {
            // Clearing the background resource leaves only the pause icon drawn on the button.
            playPauseButton.setBackgroundResource(0);
            playPauseButton.setImageResource(R.drawable.ic_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play);
        }
        ImageButton shuffleButton = (ImageButton) view.findViewById(R.id.large_player_controls_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setBackgroundResource(0);

            if (playService.isShuffleActive()) {
                shuffleButton.setImageResource(R.drawable.shuffle_active_orange);
            } else {
                shuffleButton.setImageResource(R.drawable.shuffle_inactive);
            }
        }
        ImageButton repeatButton = (ImageButton) view.findViewById(R.id.large_player_controls_repeat);
        if (repeatButton != null) {
            repeatButton.setBackgroundResource(0);

            // Each of the three repeat modes has its own icon. A value outside these cases leaves
            // the previous icon in place.
            switch (playService.getRepeatMode()) {
                case NONE:
                    repeatButton.setImageResource(R.drawable.repeat_inactive);
                    break;
                case FULL_PLAY_QUEUE:
                    repeatButton.setImageResource(R.drawable.repeat_active_orange);
                    break;
                case CURRENT_SONG_ONLY:
                    repeatButton.setImageResource(R.drawable.repeat_current_active_orange);
                    break;
            }
        }

    }


    /**
     * Attaches the listener fields to each control. A widget missing from the layout is skipped on
     * its own, so the other controls still get their listeners.
     */
    private void configureButtons() {
        if (view == null) {
            return;
        }
        ImageButton shuffleButton = (ImageButton) view.findViewById(R.id.large_player_controls_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(onShuffleClickListener);
        }
        ImageButton playPauseButton = (ImageButton) view.findViewById(R.id.large_player_controls_play_pause);
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(onPlayClickListener);
        }
        ImageButton nextButton = (ImageButton) view.findViewById(R.id.large_player_controls_next);
        if (nextButton != null)
            nextButton.setOnClickListener(onNextClickListener);
        ImageButton previousButton = (ImageButton) view.findViewById(R.id.large_player_controls_previous);
        if (previousButton != null) {
            previousButton.setOnClickListener(onPreviousClickListener);
        }
        ImageButton repeatButton = (ImageButton) view.findViewById(R.id.large_player_controls_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(onRepeatClickListener);
        }

        SeekBar songSeekBar = (SeekBar) view.findViewById(R.id.player_large_pb_song_progress);
        if (songSeekBar != null) {
            songSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);

            // The seek bar is always enabled. Seeks made while unbound are dropped in
            // onStopTrackingTouch rather than blocked here.
            songSeekBar.setEnabled(true);
        }
    }


    /**
     * After toggling, isShuffleActive is read again for both the icon and the toast, so the
     * message reports the service's resulting state instead of assuming the toggle took effect.
     */
    private View.OnClickListener onShuffleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isBound)
                return;
            playService.toggleShuffleMode();


            updateMainScreen();
            if (playService.isShuffleActive())
                Toast.makeText(getContext(), "Shuffle activated", Toast.LENGTH_SHORT).show();
            else Toast.makeText(getContext(), "Shuffle deactivated", Toast.LENGTH_SHORT).show();

        }
    };

    private View.OnClickListener onRepeatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isBound)
                return;
            // The service chooses the next repeat mode. The fragment only redraws whatever
            // getRepeatMode returns afterwards.
            playService.changeRepeatMode();

            updateMainScreen();
        }

    };

    private View.OnClickListener onPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isBound)
                return;
            // A service that is not ready either has no track, in which case the user is asked to
            // pick one and nothing plays, or has a track that is re-initialized before play or
            // pause is decided below.
            if (!playService.isReady()) {
                if (playService.getCurrentSong() == null) {
                    Toast.makeText(getContext(), "Select a music track first - \n 'My Music' or 'Web Radio' ", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    playService.reInitializeCurrentSong();
                }

            }


            if (!playService.isPlaying()) {

                // Starting the service, not only binding to it, keeps playback running as a
                // started service. This is skipped when the fragment is detached and getActivity
                // returns null.
                if (getActivity() != null)
                    getActivity().startService(new Intent(getContext(), AudioPlayerService.class));
                playService.play();
            } else {
                playService.pause();
            }
            updateMainScreen();
        }
    };
    private View.OnClickListener onNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isBound)
                return;

            playService.nextSong();
        }
    };
    private View.OnClickListener onPreviousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isBound)
                return;

            playService.previousSong();
        }
    };

    /**
     * Progress is in whole seconds: the receiver sets max to the song duration in seconds and
     * progress to the position, and the final progress goes straight to playService.seek.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        private MathTools mt = new MathTools();

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            TextView textTime = (TextView) view.findViewById(R.id.player_large_text_view_time);
            if (textTime != null) {
                // Seconds times 1000 gives milliseconds for the formatter; for example, progress
                // 75 is passed as 75000. This also runs during a drag, so the label follows the
                // finger.
                textTime.setText(mt.convertTimeToString(i * 1000));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Activated while the finger is down, so position broadcasts leave the dragged
            // progress alone.
            seekBar.setActivated(true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The activated flag is cleared before the bind check, so position broadcasts resume
            // moving the thumb even when the seek cannot be sent.
            seekBar.setActivated(false);
            if (!isBound)
                return;
            playService.seek(seekBar.getProgress());
            Log.d(TAG, "Seekbar progress: " + seekBar.getProgress() + " s");

        }
    };

    @Override
    void configureBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra yields -1. Every handled case uses the service directly or
                // through updateMainScreen, hence the bind check before the switch.
                int message = intent.getIntExtra("message", -1);
                if (!isBound)
                    return;

                // message codes broadcast by the player service
                switch (message) {
                    case Constants.FUN_PLAYER_IS_READY:
                        MusicTrack curr = playService.getCurrentSong();
                        if (curr != null)
                            Log.d(TAG, "player is ready with: \n" + curr.toString() + "\n");
                        else Log.d(TAG, "player is NOT ready with: \n");
                        updateMainScreen();
                        break;
                    case Constants.FUN_PLAYER_TRACK_POSITION:
                        MathTools mt = new MathTools();

                        // Position arrives in seconds. A missing extra gives -1, which is still
                        // formatted and applied.
                        int position = intent.getIntExtra("position", -1);
                        TextView textTime = (TextView) view.findViewById(R.id.player_large_text_view_time);
                        if (textTime != null) {
                            textTime.setText(mt.convertTimeToString(position * 1000));
                        }
                        TextView textDuration = (TextView) view.findViewById(R.id.player_large_text_view_duration);
                        if (textDuration != null) {
                            // Duration is refreshed on every position update, so it follows a
                            // track change without a separate message.
                            textDuration.setText(mt.convertTimeToString((int) (playService.getSongDurationInSeconds() * 1000)));
                        }
                        SeekBar songSeekBar = (SeekBar) view.findViewById(R.id.player_large_pb_song_progress);
                        if (songSeekBar != null) {
                            // Skipped while the user drags (the flag is set in
                            // onStartTrackingTouch); otherwise the thumb would jump back to the
                            // playback position under the finger. Max is set each time because the
                            // duration changes with the track.
                            if (!songSeekBar.isActivated()) {
                                songSeekBar.setMax((int) playService.getSongDurationInSeconds());
                                songSeekBar.setProgress(position);
                            }
                        }
                        updateMainScreen();
                        break;
                    case Constants.FUN_PLAYER_STOPPING:
                        updateMainScreen();
                        break;
                    case Constants.FUN_PLAYER_STARTING:
                        Log.d(TAG, "playing music");
                        updateMainScreen();
                        break;
                    case Constants.FUN_PLAYER_END_OF_SONG_REACHED:
                        Log.d(TAG, "end of song reached");
                        Toast.makeText(getContext(), "end of song reached", Toast.LENGTH_LONG).show();
                        updateMainScreen();
                        break;
                    case Constants.SPOTIFY_NETWORK_CONNECTION_CHANGED:
                        Log.d(TAG, "received update bundle");
                        updateMainScreen();
                        break;
                    case Constants.FUN_PLAYER_SONG_NOT_SUITABLE:
                        // The warning names the current track's title and stays on screen until
                        // dismissed, unlike the toasts used for other events.
                        String err_message = "Warning - audio source \""
                                + playService.getCurrentSong().getTitle() + "\"" +
                                " not suitable for the FunPlayer. ";
                        err_message += "Sampling rate too low.";
                        updateMainScreen();
                        displayErrorSnackbar(err_message);
                        break;

                }
            }
        };
    }

    /**
     * Shows an indefinite snackbar whose ok action dismisses it. The text view's line limit is
     * raised to 20 so the whole multi-part warning fits. Nothing is shown while view is null.
     */
    private void displayErrorSnackbar(String errorText) {
        if (view != null) {
            final Snackbar snack = Snackbar.make(view, errorText, Snackbar.LENGTH_INDEFINITE);
            snack.setAction("ok", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snack.dismiss();
                }
            });
            View snackView = snack.getView();
            TextView snackbarText = (TextView) snackView.findViewById(R.id.snackbar_text);
            snackbarText.setMaxLines(20);
            snack.show();
        }
    }





    /**
     * Hook from CommunicationFragment. Redraws once the service can be queried, since the isBound
     * checks ignore earlier taps and broadcasts.
     */
    @Override
    void updateMainScreenAfterBindComplete() {
        updateMainScreen();
    }


    /**
     * Bundles that are null or lack a "message" key are ignored. The one handled code only logs
     * the queried web radio station and changes no UI.
     */
    @Subscribe
    public void onMessageEvent(FunPlayerMessageEvent event) {
        Log.d(TAG,"eventbus received " + event.getBundle());
        Bundle b = event.getBundle();
        if(b==null) return;
        if (!b.containsKey("message")) return;
        int message = b.getInt("message", 0);
        switch(message) {
            case Constants.EVENTBUS_SILVER_BULLET_DECODER_QUERY_WEB_RADIO:
                MusicTrack queriedStation = b.getParcelable("current_station");
                if(queriedStation!=null)
                    Log.d(TAG,"Received query message: "+queriedStation);

                break;
        }
    }

}
