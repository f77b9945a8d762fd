package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * It reports results as local broadcasts and keeps its last status in shared preferences so other
 * components can poll it.
 */
public class Audio532051_PlaylistManager extends IntentService
{

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private volatile Playlist.Serializer loader;
	private volatile Playlist.Builder expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it is shared by every instance and outlives this service within the process.
	 * Expand and save both work on whatever was last stored here.
	 */
	private static Playlist currentPlaylist;
	
	
	public Audio532051_PlaylistManager()
	{
		super("Audio532051_PlaylistManager");
	}

	
	static Intent createLoadIntent(	Context context, String filename)
	{
		Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio532051_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	
		return playlistIntent;
	}


	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		long now = 0L;
		
		this.loader = new Playlist.Serializer();
		
		if(loader != null)
		{
			try
			{
				//	get a timestamp before loading the playlist file
				now = System.currentTimeMillis();
				
				//	load the playlist's file
				loader.load(this, path);
				
				//	loading the playlist may have been interrupted, or an unknown error was handled.
				if( (!loader.isCancelled()) && !(loader.state == Playlist.Serializer.State.FAILED))
				{
					// The time is taken before loading, so load time does not add to the age.
					// Example: with a max age of 86,400,000 and a file written two days earlier,
					// fileAge is 172,800,000, which gives STALE.
					long fileAge = now - loader.timestamp;
					
					// A negative age means the file's timestamp is ahead of the clock, and that
					// also counts as stale.
					if((maxAgeMillisecs > 0) && (fileAge < 0 || fileAge > maxAgeMillisecs))
					{
						setStatus(PlaylistManagerStatus.STALE);
					}
					else
					{
						playlist = new Playlist(loader, this);
						
						setStatus(PlaylistManagerStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.state == Playlist.Serializer.State.FAILED)
				{
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException catch, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}


	static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(STATUS))
		{
			String statusString = prefs.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no constant, so
			// renaming a constant breaks reading a status written earlier.
			status = PlaylistManagerStatus.valueOf(statusString);
		}
		
		return status;
	}


	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)					{				currentPlaylist = playlist;					}
	static Playlist getCurrentPlaylist()									{				return currentPlaylist;					}
	static boolean isExpanding(ContextWrapper context)			{				return readStatus(context) == PlaylistManagerStatus.EXPANDING;					}
	/**
	 * EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper context)				{				PlaylistManagerStatus status = readStatus(context);	return  (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING); 																			}
	static boolean isSaving(ContextWrapper context)				{				PlaylistManagerStatus status = readStatus(context);	return  (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING); 																			}

	
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// Stays ERROR_SAVING unless the save completes, so a null playlist or a null or empty
		// filename is also reported as a save error.
		PlaylistManagerStatus error = PlaylistManagerStatus.ERROR_SAVING;
		
		//	perform the save
		if(playlistToSave != null && filename != null && !("".equals(filename)))
		{
			setStatus(PlaylistManagerStatus.SAVING);

			this.loader = new Playlist.Serializer(playlistToSave);
			
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistManagerStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
					// Clearing the error here skips the error broadcast below.
					error = null;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if(error != null)
		{
			// The status must be set before broadcastError, because broadcastError reads the
			// current status.
			setStatus(error);

			broadcastError(filename, null);
		}
	}


	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new android.content.Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		// broadcastManager is only assigned in onCreate.
		broadcastManager.sendBroadcast(broadcast);
	}


	private void setStatus(PlaylistManagerStatus status)
	{
		this.status = status;
		
		writeStatus(STATUS, status);
	}


	private void writeStatus(String field, PlaylistManagerStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null)
			{
				editor.putString(field, status.name());
				
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new android.content.Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		
		//	the manager for local broadcasts
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone, so a save in progress is not marked cancelled.
		if(	(status != PlaylistManagerStatus.SAVING)
				&&
				loader != null
				&&
			(
				(loader.state == Playlist.Serializer.State.PENDING)
				||
				(loader.state == Playlist.Serializer.State.RUNNING)
			)
		)
		{
			loader.state = Playlist.Serializer.State.CANCELLED;
		}
		
		if(	expander != null
				&&
			(
				expander.state == Playlist.Builder.State.PENDING
				||
				expander.state == Playlist.Builder.State.RUNNING
			)
		)
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistManagerStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent always sends 0
				// instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);

				//	perform the load
				if(filename != null && !("".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// The cancelled flag is never reset, so after a cancel every later load
					// handled by this instance reports CANCELLED_LOADING.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if(playlist != null)	//	when playlist is not null we know a playlist was returned and is 'fresh'
					{
						if( playlist != null )
						{
							Intent broadcast = new android.content.Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							
							//	save a reference to the loaded playlist
							currentPlaylist = playlist;
							
							//	supply the filename so the receiver can identify the playlist
							broadcast.putExtra(EXTRA_FILENAME, filename);
							
							//	include the playlist ID
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							//	broadcast an intent  to notify the caller that this playlist has been loaded
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else	//	null means the playlist was stale, missing or could not be loaded
					{
						Intent broadcast = new android.content.Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						
						//	include the status to denote why the playlist was not loaded
						broadcast.putExtra(EXTRA_STATUS, status.name());
						
						//	supply the filename so the receiver can identify the playlist
						broadcast.putExtra(EXTRA_FILENAME, filename);
						
						//	broadcast an intent  to notify the caller that this playlist has not been loaded
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistManagerStatus.EXPANDING);
				
				// A playlist must have been loaded or expanded earlier in this process. Otherwise
				// the result is ERROR_EXPANDING with neither filename nor ID.
				Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if(unexpandedPlaylist != null)
				{
					String sourcePlaylistId = unexpandedPlaylist.id;
					
					//	get the resource IDs of the track file, title, description and track type arrays from the intent
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					//	get the filename to which the new playlist will be saved
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					//	get the save flag to determine whether to save the file after expanding
					boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					//	expand the playlist
					if(cancelled)
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
					else if(unexpandedPlaylist != null)
					{
						Resources res = getResources();
						
						if(res != null)
						{
							//	create the builder for the expanded playlist
							this.expander = new Playlist.Builder(unexpandedPlaylist.id, unexpandedPlaylist.name);
							
							if(expander != null)
							{
								//	obtain the track files array from the resources
								String[] files = res.getStringArray(filesId);
								
								//	obtain the track titles array from the resources
								String[] titles = res.getStringArray(titlesId);
								
								//	obtain the track descriptions array from the resources
								String[] descriptions = res.getStringArray(descriptionsId);
								
								//	obtain the track types array from the resources
								String[] trackTypes = res.getStringArray(trackTypesId);
								
								//	pass the details of the new playlist to the expander
								this.expander.properties = unexpandedPlaylist.properties;
								this.expander.settings = unexpandedPlaylist.settings;
								this.expander.options = unexpandedPlaylist.options;
								this.expander.extras = unexpandedPlaylist.extras;
								
								//	populate the new playlist and create it from the expander
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
								expandedPlaylist = null;
						}
					}
					
					//	check whether the expand operation was interrupted
					if(this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if(expandedPlaylist != null)	//	notify the audio service about the expanded playlist
					{
						setStatus(PlaylistManagerStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if(expandedPlaylist != null)
						{
							Intent broadcast = new android.content.Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							
							//	save a reference to the expanded playlist
							currentPlaylist = expandedPlaylist;
							
							//	include the playlist ID
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							//	broadcast an intent  to notify the caller that this playlist has been expanded
							broadcastManager.sendBroadcast(broadcast);
						}
						
						//	save the playlist, if required
						if(save)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistManagerStatus.SAVING);
				
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;

				//	get the filename from the intent and save the playlist
				savePlaylist(playlistToSave, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//	cancellation is handled in onStartCommand()
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			
			// Cancel is handled here on the main thread because onHandleIntent would only see it
			// after the running load or expand had finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if(loader != null)
					loader.state = Playlist.Serializer.State.CANCELLED;
				
				if(expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
	 */
	static final long MILLISECS_IN_A_DAY = 1000L * 60 * 60 * 24;
	
	private static final String PACKAGE_PREFIX = "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager.";
	
	/**
	 * This is the preferences file name. Unlike PACKAGE_PREFIX, it has no trailing dot.
	 */
	private static final String PREFERENCES = "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager";

	//	intent extras use a prefix without the Audio532051 part
	private static final String EXTRA_PREFIX = "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";

	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String STATUS = "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
}
