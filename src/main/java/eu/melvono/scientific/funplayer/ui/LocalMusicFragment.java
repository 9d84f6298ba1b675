package eu.melvono.scientific.funplayer.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.player.Connectivity;

import eu.melvono.scientific.funplayer.Constants;
import eu.melvono.scientific.funplayer.CustomAlertDialog;
import eu.melvono.scientific.funplayer.FunPlayerMessageEvent;
import eu.melvono.scientific.funplayer.MusicSourceType;
import eu.melvono.scientific.funplayer.R;
import eu.melvono.scientific.funplayer.Spotify.SpotifyPersonalInfo;
import eu.melvono.scientific.funplayer.Spotify.SpotifyWebScanner;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;

/**
 * Access to the Local Music tabs
 */

public class LocalMusicFragment extends android.support.v4.app.Fragment {
    private final String TAG = "SelectMusic";
    private View player_view;

    public FragmentPagerAdapter fragmentPagerAdapter;
    public ViewPager viewPager;
    public TabLayout tabLayout;

    // Tracker of music source type (local, spotify etc), default is Local
    private static MusicSourceType musicSourceType = MusicSourceType.LOCAL_MUSIC;

    // the current tab number - used to keep track in rotation
    private static int current_item;

    // the number of tabs - currently 4 (by song, by artist, by album, by playlist) but we add one for spotify for the
    // "My playlists" tab
    private int N_tabs = 4;

    // -----------------------------------------------------------------------------------------------------
    // Related to the Spotify Web API
    // -----------------------------------------------------------------------------------------------------
    // The authentication response recived by the app from Spotify
    private AuthenticationResponse authenticationResponse;

    // The Spotify user name and license, shown in the Spotify status text
    private static String spotify_user_name = null;
    private static String spotify_license = null;

    // The Spotify OAuth2 token needed to connect to the Spotify Web API - received after authentication response
    // recived by the app from Spotify
    private static String spotify_token = null;
    private static long spotify_token_expiry_time = 0;

    // these need to match what is in the manifest
    private static final String REDIRECT_URI = "testschema://callback/";
    public static final int REQUEST_CODE = 1337;



