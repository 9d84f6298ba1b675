/*
 * Changes MediaStore playlists on external storage through the context's content resolver: it adds
 * or removes a member and creates, renames or deletes a playlist. After its provider call each
 * method posts a FunPlayerMessageEvent carrying Constants.PLAYLIST_MODIFIED on the default
 * EventBus, so subscribers can reload. removeFileFromPlaylist skips the post when the delete
 * throws UnsupportedOperationException.
 */
package eu.melvono.scientific.funplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Playlists;
import android.util.Log;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

public class PlaylistAccessTools {
	private final String TAG = PlaylistAccessTools.class.getName();
	
	/**
	 * The new member goes after the last one. The query sorts by the default member order, and the
	 * last row's play order plus one is used, so a playlist ending at 4 gets 5 and an empty one
	 * gets 1. Only members flagged as music are read. When the query returns null nothing is
	 * inserted, yet the change event is still posted.
	 */
	void addFileToPlaylist(Context context, int file_id, int playlist_id)
	{
		String[] columns = new String[] { Playlists.Members.AUDIO_ID, // Audio file id
                Playlists.Members.ARTIST, // Artist Name
                Playlists.Members.TITLE, // Song Name
                Playlists.Members.DATA, // File path
                Playlists.Members._ID, // Playlist member id
                Playlists.Members.PLAY_ORDER }; 
		
		Uri playlist_uri = Playlists.Members.getContentUri("external", playlist_id);
		// query the playlist
		Cursor cur = context.getContentResolver().query(playlist_uri, columns, AudioColumns.IS_MUSIC + " != 0 ", null, Playlists.Members.DEFAULT_SORT_ORDER);

		int play_order = 0;
		if (cur != null)
		{		
			// read last play order item
			cur.moveToLast();
			// moveToLast fails on an empty cursor, so the count check keeps getInt off a row that
			// does not exist.
			if(cur.getCount() > 0)
			{
				play_order = cur.getInt(cur.getColumnIndex(Playlists.Members.PLAY_ORDER));
			}
			
			cur.close();
			ContentValues cv = new ContentValues();
			cv.put(Playlists.Members.PLAY_ORDER, play_order+1);
			cv.put(Playlists.Members.AUDIO_ID, file_id);
			context.getContentResolver().insert(playlist_uri, cv);
		}
		
		broadcastChangeMessage(context);
	}

	public void removeFileFromPlaylist(Context context, int file_id, int playlist_id)
	{
		Uri playlist_uri = Playlists.Members.getContentUri("external", playlist_id);		
		
		try
		{
			// The row is matched on the audio id column, the song id of a playlist's track.
			context.getContentResolver().delete(playlist_uri, Playlists.Members.AUDIO_ID + " = " + file_id, null);
			broadcastChangeMessage(context);
		}
		catch(UnsupportedOperationException ex)
		{
			Log.e(TAG,  ex.toString());
		}
	}
	
	public void deletePlaylist(Context context, int playlist_id)
	{
		String[] argsDelete = {Integer.toString(playlist_id)};
		context.getContentResolver().delete(Playlists.EXTERNAL_CONTENT_URI, Playlists._ID+"=?", argsDelete);
		
		broadcastChangeMessage(context);
	}
	
	public void renamePlaylist(Context context, int playlist_id, String new_name)
	{
		String[] whereVal = {Integer.toString(playlist_id)};	
		Uri uri = Playlists.EXTERNAL_CONTENT_URI;

		ContentValues values = new ContentValues();
		values.put(Playlists.NAME, new_name);

		context.getContentResolver().update(uri, values, Playlists._ID+" =? ", whereVal);
	
		broadcastChangeMessage(context);
	}	
	
	void createPlaylist(Context context, String playlist_name)
	{
		Uri playlist_uri = Playlists.EXTERNAL_CONTENT_URI;
		ContentValues cv = new ContentValues();
		cv.put(Playlists.NAME, playlist_name);
		cv.put(Playlists.DATE_MODIFIED, System.currentTimeMillis());
		context.getContentResolver().insert(playlist_uri, cv);
		
		// Toast needs a thread with a Looper, usually the main thread.
		Toast.makeText(context, "created playlist: " + playlist_name, Toast.LENGTH_SHORT).show();
		broadcastChangeMessage(context);	
	}	

	private void broadcastChangeMessage(Context context)
	{
		// Without a context nothing is posted.
		if(context != null) {
			Log.d(TAG, "No broadcast implemented");
			Bundle bundle = new Bundle();
			// message id posted when a playlist was changed
			bundle.putInt("message", Constants.PLAYLIST_MODIFIED);
			FunPlayerMessageEvent event = new FunPlayerMessageEvent(bundle);
			EventBus.getDefault().post(event);
		}

	}
}
