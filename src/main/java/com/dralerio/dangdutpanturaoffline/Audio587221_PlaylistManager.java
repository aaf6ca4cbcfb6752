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

/**
 * Handles {@link #ACTION_LOAD PlaylistManager.ACTION_LOAD},
 * {@link #ACTION_EXPAND PlaylistManager.ACTION_EXPAND},
 * {@link #ACTION_SAVE PlaylistManager.ACTION_SAVE} and
 * {@link #ACTION_CANCEL PlaylistManager.ACTION_CANCEL} actions off the ui
 */
public class Audio587221_PlaylistManager extends IntentService {
	// the playlist manager actions
	private static final String ACTION_PREFIX = "com.dralerio.dangdutpanturaoffline.Audio587221";
	private static final String ACTION_BASE = ACTION_PREFIX + ".PlaylistManager";
	public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

	// the broadcasts that this will fire
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE
			+ ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE
			+ ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE
			+ ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE
			+ ".broadcast.PLAYLIST_NOT_LOADED";

	// extras that can be used against various broadcasts
	private static final String EXTRAS_PREFIX = "com.dralerio.dangdutpanturaoffline";
	private static final String EXTRAS_BASE = EXTRAS_PREFIX + ".PlaylistManager";
	public static final String EXTRA_FILENAME = EXTRAS_BASE + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_BASE + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRAS_BASE + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRAS_BASE + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_BASE + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_BASE + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRAS_BASE + ".extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_BASE + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRAS_BASE + ".extra.STATUS";

	// the current playlist status
	public static final String STATUS_KEY = "STATUS";

	// the local broadcast manager that we'll use for notifications
	private LocalBroadcastManager broadcastManager;

	// the current playlist and it's loader
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio587221_PlaylistManager() {
		super("Audio587221_PlaylistManager");
	}

	/**
	 * Gets the file/playlist/audio key prefix
	 * @return the file/playlist/audio key prefix
	 */
	public static String getKeyPrefix() {
		// Ends with a dot so callers can append key names directly.
		return ACTION_BASE + ".";
	}

	/**
	 * Gets whether or not the playlist is expanding
	 * @param c The {@link android.content.ContextWrapper}
	 * @return <code>true</code>if the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether or not the playlist is loading or expanding
	 * @param c The {@link android.content.ContextWrapper}
	 * @return <code>true</code>if the playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether or not the playlist is expanding or saving
	 * @param c The {@link android.content.ContextWrapper}
	 * @return <code>true</code>if the playlist is expanding or saving
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	private static Playlist currentPlaylist;

	/**
	 * Gets the current playlist
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the current status
	 * @param c The {@link android.content.ContextWrapper}
	 * @return the current status
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Must use the same preferences name as saveStatus.
		SharedPreferences sp = c.getSharedPreferences(ACTION_BASE, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_KEY)) {
			String s = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// Stored strings must match a PlaylistStatus constant name, or valueOf throws.
			result = PlaylistStatus.valueOf(s);
		}

		return result;
	}

	/**
	 * @param c The {@link android.content.Context}
	 * @return a new intent to be used to load the playlist
	 */
	static Intent createLoadIntent(Context c, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio587221_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // load regardless of its age

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here so it exists before the first onHandleIntent call, which every broadcast
		// method relies on.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel any loading/expanding
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// parse out which intent it is then call the appropriate private method
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a cached playlist is trusted for 24 hours (24 * 60 * 60 *
				// 1000 = 86400000 ms); createLoadIntent passes 0 so the age check is skipped.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation takes precedence, so a playlist read before the cancel landed is
				// still reported as CANCELLED_LOADING.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null){
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist current = getCurrentPlaylist();
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = current.id;
				// Defaults of 0 are not valid resource ids, so getStringArray throws unless the
				// caller supplies all four arrays.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name disables saving. A null name with the flag set still tries to
				// save, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpand = !"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					playlist = null;
				} else {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so a CANCEL arriving during expand() can reach it.
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descResId);
							String[] types = res.getStringArray(typesResId);

							expander.description = current.description;
							expander.artwork = current.artwork;
							expander.author = current.author;
							expander.language = current.language;

							playlist = expander.expand(files, titles, descs, types).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}

				if (expander != null &&
						expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}

					if (saveAfterExpand) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever getCurrentPlaylist holds; if nothing has been loaded or expanded
				// yet, this ends in ERROR_SAVING.
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs onHandleIntent one intent at a time on its worker thread, so a queued
		// CANCEL would only be seen after the current work finished. Flagging the loader and
		// expander here, on the main thread, is what stops work already in progress.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			// set the cancelled flag
			cancelled = true;

			// and if we have it, then cancel it
			if (loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the playlist
	 * @param playlist the playlist to save
	 * @param filename the filename to save to
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null ||
				filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This loader replaces the one from the last load, and it is the one onDestroy and CANCEL
		// will act on.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		// save it
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Loads the playlist
	 * @param filename the filename to load
	 * @param maxAge the maximum age to load before forcing a reload
	 * @return the loaded playlist, or <code>null</code> if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// create a new loader and load the playlist from its file
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		Playlist playlist = null;
		try {
			// Taken before open() so the time spent opening is not counted toward the playlist's
			// age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.isCancelled() ||
					loader.isStopped()) {
				playlist = null;    // cancelled or stopped
			} else {
				// confirm its not too old
				long age = now - loader.timestamp;
				// A maxAge of zero or less always reads the file. Otherwise a timestamp in the
				// future (negative age) counts as stale, as does anything older than maxAge: with
				// maxAge 86400000 and a file saved 25 hours ago, age is 90000000 and the status
				// becomes STALE.
				if (maxAge <= 0 || // forcing, then force it
					!(age < 0 || age > maxAge)) {
					// actually read in the playlist if its not too old
					playlist = loader.read(this);
					// Set before AudioService is told, so its callback sees FRESH.
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);     // too old, not going to return the data
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Sets the status and stores it in the shared prefs
	 * @param status the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted so the static isExpanding/readStatus checks can see the state from any
		// ContextWrapper without a reference to this service.
		saveStatus(STATUS_KEY, status);
	}

	/**
	 * Saves the status
	 * @param key the key to store it under
	 * @param status the status to store
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(ACTION_BASE, MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				spe.commit();
			}
		}
	}


	// "broadcast" methods
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist == null) {
			return;
		}

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending so receivers calling getCurrentPlaylist see the playlist named in the
		// broadcast.
		setCurrentPlaylist(playlist);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. It is still
		// LOADING if the loader stopped without being cancelled.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist == null) {
			return;
		}

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		setCurrentPlaylist(playlist);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(broadcast);
	}
}
