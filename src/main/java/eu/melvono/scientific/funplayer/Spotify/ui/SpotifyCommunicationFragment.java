/*
 * Base for the Spotify list fragments, handling the service connection and the broadcast receiver
 * they share. onCreate starts AudioPlayerService and binds to it, and the bound service is stored
 * in a static field shared by all subclasses. Each resume asks the subclass to build its receiver,
 * then registers it for the app's broadcast action; each pause unregisters it. broadcastMessage
 * sends a bare integer message on the same action.
 */
package eu.melvono.scientific.funplayer.Spotify.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;

import eu.melvono.scientific.funplayer.AudioPlayerService;
import eu.melvono.scientific.funplayer.Constants;

public abstract class SpotifyCommunicationFragment extends Fragment {
    private final String TAG = SpotifyCommunicationFragment.class.getSimpleName();
    /**
     * Package-private so subclasses can assign it in configureBroadcastReceiver; this class
     * registers and unregisters it.
     */
    BroadcastReceiver broadcastReceiver;

    protected boolean isBound = false;
    /**
     * Static, so every subclass instance sees the same service; it stays null until the first
     * binding completes.
     */
    protected static AudioPlayerService playService;
    private ServiceConnection myPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioPlayerService.playServiceBinderMaster binder = (AudioPlayerService.playServiceBinderMaster) service;
            playService = binder.getService();
            isBound = true;
            Log.d(TAG, "binding complete");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            isBound = false;
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = new Intent(getContext(), AudioPlayerService.class);
        getActivity().startService(i);

        // The service is started before it is bound, so unbinding in onDestroy does not stop it.
        if(!isBound)
            getActivity().bindService(i, myPlayerServiceConnection, Context.BIND_AUTO_CREATE);
    }//oncreate

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myPlayerServiceConnection != null) {
            getActivity().unbindService(myPlayerServiceConnection);
            isBound = false;
            Log.d(TAG, "Unbinding service");
        }
    }//onDestroy

    @Override
    public void onResume() {
        super.onResume();
        // Must come before registerReceiver, because this call creates the receiver; each resume
        // builds a new one.
        configureBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(
                Constants.FUNPLAYER_BROADCASTS);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it keeps pause from crashing.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "no receiver to unregister");
        }
    }//onpause


    protected abstract void configureBroadcastReceiver();


    /**
     * Sends only the "message" int with no package restriction, and does nothing when the fragment
     * has no context.
     */
    protected void broadcastMessage(int message) {
        Context c = getContext(); if(c == null) return;
        Intent broadcastIntent = new Intent(Constants.FUNPLAYER_BROADCASTS);
        broadcastIntent.putExtra("message", message);
        Log.d(TAG, "broadcasting bundle: " + message);
        c.sendBroadcast(broadcastIntent);
    }


}//class
