/*
 * Starts and binds the audio player service when the fragment is created and unbinds when it is
 * destroyed, so a subclass can reach the service through playService once isBound is true. The
 * fragment is also registered with the EventBus between onCreate and onDestroy. A broadcast
 * receiver supplied by the subclass is registered only while the fragment is resumed, for the
 * app's broadcast action.
 */
package eu.melvono.scientific.funplayer.ui;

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

import org.greenrobot.eventbus.EventBus;

import eu.melvono.scientific.funplayer.AudioPlayerService;
import eu.melvono.scientific.funplayer.Constants;

public abstract class CommunicationFragment extends Fragment {
    private final String TAG = CommunicationFragment.class.getSimpleName();
    BroadcastReceiver broadcastReceiver;

    protected boolean isBound = false;
    /**
     * Static, so it is shared by every instance of every subclass; it is set on connection and is
     * not cleared on disconnect or unbind.
     */
    protected static AudioPlayerService playService;
    private ServiceConnection myPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioPlayerService.playServiceBinderMaster binder = (AudioPlayerService.playServiceBinderMaster) service;
            playService = binder.getService();
            isBound = true;
            Log.d(TAG, "binding complete");
            // Called after playService and isBound are set, so the subclass can use the service
            // here.
            updateMainScreenAfterBindComplete();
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
        // Starting the service before binding keeps it running after onDestroy unbinds.
        getActivity().startService(i);
        getActivity().bindService(i, myPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        EventBus.getDefault().register(this);
    }//oncreate

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        getActivity().unbindService(myPlayerServiceConnection);
        // onServiceDisconnected is not called on a deliberate unbind, so the flag is cleared here.
        isBound = false;
        Log.d(TAG, "Unbinding service");
    }//onDestroy

    @Override
    public void onResume() {
        super.onResume();
        // The subclass must assign broadcastReceiver here, because it is registered right after.
        configureBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(Constants.FUNPLAYER_BROADCASTS);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is caught and logged.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "no receiver to unregister");
        }
    }//onpause

    abstract void configureBroadcastReceiver();

    abstract void updateMainScreenAfterBindComplete();
}//class