    private View.OnClickListener onSpotifyStatusTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // it is possible that the app is authorized to use Spotify but still get an authorization error
            // in this case the authenticationResponse needs to be set to null so it can make a new request for
            // authorization
            authenticationResponse = null;
            openLoginWindow();
        }
    };


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            player_view = null;
        } else {

            // this checks what music source type is sent to the fragment from the host activity
            Bundle bundle = this.getArguments();

            player_view = inflater.inflate(R.layout.fragment_select_music, container, false);
            tabLayout = (TabLayout) player_view.findViewById(R.id.tabs);
            viewPager = (ViewPager) player_view.findViewById(R.id.viewpager);
            fragmentPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), bundle);
            viewPager.setAdapter(fragmentPagerAdapter);
            viewPager.setOffscreenPageLimit(4);

            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.setupWithViewPager(viewPager);
                }
            });


            viewPager.setCurrentItem(current_item);

            if (bundle != null){
                if (bundle.containsKey("musicSourceType")){
                    musicSourceType = (MusicSourceType) bundle.getParcelable("musicSourceType");
                }
            } else {
                Log.d(TAG, "zero bundle");
            }


            if(getActivity() != null) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }

            LinearLayout ll_spotify = (LinearLayout) player_view.findViewById(R.id.fragment_select_music_ll_spotify);
            if (musicSourceType != MusicSourceType.SPOTIFY_MUSIC){
                if (ll_spotify != null) {
                    ll_spotify.setVisibility(View.GONE);
                }
            } else {
                N_tabs = 5;
                fragmentPagerAdapter.notifyDataSetChanged();
                ll_spotify.setOnClickListener(onSpotifyStatusTextClickListener);
            }
        }

        Log.d(TAG, "player fragment created");
        return player_view;
    }


    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        private MusicSourceType musicSourceType = MusicSourceType.LOCAL_MUSIC;

        private final String TAG = MyFragmentPagerAdapter.class.getName();

        MyFragmentPagerAdapter(FragmentManager fm, @Nullable Bundle bundle){
            super(fm);
            if ((bundle != null) && (bundle.containsKey("musicSourceType"))){
                this.musicSourceType = (MusicSourceType) bundle.getParcelable("musicSourceType");
                Log.d(TAG, "received bundle: " + musicSourceType);
            }
        }

        @Override
        public Fragment getItem(int position) {
            // This gets the Fragment - the bundle contains the musicSourceType and, for Spotify, the authorization
            // token

            Bundle bundle = new Bundle();
            bundle.putParcelable("musicSourceType", musicSourceType);
            if(spotify_token != null)
                bundle.putString("spotify_token", spotify_token);

            switch (position) {
                case 0: {
                    TabArtists tab1 = new TabArtists();
                    tab1.setArguments(bundle);
                    return tab1;
                }
                case 1: {
                    TabAlbums tab2 = new TabAlbums();
                    tab2.setArguments(bundle);
                    return tab2;
                }
                case 2: {
                    TabSongs tab3 = new TabSongs();
                    tab3.setArguments(bundle);
                    return tab3;
                }
                case 3: {
                    TabPlaylists tab4 = new TabPlaylists();
                    tab4.setArguments(bundle);
                    return tab4;
                }
                case 4: {
                    TabPlaylists tab5 = new TabPlaylists();
                    bundle.putBoolean("is_my_spotify_playlist", true);
                    tab5.setArguments(bundle);
                    return tab5;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return N_tabs;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // just displays tab titles
            switch (position) {
                case 0: {
                    try {
                        return getResources().getString(R.string.Artists);
                    } catch (Exception e1){
                        return "Artists";
                    }
                }
                case 1: {
                    try {
                        return getResources().getString(R.string.Albums);
                    } catch (Exception e2){
                        return "Albums";
                    }
                }
                case 2: {
                    try {
                        return getResources().getString(R.string.Tracks);
                    } catch (Exception e3){
                        return "Songs";
                    }
                }
                case 3: {
                    try {
                        return getResources().getString(R.string.Playlists);
                    } catch (Exception e4){
                        return "Playlists";
                    }
                }
                case 4: {
                    try {
                        return getResources().getString(R.string.my_spotify_Playlists);
                    } catch (Exception e5){
                        return "Spectrum";
                    }
                }
            }
            return null;
        }
    }


    @Override
    public void onResume(){
        super.onResume();

        configureBroadcastReceiver();
        IntentFilter mIntentFilter = new IntentFilter(Constants.FUNPLAYER_BROADCASTS);
        if (getActivity() != null)
            getActivity().registerReceiver(broadcastReceiver, mIntentFilter);

        if ((musicSourceType == MusicSourceType.SPOTIFY_MUSIC) && (!isLoggedIn())){
            Log.d(TAG, "Logging in");
            openLoginWindow();
        }
        Log.d(TAG, "onResume()");
    }


    @Override
    public void onPause(){
        super.onPause();

        if (getActivity() != null)
            getActivity().unregisterReceiver(broadcastReceiver);

        // keep track of fragment so it doesn't switch with screen rotation
        current_item = viewPager.getCurrentItem();
    }



    private boolean isLoggedIn(){
        // This evaluates whether a bunch of stars have aligned such that the app should be able to interact with the
        // Web API
        boolean isNotExpired = System.currentTimeMillis() < spotify_token_expiry_time;
        return (spotify_token != null) && (!spotify_token.equals("")) && (!spotify_token.equals("empty"))
                && isNotExpired;
    }

    private boolean hadConnectionError(){
        // This determines if there is another type of connection error that is not an expired token
        return (authenticationResponse != null)
                && (authenticationResponse.getType() != AuthenticationResponse.Type.TOKEN);
    }

    private Connectivity getInternetConnectionStatus(){
        // This evaluates the status of the internet connection
        if (getContext() == null)
            return Connectivity.OFFLINE;

        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null)
            return Connectivity.OFFLINE;

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()){
            return Connectivity.fromNetworkType(networkInfo.getType());
        } else
            return Connectivity.OFFLINE;
    }

    private void openLoginWindow(){
        // A login is only requested when online and no earlier authentication error is pending
        Connectivity connection_status = getInternetConnectionStatus();

        if (connection_status != Connectivity.OFFLINE && (!hadConnectionError())) {
            if(getActivity() != null)
                startActivityForResult(createLoginIntent(getActivity()), REQUEST_CODE);
        } else if (connection_status == Connectivity.OFFLINE)
            Toast.makeText(getContext(), "You are offline - cannot log in to Spotify", Toast.LENGTH_LONG).show();
        else // hadConnectionError()
            Toast.makeText(getContext(), "A Spotify login error occured", Toast.LENGTH_LONG).show();
    }

    /**
     * The intent of the Spotify login activity; MainActivity starts it as well when a token has
     * expired.
     */
    public static Intent createLoginIntent(Activity activity) {
        AuthenticationRequest request = new AuthenticationRequest.Builder(
                "YOUR_SPOTIFY_CLIENT_ID",
                AuthenticationResponse.Type.TOKEN,
                REDIRECT_URI)
                .setScopes(new String[]{"user-read-private", "playlist-read",
                            "playlist-read-private", "streaming"})
                .build();
        return AuthenticationClient.createLoginActivityIntent(activity, request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This handles the authentication response and runs methods depending on the authentication status

        super.onActivityResult(requestCode, resultCode, data);

        // Check if result comes from the correct activity
        if (requestCode == REQUEST_CODE) {
            authenticationResponse = AuthenticationClient.getResponse(resultCode, data);
            switch (authenticationResponse.getType()) {
                case TOKEN:
                    // Authenticated with a token!
                    onAuthenticationComplete();
                    break;
                case ERROR:
                    Log.e(TAG, "Auth error: " + authenticationResponse.getError());
                    break;
                default:
                    Log.e(TAG, "Auth result: " + authenticationResponse.getType());
            }
            displaySpotifyStatus();
        }
        Log.d(TAG, "onActivityResult() finished");
    }

    private void displaySpotifyStatus(){
        // Displays the Spotify status at the top of the Select Music Fragment

        // The status will consist of the Spotify username (not necessarily the Spotify ID), Premium license status,
        // the status of the internet connection, and the status of any authentication response

        TextView tv_spotify_status = (TextView) player_view.findViewById(R.id.fragment_select_music_tv_spotify_status);
        // This gets the status text to be displayed
        if(tv_spotify_status != null){
            Connectivity connection_status = getInternetConnectionStatus();
            String status = "Welcome to Spotify, " + spotify_user_name + ". Your license: "
                    + spotify_license + "\n";
            status += "Connection status: "+ connection_status.toString();

            if (authenticationResponse != null){
                status += ", Auth. response: ";

                switch(authenticationResponse.getType()){
                    case TOKEN:
                        status += "OK";
                        break;
                    case ERROR:
                        try {
                            status += "\nERROR - " + URLDecoder.decode(authenticationResponse.getError(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            status += "\nERROR - " + authenticationResponse.getError();
                        }
                        break;
                    default:
                }
            } else{
                status = "You are not connected to Spotify. Please tap on this text field to connect";
            }

            tv_spotify_status.setText(status);
        }
    }

    private void onAuthenticationComplete(){
        // This runs when authentication is successful
        postToken(authenticationResponse);
        musicSourceType = MusicSourceType.SPOTIFY_MUSIC;

        Log.d(TAG, "Got authentication token");
        Log.d(TAG, "eventbus activated");

        // Start scanning for Spotify Personal information
        new SpotifyWebScanner.ScanPersonalInfoTask(spotify_token,
                new SpotifyWebScanner.TaskHandler<Void, SpotifyPersonalInfo>() {
                    @Override
                    protected void onMyPostExecute(@Nullable SpotifyPersonalInfo personalInfo) {
                        if (personalInfo != null) {
                            spotify_user_name = personalInfo.userID();
                            spotify_license = personalInfo.getLicenseType();
                            Log.d(TAG, personalInfo.toString());
                        } else {
                            Log.e(TAG, "Spotify personal information could not be acquired");
                        }

                        displaySpotifyStatus();

                        if (spotify_license == null || !spotify_license.toLowerCase().contains("premium")){
                            new CustomAlertDialog(getActivity(), "alert_dialog_spotify_license")
                                    .show();
                        }
                    }

                    @Override
                    protected void onMyProgressUpdate(Void progress) {
                    }
                })
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keeps the token of a successful login and hands it on (9343) to the player and the lists;
     * MainActivity calls it for a renewed token as well.
     */
    public static void postToken(AuthenticationResponse authenticationResponse) {
        // It converts the seconds until expiration into an absolute expiry time
        int seconds_left = authenticationResponse.getExpiresIn();
        spotify_token_expiry_time = System.currentTimeMillis() + seconds_left*1000;
        spotify_token = authenticationResponse.getAccessToken();

        Bundle answer = new Bundle();
        answer.putInt("message", Constants.SPOTIFY_TOKEN_MESSAGE);
        answer.putString("spotify_token", spotify_token);
        answer.putLong("spotify_token_expiry_time", spotify_token_expiry_time);
        EventBus.getDefault().post(new FunPlayerMessageEvent(answer));
    }

    // Broadcast Receiver, registered with the host activity, for callback between the LocalMusicFragment and
    // sub tabs of Albums, Artists and Songs
    BroadcastReceiver broadcastReceiver;

    private void configureBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int message = intent.getIntExtra("message", -1);
                switch (message) {
                    case Constants.ARTIST_FRAGMENT_SELECTED_ARTIST: {
                        // jump to a tab of albums built from the received extras
                        TabAlbums tabAlbums = new TabAlbums();
                        tabAlbums.setArguments(intent.getExtras());

                        if (getFragmentManager() != null) {
                            getFragmentManager().beginTransaction().replace(R.id.fragment_select_music_top_layout,
                                    tabAlbums).addToBackStack(null).commit();
                        }
                        break;
                    }
                    case Constants.ALBUM_FRAGMENT_SELECTED_ALBUM: {
                        // jump to a tab of songs built from the received extras
                        TabSongs tabSongs = new TabSongs();
                        tabSongs.setArguments(intent.getExtras());

                        if (getFragmentManager() != null) {
                            getFragmentManager().beginTransaction().replace(R.id.fragment_select_music_top_layout,
                                    tabSongs).addToBackStack(null).commit();
                        }
                        break;
                    }
                    case Constants.PLAYLIST_FRAGMENT_SELECTED_PLAYLIST: {
                        // jump to a tab of songs built from the received extras
                        TabSongs tabSongs = new TabSongs();
                        Bundle bundle = intent.getExtras();
                        tabSongs.setArguments(bundle);

                        if (getFragmentManager() != null) {
                            getFragmentManager().beginTransaction().replace(R.id.fragment_select_music_top_layout,
                                    tabSongs).addToBackStack(null).commit();
                        }
                        break;
                    }
                    case Constants.SPOTIFY_NETWORK_CONNECTION_CHANGED: {
                        Log.d(TAG, "received update bundle");
                    }
                }
                // This executes any pending fragment transactions
                // this makes sure that the transition back from the fragments to the select music fragment
                // is instantaneous, as opposed to only moving after another action

                if (getFragmentManager() != null)
                    getFragmentManager().executePendingTransactions();


            }
        };
    }
}
