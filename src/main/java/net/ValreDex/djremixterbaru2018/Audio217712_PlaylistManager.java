/*
 * IntentService that loads, expands and saves a Playlist on its single worker thread, keeps the
 * result in a static field shared with the rest of the app, and reports each outcome as a
 * broadcast sent with CATEGORY_DEFAULT. onHandleIntent dispatches on the intent action: LOAD reads
 * a file through PlaylistStorage and rejects it when it is too old, EXPAND builds a new playlist
 * from the current one plus four string-array resources through PlaylistExpander and can then save
 * it, and SAVE writes the current playlist. Progress is mirrored into a SharedPreferences status,
 * so other components can poll it through the static readers even when the service is not running.
 * CANCEL is acted on in onStartCommand on the main thread, before the intent is queued, by
 * flagging the storage and expander the worker is using.
 */
package net.ValreDex.djremixterbaru2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217712_PlaylistManager extends IntentService {
    /**
     * Replaced at each expansion and read by onStartCommand and onDestroy on the main thread while
     * the worker thread uses it, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last value given to setStatus; broadcasts report its name, and onDestroy reads it to decide
     * whether to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and checked by the load and expand branches; once set in this
     * instance, nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by loadPlaylist and savePlaylist for each job, so a cancel request reaches the
     * storage of the job now running.
     */
    private volatile Playlist.PlaylistStorage storage;
    /**
     * Static so it outlives the service instance; this class sets it after a successful load or
     * expansion, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return Audio217712_PlaylistManager.currentPlaylist; }
    static void setCurrentPlaylist(final Playlist currentPlaylist) { Audio217712_PlaylistManager.currentPlaylist = currentPlaylist; }

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio217712_PlaylistManager() {
        super("Audio217712_PlaylistManager");
    }

    @Override
    public void onCreate() { super.onCreate(); }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled on destroy; a load in progress is, and so is
        // any pending or running expansion below.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if ((storage.isLoading()) || (storage.isSaving())) storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can interrupt the
            // job that onHandleIntent is running on the worker thread.
            if (Audio217712_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (Audio217712_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio217712_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(Audio217712_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 24 * 60 * 60 * 1000); // 24 hours in milliseconds default
                // A missing or empty filename fails at once with ERROR_LOADING, without touching
                // storage.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and the current playlist is kept.
                    if ((cancelled) || ((storage != null) && (storage.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio217712_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(Audio217712_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the status
                        // extra tells receivers why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio217712_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio217712_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio217712_PlaylistManager.EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio217712_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so one must already be set, for example
                // by a LOAD; without one the error carries neither filename nor id.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    playlist = null;
                    // Each resource id defaults to 0 when absent, and 0 names no resource, so
                    // getStringArray below would throw Resources.NotFoundException; callers must
                    // supply all four.
                    final int filesResId = intent.getIntExtra(Audio217712_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio217712_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio217712_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio217712_PlaylistManager.EXTRA_TRACKTYPES_RES_ID, 0);
                    final String filename2 = intent.getStringExtra(Audio217712_PlaylistManager.EXTRA_FILENAME);
                    // A missing filename gives null, which passes the empty-string test, so
                    // saveAfter can be true with no filename; savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfter = (!"".equals(filename2)) && (intent.getBooleanExtra(Audio217712_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Only the service flag is checked here; the expander's own cancellation is
                    // checked after building.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The new expander takes the id and title of the current playlist,
                            // then its author, genre, album and artwork below.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] origFilenames = r.getStringArray(filesResId);
                                final String[] origTitles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.author = currentPlaylist.author;
                                expander.genre = currentPlaylist.genre;
                                expander.album = currentPlaylist.album;
                                expander.artwork = currentPlaylist.artwork;
                                playlist = expander
                                        .addTracks(origFilenames, (origTitles), descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a built playlist, which is then dropped
                    // and not made current.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio217712_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(Audio217712_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save follows the EXPANDED broadcast and sends its own SAVED or ERROR
                        // broadcast with the same filename.
                        if (saveAfter) savePlaylist(playlist, filename2);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio217712_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, or with no filename, savePlaylist
                // reports ERROR_SAVING.
                Audio217712_PlaylistManager.this.savePlaylist(
                        Audio217712_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(Audio217712_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio217712_PlaylistManager.ACTION_CANCEL.equals(action)) { } // this will be handled by onStartCommand()
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled and is young enough; otherwise
     * it returns null with the reason left in status. The time is taken before the read, so slow
     * I/O does not add to the age. With the default limit of 86,400,000 ms, a file saved
     * 90,000,000 ms ago is STALE, one saved 3,600,000 ms ago is FRESH, a save time in the future
     * gives a negative age and is STALE, and a limit of 0 or less skips the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            // FileNotFoundException is a subclass of IOException, so it is caught first to report
            // NOT_FOUND rather than ERROR_LOADING.
            try {
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled load leaves the status at LOADING; onHandleIntent then sees the
                // cancel through the storage and sets CANCELLED_LOADING.
                if ((storage.isCancelled()) || (storage.hasFailed())) {
                    if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    final long ageMilliseconds = now - storage.savedAtMillis;
                    if ((maxAgeMilliseconds > 0) && ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Validates the input, then saves through a new storage held in the field so a cancel or
     * onDestroy can reach it; the SAVING status tells onDestroy to leave it alone.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // For ACTION_SAVE the status is already SAVING; this call covers saves started after
            // an expansion.
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(Audio217712_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio217712_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status extra is read from the field, so each caller sets the status first; the filename
     * and id extras are added only when not null, so receivers must allow either to be absent.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio217712_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio217712_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(Audio217712_PlaylistManager.EXTRA_FILENAME, filename);
        if (id != null) broadcastIntent.putExtra(Audio217712_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so a later readStatus sees the new value,
     * and the value stays stored after the service stops.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPrefs = getSharedPreferences("net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(Audio217712_PlaylistManager.PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }
    /**
     * Expanding also counts as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * expanding counts as saving here, because an expansion ends in a save.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name is mapped back with valueOf,
     * which throws IllegalArgumentException for a name that matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(Audio217712_PlaylistManager.PREF_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(Audio217712_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Actions of the result broadcasts, each sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR = "net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Key of the status entry in the preference file shared by setStatus and readStatus.
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Actions the service accepts; CANCEL is handled in onStartCommand and the rest in
     * onHandleIntent.
     */
    public static final String ACTION_CANCEL = "net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.action.SAVE";
    /**
     * Keys of intent extras, used both in requests to the service and in its broadcasts.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ValreDex.djremixterbaru2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ValreDex.djremixterbaru2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_FILENAME = "net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.ValreDex.djremixterbaru2018.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "net.ValreDex.djremixterbaru2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "net.ValreDex.djremixterbaru2018.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TRACKTYPES_RES_ID = "net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
