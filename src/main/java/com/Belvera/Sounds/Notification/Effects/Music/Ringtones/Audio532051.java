/*
 * Shows one audio playlist, drives playback through a bound AudioService and keeps per-track cache
 * state through a bound AudioCacheService. onCreate either builds the playlist straight from
 * resource arrays or asks Audio532051_PlaylistManager to load or expand it; the finished playlist
 * comes back through the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the local broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them. The two
 * ServiceConnection callbacks reconcile the shown playlist with the one the service already holds.
 * AudioServiceReceiver then mirrors playback state into the seek bar, time labels, title and
 * play/pause buttons. Per-track context actions cover sounds with a two-step permission flow,
 * sharing, a two-dialog track-info fetch and cache downloads.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Passes itself to PlaylistAdapter three times, in refreshAdapter, as context, track-selection
 * listener and context-menu listener, so row taps reach onTrackSelected and long presses reach
 * onCreateTrackContextMenu.
 */
public class Audio532051 extends AndromoActivity
								  implements View.OnClickListener,
										     PlaylistAdapter.TrackSelectListener,
				                             PlaylistAdapter.ContextMenuListener {

	private static boolean initialFlag = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
	 * an unbind; every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the return value of bindService in onStart and again on connection; onStop unbinds
	 * the cache connection only while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched: set by the track-info context action, read when
	 * dialog 3 is prepared, and saved as a parcelable so a fetch still running survives
	 * recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Saved and restored under the key "LastBad7Html"; isDifferentFromLast compares a live
	 * stream's uri against it to decide whether statistics are fetched.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist is kept by the playlist manager service instead of being built from
	 * resources; it gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; refreshAdapter or
	 * onServiceConnected clears it after one auto-play attempt, so track 0 starts at most once.
	 */
	private boolean autoPlayOnStart;
	private boolean stateRetained;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Holds the refresh action only while refreshPending is set; progressPending records an
	 * animation requested before the options menu existed, and onCreateOptionsMenu starts it
	 * later.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean refreshPending;
	boolean trackInfoShowing;
	private Playlist playlist;
	private CacheManager cacheWatcher;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Index of this activity in the activity class list.
	//
	int activityIndex = -1;

	/**
	 * 1 = ringtone, 2 = notification, 3 = alarm, -1 = nothing pending. It is also used as the
	 * permission request code, so onRequestPermissionsResult can map the result back to the sound
	 * type.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist position of the track waiting for a permission result, or -1; always set and
	 * cleared together with pendingPermissionType.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint for the controls; applyThemeColors replaces it once theme or toolbar colors
	 * are known, and it then also seeds iconTint.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconTint = 0xDFFFFFFF;

	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives. It keeps onStart from
	 * binding twice, and lets onStop unbind a bind that has not connected yet.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * The four context-menu flags and shareOptionEnabled are all true here; each one gates adding
	 * a menu entry and handling that entry when it is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * State flipped by the blink runnable on each tick. It starts false, so the first tick hides
	 * the current time and the second shows it again.
	 */
	private boolean currentTimeVisible = false;

	/**
	 * Created with the activity, so its posts run on the UI thread; track-info callbacks from
	 * background tasks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * Position requested by the launch intent's "AutoPlayTrack" extra, or -1. It takes priority
	 * over autoPlayOnStart and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection, adopts the service's playlist when it matches the shown one, or hands over
	 * the shown one when the service has none, and then runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = 
		new ServiceConnection() {
		        @Override
		        public void onServiceConnected(ComponentName className, 
		        							   IBinder serviceBinder) {
		            // We've bound to AudioService, cast the IBinder and get 
		        	// AudioService instance
		            ServiceBinder binder = (ServiceBinder) serviceBinder;
		            // The binder only carries a reference to the service; everything after this
		            // line checks audioService for null.
		            audioService = (AudioService) binder.serviceReference.get();
		            serviceBound = true;
		            
		            // Runs before the playlist reconciliation below, so the seek bar reflects
		            // whatever the service was already doing when the bind completed.
		            updateSeekBar();
		            traceSeekBarState();

		            // A service bound while paused on this playlist must show the paused blink at
		            // once; AudioServiceReceiver only starts it on a later state change.
		            if (audioService != null && isThisPlaylistPlaying() &&
		            	audioService.getState() == AudioService.State.Paused) {
		            	startBlink();
		            }
		        	
		        	if (playlist != null && audioService != null) {
		        		Playlist servicePlaylist = audioService.getPlaylist();
		        		if (servicePlaylist != null && servicePlaylist.size() != 0) {
		        			// isSameAs matches the playlists; adopting the service's instance
		        			// keeps the current index and player state shared between screen and
		        			// service. requestCacheSync returns false, so auto-resume is switched
		        			// off.
		        			if (playlist.isSameAs(servicePlaylist)) {
		        				playlist = servicePlaylist;
		        				audioService.startPosition = 0;
		        				audioService.setAutoResume(requestCacheSync());
		        				requestCacheSync();

		        				PlaylistAdapter adapter = 
		        						(PlaylistAdapter) playlistView.getAdapter();
		        				if (adapter != null) {
		        					adapter.setPlaylist(servicePlaylist);
		        				}
		        			}
		        		}
		        		else {
		        			audioService.setPlaylist(playlist);
		        			audioService.startPosition = 0;
		        			audioService.setAutoResume(requestCacheSync());
		        		}
		        		requestCacheSync();

	                	// The explicit track wins over auto-playing from track 0. Both flags are
	                	// cleared, so a later rebind, for example after onStop and onStart, does
	                	// not restart playback.
	                	if (autoPlayTrack >= 0) {
			        		playTrackAt(autoPlayTrack);
			        		autoPlayTrack = -1;
			        		autoPlayOnStart = false;
			        	}
			        	else if (autoPlayOnStart) {
			        		playTrackAt(0);
			        		autoPlayOnStart = false;
			        	}
	                }

		        	// Redraws shuffle and repeat icons, since getShuffleModeOrDefault and
		        	// getRepeatModeOrDefault can fall back to the service's modes now that it is
		        	// bound.
		        	updateModeIndicators();
		        }
		
		        @Override
		        public void onServiceDisconnected(ComponentName className) {
		            // Only the flag is cleared; audioService keeps its last value, so code that
		            // checks just audioService for null can still reach the old service.
		            serviceBound = false;
		        }
	};

	/**
	 * On connection, points the cache service at "audio_cache.dat", first registering and saving a
	 * different current file. It then asks AudioCacheLoader to merge this activity's own cache
	 * file.
	 */
	private ServiceConnection cacheServiceConnection = 
			new ServiceConnection() {
			        @Override
			        public void onServiceConnected(ComponentName className, 
			        							   IBinder serviceBinder) {
			            // We've bound to AudioCacheService, cast the IBinder and get 
			        	// AudioCacheService instance
			            ServiceBinder binder = (ServiceBinder) serviceBinder;
			            audioCacheService = (AudioCacheService) binder.serviceReference.get();
			            cacheServiceBound = true;
			        	
			            AudioCacheService cacheService = audioCacheService;
			        	String filename = "audio_cache.dat";
	
			    		if (filename.length() > 0) {
			    			// Three cases. With no cacheMap loaded, switch with false. With a map
			    			// but no current file, switch with true. With a map on another file,
			    			// register and save that file first so its entries are kept, then
			    			// switch with false.
			    			if (cacheService.cacheMap != null) {
			    				if ( ! filename.equals(cacheService.currentFile) ) {
									if (cacheService.currentFile == null || 
										cacheService.currentFile.length() <= 0) {
										cacheService.switchCache(filename, true);
				    				}
				    				else {
							        	AudioCacheService.registerCache(
							        			cacheService.currentFile, 
							        			cacheService.cacheMap);
							        	cacheService.saveCache(cacheService.currentFile);
							        	cacheService.switchCache(filename, false);
				    				}
			    				}
			    			}
			    			else {
			    				cacheService.switchCache(filename, false);
			    			}
			    		}

			    		// Merge in the single-track cache of this activity.
			    		//
			    		// The activity's own cache file is merged into the service and deleted.
			    		// This is skipped when it is already registered or is the current file, so
			    		// it is not loaded twice.
			    		String singleTrackFilename = "Audio532051_cache.dat";
			    		if (singleTrackFilename.length() > 0 &&
			    			! AudioCacheService.hasCache(cacheService, singleTrackFilename) &&
			    			! singleTrackFilename.equals(cacheService.currentFile)) {
			    			Intent intent = new Intent(cacheService, AudioCacheLoader.class);
			    			intent.putExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
			    					singleTrackFilename);
			    			intent.putExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
			    					true);
			    			cacheService.startService(intent);
			    		}

			    		// Runs after the cache switch so any sync request sees the new cache file.
			    		requestCacheSync();
			        }
			
			        @Override
			        public void onServiceDisconnected(ComponentName className) {
			            cacheServiceBound = false;
			            // The watcher belongs to the cache service that just went away, so it is
			            // dropped along with the bound flag.
			            cacheWatcher = null;
			            requestCacheSync();
			        }
	};

	// Toggles the visibility of the current time while playback is paused.
	//
	private BlinkController blinkController = new BlinkController(new Runnable() {
		// Each call flips visibility. Starting from currentTimeVisible == false, the first tick
		// sets INVISIBLE, the second VISIBLE, and so on until stopTimeBlink forces it visible.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (currentTimeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				currentTimeVisible = !currentTimeVisible;
			}
		}
	});

    /**
     * Polls the service once per second while it plays. It reschedules itself only while
     * isPlaying() is true, so pausing or stopping ends the loop without explicit removal.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {	            
                    int currentPosition = audioService.getCurrentPosition();
    		        // -1 means the service has no position; the bar is set to that value and the
    		        // label shows "0:00" instead of a formatted time.
    		        if (currentPosition != -1) {	                
    		        	seekBar.setProgress(currentPosition);
    		        	setCurrentTimeText(formatTime(currentPosition));
    		        }
    		        else {
    		        	seekBar.setProgress(currentPosition);
    		        	setCurrentTimeText("0:00");
    		        }
	                if (audioService.isPlaying()) {
	                	seekBar.postDelayed(this, 1000L);
	                }
	                return;
                }
                // Reached only when seekBar is null, for example between onStop and the next
                // updateSeekBar; the runnable then stops rescheduling.
                traceSeekBarState();
            }
        }
    };

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album, year "2000"
	 * gives "Song (A, 2000)". With only album and year it gives "Song (Album, 2000)". A remote
	 * item appends a space and its uri. With no title the uri alone is used. The result is always
	 * wrapped in R.string.listening_to, even when empty.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String sTitle = "";
		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean artistFlag = artist != null && artist.length() > 0;
				boolean albumFlag = album != null && album.length() > 0;
				boolean yearFlag = year != null && year.length() > 0;

				if (artistFlag || albumFlag || yearFlag) {
					String label = title + " (";

					if (artistFlag) {
						label += artist;
						if (albumFlag) {
							label += ", " + album;
						}
						if (yearFlag) {
							label += ", " + year;
						}
					}
					else if (albumFlag) {
						label += album;
						if (yearFlag) {
							label += ", " + year;
						}
					}
					else if (yearFlag) {
						label += year;
					}

					title = label + ")";
				}

				if (audioItem.isRemote()) {
					sTitle = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				}
				else {
					sTitle = title;
				}
			}
			else {
				String fromUri = audioItem.uri;

				if (fromUri != null && fromUri.length() > 0) {
					sTitle = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, sTitle);
	}

	/**
	 * Second permission step after WRITE_SETTINGS: needs WRITE_EXTERNAL_STORAGE. If missing, the
	 * request is made with the sound type as request code, through a rationale dialog when the
	 * platform asks for one, and completes in onRequestPermissionsResult. If granted, the sound is
	 * set at once and the pending fields cleared.
	 */
	private void setRingtoneWithPermission(int type, int position) {
		pendingPermissionType = type;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads pendingPermissionType when the button is pressed,
										// not when the dialog was built; it still holds the type
										// because only the negative and cancel paths clear it.
										ActivityCompat.requestPermissions(
												Audio532051.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// No explanation needed, so request the permission directly.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}

		// Maps the context-menu type to the RingtoneManager type: 1 → TYPE_RINGTONE, 2 →
		// TYPE_NOTIFICATION, 3 → TYPE_ALARM; any other value sets nothing but still clears the
		// pending fields.
		switch (type) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The maximum age is in milliseconds.
	 */
	private void loadPlaylistIfStale(long maxAgeMillisecs) {
		Intent intent = new Intent(
				"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager.action.LOAD",
				null, this, Audio532051_PlaylistManager.class);

		intent.putExtra(
				"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
				"Audio532051_playlist.json");

		intent.putExtra(
				"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);

		startService(intent);
	}

	/**
	 * Fills the fields onPrepareDialog(2) shows. Real metadata is told apart from the empty
	 * sentinel by identity. It appends a non-empty server title after a blank line, and builds
	 * five lines: online status, current/unique listeners, peak, max and bitrate. Artist, album
	 * and year are blanked so their rows hide.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata track) {
		String shoutcast;
		if (track != null && track != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = track.getServerTitle().length() > 0
					? item.title + separator + separator + track.getServerTitle()
					: item.title;

			shoutcast = new StringBuilder()
					.append(getString(track.status != 0 ?
							R.string.metadata_status_online :
								R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							track.currentListeners,
							track.uniqueListeners))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							track.peakListeners))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners,
							track.maxListeners))
					.append(separator)
					.append(getString(R.string.metadata_bitrate,
							track.bitrate))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Can be called from a background task's listener, so the dialog work is posted to the UI
	 * thread. The task fields are cleared at once so cancelling the progress dialog no longer has
	 * anything to cancel.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata track) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not only dismissed, so the next track-info
					// request recreates it and prepares it afresh.
					removeDialog(3);
					setTrackInfo(item, track);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle icon and uses iconTint; SHUFFLE keeps the current icon and
	 * uses the accent color, so the active state stands out.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator =
				findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int colorFilter;
			switch (mode)
			{
				case SEQUENTIAL: {
					shuffleIndicator
							.setImageDrawable(getResources().
									getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = iconTint;
					break;
				}
				case SHUFFLE: {
					colorFilter = accentColor;
					break;
				}
				default: {
					shuffleIndicator
							.setImageDrawable(getResources().
									getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator
							.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.
					setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the shown playlist and the service's copy, redraws the icon, stores
	 * the mode name under "PLAYLIST_MODE" in getPrefs() and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist servicePlaylist;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Reuse the displayed playlist's shuffle order when it fits.
				boolean synced = false;
				// Copies the shown shuffle order so screen and service play in the same order.
				// This happens only when sizes match or the service list is empty: for example 10
				// entries against 10 items copies, 10 against 12 makes the service reshuffle on
				// its own.
				if (playlist != null) {
					if (playlist.shuffleOrder != null &&
							(servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
							playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						synced = true;
					}
				}

				if (!synced) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a following getShuffleModeOrDefault, as in
				// onPrepareOptionsMenu, already sees the new mode.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in iconTint; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the accent color. The last setColorFilter overrides any
	 * filter set inside the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = 
				findViewById(R.id.indicator_repeat);
	
		if (repeatIndicator != null) {
			int colorFilter;
			switch (mode)
			{
				case OFF: {
					repeatIndicator
							.setImageDrawable(getResources().
									getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = iconTint;
					break;
				}
				case ONE_TRACK: {
					repeatIndicator
							.setImageDrawable(getResources().
									getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = accentColor;
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator
							.setImageDrawable(getResources().
									getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator
							.setColorFilter(ThemeAttributes.
											getColor(this, R.attr.colorPrimary));
					colorFilter = accentColor;
					break;
				}
				default: {
					repeatIndicator
							.setImageDrawable(getResources().
									getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator
							.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.
					setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    	}
	}

	/**
	 * Sets the mode on the service, which plays by it, and on the shown playlist, then persists it
	 * under "REPEAT_MODE" so later launches and expansions reuse it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and must branch on the `which` argument; back or
	 * outside-touch dismissal reaches only cancelListener.
	 */
	private void showPermissionDialog(String message,
										DialogInterface.OnClickListener clickListener,
										DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows pause only when the caller reports playing and the service holds this playlist, so
	 * another screen's playback leaves this one showing play. Button views are looked up lazily
	 * and cached.
	 */
	private void updatePlayPauseButtons(boolean stateFlag) {
		boolean isPlaying = stateFlag && isThisPlaylistPlaying();
    	if (playButton == null) {
    		playButton = findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (isPlaying) {
    			playButton.setVisibility(View.GONE);
    		}
    		else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}

    	if (pauseButton == null) {
    		pauseButton = findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (isPlaying) {
    			pauseButton.setVisibility(View.VISIBLE);
    			return;
    		}
    		pauseButton.setVisibility(View.GONE);
    	}
	}

	// No-op hook; always returns true.
	private static boolean traceSeekBarUpdate() {
		return true;
	}

	/**
	 * False with no cache service or an empty name; otherwise checks the file at the path the
	 * cache service resolves for that name.
	 */
	private boolean cacheFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * False for a null uri or one equal to lastBadHtml; onPrepareDialog(3) then shows empty
	 * metadata instead of starting ShoutcastInfoTask.
	 */
	private boolean isDifferentFromLast(String uri) {
		return uri != null && ! uri.equals(lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * First permission step: on Android 6.0+ changing system sounds needs WRITE_SETTINGS, which
	 * can only be granted on the system settings screen. The pending fields survive that trip, and
	 * onActivityResult with code 50 retries setRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		// Keep track of what we were trying to do.
		//
		pendingPermissionType = type;
		pendingTrackIndex = position;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Take the user to settings so they can set
						// write settings for this app.
						//
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" data opens the settings page for this app's own package
						// instead of the list of all apps.
						intent.setData(Uri.parse("package:com.Belvera.Sounds.Notification.Effects.Music.Ringtones"));
				        startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}  
			}, 
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Clear the info we were starting to deal with,
					// since we didn't go forward.
					//
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	// Hands the displayed playlist to the service, keeping the service's
	// current track selected when the playlist content is unchanged.
	//
	private void applyPlaylist(Playlist newPlaylist) {
		// Hands a newly loaded playlist to the service. When the shown playlist differs field by
		// field from the service's, the new one replaces it only if it matches the service's by
		// isSameAs. Its current index is then moved to the track the service is on. Example:
		// service on "a.mp3" at index 2, new list holds it at 4, so index 4 is selected.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepareComparison();
				Playlist shown = playlist;
				boolean same = true;
				if (shown != current) {
					if (shown instanceof Playlist) {
						if (!ObjectUtil.equal(current.title, shown.title)
								|| !ObjectUtil.equal(current.id, shown.id)
								|| !ObjectUtil.equal(current.ownerClass, shown.ownerClass)
								|| !ObjectUtil.equal(current.folder, shown.folder)
								|| !ObjectUtil.equal(current.shuffleMode, shown.shuffleMode)
								|| !ObjectUtil.equal(current.source, shown.source)
								|| !ObjectUtil.equal(current.repeatMode, shown.repeatMode)
								|| !ObjectUtil.equal(current.currentIndex, shown.currentIndex)
								|| !ObjectUtil.equal(current.items, shown.items)
								|| !ObjectUtil.equal(current.shuffleOrder, shown.shuffleOrder)) {
							same = false;
						}
					}
					else {
						same = false;
					}
				}
				if (!same) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's own index is trusted only while it still points at the item
					// the service is playing; otherwise the item is searched again, first by
					// equals and then by uri ignoring case.
					if (index == -1 || !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						index = -1;
						if (item != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (item.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String fromUri = item.uri;
								if (newPlaylist.items != null && fromUri != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (fromUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1, meaning not found, fails isValidIndex, so the new playlist
					// keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's player state so the list can draw the playing, paused or
				// stopped marker without waiting for a broadcast.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses one Toast so a quick run of mode changes replaces the message instead of queueing
	 * several; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ( text != null && text.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText(
					this, "", 
					Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}		
	}

	// No-op hook; always returns false.
	private static boolean traceSeekBarState() {
		return false;
	}

	/**
	 * schemeColor -1 means derive the accent as the contrast color of the toolbar theme's
	 * background; if that theme attribute is missing, the previous accentColor stays. iconTint is
	 * then a secondary color of that background against the accent, and is used on shuffle and
	 * repeat.
	 */
	private void applyThemeColors(int schemeColor) {
		if (schemeColor == -1) {
			int attr = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				schemeColor = ThemeAttributes.getContrastColor(
						ThemeAttributes.getBackgroundColor(this, attr));
				accentColor = schemeColor;
			}
		}
		else {
			accentColor = schemeColor;
		}

		iconTint = accentColor;

		int attr = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			iconTint = ThemeAttributes.getSecondaryColor(
					ThemeAttributes.getBackgroundColor(this, attr), accentColor);
		}

		ImageView button = findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}

		titleText = findViewById(R.id.time_current);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}

		button = findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    	}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    	}

		titleText = findViewById(R.id.time_total);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}
    }

	/**
	 * Checks in order: storage mounted, playlist present, valid item, not a live stream, and for
	 * ringtones a phone-capable device. Each failure shows a long toast and stops; otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneService =
							new Intent(this, SetRingtoneService.class);
					ringtoneService.putExtra(
							"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					ringtoneService.putExtra(
							"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					ringtoneService.putExtra(
							"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(ringtoneService);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(
						R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
    	if (totalTimeView == null) {
    		totalTimeView = findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(text);
    	}
	}

	// No-op hook; always returns true.
	private static boolean traceNowPlayingText() {
		return true;
	}

	/**
	 * Selects the track locally, then starts it on the service only when the adapter has a row
	 * there and the service is known. If the service is not bound yet, it binds with the same
	 * intent and leaves the seek bar update to onServiceConnected.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter =
				(PlaylistAdapter) playlistView.getAdapter();

		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			// A track the user picked starts from its beginning, so auto-resume is off and the
			// start position is 0.
			audioService.setAutoResume(false);

			Intent mediaIntent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());

			mediaIntent.putExtra(
				"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", position);

			startService(mediaIntent);

			// Clearing the cached title view makes the next updateSeekBar reload the title from
			// the service's now-playing text.
			titleView = null;
			if ( ! serviceBound ) {
				serviceBindRequested = true;
				bindService(mediaIntent,
						audioServiceConnection, 
						Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	private void setCurrentTimeText(String text) {
    	if (currentTimeView == null) {
    		currentTimeView = findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
	}

	// Cache synchronization is not started from here; always returns false.
	private static boolean requestCacheSync() {
		return false;
	}

	/**
	 * Yields "audio_event"; the analytics calls after playback actions compute this and the
	 * activity title.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by setRingtone are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * Records the text in statusText even if the view is missing, because other code compares
	 * statusText with R.string.no_track and onSaveInstanceState stores it.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;

    	if (titleView == null) {
    		titleView = findViewById(R.id.track_title);
    	}
    	if (titleView != null) {
    		titleView.setText(text);
    	}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from this activity's resource arrays. The
	 * seed playlist passes through the manager's static slot and carries id, source, the stored
	 * modes and the owner class. The result is saved to "Audio532051_playlist.json" and the
	 * refresh animation runs until the expanded or error broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = 
				new Intent(
					"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager.action.EXPAND",
					null, 
					getApplicationContext(),
					Audio532051_PlaylistManager.class);

		Playlist.Builder mediaBuilder = new Playlist.Builder(this);

		mediaBuilder.id = "Audio532051/playlist_0";
		mediaBuilder.source = Playlist.Source.AUTOMATIC;
		mediaBuilder.shuffleMode = getShuffleModeOrDefault();
		mediaBuilder.repeatMode = getRepeatModeOrDefault();
	    mediaBuilder.ownerClass = getClass().getName();
    	Audio532051_PlaylistManager.setCurrentPlaylist(mediaBuilder.build());

		intent.putExtra(
			"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio532051_track_files);

		intent.putExtra(
			"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio532051_track_titles);

		intent.putExtra(
			"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio532051_track_descriptions);

		intent.putExtra(
			"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio532051_track_types);

		intent.putExtra(
			"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
			"Audio532051_playlist.json");

		intent.putExtra(
			"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll position. Pending auto-play runs only when the service is stopped, or paused on a
	 * different playlist: paused on this same playlist, the flags are cleared without restarting.
	 */
	private void refreshAdapter() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist));
		}
		else {
			PlaylistAdapter adapter =
					(PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Without a playlist or a bound service the auto-play flags stay set, so
		// onServiceConnected can still act on them.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameOrder = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !sameOrder)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayOnStart) {
					return;
				}
				boolean sameOrder = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !sameOrder)) {
					playTrackAt(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * A named preferences file for shuffle and repeat modes, separate from getPreferences, which
	 * is private to this activity and holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns null only when getPrefs() gives null, and otherwise the stored name
	 * or OFF; the playlist and service fallbacks apply only in that null case.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else
			if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else
			if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls the list back to the index saveListPosition stored under "listIndex"; 0 when nothing
	 * was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int savedAdapterPosition = 
					preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedAdapterPosition);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no item fits fully, so 0 is
	 * stored instead.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int adapterIndex = 
					layoutManager.findFirstCompletelyVisibleItemPosition();

			if (adapterIndex == RecyclerView.NO_POSITION) {
				adapterIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", adapterIndex);
					if (playlist != null) {
						// Player state and current track are stored next to the scroll position
						// under "playerState" and "currentTrack".
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True when the service holds this same playlist, whether playing, paused or stopped; callers
	 * that need "playing" also check the service state.
	 */
	private boolean isThisPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * WRITE_SETTINGS needs an explicit user grant only from Android 6.0 (API 23); earlier versions
	 * are treated as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Tests whether the device has telephony, not the current network: true unless the phone type
	 * is PHONE_TYPE_NONE, and also true when no TelephonyManager is available. It gates the
	 * ringtone menu entry and the ringtone action.
	 */
	private boolean isCellularNetwork() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlink() {
		if (blinkController != null) {
			BlinkController controller = blinkController;
			// The running flag keeps repeated Paused broadcasts from stacking several blink
			// callbacks on the controller's handler.
			if (!controller.running) {
				controller.handler.postDelayed(controller.blinkRunnable, controller.intervalMillis);
				controller.running = true;
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before onCreateOptionsMenu has run there is no refresh item, so the request is remembered in
	 * progressPending and replayed there.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Looks the seek bar up again on every call. When the service holds this playlist it enables
	 * the bar, copies duration, position and title from an active service, starts the one-second
	 * poll if playing and installs the seek listener. Otherwise it resets everything to "0:00" and
	 * the no-track title, stops the blink and redraws the list.
	 */
	private void updateSeekBar() { 
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
	         if (audioService != null && isThisPlaylistPlaying()) {
	 	        seekBar.setEnabled(true);
	
				if (audioService.isActive()) {
	                seekBar.setMax(audioService.getDuration());
	
	                // The title is pulled from the service only when no title is shown yet or the
	                // no-track text is showing, so a status or error message is not overwritten.
	                if (titleView == null || 
	                	statusText == null || 
	                	statusText.equals(getString(R.string.no_track))) {
	                    setTrackTitleText(audioService.getNowPlayingText());
	                }
	
	        	    int currentPosition = audioService.getCurrentPosition();
	        	    String currentTime;
	        	    if (currentPosition != -1) {
	                	seekBar.setProgress(currentPosition);
	                	currentTime = TimeFormatter.format(currentPosition);
	        	    }
	        	    else {
	                	seekBar.setProgress(0);
	                	currentTime = "0:00";
	        	    }
	        	    setCurrentTimeText(currentTime);
	
	        		int totalDuration = audioService.getDuration();
	        		setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");
	
	                if (audioService.isPlaying()) {
	                	seekBar.postDelayed(progressRunnable, 1000L);
	                }
				}
				else {
		        	seekBar.setProgress(0);
				}
		
	        	seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
	        		
					@Override
			        public void onProgressChanged(SeekBar bar, 
			        							  int progress, 
			        							  boolean fromUser) {
			            // Programmatic setProgress calls arrive with fromUser false, so the poller
			            // never seeks; a user drag on another screen's playback moves only the
			            // label.
			            if (fromUser && audioService != null) {
			            	if (isThisPlaylistPlaying()) {
			            		audioService.seekTo(progress);
			            	}
			            	setCurrentTimeText(formatTime(progress));
			            }
			        }
			
					@Override
			        public void onStartTrackingTouch(SeekBar bar) {
			        }
		
					@Override
			        public void onStopTrackingTouch(SeekBar bar) {
			        }
			    });
	        	updatePlayPauseButtons(audioService.isPlaying());
	        	return;
	        } 

        	seekBar.setEnabled(false);
        	seekBar.setProgress(0);
        	updatePlayPauseButtons(false);

    	    setCurrentTimeText("0:00");
    	    setTotalTimeText("0:00");
    	    setTrackTitleText(getString(R.string.no_track));

        	stopTimeBlink();

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
        } 
	}

	/**
	 * The playlist goes through the manager's static slot, so setCurrentPlaylist must come before
	 * startService or the manager would save whatever was set before.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager.action.SAVE",
				null, this, Audio532051_PlaylistManager.class);

		intent.putExtra(
			"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
			"Audio532051_playlist.json");

		Audio532051_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleModeOrDefault());
		updateRepeatIndicator(getRepeatModeOrDefault());
	}

	private void stopTimeBlink() {
		// Forces the label visible after stopping, since the blink may have stopped while it was
		// hidden.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Row taps arrive here from PlaylistAdapter; negative positions, which a stale row could
	 * report, are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the track position; onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, 
							R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            
			// Ringtones are offered only on telephony devices, matching the check setRingtone
			// repeats.
			if (ringtoneMenuEnabled && isCellularNetwork()) {
				menu.add(1, position, 0, 
						R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, 
						R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, 
						R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
				menu.add(4, position, 0, 
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio532051_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names in this array are relative to the package; onCreate resolves activityIndex
	 * against the same array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the WRITE_SETTINGS screen from requestWriteSettingsPermission. On return,
	 * a granted permission retries the whole flow, which may still ask for storage next; otherwise
	 * the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				// Clear the info we were starting to deal with,
				// since permission was not granted.
				//
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Play restarts the current index of the shown playlist on the service with player type 0.
	 * Prev and next go to the service only when it holds this playlist; otherwise they move the
	 * local cursor and redraw the list without playing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent mediaIntent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());

					mediaIntent.putExtra(
							"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", 
							playlist != null ? playlist.getCurrentIndex() : 0);

					mediaIntent.putExtra(
							"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 
							0);

					startService(mediaIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
    			break;
    		case R.id.pause:
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
    			break;
    		case R.id.stop:
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
    			break;
			case R.id.prev:
				if (isThisPlaylistPlaying()) {
					startService(new Intent(
							audioService.getPreviousAction(), 
							null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();

			    	RecyclerView.Adapter adapter = 
			    			playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
				}
    			break;
			case R.id.next:
				if (isThisPlaylistPlaying()) {
					startService(new Intent(
							audioService.getNextAction(), 
							null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.Advance.MANUAL);

			    	RecyclerView.Adapter adapter = 
			    			playlistView.getAdapter();
			    	if (adapter != null) {
			    		adapter.notifyDataSetChanged();
			    	}
				}
				else {
					Toast.makeText(this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between the two shuffle modes based on the stored mode, not the playlist
				// field, so the icon and menu stay consistent with getPrefs().
				if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
    			break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode currentRepeatMode = 
						getRepeatModeOrDefault();
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				switch (currentRepeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, 
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
    			break;
			default:
				break;
			}
		}
	}

	/**
	 * Item id -1 means the item is not one of this screen's track entries and goes to the base
	 * class. Groups 11 to 19 add download, play and cache actions on top of the groups built in
	 * onCreateTrackContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						// Showing dialog 3 triggers onPrepareDialog(3), which starts the fetch for
						// pendingTrackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 1:
				if (ringtoneMenuEnabled) {
					// Write-settings comes first and storage permission second; both steps keep
					// the type and position in the pending fields.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String name = buildTrackLabel(audioItem);
							if (name.length() == 0) {
								name = getString(R.string.listening_to,
										ActivityTitles.getTitle(this, activityIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, name);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Builds a PendingIntent that plays this track from this playlist, with a
						// nested PendingIntent that reloads the playlist file, and hands it to a
						// download. Each PendingIntent gets a fresh request code because, with
						// flags 0, an earlier PendingIntent with the same code and matching intent
						// would be reused with its old extras.
						int autoPlayRequestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String nowPlaying = audioItem.title;

						Intent mediaIntent = new Intent(
								"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
								null, this, AudioService.class);

						mediaIntent.putExtra(
								"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
								position);
						mediaIntent.putExtra(
								"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
								0);

						if (currentPlaylist != null) {
							mediaIntent.putExtra(
									"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						mediaIntent.putExtra(
								"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
								Audio532051_PlaylistManager.getPackagePrefix());
						if (nowPlaying != null && ! nowPlaying.isEmpty()) {
							mediaIntent.putExtra(
									"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
									nowPlaying);
						}

						Intent loadIntent =
								Audio532051_PlaylistManager.createLoadIntent(
										this,
										"Audio532051_playlist.json");

						mediaIntent.putExtra(
								"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoPlayIntent =
								PendingIntent.getService(this,
										autoPlayRequestCode,
										mediaIntent, 0);

						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							}
							else {
								// The cache service is not bound yet.
								//
								Intent downloadIntent =
										new Intent(
												"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra(
										"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra(
										"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// With the cache service unbound, the download is sent as a DOWNLOAD
						// intent with AUTOPLAY false; otherwise it is queued directly.
						if (audioCacheService == null) {
							Intent downloadIntent =
									new Intent(
											"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(), AudioCacheService.class);

							downloadIntent.putExtra(
									"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						AudioCacheService cacheService = audioCacheService;
						String fromUri = audioItem.uri;

						if ( cacheService.cacheMap != null && 
							 fromUri != null && fromUri.length() > 0 ) {
							CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(fromUri);
							
							// Cancelling is sent only for entries that are queued or downloading;
							// the intent carries the uri, the current time and the cache file in
							// use.
							if (status == CacheItem.CacheStatus.QUEUED ||
								status == CacheItem.CacheStatus.DOWNLOADING) {
								Intent cancelIntent =
										new Intent(
												"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
												null,
												cacheService.getApplicationContext(),
												FileDownloader.class);

								cancelIntent.putExtra(
										"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
										fromUri);
								cancelIntent.putExtra(
										"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra(
										"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentFile);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop (17) act only when the service holds this playlist and the chosen row
			// is its current track, so a menu on another row does nothing.
			case 16:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					startService(new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					startService(new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			// Restarting from zero clears the stored progress for the track; if it is the current
			// track of this playlist on the service, playback also seeks to 0. The list is redrawn
			// only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed) {
				    	RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent =
									new Intent(
								"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
								null,
								getApplicationContext(), AudioCacheService.class);

							deleteIntent.putExtra(
									"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
						else {
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its guards skipped the action.
		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before any findViewById for the buttons, and
	 * the recycler and layout manager exist before refreshAdapter may run. Saved state is restored
	 * before the auto-play and playlist-loading decisions that depend on it.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio532051_activity_title);

        ViewStub viewStub =
        		findViewById(R.id.music_controls);
        if (viewStub != null) {
        	viewStub.setLayoutResource(R.layout.music_controls);
        	viewStub.setInflatedId(View.NO_ID);

        	// inflate() returns the inflated view; the stub is hidden if that fails.
        	if (viewStub.inflate() == null) {
        		viewStub.setVisibility(View.GONE);
        	}
        }

    	if (playButton == null) {
    		playButton = findViewById(R.id.play);
    	}
        if (playButton != null) {
    		playButton.setOnClickListener(this);
        }

    	if (pauseButton == null) {
    		pauseButton = findViewById(R.id.pause);
    	}
        if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton =
		        findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton =
		        findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton =
				findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

    	ImageButton repeatButton =
    			findViewById(R.id.indicator_repeat);		
    	if (repeatButton != null) {		
    		repeatButton.setOnClickListener(this);
		}

        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

		if (activityIndex == -1) {
			String[] classes = getResources().getStringArray(R.array.activity_000_classes);
			String classFullName = getClass().getName();
			String packagePrefix = getPackageName() + ".";

			int index = -1;
			for (int i = 0; i < classes.length; ++i) {
				// Example: package "p" and entry "Audio532051" give "p.Audio532051", which must
				// equal getClass().getName() for the index to be found.
				if (classFullName.equals(packagePrefix + classes[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				// A fetch still in progress counts as restoring track info, which makes the
				// playlist load below use a maximum age of 0 instead of one day.
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null) {
			// Like autoPlayOnStart, the extra counts only on a fresh launch.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A recreated activity or a notification launch must not restart playback.
		autoPlayOnStart = savedInstanceState == null && ! fromNotification;

		// When the manager is not already loading, an expandable playlist is requested from it;
		// otherwise the playlist is built at once from resource arrays and shown. While the
		// manager is loading, only the flags are set and the refresh animation starts if it is
		// expanding.
		if (!Audio532051_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				refreshPending = true;
				loadPlaylistIfStale(!trackInfoShowing && !restoringTrackInfo ? Audio532051_PlaylistManager.MILLISECS_IN_A_DAY : 0L);
			}
			else {
				Playlist.Builder mediaBuilder = new Playlist.Builder(this);

				mediaBuilder.id = "Audio532051/playlist_0";
				mediaBuilder.location = Playlist.Builder.TrackLocation.RESOURCES;

				Resources resources = getResources();

				mediaBuilder.setTracks(
						resources.getStringArray(R.array.Audio532051_track_files),
						resources.getStringArray(R.array.Audio532051_track_titles),
						resources.getStringArray(R.array.Audio532051_track_descriptions),
						resources.getStringArray(R.array.Audio532051_track_types));

				mediaBuilder.source = Playlist.Source.AUTOMATIC;
				mediaBuilder.shuffleMode = getShuffleModeOrDefault();
				mediaBuilder.repeatMode = getRepeatModeOrDefault();
			    mediaBuilder.ownerClass = getClass().getName();

			    playlist = mediaBuilder.build();

	        	refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				refreshPending = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audio532051_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

		Display display = 
				((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its children. Dialog 3 is an indeterminate progress dialog
	 * whose cancel also cancels the running fetch task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							trackInfoShowing = false;
						}
					})
				.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The refresh item is kept only when refreshPending is set, and an animation requested earlier
	 * starts as soon as the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    		item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

    	AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch so its listener does not show a dialog on a destroyed activity, and
	 * drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
	    pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the list position before re-expanding, so refreshAdapter can scroll back. The
	 * shuffle items are not marked consumed, so they also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, 
					Toast.LENGTH_LONG).show();
			consumed = true;
			break;
        case R.id.refresh:
        	saveListPosition();
        	expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			consumed = true;
        	break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;

		case R.id.share: {
			String message = "";

			// While the service is active, the share text is the now-playing text, unless it is
			// the no-track text, plus the uri for remote items; otherwise the shown playlist's
			// current item is used, and the activity title is the last fallback.
			if (audioService != null && audioService.isActive()) {
				String trackName = audioService.getNowPlayingText();

				if (trackName != null && trackName.length() > 0 &&
						!trackName.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackName);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildTrackLabel(playlist.getCurrentItem());
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to,
						ActivityTitles.getTitle(this, activityIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);

			startActivity(shareIntent);

			consumed = true;
			break;
		}

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			consumed = true;
			break;

		default:
			break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll position on every pause so restoreListPosition can return to it.
		saveListPosition();
		stateRetained = false;
	}

	/**
	 * Dialog 2 fills each section (artist, album, year, trackInfoShoutcast, description) and shows
	 * a section's heading, divider and text only when it is non-empty. Dialog 3 starts the fetch:
	 * live streams use ShoutcastInfoTask, assets use AssetTrackInfoTask, and everything else uses
	 * RemoteTrackInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (trackInfoShowing && trackInfoView != null) {
				TextView trackInfoTextView = trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTextView != null) {
					trackInfoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
									getString(R.string.track_has_no_title));
				}

				View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
				trackInfoTextView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setText(trackInfoArtist);
						trackInfoTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.album_line);
				trackInfoTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setText(trackInfoAlbum);
						trackInfoTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.year_line);
				trackInfoTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setText(trackInfoYear);
						trackInfoTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfoTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setText(trackInfoShoutcast);
						trackInfoTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.description_line);
				trackInfoTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setText(trackInfoDescription);
						trackInfoTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new description text is laid
							// out; scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (trackInfoTextView != null) {
						trackInfoTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLast(item.uri)) {
						pendingTrackInfoItem = item;
						ShoutcastInfoTask.StatsListener listener = new ShoutcastInfoTask.StatsListener() {
							@Override
							public void onTrackMetadata(TrackMetadata track) {
								showTrackInfo(item, track);
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					// A live stream whose uri equals lastBadHtml shows its title and description
					// without fetching statistics.
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				pendingTrackInfoItem = item;
				// The listener may run off the UI thread, so all dialog and field updates are
				// posted; a blank fetched title falls back to the item's own title.
				TrackInfoTask.MetadataListener listener = new TrackInfoTask.MetadataListener() {
					@Override
					public void onMetadata(final String title, final String artist,
										   final String album, final String year) {
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									trackInfoShowing = true;
									showDialog(2);
								}
							});
						}
					}
				};

				if (item.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String fromUri = item.uri;
						String folder = playlist.folder;
						// Example: folder "sounds" and uri "a.mp3" open the asset "sounds/a.mp3";
						// a null or empty folder opens "a.mp3".
						String path = folder != null && ! "".equals(folder) ? folder + "/" + fromUri : fromUri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}

				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}

			// With no pending item, for example after recreation, the progress dialog is removed
			// at once.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the radio items that match the stored modes each time the menu opens, since the icons
	 * and toasts can change them in between.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem =
				menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem item = shuffleMenu.findItem(
						getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem =
				menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode currentRepeatMode = 
						getRepeatModeOrDefault();
				int showRepeatMode = R.id.repeat_mode_off;
				switch (currentRepeatMode) {
					case ONE_TRACK:
						showRepeatMode = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						showRepeatMode = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem item = repeatMenu.findItem(showRepeatMode);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type from setRingtoneWithPermission (1, 2 or 3). A grant sets
	 * the sound for the saved position; a denial sets nothing. The pending fields are cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists only: a manager status of EXPANDED triggers a new expansion,
		// and SAVED reloads the file if it is older than a day.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistManagerStatus status = Audio532051_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylistIfStale(Audio532051_PlaylistManager.MILLISECS_IN_A_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		stateRetained = true;	
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match the ones onCreate reads. The scroll offset is taken from the live view only
	 * while the info dialog is showing; otherwise the earlier value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with the START action and the cache service only when neither bound
	 * nor requested, and registers each receiver once. updateSeekBar then shows the state
	 * available before the connection callbacks arrive.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if ( ! serviceBound && ! serviceBindRequested ) {
    		serviceBindRequested = true;

    		Intent intent = new Intent(
    					"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
    					null, this, AudioService.class);

			intent.putExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			// bindService returning true means the bind started; the connection callback sets the
			// flag again once connected.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

        updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels any cache sync,
	 * unbinds both services and unregisters all receivers. The cached title view is dropped so the
	 * next updateSeekBar reloads the title.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
        if (playlistExpandable &&
        	! Audio532051_PlaylistManager.isSaving(this)) {
        	// Keep the playlist file in sync.
            savePlaylist();
        }

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection is released too.
		if (serviceBound || serviceBindRequested) {
            // Unbind from the service
			unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int swatch) {
		// -1 means no toolbar color is available; the controls' background is then left unchanged,
		// and the swatch still goes to applyThemeColors, where -1 means derive the colors from the
		// theme.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if (!"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET"
	        		.equals(action)) {
	        	"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action);
	        }
		}
	}

	/**
	 * For PLAYLIST_LOADED and PLAYLIST_EXPANDED it takes the manager's playlist, reapplies the
	 * stored modes, passes it through applyPlaylist and refreshes the screen; loaded playlists are
	 * also saved back. PLAYLIST_NOT_LOADED falls back to expanding, and an ERROR with status
	 * ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver {

		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager.broadcast.PLAYLIST_LOADED"
	        		.equals(action)) {
        		boolean sameOrder = true;
        		// Computed before the playlist is replaced. It is false with no service or when
        		// the service holds a different playlist, and true when the service holds none, so
        		// a true value always means audioService is non-null below.
        		if (audioService == null ||
        			audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
        			sameOrder = false;
        		}
        		
        		Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
        		Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
        		Playlist loaded = Audio532051_PlaylistManager.getCurrentPlaylist();

        		if (loaded != null) {
    	        	playlist = loaded;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;

            		applyPlaylist(playlist);

    	        	refreshAdapter();

    	        	updateModeIndicators();

    	        	savePlaylist();

    	        	if (sameOrder) {
    	        		audioService.setPlaylist(playlist);
    	        		audioService.startPosition = 0;
    	        	}

    	        	traceSeekBarUpdate();
    	        	updateSeekBar();
    	        	traceSeekBarState();

    	        	// A playlist that arrives while the service is paused on it starts the paused
    	        	// blink, as onServiceConnected does.
    	        	if (audioService != null && isThisPlaylistPlaying() &&
    	        		audioService.getState() == AudioService.State.Paused) {
    	        		startBlink();
    	        	}
    	        	requestCacheSync();
        		}
	        	return;
	        }
	        if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
	        		.equals(action)) {
	        	expandPlaylist();
	        	return;
	        }
	        if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
	        		.equals(action)) {
        		boolean sameOrder = true;
        		if (audioService == null ||
        			audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
        			sameOrder = false;
        		}

        		Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
        		Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
        		Playlist expanded = Audio532051_PlaylistManager.getCurrentPlaylist();

        		if (expanded != null) {
    	        	playlist = expanded;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;

            		applyPlaylist(playlist);

    	        	refreshAdapter();

    	        	updateModeIndicators();

    	        	if (sameOrder) {
    	        		audioService.setPlaylist(playlist);
    	        		audioService.startPosition = 0;
    	        	}
    	        	requestCacheSync();
        		}

				stopRefreshAnimation();
	        	return;
	        }
	        if (!"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager.broadcast.PLAYLIST_SAVED"
	        		.equals(action) &&
	        	"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager.broadcast.ERROR"
	        		.equals(action)) {
	        	String status = intent.getStringExtra(
	        			"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
	        	if (status != null) {
	        		PlaylistManagerStatus playlistManagerStatus =
	        				PlaylistManagerStatus.valueOf(status);
	        		switch (playlistManagerStatus) {
	        		case ERROR_EXPANDING:
	    				stopRefreshAnimation();
	        			break;
	        		default:
	        			break;
	        		}
	        	}
	        }
	    }
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver {
	
		@Override
	    public void onReceive(Context context, Intent intent) {
			requestCacheSync();
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes drive the
	 * buttons, seek bar and blink and redraw the list; position and now-playing broadcasts update
	 * their labels; an error shows its message as the title.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver {
	
		@Override
	    public void onReceive(Context context, Intent intent) {		
	        String action = intent.getAction();
	
	        if ( ! isThisPlaylistPlaying() ) {
	        	return;
	        }

	        if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
	        	String name = intent.getStringExtra(
	        			"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
	        	intent.getIntExtra(
	        			"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
	        	switch (AudioService.State.valueOf(name)) {
	        		case Preparing:
	        			if (audioService != null) {
	        				setTrackTitleText(audioService.getNowPlayingText());
	        			}
	        			updatePlayPauseButtons(true);
	        			stopTimeBlink();
	        			if (seekBar != null) {
	        				seekBar.setProgress(0);
	        			}
	        			setCurrentTimeText("0:00");
	                    break;
	        		case Stopped:
	        			// On Stopped, a shown track title is blanked but the no-track text is
	        			// kept, so the title area does not switch between the two.
	        			resetSeekBar();
	                    updatePlayPauseButtons(false);
	                    stopTimeBlink();
	        			if (statusText != null && 
	        				! statusText.equals(getString(R.string.no_track))) {
	        				setTrackTitleText("");
	        			}
	        			break;
	        		case Playing:
	        			traceSeekBarUpdate();
	        			updateSeekBar();
	                    updatePlayPauseButtons(true);
	                    stopTimeBlink();
	                    break;
	        		case Paused:
	        			updatePlayPauseButtons(false);
	        			startBlink();
	        			break;
	        		default:
	        			break;
	        	}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	        	return;
	        }
	
	        if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (seekBar != null) {
	        		int currentPosition = intent.getIntExtra(
	        				"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
		        	seekBar.setProgress(currentPosition);
	        		setCurrentTimeText(formatTime(currentPosition));
	        		return;
	        	}
	        	traceSeekBarState();
	        	return;
	        }
	
	        if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED"
	        		.equals(action)) {
	        	traceNowPlayingText();
	        	String nowPlayingText = intent.getStringExtra(
	        			"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
	
	        	// While stopped with a real title showing, new now-playing text is blanked; empty
	        	// or missing text becomes the no-track string.
	        	if (nowPlayingText != null && nowPlayingText.length() != 0) {
	        		if (audioService != null &&
	        			audioService.getState() == AudioService.State.Stopped &&
	        			statusText != null &&
	        			! statusText.equals(getString(R.string.no_track))) {
	        			nowPlayingText = "";
	        		}
	        	}
	        	else {
	        		nowPlayingText = getString(R.string.no_track);
	        	}
	
	        	setTrackTitleText(nowPlayingText);
	        	return;
	        }
	        
	        if (!"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action) &&
	        	"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
	        	String message = intent.getStringExtra(
	        			"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
	        	if (message != null) {
		        	setTrackTitleText(message);
	        	}
	        }
		}
	}

	// Brings the cache state of the playlist's items in line with the
	// cache files on storage and the state of the audio service.
	//
	final class CacheSyncTask
			extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from the background thread.
		 */
		Audio532051 activity;
		
		/**
		 * Walks every playlist item until cancelled. Entries marked as on disk lose the mark when
		 * storage or file is missing; DOWNLOADED entries are marked when the file exists and reset
		 * to NONE when it does not. With a bound service it also re-queues QUEUED downloads when
		 * caching is on, and sets stale PLAYING or STREAMING to STOPPED. The current item's status
		 * follows the service state.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			
			if (currentPlaylist != null && activity.audioCacheService != null) {
				String state = Environment.getExternalStorageState();
				boolean storageEnabled = Environment.MEDIA_MOUNTED.equals(state) || 
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

				boolean cacheEnabled = CacheSettings.isEnabled();

				if (activity.audioService != null) {
					boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playlistIsPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}
					int len = activity.playlist.size();

					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String fromUri = audioItem.uri;
						boolean match;
						// Current and row items match by uri, normalized and compared ignoring
						// case; when the service holds another playlist, currentItem is the empty
						// item.
						if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
							match = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(
									AudioItem.normalizeUri(currentItem.uri));
						}
						else {
							match = false;
						}
						
						if (activity.audioCacheService.isCached(fromUri)) {
							// isCached is checked first, so getItem is expected to return an
							// entry here.
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							
							if (cacheItem.marked) {
								if (!(storageEnabled && activity.cacheFileExists(cacheItem.fileName))) {
									// The cache file is gone.
									activity.audioCacheService.setMarked(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (storageEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setMarked(fromUri, true);
								}
								else {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}		
							
							CacheItem.CacheStatus status = cacheItem.status;
							if (cacheEnabled && status == CacheItem.CacheStatus.QUEUED) {
								if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(audioItem.uri);
								}
							}
							else if ((status == CacheItem.CacheStatus.PLAYING ||
									 status == CacheItem.CacheStatus.STREAMING) &&
									 (!playlistIsPlaying || !match)) {
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}
							
						if (playlistIsPlaying && match) {									
							// This is the current item. Set its status from the state of the service.
							CacheItem.CacheStatus status;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									status = CacheItem.CacheStatus.STREAMING;
								}
								else {
									status = CacheItem.CacheStatus.PLAYING;
								}
							}
							else {
								// A current item that is neither playing nor paused, such as
								// preparing or stopped, keeps its cache status and does not count
								// as a change.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								status = CacheItem.CacheStatus.PAUSED;
							}
							activity.audioCacheService.setStatus(fromUri, status);
							changed = true;
						}
					}
				}
				else {
					int len = activity.playlist.size();

					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String fromUri = audioItem.uri;
						if (activity.audioCacheService.isCached(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							
							if (cacheItem.marked) {
								if (storageEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setMarked(fromUri, false);
							}
							else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (storageEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setMarked(fromUri, true);
								}
								else {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

	    @Override
	    protected final void onCancelled() {
	    }

		/**
		 * The result is the Boolean from doInBackground; the list is redrawn only when an entry
		 * changed, the task was not cancelled and the list view still exists.
		 */
		@Override
	    protected final void onPostExecute(Object object) {
			Boolean changed = (Boolean) object;

	    	if ( ! isCancelled() && changed && activity.playlistView != null ) {
    			RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
	    	}
		}
	}
}
