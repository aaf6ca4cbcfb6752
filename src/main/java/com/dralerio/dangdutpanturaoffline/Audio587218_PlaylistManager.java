/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one action
 * intent at a time. Each step records a PlaylistStatus twice: in the volatile field, which goes
 * into broadcasts, and in private SharedPreferences, so the static getStatus/isLoading/isSaving
 * helpers can read progress from any ContextWrapper. Results go out as LocalBroadcastManager
 * broadcasts carrying the filename, playlist id or status name. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE then work on, so a successful LOAD (or
 * setCurrentPlaylist) must come first. CANCEL is acted on in onStartCommand, ahead of the queue,
 * by setting a flag and cancelling the active loader or expander.
 */
package com.dralerio.dangdutpanturaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio587218_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file that holds the last status under STATUS_KEY;
	 * getPreferencePrefix builds a key prefix from it.
	 */
	private static final String PREFERENCE_FILE_KEY = "com.example.dangdutpanturaoffline.Audio587218.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	private static final String ACTION_LOAD = "com.example.dangdutpanturaoffline.Audio587218.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.dangdutpanturaoffline.Audio587218.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.dangdutpanturaoffline.Audio587218.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.dangdutpanturaoffline.Audio587218.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_SAVED = "com.example.dangdutpanturaoffline.Audio587218.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.example.dangdutpanturaoffline.Audio587218.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = "com.example.dangdutpanturaoffline.Audio587218.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.dangdutpanturaoffline.Audio587218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.example.dangdutpanturaoffline.Audio587218.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_FILENAME = "com.example.dangdutpanturaoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.dangdutpanturaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.example.dangdutpanturaoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.dangdutpanturaoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.example.dangdutpanturaoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.dangdutpanturaoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.dangdutpanturaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.dangdutpanturaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.dangdutpanturaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Used for LOAD intents with no max-age extra: 86400000 ms is 24 hours.
	 */
	private static final long PLAYLIST_CACHE_MAX_AGE = 86400000L;
	
	/**
	 * Static, so it is shared by every instance of the service and outlives each one.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; it is only ever set to true, so it stays set for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander from the main
	 * thread while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio587218_PlaylistManager() {
		super("Audio587218_PlaylistManager");
	}
	
	// Helper methods to build intents.
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio587218_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any
		// age is read and the 24-hour default is not used.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Helper methods.
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
		// stopped after opening; the status then reads STALE, NOT_FOUND, ERROR_LOADING, or stays
		// as the caller set it.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus errorStatus;
		
		if (loader != null) {
			try {
				// The time is taken before opening, so time spent in open does not add to the
				// file's age.
				long nowMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
	            
	            if (!loader.isCancelled() && !loader.isStopped()) {
	            	long ageMillisecs = nowMillisecs - loader.timestamp;
	           		
	            	// Example: with maxAgeMillisecs 86400000 and a timestamp 25 hours old, the age
	            	// is 90000000, which exceeds the limit, so the status is STALE and nothing is
	            	// read. A negative age, meaning a timestamp in the future, also counts as
	            	// stale.
	            	if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
	           			setStatus(PlaylistStatus.STALE);
	           			return playlist;
	           		}
	            	
	            	playlist = loader.read(this);
	            	setStatus(PlaylistStatus.FRESH);
	            	// AudioService hears of the playlist before onHandleIntent stores it as
	            	// current and broadcasts.
	            	AudioService.onPlaylistLoaded(playlist);
	            }
	            
	            return playlist;
	        } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            
			// Reached only from the catch blocks; every path through the try returns earlier.
			setStatus(errorStatus);
		}
        
		return playlist;
    }
	
	/**
	 * Reads the stored value rather than the field, so callers outside the running service can
	 * check progress. With no stored status the result is UNKNOWN; the stored string comes from
	 * name() in putStatus, so valueOf maps it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = wrapper.getSharedPreferences(PREFERENCE_FILE_KEY,
                Context.MODE_PRIVATE);
    	
    	if (settings != null) {
    		if (settings.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(
						settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())
				);
			}
		}
    	
    	return status;
	}
	
	public static String getPreferencePrefix() {
		return PREFERENCE_FILE_KEY + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING without passing
	 * through SAVING. Success gives SAVED and a PLAYLIST_SAVED broadcast; an IOException gives
	 * ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error = false;
		
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it; while the status is SAVING, onDestroy
			// leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field supplies EXTRA_STATUS for broadcasts; the preference copy serves the static status
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	
        	if (editor != null){	
				editor.putString(key, status.name());
				// commit writes synchronously, so a status read straight after sees the new value;
				// blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure happened, for example ERROR_LOADING versus
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		// EXPANDING counts both as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// Overridden methods from IntentService.
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so broadcastManager is set before the first
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					PLAYLIST_CACHE_MAX_AGE
				);
				
				// Without a filename, loadPlaylist is never called.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after loading, so a cancel overrides whatever status loadPlaylist
					// set, even FRESH, and the playlist is not stored.
					if (cancelled || (((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
			        		if (playlist != null) {
			                	Intent broadcastIntent = new Intent();
			                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    // Stored before the broadcast, so a receiver calling
			                    // getCurrentPlaylist sees the new playlist.
			                    setCurrentPlaylist(playlist);
			                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                    broadcastManager.sendBroadcast(broadcastIntent);
			        		}
	                	} else {
	                    	Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Receivers can tell why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
	                        // when the loader stopped without reading.
	                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        broadcastManager.sendBroadcast(broadcastIntent);
	                	}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist left by an earlier LOAD; with none, the outer else reports
				// ERROR_EXPANDING.
				playlist = getCurrentPlaylist();
				boolean saveAfterExpanding = false;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				String playlistId = null;
				
				if (playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than the empty string; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel seen before expanding is reported here, and clearing playlist keeps
					// the code below from treating it as a success.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.title
							);
							
							if (expander != null) {
								// The four string arrays and the source playlist's title,
								// description, subtitle and artwork go to the expander, and
								// build() returns the new playlist that replaces the local one.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.subtitle = playlist.subtitle;
								expander.artwork = playlist.artwork;
								playlist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					
					// A cancelled expander takes priority over any playlist it built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; currentPlaylist is replaced
						// below.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
		                	Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    setCurrentPlaylist(playlist);
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(broadcastIntent);
		        		}
						
						if (saveAfterExpanding) {
							// The status then moves from EXPANDED to SAVING, and on to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						// A cancel seen before expanding has already been reported.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again for valid input, or overwrites it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before IntentService
		// queues it, so a cancel reaches work that is already running; onHandleIntent ignores
		// CANCEL. stopSelf leads to onDestroy, which also cancels.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();		
		}
		
		// The superclass queues the intent, including a CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
