/*
 * Shows the compact player bar: a play/pause button plus the current track's title, an
 * artist/album line and artwork, all read from the bound service inherited from
 * CommunicationFragment. Taps go to the service and then updateMainScreen redraws. Service
 * broadcasts from the receiver built in configureBroadcastReceiver, and event bus messages in
 * onMessageEvent, also end in updateMainScreen. The event bus fills icecast_metadata, which
 * replaces the second text line for tracks whose URI starts with http, and a ready broadcast
 * clears it so the next track starts without it.
 */
package eu.melvono.scientific.funplayer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import eu.melvono.scientific.funplayer.AudioPlayerService;
import eu.melvono.scientific.funplayer.Constants;
import eu.melvono.scientific.funplayer.FunPlayerMessageEvent;
import eu.melvono.scientific.funplayer.MP3TagTools;
import eu.melvono.scientific.funplayer.MusicTrack;
import eu.melvono.scientific.funplayer.R;

import org.greenrobot.eventbus.Subscribe;

public class PlayerControlsSmallFragment extends CommunicationFragment {
    /**
     * Inflated layout. updateMainScreen, configureButtons and displayErrorSnackbar do nothing
     * while it is null.
     */
    private View view = null;
    /**
     * Last stream metadata text from the event bus, cleared when the player is ready with a track.
     * It is only shown for http tracks.
     */
    private String icecast_metadata = null;
    private final String TAG="PlayerControls";


