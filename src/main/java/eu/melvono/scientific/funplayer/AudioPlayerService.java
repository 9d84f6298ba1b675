/*
 * Runs music playback as an Android foreground service whose public methods mostly forward to the
 * FunMusicPlayer held in my_player, adding audio focus handling, a media notification and saving
 * of state between runs. onCreate wires up three broadcast receivers and an EventBus subscription,
 * then restores the saved equalizer gains and, when the serialized file exists, the saved playlist
 * with its selected index; onDestroy undoes this and writes playlist and index back. Commands
 * arrive by three paths: bound clients calling public methods through the binder, notification
 * buttons arriving as start intents in onStartCommand, and EventBus messages in onMessageEvent.
 * play() needs granted audio focus before the player starts, showNotification() enters the
 * foreground state each time it runs, and setToBackground() leaves it while keeping the
 * notification.
 */
package eu.melvono.scientific.funplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.spotify.sdk.android.player.Spotify;

import eu.melvono.scientific.funplayer.dsp.KaraokeTrackSelector;
import eu.melvono.scientific.funplayer.dsp.TimeStretchAlgorithmType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AudioPlayerService extends Service {

    /**
     * Obtained when the service object is constructed, before onCreate runs; every playback, DSP
     * and karaoke call in this class goes through this one instance.
     */
    private final FunMusicPlayer my_player = FunMusicPlayer.getInstance(this);

    /**
     * Built by configureBroadcastReceiver() and registered in onCreate for
     * Constants.FUNPLAYER_BROADCASTS intents, then unregistered in onDestroy.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * The same listener object is passed to requestAudioFocus and abandonAudioFocus, so the
     * abandon call matches the earlier request; it must be built before the first play().
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;
    /**
     * Lets the player react to network changes; registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mNetworkStateReceiver;

    private final String TAG = "AudioPlayerService";

    /**
     * Last token delivered over the EventBus; stays null until a SPOTIFY_TOKEN_MESSAGE arrives and
     * is returned unchanged by getSpotifyToken().
     */
    private String spotify_token;
    /**
     * File name inside the app's private files directory: onCreate reads it by full path from
     * getFilesDir() and onDestroy writes it through openFileOutput, and both resolve to that same
     * directory.
     */
    private String save_file_name = "playlist_as_file";
    /**
     * Latest stream metadata from the EventBus; while it is null, a web radio notification leaves
     * the artist field as the layout defines it.
     */
    private String icecast_metadata = null;


    /**
     * Class used to bind to the service. It returns the current instance of the service as result
     * of the onBind() method.
     */
    public class playServiceBinderMaster extends Binder {
        /**
         * Hands out the outer service object itself, so a bound client calls the public methods
         * below directly on it.
         */
        public AudioPlayerService getService() {
            // Return this instance so clients can call public methods
            return AudioPlayerService.this;
        }
    }
    /**
     * One binder per service object, returned by every onBind call.
     */
    private final IBinder playServiceBinder = new playServiceBinderMaster();


    /**
     * Used both when the channel is created on API 26 and later and when each notification is
     * built, so the two ids always match.
     */
    private final String CHANNEL_ID = "FunPlayerChannel";


    @Override
    public void onCreate() {

        super.onCreate();
        Log.d(TAG, "AudioPlayerService created");

        // The focus listener and the main receiver object must exist before they are used: the
        // receiver is registered two lines below and the listener is needed by the first play().
        configureAudioFocusOnChangeListener();
        configureBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(Constants.FUNPLAYER_BROADCASTS);
        registerReceiver(broadcastReceiver, intentFilter);

        mNetworkStateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                my_player.updateConnectivityStatusForSpotifyPlayer();
                Log.d(TAG, "Connection status changed");
            }
        };
        // The system sends this action on network changes, and each one makes the player re-check
        // connectivity for Spotify playback.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateReceiver, filter);

        // Registers a separate receiver for ACTION_AUDIO_BECOMING_NOISY that routes through this
        // service's pause(), so focus is also released and the notification redrawn.
        registerBecomingNoisyReceiver();

        // Register this class as subscribers at the EventBus service.
        EventBus.getDefault().register(this);

        // Read the preferences that have been saved.
        // Check if an equalizer setting already has been saved.
        SharedPreferences saved_settings = getSharedPreferences(Constants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        // The gains are stored as a single string under this key; when nothing was saved the
        // player keeps its default effects. The parsed list goes into a Bundle under the same key,
        // the same form adjustAudioEffects receives from EVENTBUS_AUDIO_EFFECTS_CHANGED messages.
        String equ_key = saved_settings.getString("equalizer_gain_array_log", null);
        if (equ_key != null) {
            ArrayList<Integer> saved_gains = (new AndroidUtilities()).convertStringToIntegerList(equ_key);
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList("equalizer_gain_array_log", saved_gains);
            my_player.adjustAudioEffects(bundle);
        }

        // Check if a play list file was saved
        String filepath = getApplicationContext().getFilesDir() + "/" + save_file_name;
        // A missing file is expected before any local playlist has been saved, so it is only
        // logged.
        File file_to_read = new File(filepath);
        if(!file_to_read.exists()) {
            Log.d(TAG, "Could not find file: " + filepath);
        } else {
            // Try-with-resources closes both streams even when reading throws.
            try (FileInputStream fis = new FileInputStream(filepath);
                 ObjectInputStream is = new ObjectInputStream(fis))
            {
                // readObject returns the list that onDestroy wrote; the helper rebuilds MusicTrack
                // objects from it. Any failure while reading or casting goes to the generic catch
                // below and leaves the player without a restored playlist.
                ArrayList<MusicTrack> saved_list = (new AndroidUtilities()).makeTrackListFromSerializable((ArrayList) is.readObject());

                // Index stored by onDestroy; 0 when nothing was saved, and -1 when the current
                // track was not found in the list at shutdown.
                int selected_song_idx = saved_settings.getInt("current_song_idx", 0);
                Log.d(TAG, "Selected song with index: " + selected_song_idx);

                // A null or empty restored list leaves the player untouched, so the saved index is
                // only applied together with a non-empty list.
                if (saved_list != null && saved_list.size() > 0) {
                    setPlayList(saved_list, selected_song_idx);
                }
                Log.d(TAG, "Successfully read list of files");
            }
            catch(FileNotFoundException fnf) {
                fnf.printStackTrace();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Log.d(TAG, "File didn't read");
            }
        }

    }


    /**
     * Shutdown runs in this order: pause the player, close its decoder, release focus, drop
     * receivers and the EventBus subscription, then save the playlist and the selected index.
     */
    @Override
    public void onDestroy() {

        // Shut down the Spotify service
        Spotify.destroyPlayer(this);

        super.onDestroy();

        my_player.pause();

        // Errors from closing the decoder are only logged, so the rest of the cleanup and the
        // saving below still run.
        try {
            if (my_player.getDecoder() != null) {

                my_player.getDecoder().close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        releaseAudioFocusForMyApp();

        // All three receivers were registered in onCreate; Android throws when unregistering a
        // receiver that is not registered, so this relies on onCreate having completed.
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(mNetworkStateReceiver);
        unregisterReceiver(becomingNoisyReceiver);

        // Unregister this class as subscribers at the EventBus service to turn off eventbus.
        EventBus.getDefault().unregister(this);

        // Save the current list of tracks that is played to file if it was read from disk
        List<MusicTrack> current_list = my_player.getPlaylist();
        // Only a list whose first track is local is written; for web radio or Spotify lists
        // nothing is written and the file from the last local list stays on disk.
        if (current_list != null && current_list.size() > 0 &&
                current_list.get(0).isLocalTrack()) {
            // MODE_PRIVATE replaces the earlier file content rather than appending to it.
            try (FileOutputStream fos= getApplicationContext().openFileOutput(save_file_name, Context.MODE_PRIVATE);
                 ObjectOutputStream oos= new ObjectOutputStream(fos))
            {
                // The whole list is serialized in one call, so MusicTrack and everything it holds
                // must be Serializable; otherwise the exception is caught below and nothing usable
                // is saved.
                oos.writeObject(current_list);
                Log.d(TAG, "File has been written");
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Log.d(TAG, "File didn't write");
            }
        }

        // Save the current selected song to preferences
        if (my_player.getPlaylist() != null) {
            // indexOf compares with equals, so the stored value is the position of the first track
            // equal to the current song, or -1 when none matches.
            MusicTrack currentTrack = getCurrentSong();
            int idx_of_selected_track = my_player.getPlaylist().indexOf(currentTrack);
            SharedPreferences saved_settings = getSharedPreferences(Constants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = saved_settings.edit();
            editor.putInt("current_song_idx", idx_of_selected_track);
            editor.apply();
        }

        Log.d(TAG, "AudioPlayerService destroyed");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification buttons arrive here as start intents whose action selects the command. Any
        // non-null intent, even with an unknown or missing action, returns START_STICKY; a null
        // intent goes to the default Service handling.
        if (intent != null) {

            String action = intent.getAction();

            if (action != null) {

                switch (action) {

                    case Constants.PLAYER_SERVICE_NOTIFICATION_NEXT:
                        nextSong();
                        break;

                    case Constants.PLAYER_SERVICE_NOTIFICATION_PREV:
                        previousSong();
                        break;

                    case Constants.PLAYER_SERVICE_NOTIFICATION_PLAY:
                        // One button toggles: the current playing state decides between pause()
                        // and play(), and each path redraws the notification so the icon follows
                        // the new state (play() only when focus is granted).
                        if (my_player.isPlaying()) {
                            pause();
                        } else {
                            play();
                        }
                        break;

                    case Constants.PLAYER_SERVICE_NOTIFICATION_CLOSE:
                        // Close pauses, leaves the foreground while keeping the notification, and
                        // then asks the service to stop itself.
                        pause();
                        setToBackground();
                        stopSelf();
                        break;

                    default:
                        break;
                }
            }

            return START_STICKY;
        }

        return super.onStartCommand(null, flags, startId);
    }


    /**
     * Method to return the connection to the calling class / activity.
     */
    @Override
    public IBinder onBind(Intent intent) {

        Log.d(TAG, "onBind() called");
        return playServiceBinder;
    }

    /**
     * This method deals with communication via the EventBus.
     */
    @Subscribe
    public void onMessageEvent(FunPlayerMessageEvent event){

        Log.d(TAG, "eventbus received " + event.getBundle());

        // the bundle should contain an integer to identify the signal and there are different
        // versions for all possible types of value.
        Bundle received_bundle = event.getBundle();

        // Messages without a bundle or without a "message" key are ignored; the integer under that
        // key selects the action and the other keys carry its value.
        if (received_bundle == null) {
            return;
        }

        if (!received_bundle.containsKey("message")) {
            return;
        }

        // Based on the integer value of the message, we can decide what to do
        int message_code = received_bundle.getInt("message", 0);

        switch(message_code) {

            case Constants.EVENTBUS_ICECAST_METADATA:
                // An absent metadata string becomes "", and the notification is redrawn right
                // away, which also puts the service in the foreground.
                icecast_metadata = event.getBundle().getString("icecast_metadata", "");
                Log.d(TAG, "Icecast metadata: " + icecast_metadata);
                showNotification();
                break;

            case Constants.SPOTIFY_TOKEN_MESSAGE:
                spotify_token = event.getBundle().getString("spotify_token");
                // The token is kept here for getSpotifyToken() and also handed to the player.
                my_player.setSpotifyToken(spotify_token);
                break;

            case Constants.EVENTBUS_AUDIO_EFFECTS_CHANGED:
                // To change a filter factor, we need first to pause the current song
                boolean is_playing = my_player.isPlaying();
                if (is_playing) {
                    my_player.pause();
                }
                // The 30 ms wait comes after the pause and before the effect change; the earlier
                // playing state is restored afterwards, so a paused player stays paused.
                sleepALittle(30);

                my_player.adjustAudioEffects(received_bundle);

                if (is_playing) {
                    my_player.play();
                }
                break;

            case Constants.EVENTBUS_TOGGLE_DIGITAL_FILTER:
                // Defaults to true, so a message without this flag turns the filter on.
                boolean on_was_clicked = received_bundle.getBoolean("apply_digital_filter", true);
                my_player.setApplyDigitalFilterFlag(on_was_clicked);
                break;

            default:
                break;

        }

    }


    ///////////////////////////////
    //
    // Play service methods
    //
    ///////////////////////////////


    public void setPlayList(MusicTrack new_track) {
        my_player.setPlayList(new_track);
    }


    public void setPlayList(List<MusicTrack> new_list) {
        // Starts from the first track, index 0.
        my_player.setPlayList(new_list, 0);
    }


    public void setPlayList(List<MusicTrack> new_list, int start_idx) {
        my_player.setPlayList(new_list, start_idx);
    }


    public void addToPlayList(MusicTrack track) {
        my_player.addToPlayList(track);
    }


    public void addToPlayList(List<MusicTrack> list) {
        my_player.addToPlayList(list);
    }


    public void removeFromPlaylist(int idx) {
        my_player.removeFromPlaylist(idx);
    }


    public void play() {

        // If an audio app returns false, then we cannot overlay this app
        if (requestAudioFocusForMyApp()) {

            // If we have audio focus we can ask the player to play the current song
            my_player.play();
            // Redrawing the notification is what puts the service in the foreground while playing.
            showNotification();
        }

    }


    public void pause() {

        // Pausing gives up focus so other apps can play, and setToBackground keeps the
        // notification visible while leaving the foreground state.
        my_player.pause();

        // Release the audio focus
        releaseAudioFocusForMyApp();
        releaseAudioFocusForMyApp();

        setToBackground();
    }


    public void nextSong() {
        my_player.selectNextSong();
    }


    public void previousSong() {
        my_player.selectPreviousSong();
    }


    public void selectSongWithGivenIndex(int index) {
        my_player.selectSongWithGivenIndex(index);
    }


    public void reInitializeCurrentSong() {
        my_player.reInitializeCurrentSong();
    }


    public void seek(int percent) {
        // Seek is ignored in case of a web radio stream
        if (my_player != null &&
                my_player.getCurrentSong() != null &&
                !my_player.getCurrentSong().isWebRadioTrack() &&
                !my_player.getCurrentSong().isSpotifyTrack()) {
            my_player.pause();
            sleepALittle(100);
            my_player.seek(percent);
            sleepALittle(101);
            my_player.play();
        }
    }


    public void toggleShuffleMode() {
        my_player.toggleShuffleMode();
    }


    public void changeRepeatMode() {
        my_player.changeRepeatMode();
    }


    public FunPlayerRepeatMode getRepeatMode() {
        return my_player.getRepeatMode();
    }


    public void setSpeedUpFactor(float speed_up_factor) {
        // Karaoke plays at half the rate, which time-stretched samples do not fit, so a speed
        // other than 1.0 switches it off (as turning it on sets the speed to 1.0).
        if (speed_up_factor != 1.0f) {
            // Example: setting 1.5 while karaoke is on first turns karaoke off (with its toast)
            // and then applies 1.5; setting 1.0 leaves karaoke as it is.
            setKaraokeEngineStatus(false);
        }
        my_player.setSpeedUpFactor(speed_up_factor);
    }


    public double getSpeedUpFactor() {
        return my_player.getSpeedUpFactor();
    }


    public void setTimeStretchingAlgorithm(TimeStretchAlgorithmType algorithm) {
        my_player.setTimeStretchingAlgorithm(algorithm);
    }


    public TimeStretchAlgorithmType getTimeStretchAlgorithm() {
        return my_player.getTimeStretchAlgorithm();
    }


    public void setSpectralFilterLength(int length) {
        my_player.setSpectralFilterLength(length);
    }


    public void toggleHPReturnSpectrum() {
        my_player.toggleHPReturnSpectrum();
    }


    public void toggleLinLog() {
        my_player.toggleLinLog();
    }


    public void setPitchShiftInSemitones(int pitch_shift_in_semitones) {
        my_player.setPitchShiftInSemitones(pitch_shift_in_semitones);
    }


    public int getPitchShiftInSemitones(){
        return my_player.getPitchShiftInSemitones();
    }


    public void activatePitchShiftPhaseLocking() {
        my_player.activatePitchShiftPhaseLocking();
    }


    public void deactivatePitchShiftPhaseLocking() {
        my_player.deactivatePitchShiftPhaseLocking();
    }


    public boolean isReady() {return my_player.isReady();}


    public boolean isPlaying() {
        return my_player.isPlaying();
    }


    public boolean isShuffleActive() { return my_player.isShuffleActive(); }


    public MusicTrack getCurrentSong() {
        return my_player.getCurrentSong();
    }


    public List<MusicTrack> getPlayList() {
        return my_player.getPlaylist();
    }


    public long getSongDurationInSeconds() {
        return my_player.getSongDuration();
    }


    public int getSamplingRate() {
        return my_player.getSamplingRate();
    }


    public float[] getCurrentSpectrum() { return my_player.getCurrentSpectrum(); }


    public int getNfft() { return my_player.getNfft(); }


    public String getSpotifyToken() {
        return spotify_token;
    }


    public void cancelWebRadioConnectTask() {
        my_player.cancelWebRadioConnectTask();
    }


    ///////////////////////////////
    //
    // Karaoke related methods
    //
    ///////////////////////////////


    public void setKaraokeEngineStatus(boolean activate_karaoke_engine) {

        // If the status of the karaoke engine has not changed, no further actions are required.
        if (activate_karaoke_engine == my_player.isKaraokeActivated()) {
            return;
        }

        // The status has changed, so we need to switch it on or off inside the FunMusicPlayer
        my_player.setKaraokeEngineStatus(activate_karaoke_engine);
        String message;
        // The state is read back from the player rather than taken from the argument. Turning
        // karaoke on sets the speed through the player directly, not through setSpeedUpFactor, so
        // this method is not called again.
        if (my_player.isKaraokeActivated()) {
            message = "Karaoke Engine " + "activated";

            // For the Karaoke, set time stretching to 1.0
            my_player.setSpeedUpFactor(1.0f);

        } else {
            // Both directions then reset the engine and show the toast.
            message = "Karaoke Engine " + "deactivated";
        }

        // Reset the karaoke engine
        my_player.resetKaraokeEngine();

        // Show message on the app GUI
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

    }


    public boolean isKaraokeActivated() {
        return my_player.isKaraokeActivated();
    }


    public void selectKaraokeTrack(KaraokeTrackSelector karaoke_track_selector) {
        my_player.selectKaraokeTrack(karaoke_track_selector);
    }


    public KaraokeTrackSelector getKaraokeTrackSelector() {
        return my_player.getKaraokeTrackSelector();
    }


    public void setRelativeVocalVolume(float relative_vocal_volume) {
        my_player.setRelativeVocalVolume(relative_vocal_volume);
    }


    public float getRelativeVocalVolume() {
        return my_player.getRelativeVocalVolume();
    }


    ///////////////////////////////
    //
    // Helper methods
    //
    ///////////////////////////////


    private void setToBackground() {
        // The notification is redrawn first so it shows the play icon, then after a 20 ms wait the
        // service leaves the foreground with false, which keeps the notification on screen.
        showNotification();
        sleepALittle(20);
        stopForeground(false);
        Log.d(TAG, " set to background");
    }


    private void configureBroadcastReceiver() {

        // Create anonymous BroadcastReceiver class object
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Null intents and null actions are ignored.
                if (intent != null) {

                    if (intent.getAction() != null) {

                        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

                            pause();
                            String msg_text = "Getting Noisy";
                            Toast.makeText(getApplicationContext(), msg_text, Toast.LENGTH_SHORT).show();
                        }

                        // A missing "message" extra yields -1, which matches no case and is
                        // ignored.
                        int msg_id = intent.getIntExtra("message", -1);
                        switch (msg_id) {

                            // Both the starting and the ready signal redraw the notification, so
                            // its texts and play icon follow the player's state.
                            case Constants.FUN_PLAYER_STARTING:
                                Log.d(TAG, "Received start broadcast");
                                showNotification();
                                break;

                            case Constants.FUN_PLAYER_IS_READY:
                                showNotification();
                                break;

                            case Constants.FUN_PLAYER_STOPPING:
                                Log.d(TAG, "Received stop broadcast");
                                break;

                            default:
                                break;

                        }
                    }
                }
            }
        };

    }


    private void configureAudioFocusOnChangeListener() {

        // Create the anonymous class for the audio focus listener
        mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {

                    // Gaining focus only logs; playback is not resumed.
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.d(TAG, "AUDIOFOCUS_GAIN");
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // Lost focus: pause playback
                        if (focusChange==AudioManager.AUDIOFOCUS_LOSS)
                            Log.d(TAG, "AUDIOFOCUS_LOSS");
                        else
                            Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");

                        // Both losses pause the player directly rather than through this service's
                        // pause(), so focus is not abandoned and the notification is not redrawn
                        // here. Ducking changes nothing.
                        my_player.pause();
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // Lost focus for a short time, but it's ok to keep playing
                        Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        break;
                }
            }
        };
    }


    private boolean requestAudioFocusForMyApp() {

        // Returns true only when the system grants permanent music focus; a missing AudioManager
        // or any other result counts as denied.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return false;
        }

        // Request audio focus for playback
        int result = am.requestAudioFocus(mOnAudioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(TAG, "Audio focus received");
            return true;
        }
        else {
            Log.d(TAG, "Audio focus NOT received");
            return false;
        }
    }


    void releaseAudioFocusForMyApp() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Returns silently when no AudioManager is available.
        if (am == null) return;
        am.abandonAudioFocus(mOnAudioFocusChangeListener);
        Log.d(TAG, "Audio focus released");
    }


    /**
     * Created as a field, so the object exists before onCreate registers it; when audio output
     * becomes noisy, for example when headphones are unplugged, it goes through pause(), releasing
     * focus and leaving the foreground.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pause();
        }
    };


    private void registerBecomingNoisyReceiver() {
        // register the broadcast receiver
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }


    private void showNotification() {

        // Create the styled remote views
        RemoteViews remote_views_small = new RemoteViews(getPackageName(),R.layout.notification_small);
        // The collapsed and expanded layouts are filled the same way, except the logo and album
        // name, which only the large one gets.
        RemoteViews remote_views_large = new RemoteViews(getPackageName(),R.layout.notification_large);

        // Set the logo for the big version
        remote_views_large.setImageViewResource(R.id.status_bar_album_art, R.drawable.fun_player_logo);

        // Intent that opens the main activity from the notification
        Intent activity_intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK opens MainActivity in a fresh task, clearing any
        // existing one.
        activity_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent activity_pending_intent = PendingIntent.getActivity(this, 0,
                activity_intent, 0);

        // Set the play/pause button
        if (my_player.isPlaying()) {
            remote_views_small.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause);
            remote_views_large.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause);
        } else {
            remote_views_small.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play);
            remote_views_large.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play);
        }

        // Intent sent by the next button
        Intent next_intent = new Intent(this, AudioPlayerService.class);
        next_intent.setAction(Constants.PLAYER_SERVICE_NOTIFICATION_NEXT);
        // The three service intents share request code 0 but differ by action, so the system keeps
        // them as separate PendingIntents; each tap returns through onStartCommand.
        PendingIntent next_pending_intent = PendingIntent.getService(this, 0,
                next_intent, 0);

        // Intent to do the previous track
        Intent prev_intent = new Intent(this, AudioPlayerService.class);
        prev_intent.setAction(Constants.PLAYER_SERVICE_NOTIFICATION_PREV);
        PendingIntent prev_pending_intent = PendingIntent.getService(this, 0,
                prev_intent, 0);

        // Intent to do the play/pause
        Intent play_intent = new Intent(this, AudioPlayerService.class);
        play_intent.setAction(Constants.PLAYER_SERVICE_NOTIFICATION_PLAY);
        PendingIntent play_pending_intent = PendingIntent.getService(this, 0,
                play_intent, 0);


        // Set the texts to the text fields
        MusicTrack current_song = my_player.getCurrentSong();
        // With no current song the text views keep their layout defaults.
        if (current_song != null) {

            // Regular tracks show title, artist and album; web radio shows the title and puts the
            // latest stream metadata in the artist slot.
            if (!current_song.isWebRadioTrack()) {
                remote_views_small.setTextViewText(R.id.status_bar_track_name, current_song.getTitle());
                remote_views_large.setTextViewText(R.id.status_bar_track_name, current_song.getTitle());
                remote_views_small.setTextViewText(R.id.status_bar_artist_name, current_song.getArtist());
                remote_views_large.setTextViewText(R.id.status_bar_artist_name, current_song.getArtist());
                remote_views_large.setTextViewText(R.id.status_bar_album_name, current_song.getAlbum());
            } else {
                remote_views_small.setTextViewText(R.id.status_bar_track_name, current_song.getTitle());
                remote_views_large.setTextViewText(R.id.status_bar_track_name, current_song.getTitle());
                // Show the stream metadata in place of the artist
                if (icecast_metadata != null) {
                    remote_views_small.setTextViewText(R.id.status_bar_artist_name, icecast_metadata);
                    remote_views_large.setTextViewText(R.id.status_bar_artist_name, icecast_metadata);
                }
            }
        }

        // Set the listeners
        remote_views_small.setOnClickPendingIntent(R.id.status_bar_next, next_pending_intent);
        remote_views_large.setOnClickPendingIntent(R.id.status_bar_next, next_pending_intent);
        remote_views_small.setOnClickPendingIntent(R.id.status_bar_prev, prev_pending_intent);
        remote_views_large.setOnClickPendingIntent(R.id.status_bar_prev, prev_pending_intent);
        remote_views_small.setOnClickPendingIntent(R.id.status_bar_play, play_pending_intent);
        remote_views_large.setOnClickPendingIntent(R.id.status_bar_play, play_pending_intent);

        // On API 26 and later the channel must exist before the notification is posted; creating a
        // channel again with the same id is allowed, so this runs on every call.
        createNotificationChannel();

        // NOTIFICATION_ID_AUDIO is the fixed notification id. Every later update must use it so the shown
        // notification is replaced rather than a second one added.
        startForeground(Constants.NOTIFICATION_ID_AUDIO, new NotificationCompat.Builder(this, CHANNEL_ID)
                // used as notification icon, but not shown anywhere.
                .setSmallIcon(R.drawable.ic_music_note_for_service)
                .setContentIntent(activity_pending_intent)
                .setCustomContentView(remote_views_small)
                .setCustomBigContentView(remote_views_large)
                .build());

    }


    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            // Low importance shows the notification without sound, and lights and vibration are
            // also off.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        }
    }

///////////////////////////////
//
// Basic utilities
//
///////////////////////////////

    private void sleepALittle(int sleep_time_in_ms) {
        try {
            // Blocks the calling thread for the given milliseconds; an interruption ends the wait
            // early and is logged, and the caller continues as if the full time had passed.
            Thread.sleep(sleep_time_in_ms);
        } catch (InterruptedException e) {
            Log.e(TAG, "interrupted");
        }
    }


}
