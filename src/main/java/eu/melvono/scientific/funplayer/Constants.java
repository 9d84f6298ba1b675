/*
 * Collects the app's shared fixed values in one class that cannot be instantiated. It holds
 * integer codes for player messages, activity requests and event-bus events, and string keys for
 * alert dialogs, broadcasts, shared preferences and notification actions. It also holds numeric
 * limits for buffers, searches and lists. CustomAlertDialog switches on the ALERT_DIALOG_ strings,
 * and DateGenerator formats with DATE_FORMAT. MUSIC_ROOT_PATH is the only field whose value comes
 * from a method call, made when the class is first loaded.
 */
package eu.melvono.scientific.funplayer;

import android.os.Environment;

public final class Constants {
    // message codes
    public static final int FUN_PLAYER_IS_READY = 97;
    /**
     * The int codes in the message, request, Spotify, event-bus, notification and permission
     * groups all have distinct values, so a new code should take an unused number if it is to be
     * told apart from the rest.
     */
    public static final int FUN_PLAYER_SONG_NOT_SUITABLE = 99;
    public static final int FUN_PLAYER_END_OF_SONG_REACHED = 101;
    public static final int FUN_PLAYER_STARTING = 103;
    public static final int FUN_PLAYER_STOPPING = 107;
    public static final int FUN_PLAYER_TRACK_POSITION = 109;
    public static final int FUN_PLAYER_PLAY_QUEUE_CHANGED = 111;
    public static final int FUN_PLAYER_RUNNING_OUT_OF_MEMORY = 112;

    // Request codes
    public static final int ARTIST_FRAGMENT_SELECTED_ARTIST = 113;
    public static final int ALBUM_FRAGMENT_SELECTED_ALBUM = 117;
    public static final int PLAYLIST_FRAGMENT_SELECTED_PLAYLIST = 119;
    public static final int PLAYLIST_MODIFIED = 121;

    // Broadcast name
    public static final String FUNPLAYER_BROADCASTS = "eu.melvono.scientific.funplayer";

    // alert dialog types
    public static final String ALERT_DIALOG_BUY = "alert_dialog_buy";
    /**
     * These strings are case labels in CustomAlertDialog.generateDialog, so they must stay
     * compile-time constants with distinct values; a duplicate would stop that switch from
     * compiling.
     */
    public static final String ALERT_DIALOG_FIRST_LAUNCH = "alert_dialog_first_launch";
    public static final String ALERT_DIALOG_ABOUT = "alert_dialog_about";
    public static final String ALERT_DIALOG_OUT_OF_MEMORY = "alert_dialog_out_of_memory";
    public static final String ALERT_DIALOG_PURCHASE_SUCCESSFUL = "alert_dialog_purchase_successful";
    public static final String ALERT_DIALOG_RATE_ME_BITCH = "alert_dialog_rate_me_bitch";
    public static final String ALERT_DIALOG_WRONG_SPOTIFY_LICENSE = "alert_dialog_spotify_license";


    public static final int SPOTIFY_SEARCH_QUERY = 9337;
    public static final int SPOTIFY_ITEMS_PER_QUERY = 50;
    public static final int SPOTIFY_MAX_NUMBER_OF_QUERY_ELEMENTS = 200;
    public static final int SPOTIFY_QUERY_MORE_THRESHOLD = 20;
    public static final String SPOTIFY_DEFAULT_SEARCH = "m";
    public static final int SPOTIFY_TOKEN_MESSAGE = 9343;
    public static final int SPOTIFY_REQUEST_NEW_TOKEN = 9345;
    public static final int SPOTIFY_FRAGMENT_PLAYLIST_SELECTED = 9339;
    public static final int SPOTIFY_NETWORK_CONNECTION_CHANGED = 9351;

    public static final int EVENTBUS_WEB_RADIO_SEARCH_QUERY = 10337;
    public static final int EVENTBUS_ICECAST_METADATA = 11377;
    public static final int EVENTBUS_SILVER_BULLET_DECODER_ERROR_MESSAGE = 11577;
    public static final int EVENTBUS_SILVER_BULLET_DECODER_QUERY_WEB_RADIO = 11579;
    public static final int EVENTBUS_UPGRADE_HANDLER_QUERY_FINISHED = 11777;
    public static final int EVENTBUS_UPGRADE_HANDLER_PURCHASE_SUCCESSFUL = 11779;
    public static final int EVENTBUS_UPGRADE_HANDLER_TRIGGER_QUERY = 11781;
    public static final int EVENTBUS_TOGGLE_DIGITAL_FILTER = 11785;
    public static final int EVENTBUS_AUDIO_EFFECTS_CHANGED = 13001;

    public static final int NOTIFICATION_ID_AUDIO = 16539;

    public static final int MAX_NUMBER_OF_BUFFER_ENTRIES = 40000;
    public static final int MINIMUM_SAMPLING_RATE = 22050;
    public static final int NOTCHED_MUSIC_PLAYER_MAX_NUMBER_OF_TRACKS_TO_ADD = 300;
    public static final String SHARED_PREFS_NAME = "eu.melvono.scientific.funplayer.sharedprefs";
    public static final String PREMIUM_LICENSE = "premium_status";
    public static final String DUMMY_LICENSE = "android.test.purchased";
    public static final int RATE_ME_POPUP_INTERVAL = 13;
    /**
     * DateGenerator builds its SimpleDateFormat from this pattern, but getAllDaysOfMonth assembles
     * the same year-month-day shape by hand, so changing the pattern does not change that method's
     * output.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Resolved through Environment once, at class initialization, so it keeps the Music directory
     * path as it was at that moment.
     */
    public static final String MUSIC_ROOT_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    public static final String SPOTIFY_CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    public static final int PLAY_PURCHASE_REQUEST_CODE = 61;
    public static final String ADMOB_ID = "YOUR_ADMOB_APP_ID";
    public static final int WRITE_STORAGE_REQUEST_CODE = 71;
    public static final int MAX_NUMBER_OF_SNACKBAR_LINES = 20;
    public static final String[] PUBLIC_KEY_PARTS = {
            "YOUR_PUBLIC_KEY_PART_1",
            "YOUR_PUBLIC_KEY_PART_2",
            "YOUR_PUBLIC_KEY_PART_3",
            "YOUR_PUBLIC_KEY_PART_4",
            "YOUR_PUBLIC_KEY_PART_5"};

    // notification actions
    public static final String PLAYER_SERVICE_NOTIFICATION_PLAY = "playservice.notification.play";
    public static final String PLAYER_SERVICE_NOTIFICATION_PREV = "playservice.notification.prev";
    public static final String PLAYER_SERVICE_NOTIFICATION_NEXT = "playservice.notification.next";
    public static final String PLAYER_SERVICE_NOTIFICATION_CLOSE = "playservice.notification.close";



    /**
     * The private constructor, together with the final class, means all members are only reached
     * statically.
     */
    private Constants() {
    }
}