    public PlayerControlsSmallFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without a parent container nothing is inflated and view stays null.
        if (container==null) return null;
        view = inflater.inflate(R.layout.fragment_player_controls_small,
                container, false);
        configureButtons();
        return view;
    }

    /**
     * The play icon is set first. When no track is current, the method returns there and leaves
     * title, album line and artwork as they were.
     */
    private void updateMainScreen() {
        if (view==null){

            return;
        }
        ImageButton buttonPlay = (ImageButton) view.findViewById(R.id.imageButtonPlay);
        if (!isBound || buttonPlay == null)
            return;
        if (playService.isPlaying()) {
            buttonPlay.setBackgroundResource(0);
            buttonPlay.setImageResource(R.drawable.ic_pause);

        } else {
            buttonPlay.setImageResource(R.drawable.ic_play);
        }
        MusicTrack currentSong = playService.getCurrentSong();
        if(currentSong==null)
            return;

        TextView textTrack = (TextView) view.findViewById(R.id.player_text_view_track);
        if (textTrack != null) {
            textTrack.setText(currentSong.getTitle());
        }
        TextView textAlbum = (TextView) view.findViewById(R.id.player_text_view_album);
        if (textAlbum != null) {
            // The default line is "artist - album". For http streams it becomes the stored
            // metadata if any, or else the artist alone.
            String albumText = currentSong.getArtist()+ " - " + currentSong.getAlbum();
            if (currentSong.getTrackURI().startsWith("http")) {
                if (icecast_metadata!=null)
                    albumText = icecast_metadata;
                else albumText = currentSong.getArtist();
            }
            textAlbum.setText(albumText);
        }

        ImageView albumArtwork = (ImageView) view.findViewById(R.id.player_album_artwork);
        if (albumArtwork != null) {
            // Reset to the default first, so a track with no artwork URL, or one whose bitmap
            // comes back null, does not keep the previous track's image.
            albumArtwork.setImageResource(R.drawable.default_artwork_small);
            String artworkURL = currentSong.getImageURL();
            if(artworkURL!=null) {
                // Artwork for tracks that are not web radio comes from MP3TagTools at the
                // button_size dimension in pixels and is returned directly as a bitmap. Web radio
                // artwork is loaded by Picasso, with the radio icon shown while loading and on
                // error.
                if(!currentSong.isWebRadioTrack())
                {
                    int artworkSize = getResources().getDimensionPixelSize(R.dimen.button_size);

                    MP3TagTools artworkLoader = new MP3TagTools();
                    Bitmap artwork = artworkLoader.getAlbumArtwork(currentSong.getImageURL(), artworkSize);
                    if (artwork != null)
                        albumArtwork.setImageBitmap(artwork);
                }
                else
                {
                    // An empty URL skips the Picasso load and keeps the default artwork.
                    if(!artworkURL.equals(""))
                    {
                        Picasso.with(getContext())
                                .load(artworkURL)
                                .placeholder(R.drawable.radio_white)
                                .error(R.drawable.radio_white)
                                .fit()
                                .centerCrop()
                                .into(albumArtwork);
                    }
                }
            }


        }
    }

    /**
     * Only the play button exists in this layout's controls, so it is the only listener attached.
     */
    private void configureButtons() {
        if (view==null){
            return;
        }
        ImageButton playButton = (ImageButton) view.findViewById(R.id.imageButtonPlay);
        if (playButton != null) {
            playButton.setOnClickListener(onPlayClickListener);
        }

    }

    private View.OnClickListener onPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isBound)
                return;
            // A service that is not ready either has no track, so the user is asked to pick one
            // and nothing plays, or has a track that is re-initialized before play or pause is
            // decided.
            if (!playService.isReady()) {
                if (playService.getCurrentSong() == null) {
                    Toast.makeText(getContext(), "Select music track first - \n 'My Music' or 'Web Radio'", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    playService.reInitializeCurrentSong();
                }

            }


            if (!playService.isPlaying()) {
                // Starting the service as well as binding keeps playback running as a started
                // service. This is skipped when the fragment is detached.
                if (getActivity() != null)
                    getActivity().startService(new Intent(getContext(), AudioPlayerService.class));
                playService.play();
            } else {
                playService.pause();
            }
            updateMainScreen();
        }
    };



    @Override
    void configureBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra yields -1. Each handled case redraws through updateMainScreen,
                // and the not-suitable case reads the service directly.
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
                        // a new stream has no metadata yet; the old one's would stand for it
                        icecast_metadata = null;
                        updateMainScreen();

                        break;
                    case Constants.FUN_PLAYER_STOPPING:
                        updateMainScreen();
                        break;
                    case Constants.FUN_PLAYER_STARTING:
                        Log.d(TAG, "playing music");
                        updateMainScreen();
                        break;

                    case Constants.SPOTIFY_NETWORK_CONNECTION_CHANGED:
                        Log.d(TAG, "received update bundle");
                        updateMainScreen();
                        break;
                    case Constants.FUN_PLAYER_END_OF_SONG_REACHED:
                        Log.d(TAG, "end of song reached");
                        Toast.makeText(getContext(), "end of song reached", Toast.LENGTH_LONG).show();
                        updateMainScreen();
                        break;
                    // The warning names the current track's title and stays until dismissed
                    // through the snackbar's ok action.
                    case Constants.FUN_PLAYER_SONG_NOT_SUITABLE:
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
     * Indefinite snackbar with an ok action that dismisses it. The text limit is raised to 20
     * lines so the full warning fits. Nothing is shown while view is null.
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
     * checks ignore earlier events.
     */
    @Override
    void updateMainScreenAfterBindComplete() {
        updateMainScreen();
    }
    /**
     * Bundles that are null or lack a "message" key are ignored. Metadata messages update the
     * album line, and station queries are only logged.
     */
    @Subscribe
    public void onMessageEvent(FunPlayerMessageEvent event) {
        Log.d(TAG,"eventbus received " + event.getBundle());

        Bundle b = event.getBundle();
        if(b==null) return;
        if (b.containsKey("message")) {
            int message = b.getInt("message", 0);
            switch (message) {
                case Constants.EVENTBUS_ICECAST_METADATA:
                    // A missing key stores an empty string. It is non-null, so for http tracks it
                    // still replaces the artist line, leaving it blank.
                    this.icecast_metadata = b.getString("icecast_metadata","");
                    Log.d(TAG, "Icecast metadata: " + icecast_metadata);
                    updateMainScreen();
                    break;
                case Constants.EVENTBUS_SILVER_BULLET_DECODER_QUERY_WEB_RADIO:
                    MusicTrack queriedStation = b.getParcelable("current_station");
                    if (queriedStation != null)
                        Log.d(TAG, "Received query message: " + queriedStation);

                    break;
            }
        }

    }
}
