/*
 * Keeps the album, artist, track, playlist and radio station lists together with a page number for
 * each, inside a ViewModel so they outlive configuration changes of the screen that owns it. Each
 * setter stores the caller's list reference as given, and each getter hands back that same
 * reference. A list stays null until it is set, and each page number starts at 0.
 */
package eu.melvono.scientific.funplayer.ui;

import android.arch.lifecycle.ViewModel;
import android.util.Log;

import eu.melvono.scientific.funplayer.Artist;
import eu.melvono.scientific.funplayer.MusicAlbum;
import eu.melvono.scientific.funplayer.MusicPlayList;
import eu.melvono.scientific.funplayer.MusicTrack;

import java.util.ArrayList;

public class ListViewModel extends ViewModel
{
    /**
     * Null means the album list has not been loaded yet; getAlbumList logs only when the list is
     * present.
     */
    private ArrayList<MusicAlbum> album_list = null;
    private int album_list_page_no = 0;
    private ArrayList<Artist> artist_list = null;
    private int artist_list_page_no = 0;
    private ArrayList<MusicTrack> track_list = null;
    private int track_list_page_no = 0;
    private ArrayList<MusicPlayList> list_of_playlists = null;
    private int playlist_page_no = 0;
    /**
     * Radio stations are kept as MusicTrack items, just like the track list.
     */
    private ArrayList<MusicTrack> radio_station_list = null;
    private int radio_station_list_page_no = 0;
    private final String TAG = "ListViewModel";

    public ListViewModel()
    {
        // Default constructor
    }

    public void setAlbumList(ArrayList<MusicAlbum> list)
    {
        album_list = list;
        // This reads the size at once, so passing null here throws a NullPointerException, unlike
        // the other setters.
        Log.d(TAG, "Set album list with " + album_list.size() + " elements");
    }

    public ArrayList<MusicAlbum> getAlbumList()
    {
        if(album_list != null)
            Log.d(TAG, "Returning album list with " + album_list.size() + " elements");
        return album_list;
    }

    public void setAlbumListPageNo(int page_no) {
        album_list_page_no = page_no;
    }

    public int getAlbumListPageNo() {
        return album_list_page_no;
    }

    public void setArtistList(ArrayList<Artist> list) {
        artist_list = list;
    }

    public ArrayList<Artist> getArtistList() {
        return artist_list;
    }

    public void setArtistListPageNo(int page_no) {
        artist_list_page_no = page_no;
    }

    public int getArtistListPageNo() {
        return artist_list_page_no;
    }

    public void setTrackList(ArrayList<MusicTrack> list) {
        track_list = list;
    }

    public ArrayList<MusicTrack> getTrackList() {
        return track_list;
    }

    public void setTrackListPageNo(int page_no)
    {
        track_list_page_no = page_no;
    }

    public int getTrackListPageNo() { return track_list_page_no; }

    public void setListOfPlaylists(ArrayList<MusicPlayList> list) {
        list_of_playlists = list;
    }

    public ArrayList<MusicPlayList> getListOfPlaylists() {
        return list_of_playlists;
    }

    /**
     * The page number set here is read back through getPlaylistPageNo.
     */
    public void setListOfPlaylistsPageNo(int page_no) {
        playlist_page_no = page_no;
    }

    public int getPlaylistPageNo() {
        return playlist_page_no;
    }

    public void setRadioStationList(ArrayList<MusicTrack> list)
    {
        radio_station_list = list;
    }

    public ArrayList<MusicTrack> getRadioStationList()
    {
        return radio_station_list;
    }

    public void setRadioStationListPageNo(int page_no)
    {
        radio_station_list_page_no = page_no;
    }

    public int getRadioStationListPageNo()
    {
        return radio_station_list_page_no;
    }

}
