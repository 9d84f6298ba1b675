/*
 * Plays a queue of tracks through one AudioTrack, from three kinds of source: local files and web
 * radio decoded by SilverBulletDecoder, and Spotify tracks whose PCM the Spotify SDK hands over
 * through the AudioController callback. Setup runs in a fixed order: setDataSource resets the
 * position counters, preparePlayer releases the old AudioTrack and opens a decoder, the decoder's
 * READY status calls proceedAfterSettingDataSource, which builds the AudioTrack and all DSP
 * engines, and play then starts a background task. That task reads decoded frames and routes them
 * through time stretching, harmonic/percussive separation, pitch shifting, karaoke or convolution
 * before writing them out. State changes reach the rest of the app as broadcast intents carrying a
 * message id, and Icecast titles go out over EventBus. While playing, Handler runnables
 * periodically report the position, check free memory and fetch stream metadata.
 */
package eu.melvono.scientific.funplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.spotify.sdk.android.player.AudioController;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Connectivity;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;

import eu.melvono.scientific.funplayer.dsp.AudioEffect;
import eu.melvono.scientific.funplayer.dsp.ConvolutionEngine;
import eu.melvono.scientific.funplayer.dsp.DSPReturnBuffer;
import eu.melvono.scientific.funplayer.dsp.DownsamplingEngine;
import eu.melvono.scientific.funplayer.dsp.FIRFilter;
import eu.melvono.scientific.funplayer.dsp.FIRFilterType;
import eu.melvono.scientific.funplayer.dsp.KaraokeEngine;
import eu.melvono.scientific.funplayer.dsp.KaraokeTrackSelector;
import eu.melvono.scientific.funplayer.dsp.PhaseLockedPitchShiftEngine;
import eu.melvono.scientific.funplayer.dsp.PitchShiftEngine;
import eu.melvono.scientific.funplayer.dsp.SourceSeparationEngine;
import eu.melvono.scientific.funplayer.dsp.SynchroizationEngine;
import eu.melvono.scientific.funplayer.dsp.TimeShiftEngine;
import eu.melvono.scientific.funplayer.dsp.TimeStretchAlgorithmType;
import eu.melvono.scientific.funplayer.webradio.Icecast;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

/**
 * Implementing AudioController makes the Spotify SDK deliver its decoded PCM to
 * onAudioDataDelivered instead of playing it directly. Implementing decoderInterface lets
 * getInstance register the player itself as the decoder listener.
 */
