/*
 * Shows web radio stations in two swipeable tabs, all stations and favorites. Both tabs are
 * TabRadioStations, and the second is marked by a boolean argument. It also reacts to event bus
 * messages about connecting to a station. An unfinished connect shows a cancelable spinner dialog,
 * and a finished one dismisses it. Cancelling the dialog asks the bound service to stop the
 * connect task.
 */
package eu.melvono.scientific.funplayer.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Toast;

import eu.melvono.scientific.funplayer.Constants;
import eu.melvono.scientific.funplayer.FunPlayerMessageEvent;
import eu.melvono.scientific.funplayer.MusicTrack;
import eu.melvono.scientific.funplayer.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class WebRadioFragment extends CommunicationFragment{

    private final String TAG = WebRadioFragment.class.getSimpleName();

    protected ViewPager viewPager;
    protected ViewPagerAdapter adapter;
    protected TabLayout tabLayout;

    /**
     * Both tabs are kept here so that the same instances given to the adapter can be reached
     * later.
     */
    protected TabRadioStations myStationsFragment;
    protected TabRadioStations favoriteStationsFragment;

    /**
     * Created once per view creation and reused for every connect message.
     */
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        // Returns a null view without building tabs or the dialog.
        if(container == null) {

        }else {
            view = inflater.inflate(R.layout.fragment_webradio, container, false);
            viewPager = view.findViewById(R.id.fragment_web_radio_viewpager);
            setupViewPager(viewPager);
            tabLayout = view.findViewById(R.id.fragment_web_radio_tabs);
            // Must run after setupViewPager, so the tabs take their titles from the adapter.
            tabLayout.setupWithViewPager(viewPager);
            progressDialog = new ProgressDialog(getContext());
            Log.d(TAG,"Successfully created web radio fragment");
        }
        return view;
    }

    protected void setupViewPager(ViewPager viewPager){
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        myStationsFragment = new TabRadioStations();
        favoriteStationsFragment = new TabRadioStations();
        Bundle bundle = new Bundle();
        // Tells the second tab to act as the favorites list; the first tab gets no arguments.
        bundle.putBoolean("is_favorite_stations_fragment",true);
        favoriteStationsFragment.setArguments(bundle);
        // The order of these calls sets the tab positions: all stations at 0 and favorites at 1.
        adapter.addFragment(myStationsFragment,getString(R.string.all_web_radio_stations));
        adapter.addFragment(favoriteStationsFragment,getString(R.string.favorite_web_radio_stations));
        viewPager.setAdapter(adapter);
    }

    @Override
    void configureBroadcastReceiver() {
        // The receiver ignores every intent it gets.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
    }

    @Override
    void updateMainScreenAfterBindComplete() {

    }

    /**
     * Reloads the list in tab position 1, the favorites tab, through the adapter's stored
     * instance.
     */
    public void onFavoriteListChanged(){
        Log.d(TAG,"Favorite list changed");
        if(adapter.getItem(1) instanceof TabRadioStations){
            ((TabRadioStations)(adapter.getItem(1))).populateListView();
        }
    }

    /**
     * Holds fragments and titles in two parallel lists, where index i of each belongs to tab i.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance, so repeated calls give the same fragment object.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        /**
         * Adds to both lists together so that fragment and title indices stay in step.
         */
        void addFragment(Fragment fragment,String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
    }

    @Subscribe
    public void onMessageEvent(FunPlayerMessageEvent messageEvent) {
        // event message is received here
        Log.d(TAG,"eventbus received " + messageEvent.getBundle());
        Bundle bundle = messageEvent.getBundle();
        if(bundle != null) {
            // Bundles without a "message" key are ignored; a missing key would otherwise read as
            // the default 0.
            if (!bundle.containsKey("message"))
                return;
            int message = bundle.getInt("message",0);
            switch (message) {
                // This is the only message type handled; any other value is ignored.
                case Constants.EVENTBUS_SILVER_BULLET_DECODER_QUERY_WEB_RADIO:
                    MusicTrack currentStation = bundle.getParcelable("current_station");
                    boolean isFinished = bundle.getBoolean("is_finished");
                    Boolean timeout = bundle.getBoolean("timeout");
                    // An unfinished query sets up and shows the dialog. The station title becomes
                    // the message when present.
                    if(!isFinished){
                        progressDialog.setTitle("Connecting to Web Radio");
                        if(currentStation != null) progressDialog.setMessage(currentStation.getTitle());
                        progressDialog.setCancelable(true);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The service is only told to cancel when bound, but the
                                // "Cancelled" toast shows either way.
                                if(isBound) playService.cancelWebRadioConnectTask();
                                Toast.makeText(getContext(),"Cancelled",Toast.LENGTH_SHORT).show();
                            }
                        });
                        progressDialog.show();
                    }else{
                        // Dismisses the dialog only if it is showing, so a finished event with no
                        // dialog open does nothing.
                        if(progressDialog.isShowing()) progressDialog.dismiss();
                    }
                    break;
            }
        }
    }
}
