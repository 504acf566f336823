/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and shares the result through the static currentPlaylist. Each step records a PlaylistStatus in
 * the status field and in a private SharedPreferences file, so other components can poll it
 * through readStatus and the is... helpers. Each outcome is announced with a broadcast that
 * carries the filename, playlist id or status as extras. Expand and save act on whatever
 * currentPlaylist holds, so a load or a setCurrentPlaylist call must come first. Cancel requests
 * are acted on in onStartCommand on the main thread, which flags the store and expander the worker
 * thread is using; this is why those fields are volatile.
 */
package net.ValreDex.djremixterbaru2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218869_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance within the process; it is replaced only by a
	 * successful load or expand, or by setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist = null;

	static private final String ACTION_PREFIX = "net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager.action.";
	static private final String BROADCAST_PREFIX = "net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager.broadcast.";
	static public final String ACTION_LOAD =
	    ACTION_PREFIX + "LOAD";
	static public final String ACTION_EXPAND =
	    ACTION_PREFIX + "EXPAND";
	static public final String ACTION_SAVE =
	    ACTION_PREFIX + "SAVE";
	static public final String ACTION_CANCEL =
	    ACTION_PREFIX + "CANCEL";
	static public final String BROADCAST_ERROR =
	    BROADCAST_PREFIX + "ERROR";
	static public final String BROADCAST_PLAYLIST_LOADED =
	    BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED =
	    BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_SAVED =
	    BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static public final String BROADCAST_PLAYLIST_EXPANDED =
	    BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	static public final String EXTRA_PREFIX = "net.ValreDex.djremixterbaru2018.PlaylistManager.extra.";
	static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static public final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static public final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * 86,400,000 ms, which fits in an int; a load uses it as the max age when
	 * EXTRA_MAX_AGE_MILLISECS is absent.
	 */
	static public final int MILLISECS_PER_DAY = (1000 * 60 * 60 * 24);

	/**
	 * Storage of the most recent load or save, replaced on each one; onStartCommand and onDestroy
	 * read it from the main thread while the worker uses it.
	 */
	volatile private Playlist.PlaylistStorage    store    = null;
	volatile private Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a cancel request, and never cleared again within this instance.
	 */
	volatile private boolean                   cancelled = false;

	//
	// Last status set; onDestroy uses it to let a save in progress finish
	volatile private PlaylistStatus            status    = PlaylistStatus.UNKNOWN;

	public Audio218869_PlaylistManager() {
		super("Audio218869_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Reads the status last committed by setStatus from the same preferences file and key, and
	 * returns UNKNOWN when none has been stored; a stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String varName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(varName);
			}
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return (result == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return ((result == PlaylistStatus.LOADING) || (result == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return ((result == PlaylistStatus.SAVING) || (result == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		//
		// A save in progress is left to finish; a running load or expansion is stopped.
		//
		if ((status != PlaylistStatus.SAVING) && (store != null) &&
				(store.isLoading() || store.isSaving())) {
			store.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService calls this on its single worker thread, one queued intent at a time, so a
	 * load, an expand and a save never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is committed before any work is done, so isLoadingOrExpanding reports
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day; a value of zero or less turns off the age check in
				// loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio218869_PlaylistManager.MILLISECS_PER_DAY);
				if ((filename != null) && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as a cancel arrived is dropped; the expander check also covers
					// an expander left over from an earlier expand in this instance.
					if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent finishedIntent = new Intent();
							finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so a receiver that
							// calls getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							finishedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(finishedIntent);
						}
					} else {
						Intent finishedIntent = new Intent();
						finishedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the reason loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						finishedIntent.putExtra(EXTRA_STATUS, status.name());
						finishedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(finishedIntent);
					}
				} else {
					// A null or empty filename is rejected without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				String plid = null, filename;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				// Expanding needs a current playlist from an earlier load or from
				// setCurrentPlaylist.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					plid = playlist.id;
					// All four resource ids must be supplied: a missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one does not; with the extra
					// set to true, savePlaylist(playlist, null) runs and reports ERROR_SAVING.
					saveAfterExpanding = (((filename != null) && "".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null)
					{
						Resources res = getResources();
						if (res == null) {
							playlist = null;
						} else {
							// The expander is kept in the field so that a cancel or onDestroy can
							// reach it. It copies the current playlist's id, title and other
							// metadata, and the four arrays are passed to addTracks to build the
							// new playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
								expander.extras = playlist.extras;
								Playlist.PlaylistBuilder pb = expander.addTracks(files, titles, descriptions, trackTypes);
								playlist = pb.build();
							} else {
								playlist = null;
							}
						}
					} else {
						playlist = null;
					}

					// A cancel during expansion wins over a built playlist, which is then
					// discarded.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent finishedIntent = new Intent();
							finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before receivers are
							// told.
							currentPlaylist = playlist;
							finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(finishedIntent);
						}

						// Saving follows the broadcast, so the status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist broadcasts
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when it is fresh; otherwise returns null with the reason left in
	 * status. A cancelled store returns null and leaves status unchanged; a failed one leaves
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// A new store is made for each load and also kept in the field, so a cancel or onDestroy
		// can mark it.
		Playlist.PlaylistStorage store = this.store = new Playlist.PlaylistStorage();
		if (store != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// load. For example, a max age of 86,400,000 with savedAtMillis 90,000,000 ms
				// before now gives an age of 90,000,000, which is STALE; a savedAtMillis later
				// than now gives a negative age, which is also STALE.
				long nowMillis = System.currentTimeMillis();
				store.load(this, filename);

				if (store.isCancelled() || store.hasFailed()) {
					if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				long playlistAgeMillisecs = nowMillis - store.savedAtMillis;
				if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
					// Too old, or dated in the future
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only a fresh playlist is converted and returned.
					playlist = store.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
			    e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the playlist to filename and broadcasts SAVED. It sets ERROR_SAVING and broadcasts an
	 * error when the playlist is null, the filename is null or empty, or save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOK = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			Playlist.PlaylistStorage store = this.store = new Playlist.PlaylistStorage(playlist);		
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				// savedOK is set only after save returns without throwing; the check below turns
				// every other path into ERROR_SAVING.
				savedOK = true;
				setStatus(PlaylistStatus.SAVED);

				Intent finishedIntent = new Intent();
				finishedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				finishedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(finishedIntent);				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;			
				if (store != null) {
					store.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}	
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Updates the field first, then commits synchronously, so a readStatus from another component
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		SharedPreferences prefs = getSharedPreferences("net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast always carries the current status name; the filename and playlist id are added
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent finishedIntent = new Intent();
		finishedIntent.setAction(BROADCAST_ERROR);
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		finishedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) finishedIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(finishedIntent);
	}
}