public class FunMusicPlayer implements
        AudioController, Player.NotificationCallback, ConnectionStateCallback, SilverBulletDecoder.decoderInterface {

    private final static String TAG = "StaticPlayer";

    /**
     * Built eagerly during class initialisation; getInstance never creates a new object and only
     * rebinds the context and the listener.
     */
    private static final FunMusicPlayer ourInstance = new FunMusicPlayer();

    /**
     * setPlayList(List, int) stores the caller's list object itself, so later adds and removes
     * through this class also change that list.
     */
    private List<MusicTrack> playlist;
    private Player spotifyPlayer;
    /**
     * The only output device. It is null until the first createAudioTrack, then replaced on every
     * preparation, with the old one released first.
     */
    private AudioTrack at;

    /**
     * Used for broadcasts, system services, shared preferences and assets. broadcastMessage and
     * isPremium skip their work while it is null, but the service lookups do not check it.
     */
    private Context applicationContext;

    /**
     * The engines down to synchroizationEngine are rebuilt for the rate and channel count of each
     * new source, in proceedAfterSettingDataSource, or in onAudioDataDelivered for Spotify.
     * Setters only forward values to engines that already exist.
     */
    private ConvolutionEngine convolutionEngine;
    private DownsamplingEngine downsamplingEngine;
    private TimeShiftEngine timeShiftEngine;
    private PitchShiftEngine dirtyPitchShiftEngine;
    private PhaseLockedPitchShiftEngine phaseLockedPitchShiftEngine;

    /**
     * Used only by the HPSS time-stretch path, which stretches the harmonic and percussive parts
     * separately and then merges them.
     */
    private TimeShiftEngine harmonicTimeShifter;
    private TimeShiftEngine percussiveTimeShifter;
    private SourceSeparationEngine sourceSeparationEngine;
    /**
     * Merges the two stretched HPSS streams. It is reset whenever the speed, the stretch algorithm
     * or the return-signal selection changes.
     */
    private SynchroizationEngine synchroizationEngine;
    private SilverBulletDecoder decoder;
    private MusicTrack current_song;

    /**
     * After getInstance this is always the singleton itself, so each new SilverBulletDecoder
     * reports its status back to passOnDecoderStatus.
     */
    private SilverBulletDecoder.decoderInterface mListener;
    /**
     * True only while an AudioTrack matching the current source exists. Each preparation clears it
     * first, and seek, getSamplingRate and play all branch on it.
     */
    private boolean isReady = false;
    /**
     * Set by the decoder callback or by the processing loop on a negative read. onPostExecute
     * reads it to decide whether to move to the next track.
     */
    private boolean end_of_stream_reached = false;
    /**
     * Milliseconds slept before and after AudioTrack creation and before a shuffle step.
     */
    private final int delay_time = 150;
    /**
     * The processing loop stops as soon as this is true.
     */
    private boolean is_canceled;


    /**
     * Latest spectrum from the convolution engine, refreshed every tenth processed frame.
     */
    private float[] current_spectrum = null;
    private boolean shuffle_active = false;
    private FunPlayerRepeatMode repeatMode = FunPlayerRepeatMode.NONE;
    /**
     * Tracks already played in the current shuffle round, with the current one last.
     * selectPreviousSong steps back through it.
     */
    private List<MusicTrack> shuffle_history = new ArrayList<>();

    private String spotify_token;

    /**
     * Whole seconds added to the measured progress, so the reported position counts from the last
     * seek.
     */
    private int seek_offset = 0;
    /**
     * Interleaving buffer kept between frames; it only ever grows.
     */
    private short[] temp_array = null;


    /**
     * The position is accumulated from AudioTrack head-frame differences, scaled by the speed
     * factor, in getCurrentTrackPosition.
     */
    private double current_song_progress;
    private long last_at_head_position;

    /**
     * Periods in milliseconds for the position, memory and Icecast runnables.
     */
    private static final int update_interval = 500;
    private static final int update_interval_memory_check = 30000;
    private static final int update_interval_metadata_Icecast = 10000;

    /**
     * Requests automatic playback once the decoder is ready. proceedAfterSettingDataSource clears
     * it after one preparation.
     */
    private boolean start_player_after_init_successful = false;
    private TimeStretchAlgorithmType timeStretchAlgorithm = TimeStretchAlgorithmType.OLA_N_2;
    /**
     * Created only once, from the first source that becomes ready, and kept for all later songs.
     */
    private KaraokeEngine karaokeEngine = null;

    // settings for equalizer
    private ArrayList<Integer> equalizer_gain_list_dB;

    // list of audio effects
    private ArrayList<AudioEffect> audio_effect_list;

    // the digital filter switch, handed on to each new convolution engine
    private boolean apply_digital_filter = true;

    // selector for percussive (0), harmonic (1) or harmonic+percussive (2) return signal
    private int output_signal_selector = 2;

    /**
     * Exactly 1.0 means no time stretching; any other value sends frames through the time-stretch
     * path.
     */
    private float speedup_factor = 1.0F;
    private int pitch_shift_in_semitones = 0;
    private boolean karaoke_activated = false;

    /**
     * Counts Spotify buffers so the spectrum is refreshed every tenth one.
     */
    private int frame_counter = 0;

    /**
     * The instance is built in the static initializer, so this Handler takes the Looper of the
     * thread that initialises the class, and every runnable below runs on that thread.
     */
    private Handler myHandler = new Handler();
    /**
     * Posted by play() and re-posts itself every 500 ms only while the AudioTrack plays, so a
     * pause ends the cycle after one more report.
     */
    private Runnable UpdateSongPositionPeriodic = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                broadcastTrackPosition();
                if (isPlaying()) {
                    myHandler.postDelayed(this, update_interval);
                }
            }
        }
    };

    /**
     * On a low-memory signal it pauses playback and broadcasts a warning. Because pause() stops
     * the AudioTrack, the isPlaying check below then ends the 30 s cycle.
     */
    private Runnable CheckFreeMemoryPeriodic = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                ActivityManager.MemoryInfo mi = getAvailableMemory();
                if (mi == null) {
                    return;
                }
                if (mi.lowMemory) {
                    Log.e(TAG, "Running low on memory");
                    System.gc();
                    Runtime.getRuntime().gc();
                    pause();
                    broadcastMessage(Constants.FUN_PLAYER_RUNNING_OUT_OF_MEMORY);

                } else {
                    Log.d(TAG, "Memory ok");
                }
                if (isPlaying()) {
                    System.gc();
                    Runtime.getRuntime().gc();
                    myHandler.postDelayed(this, update_interval_memory_check);
                }
            }
        }
    };

    /**
     * Fetches stream metadata off the main thread every 10 s while playing, and only when the
     * current song is a web radio track. play() posts it for non-Spotify sources only.
     */
    private Runnable UpdateWebRadioMetadata = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                if (getCurrentSong().isWebRadioTrack()) {
                    new GetIcecastMetaDataTask(ourInstance).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                if (isPlaying()) {
                    myHandler.postDelayed(this, update_interval_metadata_Icecast);
                }
            }
        }
    };

    private FunMusicPlayer() {
    }

    /**
     * Each call replaces the stored context, so the most recent caller's context is used for
     * broadcasts and services.
     */
    static FunMusicPlayer getInstance(Context context) {
        ourInstance.applicationContext = context;
        ourInstance.mListener = ourInstance;
        return ourInstance;
    }


    /**
     * Out-of-range positions fall back to the first entry. For example, index 5 in a three-track
     * list or index -1 both select index 0. A null or empty list selects no source but still
     * broadcasts a queue change.
     */
    void setPlayList(List<MusicTrack> playList, int position_within_playlist) {
        playlist = playList;
        if (position_within_playlist < 0) {
            position_within_playlist = 0;
        }
        if (playlist == null) {
            position_within_playlist = 0;
        } else if (position_within_playlist >= playlist.size()) {
            position_within_playlist = 0;
        }

        if ((playlist != null) && (playlist.size() > 0)) {
            setDataSource(playlist.get(position_within_playlist));
        }

        broadcastMessage(Constants.FUN_PLAYER_PLAY_QUEUE_CHANGED);
    }

    /**
     * Replaces the queue with a single track and makes it the current source.
     */
    void setPlayList(MusicTrack new_title) {
        playlist = new ArrayList<>();
        playlist.add(new_title);
        setDataSource(playlist.get(0));
        broadcastMessage(Constants.FUN_PLAYER_PLAY_QUEUE_CHANGED);
    }

    /**
     * Adding to an empty or null queue also makes the track the current source through
     * setPlayList. Listeners then receive the queue-changed message twice, once from setPlayList
     * and once here. A non-empty queue is only appended to, and the current song stays as it is.
     */
    void addToPlayList(MusicTrack new_title) {
        if (new_title == null) {
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            setPlayList(new_title);


        } else {
            playlist.add(new_title);
        }
        broadcastMessage(Constants.FUN_PLAYER_PLAY_QUEUE_CHANGED);
    }

    /**
     * Same as the single-track version: an empty queue selects the first new track as source, and
     * a null or empty argument changes nothing.
     */
    void addToPlayList(List<MusicTrack> new_titles) {
        if (new_titles == null || new_titles.size() < 1) {
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            setPlayList(new_titles, 0);


        } else {
            playlist.addAll(new_titles);
        }
        broadcastMessage(Constants.FUN_PLAYER_PLAY_QUEUE_CHANGED);
    }

    /**
     * Neither changes the current song nor broadcasts a queue change. An index outside the list
     * makes List.remove throw.
     */
    void removeFromPlaylist(int index) {
        playlist.remove(index);
    }

    /**
     * Does nothing unless the AudioTrack is playing. Pausing it also ends the processing loop,
     * which breaks once isPlaying() is false.
     */
    void pause() {
        if (isPlaying()) {
            try {
                at.pause();
                if (isSpotifyStream() && (null != spotifyPlayer)) {
                    spotifyPlayer.pause(mOperationCallback);
                }
                // A web radio stream is closed rather than held, and clearing isReady makes the
                // next play() open the stream again through setDataSource.
                if (getCurrentSong().isWebRadioTrack()) {
                    decoder.close();
                    isReady = false;
                }
                broadcastMessage(Constants.FUN_PLAYER_STOPPING);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.d(TAG, e.toString());
            }
        }
    }

    public void play() {

        synchronized (this) {
            if (getCurrentSong() == null) {
                return;
            }
            // Does nothing without a song or while already playing. Before the first AudioTrack
            // exists, the call goes on to the decoder setup below.
            if ((at != null) && (at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
                return;
            }
            // When ready, the track resumes directly; otherwise the else branch asks for a fresh
            // setup that calls play() again.
            if (isReady) {
                if (!isSpotifyStream()) {
                    try {
                        // Reapplying the speed also resets the synchronization engine, so the HPSS
                        // merge starts from empty buffers.
                        setSpeedUpFactor(speedup_factor);
                        // The AudioTrack must be playing before the task starts, because the
                        // processing loop exits at once while isPlaying() is false.
                        at.play();
                        processLocalAudioFile();
                        broadcastMessage(Constants.FUN_PLAYER_STARTING);
                        myHandler.post(UpdateSongPositionPeriodic);
                        myHandler.post(CheckFreeMemoryPeriodic);
                        myHandler.post(UpdateWebRadioMetadata);
                        Log.d(TAG, "play successfull");
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Log.d(TAG, e.toString());
                        // If the AudioTrack is in a bad state, the source is rebuilt from scratch
                        // and no start is broadcast.
                        preparePlayer();
                    }
                } else {
                    // For Spotify only the output track is started and the SDK resumed; audio then
                    // arrives through onAudioDataDelivered, and no web radio metadata runnable is
                    // posted.
                    at.play();
                    broadcastMessage(Constants.FUN_PLAYER_STARTING);
                    myHandler.post(UpdateSongPositionPeriodic);
                    myHandler.post(CheckFreeMemoryPeriodic);
                    spotifyPlayer.resume(mOperationCallback);
                }
            } else {
                // this method will be called again once the decoder is set up
                start_player_after_init_successful = true;
                // Skips starting a second decoder setup while the current decoder is still opening
                // its source.
                if (!(decoder != null && decoder.isTryingToSetDataSource())) {
                    setDataSource(getCurrentSong());
                }

            }
        }
    }

    /**
     * Shuffle picks a random unplayed track. Otherwise the entry after the current one is chosen,
     * and nothing happens at the last entry. indexOf finds the first equal entry, and -1 when the
     * current song is not in the list, so for example -1 leads to playlist.get(0).
     */
    void selectNextSong() {
        if (playlist == null) {
            return;
        }
        if (playlist.size() <= 0) {
            return;
        }
        if (shuffle_active) {
            setDataSource(getNextRandomTitle());
        } else {
            MusicTrack current_title = getCurrentSong();
            int current_position = playlist.indexOf(current_title);
            if (current_position < playlist.size() - 1) {
                setDataSource(playlist.get(current_position + 1));
            }
        }
    }

    /**
     * In shuffle mode the second-to-last history entry becomes the source and the last entry is
     * dropped. For example, history [A, B, C] selects B and leaves [A, B]. Otherwise the previous
     * queue entry is chosen; nothing happens at index 0 or when the current song is not in the
     * list.
     */
    void selectPreviousSong() {
        if (playlist == null) {
            return;
        }
        if (playlist.size() <= 0) {
            return;
        }
        if (shuffle_active && shuffle_history.size() > 1) {
            setDataSource(shuffle_history.get(shuffle_history.size() - 2));
            shuffle_history.remove(shuffle_history.get(shuffle_history.size() - 1));
        } else {
            MusicTrack current_title = getCurrentSong();
            int current_position = playlist.indexOf(current_title);
            if (current_position > 0) {
                setDataSource(playlist.get(current_position - 1));
            }
        }
    }

    /**
     * Indices outside the queue are ignored.
     */
    void selectSongWithGivenIndex(int index) {
        if (playlist == null) {
            return;
        }
        if (playlist.size() > index && index >= 0) {
            setDataSource(playlist.get(index));
        }
    }

    /**
     * Rebuilds the current song from its start, because setDataSource resets the seek offset to 0.
     */
    void reInitializeCurrentSong() {
        setDataSource(current_song);
    }

    /**
     * Only local files that are ready can seek; Spotify and web radio requests are ignored.
     */
    void seek(int position_in_seconds) {

        if (!isReady) {
            return;
        }

        if (isSpotifyStream()) {
            return;
        }

        if (getCurrentSong().isWebRadioTrack()) {
            return;
        }
        if (at != null) {
            at.flush();
        }
        // The displayed offset is kept at least 3 s before the end and never below 0. With a 200 s
        // track, 199 gives 197 and 50 stays 50; with a 2 s track the result is 0. The decoder
        // itself receives the requested value.
        if (position_in_seconds <= decoder.getDuration() - 3) {
            seek_offset = position_in_seconds;
        } else {
            seek_offset = (int) decoder.getDuration() - 3;
        }
        if (seek_offset < 0) {
            seek_offset = 0;
        }

        decoder.seek(position_in_seconds);

        // Resets the progress base to the current head, so the reported position becomes
        // seek_offset plus the time elapsed since the seek.
        last_at_head_position = at.getPlaybackHeadPosition();
        current_song_progress = 0.0;
        if (karaokeEngine != null) {
            karaokeEngine.reset();
        }
    }

    /**
     * Only a token that differs from the stored one builds a new Spotify player. After a logout
     * the stored token is null, so any token rebuilds it.
     */
    void setSpotifyToken(String token) {
        if (!token.equals(spotify_token)) {
            spotify_token = token;
            generateSpotifyDecoder();
        }
    }

    MusicTrack getCurrentSong() {
        return current_song;
    }

    public List<MusicTrack> getPlaylist() {
        return playlist;
    }


    /**
     * False while no AudioTrack exists.
     */
    boolean isPlaying() {
        return at != null && at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }


    boolean isReady() {
        return isReady;
    }


    boolean isShuffleActive() {
        return shuffle_active;
    }

    /**
     * Leaving shuffle mode clears the history, so the next shuffle round starts with no tracks
     * excluded.
     */
    void toggleShuffleMode() {
        shuffle_active = !shuffle_active;
        if (!shuffle_active) {
            shuffle_history.clear();
        }
    }

    /**
     * Cycles NONE, then FULL_PLAY_QUEUE, then CURRENT_SONG_ONLY, then back to NONE.
     */
    void changeRepeatMode() {
        switch (repeatMode) {

            case NONE:
                repeatMode = FunPlayerRepeatMode.FULL_PLAY_QUEUE;
                break;
            case FULL_PLAY_QUEUE:
                repeatMode = FunPlayerRepeatMode.CURRENT_SONG_ONLY;
                break;
            case CURRENT_SONG_ONLY:
                repeatMode = FunPlayerRepeatMode.NONE;
                break;
            default:
                break;
        }
    }

    FunPlayerRepeatMode getRepeatMode() {
        return repeatMode;
    }


    /**
     * Engines that do not exist yet take the stored value when proceedAfterSettingDataSource
     * creates them. The synchronization reset keeps the merge from mixing samples stretched at the
     * old speed.
     */
    void setSpeedUpFactor(float new_speedup_factor) {
        speedup_factor = new_speedup_factor;
        if (timeShiftEngine != null) {
            timeShiftEngine.setSpeedUpFactor(speedup_factor);
        }
        if (percussiveTimeShifter != null) {
            percussiveTimeShifter.setSpeedUpFactor(speedup_factor);
        }
        if (harmonicTimeShifter != null) {
            harmonicTimeShifter.setSpeedUpFactor(speedup_factor);
        }
        if (synchroizationEngine != null) {
            synchroizationEngine.resetEngine();
        }
    }

    double getSpeedUpFactor() {
        return speedup_factor;
    }

    /**
     * The final call also sets the speed back to 1.0. The processing loop takes the pitch-shift
     * path only when no time stretching is active, so choosing a pitch also turns time stretching
     * off.
     */
    void setPitchShiftInSemitones(int nosemitones) {
        pitch_shift_in_semitones = nosemitones;
        if (dirtyPitchShiftEngine != null) {
            dirtyPitchShiftEngine.setPitchShiftInSemitones(pitch_shift_in_semitones);
        }
        if (phaseLockedPitchShiftEngine != null) {
            phaseLockedPitchShiftEngine.setPitchShiftInSemitones(pitch_shift_in_semitones);
        }
        setSpeedUpFactor(1.0f);  // to force an update of the buffer used

    }

    int getPitchShiftInSemitones() {
        return pitch_shift_in_semitones;
    }

    /**
     * Has an effect only once a source is ready; it acts only on the phase-locked engine.
     */
    void activatePitchShiftPhaseLocking() {
        if (phaseLockedPitchShiftEngine != null) {
            phaseLockedPitchShiftEngine.activatePhaseLocking();
        }

    }

    void deactivatePitchShiftPhaseLocking() {
        if (phaseLockedPitchShiftEngine != null) {
            phaseLockedPitchShiftEngine.deactivatePhaseLocking();
        }

    }

    /**
     * HPSS is not handed to the regular engine, which keeps its previous algorithm. The processing
     * loop checks the stored field and uses the separate harmonic and percussive shifters instead.
     */
    void setTimeStretchingAlgorithm(TimeStretchAlgorithmType myTimeStretchAlgorithm) {
        timeStretchAlgorithm = myTimeStretchAlgorithm;
        if ((timeShiftEngine != null) && (myTimeStretchAlgorithm != TimeStretchAlgorithmType.HPSS)) {
            timeShiftEngine.setAlgorithmType(timeStretchAlgorithm);
        }
        if (synchroizationEngine != null) {
            synchroizationEngine.resetEngine();
        }

    }

    TimeStretchAlgorithmType getTimeStretchAlgorithm() {
        return timeStretchAlgorithm;
    }

    /**
     * Has no effect before the first source is ready.
     */
    void setSpectralFilterLength(int filter_length) {
        if (sourceSeparationEngine != null) {
            sourceSeparationEngine.setSpectralFilterLength(filter_length);
        }
    }

    /**
     * Cycles 2, 0, 1, then back to 2; from the default 2, one call selects percussive only. In
     * modes 0 and 1 the synchronization engine receives no samples, so it is reset when combined
     * output returns.
     */
    void toggleHPReturnSpectrum() {
        output_signal_selector++;
        if (output_signal_selector > 2) {
            output_signal_selector = 0;
        }
        if (output_signal_selector == 2 && synchroizationEngine != null) {
            synchroizationEngine.resetEngine();
        }

        Log.d(TAG, "use percussive spectrum: " + output_signal_selector);
    }

    void toggleLinLog() {
        if (sourceSeparationEngine != null) {
            sourceSeparationEngine.toggleLinLog();
        }
    }


    /**
     * Returns seconds. For Spotify the SDK's milliseconds are divided with integer division, so
     * 215600 ms gives 215. Missing metadata during loading gives 0.
     */
    long getSongDuration() {
        if (!isSpotifyStream()) {
            return decoder.getDuration();
        }
        try {
            return spotifyPlayer.getMetadata().currentTrack.durationMs / 1000;
        } catch (NullPointerException e) {
            Log.d(TAG, "play time null pointer: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Returns -1 until an AudioTrack for the current source exists.
     */
    int getSamplingRate() {
        if (isReady) {
            return at.getSampleRate();
        }
        return -1;
    }

    float[] getCurrentSpectrum() {
        return current_spectrum;
    }

    int getNfft() {
        return convolutionEngine.getNFFT();
    }


    /**
     * A convolution engine for the current effects and gains, on or off as the digital filter
     * switch says.
     */
    private ConvolutionEngine createConvolutionEngine(int sampling_rate, int no_channels) {
        // The effect and gain lists given here are the ones current at creation time.
        // adjustAudioEffects and setKaraokeEngineStatus build a new engine after changing them.
        ConvolutionEngine engine = new ConvolutionEngine(sampling_rate, no_channels, audio_effect_list, equalizer_gain_list_dB);
        if (!apply_digital_filter) {
            engine.deactivate();
        }
        return engine;
    }

    /**
     * The flag is also stored, so engines created later start in the same state.
     */
    void setApplyDigitalFilterFlag(boolean state) {
        Log.d(TAG, "setting compress digital filter flag to: " + state);
        apply_digital_filter = state;
        if (state) {
            convolutionEngine.activate();
        } else {
            convolutionEngine.deactivate();
        }
    }

    /**
     * A key missing from the bundle leaves the previous list in place. When no source is ready the
     * new lists are only stored and reach the next engines built during preparation.
     */
    void adjustAudioEffects(Bundle audio_parameters) {
        ArrayList<AudioEffect> temp_audio_effect = audio_parameters.<AudioEffect>getParcelableArrayList("audio_effect_list");
        if (temp_audio_effect != null) {
            audio_effect_list = temp_audio_effect;
        }

        ArrayList<Integer> temp_equalizer_gain = audio_parameters.getIntegerArrayList("equalizer_gain_array_log");
        if (temp_equalizer_gain != null) {
            equalizer_gain_list_dB = temp_equalizer_gain;
        }

        if (isReady()) {
            // A Spotify track has no decoder: its engines take the rate and channels of its track.
            int tempSamplingRate = isSpotifyStream() ? at.getSampleRate() : decoder.getRate();
            int tempNumChannels = isSpotifyStream() ? at.getChannelCount() : decoder.getNumChannels();
            convolutionEngine = createConvolutionEngine(tempSamplingRate, tempNumChannels);
            downsamplingEngine = new DownsamplingEngine(tempSamplingRate, tempNumChannels);
        }
    }


    /**
     * Forwards to the current decoder, which must already exist.
     */
    void cancelWebRadioConnectTask() {
        decoder.cancelWebRadioConnectTask();
    }


    boolean isKaraokeActivated() {
        return karaoke_activated;
    }

    /**
     * Compares with exactly 1.0, so any other speed, however close, enables the time-stretch path.
     */
    private boolean isTimeMachineActivated() {
        return (speedup_factor != 1.0F);
    }

    /**
     * Enabling adds a low-pass FIRFilter with the parameter 10000 to the effect list. Disabling
     * discards the whole list, including effects set through adjustAudioEffects. When ready, the
     * convolution engine is rebuilt and the AudioTrack rate changes. In karaoke mode the track
     * plays at half the source rate, since the karaoke path writes downsampled samples; for
     * example, 44100 Hz becomes 22050 Hz.
     */
    void setKaraokeEngineStatus(boolean new_karaoke_state) {
        // avoid unnecessary updates
        if (new_karaoke_state == karaoke_activated) {
            return;
        }

        karaoke_activated = new_karaoke_state;
        if (karaoke_activated) {
            if (audio_effect_list == null) {
                audio_effect_list = new ArrayList<>();
            }
            audio_effect_list.add(new FIRFilter(null, FIRFilterType.LOW_PASS_FILTER, 10000, null));
        } else {
            audio_effect_list = null;
        }

        if (isReady()) {
            int tempSamplingRate = isSpotifyStream() ? at.getSampleRate() : decoder.getRate();
            int tempNumChannels = isSpotifyStream() ? at.getChannelCount() : decoder.getNumChannels();
            convolutionEngine = createConvolutionEngine(tempSamplingRate, tempNumChannels);
            if (karaoke_activated) {
                at.setPlaybackRate(tempSamplingRate / 2);
                Log.e(TAG, "setting sampling rate to: " + String.valueOf(tempSamplingRate / 2));
            } else {
                at.setPlaybackRate(tempSamplingRate);
                Log.e(TAG, "setting sampling rate to: " + String.valueOf(tempSamplingRate));
            }
        }
    }

    /**
     * The karaoke getters return VOCALS and 0.5 while no karaoke engine exists, and the setters do
     * nothing.
     */
    void selectKaraokeTrack(KaraokeTrackSelector myKaraokeTrackSelector) {
        if (karaokeEngine != null) {
            karaokeEngine.selectKaraokeTrack(myKaraokeTrackSelector);
        }
    }

    KaraokeTrackSelector getKaraokeTrackSelector() {
        if (karaokeEngine != null) {
            return karaokeEngine.getKaraokeTrackSelector();
        }
        return KaraokeTrackSelector.VOCALS;
    }

    void setRelativeVocalVolume(float my_rel_vocal_volume) {
        if (karaokeEngine != null) {
            karaokeEngine.setRelativeVocalVolume(my_rel_vocal_volume);
        }
    }

    void resetKaraokeEngine() {
        if (karaokeEngine != null) {
            karaokeEngine.reset();
        }
    }

    float getRelativeVocalVolume() {
        if (karaokeEngine != null) {
            return karaokeEngine.getRelativeVocalVolume();
        }
        return 0.5f;
    }

    /**
     * Advances the accumulator by the frames played since the last call, scaled by the speed. For
     * example, 22050 new frames at 44100 Hz and speed 1.5 add 0.75 s. Each call consumes those
     * frames, so it should have only one caller, broadcastTrackPosition. The result is rounded to
     * whole seconds and shifted by seek_offset.
     */
    private long getCurrentTrackPosition() {
        if (at != null && at.getState() != AudioTrack.STATE_UNINITIALIZED) {
            long current_at_head_position = at.getPlaybackHeadPosition();

            current_song_progress += ((double) (current_at_head_position - last_at_head_position)) / ((double) at.getSampleRate()) * ((double) speedup_factor);
            last_at_head_position = current_at_head_position;
            return Math.round(current_song_progress) + seek_offset;
        }
        return 0;
    }


    SilverBulletDecoder getDecoder() {
        return decoder;
    }

    /**
     * Resets the counters before preparing. seek_offset 0 also makes proceedAfterSettingDataSource
     * seek the new decoder to its start.
     */
    private void setDataSource(MusicTrack new_data_source) {
        current_song = new_data_source;

        seek_offset = 0;
        current_song_progress = 0.0;
        last_at_head_position = 0;

        preparePlayer();
    }

    /**
     * When moving away from Spotify, its player is paused so it stops delivering audio into
     * onAudioDataDelivered.
     */
    private void preparePlayer() {
        if (isSpotifyStream()) {
            preparePlayerSpotify();
        } else {
            if (spotifyPlayer != null) {
                spotifyPlayer.pause(mOperationCallback);
            }
            preparePlayerLocalFile();
        }
    }

    /**
     * isReady is cleared, so the next Spotify buffer builds a fresh AudioTrack and engines in
     * onAudioDataDelivered. Pending Handler runnables are dropped. A missing player is only
     * created here; an existing one is paused, the old track muted, and the new URI started at
     * position 0 after a 15 ms pause.
     */
    private void preparePlayerSpotify() {
        synchronized (this) {
            isReady = false;
            myHandler.removeCallbacksAndMessages(null);
            if (spotifyPlayer == null) {
                generateSpotifyDecoder();
            } else { // player is already set up
                spotifyPlayer.pause(mOperationCallback);
                try {
                    if (at != null) {
                        // Muting silences the old track until onAudioDataDelivered replaces it;
                        // createAudioTrack sets the new one to full volume.
                        at.setVolume(0.0f);
                    }

                } catch (NullPointerException e) {
                    Log.e(TAG, "null pointer: " + e.getMessage());
                } catch (IllegalStateException e) {
                    Log.e(TAG, "illegal state: " + e.getMessage());
                }
                try {
                    Thread.sleep(15);
                    spotifyPlayer.playUri(mOperationCallback, current_song.getTrackURI(), 0, 0);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }


            }
        }
    }

    /**
     * Tears down the old output and opens a new decoder for the current song. When the decoder is
     * ready it reports READY to passOnDecoderStatus, which continues the setup.
     */
    private void preparePlayerLocalFile() {
        synchronized (this) {
            isReady = false;
            if (at != null) {

                // A track that was still playing, such as one that just reached its end, requests
                // automatic playback of the new source.
                if (at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    start_player_after_init_successful = true;
                }
                if (at.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    at.stop();
                    broadcastMessage(Constants.FUN_PLAYER_STOPPING);
                }
                try {
                    at.flush();
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
                at.release();
                isReady = false;
            }

            // Stops the periodic runnables; play() posts them again.
            myHandler.removeCallbacksAndMessages(null);

            if (current_song != null) {
                // Web radio always plays at normal speed.
                if (current_song.isWebRadioTrack()) {
                    speedup_factor = 1.0F;
                }

                if (decoder != null) {
                    decoder.close();
                }
                // With no current song, no decoder is created and the player stays not ready.
                decoder = new SilverBulletDecoder(current_song, mListener);
            }
        }
    }

    private void proceedAfterSettingDataSource() {
        synchronized (this) {
            // Streams that fail to open or run below 22050 Hz are rejected. If playback was
            // requested, the player moves on and play() requests the start of the next song,
            // which is kept. At the last playlist entry selectNextSong selects nothing, so play()
            // re-enters with the same song once.
            if (!decoder.initSuccess() || decoder.getRate() < Constants.MINIMUM_SAMPLING_RATE) {
                Log.d(TAG, "audio file not suitable for therapy " + current_song);
                broadcastMessage(Constants.FUN_PLAYER_SONG_NOT_SUITABLE);
                if (start_player_after_init_successful) {
                    MusicTrack unsuitable_song = current_song;
                    selectNextSong();
                    play();
                    if (current_song != unsuitable_song) {
                        return;
                    }
                }
            } else {

                // The seek restores a position kept in seek_offset; after setDataSource this is 0.
                int tempSamplingRate = decoder.getRate();
                int tempNumChannels = decoder.getNumChannels();
                decoder.seek(seek_offset);

                // In karaoke mode the AudioTrack runs at half the decoder rate, matching the
                // downsampled karaoke output; for example, 48000 Hz gives 24000 Hz.
                if (karaoke_activated) {
                    isReady = createAudioTrack(tempSamplingRate / 2, tempNumChannels);
                } else {
                    isReady = createAudioTrack(tempSamplingRate, tempNumChannels);
                }

                if (isReady) {
                    // The engines are rebuilt with the current settings. The harmonic shifter
                    // always uses the phase-locked vocoder and the percussive one always uses OLA,
                    // whatever algorithm was chosen.
                    convolutionEngine = createConvolutionEngine(tempSamplingRate, tempNumChannels);
                    downsamplingEngine = new DownsamplingEngine(tempSamplingRate, tempNumChannels);
                    timeShiftEngine = new TimeShiftEngine(tempSamplingRate, tempNumChannels, speedup_factor);
                    timeShiftEngine.setAutoSelect(true);
                    timeShiftEngine.setAlgorithmType(timeStretchAlgorithm);
                    dirtyPitchShiftEngine = new PitchShiftEngine(tempNumChannels, pitch_shift_in_semitones);
                    phaseLockedPitchShiftEngine = new PhaseLockedPitchShiftEngine(tempNumChannels, pitch_shift_in_semitones);

                    harmonicTimeShifter = new TimeShiftEngine(tempSamplingRate, tempNumChannels, speedup_factor);
                    harmonicTimeShifter.setAutoSelect(true);
                    harmonicTimeShifter.setAlgorithmType(TimeStretchAlgorithmType.VOCODER_PHASE_LOCKED_N_4);
                    percussiveTimeShifter = new TimeShiftEngine(tempSamplingRate, tempNumChannels, speedup_factor);
                    percussiveTimeShifter.setAutoSelect(true);
                    percussiveTimeShifter.setAlgorithmType(TimeStretchAlgorithmType.OLA_N_2);

                    sourceSeparationEngine = new SourceSeparationEngine(tempSamplingRate, tempNumChannels);
                    synchroizationEngine = new SynchroizationEngine(tempNumChannels);
                    if (karaokeEngine == null) {
                        // Only the first prepared source sets the karaoke engine's rate, which is
                        // half that source's rate; later songs keep it.
                        karaokeEngine = new KaraokeEngine(applicationContext.getAssets(), tempSamplingRate / 2);
                    }

                    // Web radio starts even without a pending start request.
                    if (start_player_after_init_successful || current_song.isWebRadioTrack()) {
                        play();
                    }
                }
            }

            // Cleared on every other path, so a pending auto-start applies to one preparation
            // only.
            start_player_after_init_successful = false;
        }
    }

    /**
     * Interleaves planar channels using the AudioTrack's channel count. For example, stereo frames
     * L0 L1 L2 and R0 R1 R2 are written as L0 R0 L1 R1 L2 R2. In streaming mode the write blocks
     * until the data fits, which paces the processing loop to the playback rate.
     */
    private void addSamples(short[][] pcms) {
        if (pcms != null && at != null) {

            int no_samples = pcms[0].length;
            int no_channels = at.getChannelCount();

            if (temp_array == null || temp_array.length < no_samples * no_channels) {
                temp_array = new short[no_samples * no_channels];
            }

            // interleave the channels
            for (int i = 0; i < no_samples; i++) {
                if (no_channels == 1) {
                    temp_array[i] = pcms[0][i];
                }
                if (no_channels == 2) {
                    temp_array[2 * i] = pcms[0][i];
                    temp_array[2 * i + 1] = pcms[1][i];
                }
            }
            at.write(temp_array, 0, no_samples * no_channels);
        }
    }

    /**
     * Writes the buffer's interleaved samples. An empty buffer, for example while a time stretcher
     * is still filling its window, writes nothing.
     */
    private void addSamples(DSPReturnBuffer pcms) {
        if (pcms == null) {
            return;
        }
        int no_entries = pcms.getNumberOfEntriesPerChannel() * pcms.getNumberOfChannels();
        if (no_entries > 0) {
            at.write(pcms.getAllChannelsAsShort(), 0, no_entries);
        }
    }


    /**
     * THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks rather than in the
     * serial queue.
     */
    private void processLocalAudioFile() {

        Log.d(TAG, "processing source file - cancel status is " + is_canceled);

        new ProcessLocalAudioFileTask(ourInstance).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Only READY continues the setup; every other status is ignored here.
     */
    @Override
    public void passOnDecoderStatus(SilverBulletDecoder.DecoderStatus decoderStatus) {
        switch (decoderStatus) {
            case READY:
                proceedAfterSettingDataSource();
                break;
        }
    }


    /**
     * The flag ends the processing loop, and onPostExecute then chooses the next track.
     */
    @Override
    public void notifyEndOfStreamReached() {
        end_of_stream_reached = true;
    }

    /**
     * The buffer holds delay_ms * rate * 2 bytes; at 44100 Hz that is 3 * 44100 * 2 = 264600
     * bytes. Returns false if creation throws or if the new track is not in the stopped state. On
     * success it broadcasts FUN_PLAYER_IS_READY.
     */
    private boolean createAudioTrack(int sampling_rate, int no_channels) {

        synchronized (this) {

            int bytes_per_sample = 2;
            int delay_ms = 3;

            int channelConfiguration = (no_channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int my_buffer_size_in_bytes = (delay_ms * sampling_rate * bytes_per_sample);
            float volume = AudioTrack.getMaxVolume();

            try {

                Thread.sleep(delay_time);
                at = new AudioTrack(AudioManager.STREAM_MUSIC, sampling_rate,
                        channelConfiguration, AudioFormat.ENCODING_PCM_16BIT,
                        my_buffer_size_in_bytes, AudioTrack.MODE_STREAM);

                Thread.sleep(delay_time);
                at.setVolume(volume);
                if (at.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    return false;
                }
                Log.d(TAG, "Audio player is ready");
                broadcastMessage(Constants.FUN_PLAYER_IS_READY);
                return true;

            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
            return false;
        }
    }

    /**
     * Runs on the main thread from onPostExecute, or from onAudioDataDelivered when Spotify
     * delivers an empty buffer. For local files the AudioTrack is still in the playing state here,
     * so preparePlayerLocalFile sets the start flag and the next source starts by itself.
     */
    private void endOfStreamReached() {
        broadcastMessage(Constants.FUN_PLAYER_END_OF_SONG_REACHED);
        MusicTrack current_title = getCurrentSong();
        int current_position = playlist.indexOf(current_title);
        if (repeatMode == FunPlayerRepeatMode.CURRENT_SONG_ONLY) {
            setDataSource(current_title);
        } else if (!shuffle_active) {
            // In order mode the next entry follows after 300 ms. At the last entry, for example
            // index 2 of 3, FULL_PLAY_QUEUE restarts at index 0 and NONE pauses.
            if (current_position < playlist.size() - 1) {
                try {
                    Thread.sleep(300);
                    selectNextSong();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (repeatMode == FunPlayerRepeatMode.FULL_PLAY_QUEUE) {
                    setDataSource(playlist.get(0));
                } else {
                    pause();
                    // Clearing isReady makes the next play() set the source up again: the
                    // decoder of a local file is closed at its end.
                    isReady = false;
                }
            }
        } else {
            // In shuffle mode a random unplayed track follows whatever the repeat setting, except
            // for CURRENT_SONG_ONLY, which is handled above.
            try {
                Thread.sleep(delay_time);
                setDataSource(getNextRandomTitle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the premium flag from the app's private preferences. When it is false, it also posts a
     * message so the upgrade handler queries again. Without a context it returns false without
     * posting.
     */
    private boolean isPremium() {
        if (applicationContext != null) {
            SharedPreferences settings = applicationContext.getSharedPreferences("eu.melvono.scientific.funplayer.sharedprefs", Context.MODE_PRIVATE);
            boolean app_is_premium = settings.getBoolean("app_is_premium", false);

            // if the app is NOT premium, the upgrade handler is asked to query again
            if (!app_is_premium) {
                Bundle message = new Bundle();
                message.putInt("message", 11781);
                EventBus.getDefault().post(new FunPlayerMessageEvent(message));
                Log.d(TAG, "Triggered new query for upgrade handler");
            }

            return app_is_premium;
        }
        return false;
    }

    /**
     * The current song is added to the history. Once the history covers every queue entry it is
     * cleared, and the pick then draws from the whole list, the current song included. For
     * example, with [A, B, C], history [A, B] and current C, adding C completes the round, so any
     * of the three may follow. The loop ends because at least one entry is always missing from the
     * history.
     */
    private MusicTrack getNextRandomTitle() {
        if (playlist == null || playlist.size() == 0) {
            return null;
        }
        if (!shuffle_history.contains(getCurrentSong())) {
            shuffle_history.add(getCurrentSong());
        }
        if (shuffle_history.containsAll(playlist)) {
            shuffle_history.clear();
        }
        Random r = new Random();
        int rand_int;
        do {
            rand_int = r.nextInt(playlist.size());
        } while (shuffle_history.contains(playlist.get(rand_int)));
        shuffle_history.add(playlist.get(rand_int));
        return playlist.get(rand_int);
    }

    /**
     * Sent as a broadcast with the action FUNPLAYER_BROADCASTS and the id in the int extra
     * "message"; without a context nothing is sent.
     */
    private void broadcastMessage(int bundle_id) {
        if (applicationContext != null) {
            Intent intent = new Intent(Constants.FUNPLAYER_BROADCASTS);
            intent.putExtra("message", bundle_id);
            Log.d(TAG, "broadcasting bundle: " + bundle_id);
            applicationContext.sendBroadcast(intent);
        }
    }

    /**
     * The "position" extra is in whole seconds. Calling this also advances the position
     * accumulator.
     */
    private void broadcastTrackPosition() {
        if (applicationContext != null) {
            Intent intent = new Intent(Constants.FUNPLAYER_BROADCASTS);
            intent.putExtra("message", Constants.FUN_PLAYER_TRACK_POSITION);
            intent.putExtra("position", (int) getCurrentTrackPosition());
            applicationContext.sendBroadcast(intent);
        }
    }

    /**
     * A null current song counts as a non-Spotify source.
     */
    private boolean isSpotifyStream() {
        if (current_song != null) {
            return current_song.isSpotifyTrack();
        }
        return false;
    }

    /**
     * Returns null when the activity service is unavailable; the memory runnable then skips its
     * check and does not reschedule.
     */
    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi;
    }

    /**
     * Holds the player through a weak reference and returns an empty string when it has been
     * collected.
     */
    private static class GetIcecastMetaDataTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<FunMusicPlayer> weakPlayer;

        GetIcecastMetaDataTask(FunMusicPlayer instance) {
            weakPlayer = new WeakReference<>(instance);
        }

        @Override
        protected String doInBackground(Void... unused) {
            if (weakPlayer.get() == null) {
                return "";
            }
            String metadataString = null;
            try {
                // Any failure, including a missing StreamTitle entry, is caught and leaves the
                // result null.
                Map<String, String> metadata = Icecast.getMetadata(new URL(weakPlayer.get().getCurrentSong().getTrackURI()));
                if (metadata != null) {
                    metadataString = metadata.get("StreamTitle").trim();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return (metadataString);
        }

        @Override
        protected void onPostExecute(String metadataString) {
            super.onPostExecute(metadataString);
            // Null or empty titles become the label "Web Radio Station".
            if (metadataString == null || metadataString.length() == 0) {
                metadataString = "Web Radio Station";
            }

            Bundle message = new Bundle();
            message.putInt("message", Constants.EVENTBUS_ICECAST_METADATA);
            message.putString("icecast_metadata", metadataString);

            EventBus.getDefault().post(new FunPlayerMessageEvent(message));
        }
    }

    /**
     * Reads decoder frames in the background until the stream ends, the player is cancelled or the
     * AudioTrack stops playing. For each frame it reads the current settings and picks one path:
     * time stretching (regular or HPSS) followed by convolution, karaoke downsampling, pitch
     * shifting followed by convolution, or convolution alone. Settings changed during playback
     * therefore take effect from the next frame.
     */
    private static class ProcessLocalAudioFileTask
            extends AsyncTask<Void, float[], Void> {
        private final WeakReference<FunMusicPlayer> weakPlayer;

        ProcessLocalAudioFileTask(FunMusicPlayer player) {
            weakPlayer = new WeakReference<>(player);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // One reusable buffer of 100000 shorts; readFrame returns how many entries it filled.
            short[] pcm = new short[100000];
            int samples_read;
            short[][] amplified_pcm;
            float[][] karaoke_pcm;

            int counter = 0;

            FunMusicPlayer player = weakPlayer.get();

            if (player == null) {
                return null;
            }
            if (player.decoder.initSuccess()) {

                player.end_of_stream_reached = false;
                Log.d(TAG, "decoder says: " + player.decoder.initSuccess());

                // check here to see if the AudioTrack is playing a sound
                if (player.at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {

                    Log.d(TAG, "AudioTrack is playing");
                    Log.d(TAG, "is_canceled: " + player.is_canceled);
                } else {
                    Log.d(TAG, "ERROR - AudioTrack NOT playing");
                }

                try {


                    // A pause ends the loop; the next play() starts a new task.
                    while (!player.end_of_stream_reached && !player.is_canceled) {

                        if (!player.isPlaying()) {
                            break;
                        }
                        samples_read = player.decoder.readFrame(pcm);
                        // A negative read ends only local tracks; for web radio the loop keeps
                        // reading.
                        if (samples_read < 0) {
                            if (player.getCurrentSong().isLocalTrack()) {
                                Log.e(TAG, "Received " + samples_read + " samples - end of stream");
                                player.end_of_stream_reached = true;
                            }
                        } else {
                            if (player.isTimeMachineActivated()) {
                                DSPReturnBuffer return_buffer;
                                // Separation splits each frame into harmonic and percussive parts,
                                // and each is stretched with its own fixed algorithm.
                                if (player.timeStretchAlgorithm == TimeStretchAlgorithmType.HPSS) {
                                    // time stretch percussive and harmonic spectrum separately
                                    player.sourceSeparationEngine.applySourceSeparation(samples_read, pcm);
                                    DSPReturnBuffer harmonic_part = player.sourceSeparationEngine.getHarmonicSignal();
                                    DSPReturnBuffer percussive_part = player.sourceSeparationEngine.getPercussiveSignal();
                                    DSPReturnBuffer harmonic_part_stretched;
                                    DSPReturnBuffer percussive_part_stretched;
                                    harmonic_part_stretched = player.harmonicTimeShifter.applyFilter(harmonic_part);
                                    percussive_part_stretched = player.percussiveTimeShifter.applyFilter(percussive_part);

                                    // Selector 0 plays the percussive part, 1 the harmonic part,
                                    // and any other value plays the merged output of the
                                    // synchronization engine.
                                    switch (player.output_signal_selector) {
                                        // percussive
                                        case 0:
                                            return_buffer = percussive_part_stretched;
                                            break;
                                        // harmonic
                                        case 1:
                                            return_buffer = harmonic_part_stretched;
                                            break;
                                        // harmonic+percussive
                                        default:
                                            player.synchroizationEngine.addSamplesToHarmonicChannel(harmonic_part_stretched);
                                            player.synchroizationEngine.addSamplesToPercussiveChannel(percussive_part_stretched);
                                            return_buffer = player.synchroizationEngine.getCombinedSamples();
                                            break;
                                    }

                                } else {
                                    // regular time stretch processing
                                    return_buffer = player.timeShiftEngine.applyFilter(samples_read, pcm);
                                }
                                // Every time-stretched frame passes through the convolution filter
                                // before it is written.
                                player.addSamples(player.convolutionEngine.applyFilter(return_buffer));
                            } else {
                                if (player.karaoke_activated) {
                                    // The karaoke path writes the karaoke engine's output
                                    // directly, without the convolution engine, at the halved
                                    // AudioTrack rate.
                                    karaoke_pcm = player.downsamplingEngine.applyFilterForACapella(samples_read, pcm);

                                    player.karaokeEngine.storeInputSamplesInBuffer(karaoke_pcm);
                                    player.addSamples(player.karaokeEngine.getOutputBufferAsShort());

                                } else if (player.pitch_shift_in_semitones != 0) {
                                    // Pitch shifting is reached only at speed 1.0 and uses the
                                    // phase-locked engine.
                                    player.addSamples(player.convolutionEngine.applyFilter(player.phaseLockedPitchShiftEngine.applyFilter(samples_read, pcm)));
                                } else {
                                    amplified_pcm = player.convolutionEngine.applyFilter(samples_read, pcm);
                                    player.addSamples(amplified_pcm);

                                }
                            }


                            counter++;

                            // Every tenth frame's spectrum is published, and onProgressUpdate
                            // stores it on the main thread.
                            if (counter % 10 == 0) {
                                publishProgress(player.convolutionEngine.getCurrentSpectrum());
                            }
                        }

                    }
                    // The decoder is closed at the end; the next preparation opens a new one.
                    if (player.end_of_stream_reached) {
                        player.decoder.close();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "mpeg decoder exception: " + e.toString());
                    player.pause();
                    player.isReady = false;
                }
            }

            return null;
        }

        /**
         * Runs on the main thread. After a 100 ms pause, endOfStreamReached picks the next source
         * according to the repeat and shuffle settings.
         */
        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            FunMusicPlayer player = weakPlayer.get();
            boolean end_of_stream_reached = player.end_of_stream_reached;
            Log.d(TAG, "source file end of stream reached: " + end_of_stream_reached);
            if (end_of_stream_reached) {
                try {
                    Thread.sleep(100);
                    player.endOfStreamReached();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Interrupt exception: " + e.toString());
                }
            }
        }

        @Override
        protected void onProgressUpdate(float[]... progress) {
            super.onProgressUpdate(progress);
            FunMusicPlayer player = weakPlayer.get();
            player.current_spectrum = progress[0];
        }

    }

    /**
     * Spotify operation results are only logged.
     */
    private final Player.OperationCallback mOperationCallback = new Player.OperationCallback() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "OK!");
        }

        @Override
        public void onError(com.spotify.sdk.android.player.Error error) {
            Log.d(TAG, "ERROR:" + error);
        }
    };

    /**
     * Passing this class as the audio controller routes Spotify's PCM into onAudioDataDelivered.
     * Once the player is ready, the callback stores it, sets connectivity, registers both callback
     * interfaces and logs in with the stored token. An initialisation error is only logged, and
     * spotifyPlayer stays as it was.
     */
    private void generateSpotifyDecoder() {

        Config cfg = new Config(applicationContext, spotify_token, Constants.SPOTIFY_CLIENT_ID);
        SpotifyPlayer.Builder builder = new SpotifyPlayer.Builder(cfg);
        builder.setAudioController(this);

        Spotify.getPlayer(builder, this, new SpotifyPlayer.InitializationObserver() {
            @Override
            public void onInitialized(SpotifyPlayer spotifyPlayer) {
                Log.d(TAG, "------ player initialized ------------");
                FunMusicPlayer.this.spotifyPlayer = spotifyPlayer;
                FunMusicPlayer.this.spotifyPlayer.setConnectivityStatus(mOperationCallback, getNetworkConnectivity());
                FunMusicPlayer.this.spotifyPlayer.addConnectionStateCallback(FunMusicPlayer.this);
                FunMusicPlayer.this.spotifyPlayer.addNotificationCallback(FunMusicPlayer.this);
                Log.d(TAG, "player login success: " + FunMusicPlayer.this.spotifyPlayer.login(spotify_token) + ", with connection status: " + getNetworkConnectivity());
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, "Could not initialize player: " + throwable.getMessage());
            }
        });
    }

    /**
     * Has no effect until a Spotify player exists.
     */
    void updateConnectivityStatusForSpotifyPlayer() {
        if (spotifyPlayer != null) {
            spotifyPlayer.setConnectivityStatus(mOperationCallback, getNetworkConnectivity());
            Log.d(TAG, "spotify player connvectivity status set to " + getNetworkConnectivity());
        }
    }


    /**
     * Maps the active network type to Spotify's connectivity; no service or no connected network
     * gives OFFLINE.
     */
    private Connectivity getNetworkConnectivity() {

        ConnectivityManager cm =
                (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return Connectivity.OFFLINE;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return Connectivity.fromNetworkType(activeNetwork.getType());
        } else {
            return Connectivity.OFFLINE;
        }
    }

    /**
     * The AudioController lifecycle callbacks do nothing. The AudioTrack is driven by play, pause
     * and onAudioDataDelivered instead.
     */
    @Override
    public void start() {

    }

    @Override
    public void stop() {
    }

    @Override
    public void onAudioFlush() {
    }

    @Override
    public void onAudioPaused() {
    }

    @Override
    public void onAudioResumed() {
    }

    /**
     * Returns how many samples of the buffer were consumed. The first buffer after a preparation,
     * while not ready, rebuilds the AudioTrack and the Spotify engines for the delivered rate and
     * channel count, starts playback and reports length * 10 without writing those samples.
     */
    @Override
    public int onAudioDataDelivered(short[] pcm, int length, int sample_rate, int no_channels) {

        if (!isReady) {
            int previous_play_state = -1;
            if (at != null) {
                previous_play_state = at.getPlayState();
                try {
                    at.flush();


                } catch (IllegalStateException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }

                at.release();
            }
            isReady = createAudioTrack(sample_rate, no_channels);
            convolutionEngine = createConvolutionEngine(sample_rate, no_channels);
            timeShiftEngine = new TimeShiftEngine(sample_rate, no_channels, speedup_factor);
            timeShiftEngine.setAutoSelect(true);
            frame_counter = 0;

            // play() runs in both cases; only a track that was not playing before gets an extra
            // ready broadcast.
            if (previous_play_state != AudioTrack.PLAYSTATE_PLAYING) {
                broadcastMessage(Constants.FUN_PLAYER_IS_READY);
                play();
            } else {
                play();
            }

            return length * 10;
        }

        // An empty buffer counts as the end of the song.
        if (length == 0) {
            endOfStreamReached();
        }
        // Spotify audio is time-stretched and filtered only. Buffers are consumed only while the
        // AudioTrack plays a Spotify track, so during a pause the SDK keeps them.
        if (at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && getCurrentSong().isSpotifyTrack()) {
            DSPReturnBuffer my_buffer = timeShiftEngine.applyFilter(length, pcm);
            addSamples(convolutionEngine.applyFilter(my_buffer));
            frame_counter++;
            if (frame_counter % 10 == 0) {
                current_spectrum = convolutionEngine.getCurrentSpectrum();
            }
            return length;
        }


        return 0; // return 0 to indicate that the buffer was not consumed
    }

    /**
     * Connection and playback notifications are only logged, except for logout, which also clears
     * the token.
     */
    @Override
    public void onLoggedIn() {
        Log.d(TAG, "User logged in");

    }

    @Override
    public void onLoggedOut() {
        Log.d(TAG, "User logged out");
        spotify_token = null;
    }

    @Override
    public void onLoginFailed(int i) {
        Log.d(TAG, "Login failed");

    }

    @Override
    public void onTemporaryError() {
        Log.d(TAG, "Temporary error occurred");

    }

    @Override
    public void onConnectionMessage(String s) {
        Log.d(TAG, "Received connection bundle: " + s);

    }

    @Override
    public void onPlaybackEvent(PlayerEvent playerEvent) {
        Log.d(TAG, "Playback event: " + playerEvent.toString());
    }

    @Override
    public void onPlaybackError(com.spotify.sdk.android.player.Error error) {
        Log.d(TAG, "Received error: " + error);
    }


}
