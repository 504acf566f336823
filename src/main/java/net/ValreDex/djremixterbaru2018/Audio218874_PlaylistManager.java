/*
 * Runs playlist loading, expansion from string-array resources and saving as queued background
 * requests, and reports each outcome through broadcasts and a status kept in shared preferences.
 * onHandleIntent handles LOAD, EXPAND and SAVE one at a time on the worker thread. onStartCommand
 * handles CANCEL at once on the main thread by flagging the current storage and expander objects.
 * The most recent loaded or expanded playlist lives in a static field that SAVE and EXPAND take as
 * input and other classes read or replace through static accessors. Static status helpers let
 * other components check progress without binding to the service.
 */
package net.ValreDex.djremixterbaru2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Audio218874_PlaylistManager extends IntentService {
    public Audio218874_PlaylistManager() {
        super("Audio218874_PlaylistManager");
    }

    /**
     * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Storage and expander for the current or latest job, replaced per request so that CANCEL and
     * onDestroy can flag whichever one is active.
     */
    private volatile Playlist.PlaylistStorage playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL request and never cleared, so it stays true for the rest of this
     * service instance and later LOAD and EXPAND requests report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * LOAD and EXPAND replace this only after success, and SAVE and EXPAND read it as their input.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is under way the store is left to finish; otherwise a store still loading
        // or saving is marked cancelled by setting its state directly.
        if ((status != PlaylistStatus.SAVING)
                && (playlistStore != null)
                && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }

        // An expander that is still running or pending is cancelled before the service goes away.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning()
                    || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier request is still being handled on the worker thread.
        if (   (intent != null)
            && ("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // Every intent, CANCEL included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 × 3,600,000 = 86,400,000 ms, one day; zero or less
                // turns the age check off in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600000L);
                if ((filename != null) && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loading finishes and wins over any result; the
                    // expander checked here may be left over from an earlier EXPAND request.
                    if (   cancelled
                        || ((playlistStore != null) && (playlistStore.isCancelled()))
                        || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        //Phew - actually loaded playlist okay
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is replaced before the broadcast goes out, so
                            // receivers can fetch it at once through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whichever playlist the last LOAD or EXPAND left, or one set
                // through setLoadedPlaylist; with none it broadcasts ERROR_EXPANDING with no
                // filename or id.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    Playlist expandedPlaylist = null;
                    // Each of the four ids must name a string-array resource; the default 0 names
                    // none, and getStringArray throws Resources.NotFoundException for it.
                    int fileListExtra = intent.getIntExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesListExtra = intent.getIntExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsListExtra = intent.getIntExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeListExtra = intent.getIntExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, so a save can still be requested;
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    boolean expansionFailed = false;
                    // A CANCEL received earlier in this instance ends the request before any
                    // expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander for each request, seeded with the source playlist's
                            // id, title and descriptive fields and kept in the field so CANCEL and
                            // onDestroy can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null) {
                                String[] fileList = resources.getStringArray(fileListExtra);
                                String[] titlesList = resources.getStringArray(titlesListExtra);
                                String[] descriptionsList = resources.getStringArray(descriptionsListExtra);
                                String[] trackTypesList = resources.getStringArray(trackTypeListExtra);
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.genre = playlistToExpand.genre;
                                playlistExpander.category = playlistToExpand.category;
                                playlistExpander.author = playlistToExpand.author;
                                expandedPlaylist = playlistExpander.addTracks(fileList, titlesList, descriptionsList, trackTypesList).build();
                            } else {
                                expansionFailed = true;
                            }
                        } else {
                            expansionFailed = true;
                        }
                    }
                    // Cancellation wins over a built result, and expansion counts as failed unless
                    // a playlist came back.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (!expansionFailed && (expandedPlaylist != null)) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces loadedPlaylist and is announced
                            // before any save, so listeners learn of the expansion even if saving
                            // then fails.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever loadedPlaylist holds; savePlaylist reports ERROR_SAVING
                // when that is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.action.CANCEL".equals(action)) {
                //Already cancelled from onStartCommand
            }
        }
    }

    /**
     * Loads filename into a new storage object and returns the playlist only when it is fresh,
     * otherwise null with the reason left in status. Age is measured from a time read before
     * loading. Example: with a one-day limit, saved 2 h (7,200,000 ms) ago gives FRESH, 25 h
     * (90,000,000 ms) gives STALE, and so does a saved time in the future, whose age is negative.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlistRetVal = null;

        playlistStore = new Playlist.PlaylistStorage();
        if (playlistStore != null) {
            try {
                final long timeNow = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load sets no status here, leaving LOADING for onHandleIntent to
                // replace with CANCELLED_LOADING.
                if (!playlistStore.isCancelled()
                    && !playlistStore.hasFailed()) {
                    final long playlistAgeInMilliSecs = (timeNow - playlistStore.savedAtMillis);
                    if ((maxAgeMilliSecs <= 0) || ((playlistAgeInMilliSecs >= 0) && (playlistAgeInMilliSecs <= maxAgeMilliSecs))) {
                        playlistRetVal = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (java.io.FileNotFoundException fnfe) {
                // A missing file is kept apart from other I/O errors, so the STATUS extra can say
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlistRetVal);
    }

    /**
     * Saves playlist to filename, broadcasts PLAYLIST_SAVED and returns early on success; null or
     * empty input and any IOException fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
            && (filename != null)
            && !("".equals(filename))) {
            // Set again here because the EXPAND path arrives with status EXPANDED; with SAVING
            // set, onDestroy leaves the store running.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStorage(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    return;
                } catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first so that broadcasts sent next on this thread carry the new status;
     * commit writes synchronously, so readStatus in another component already sees it when a
     * broadcast arrives.
     */
    private  void setStatus(PlaylistStatus s) {
        status = s;
        final SharedPreferences prefs = getSharedPreferences("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant; setStatus only ever writes constant names.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return (status);
    }

    /**
     * Sends ERROR with the current status as its reason and adds filename and playlist id only
     * when given, so receivers must allow for either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setLoadedPlaylist(Playlist loaded) {
        loadedPlaylist = loaded;
    }

    /**
     * Works from the persisted status, so any component can call it without the service running;
     * EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING)
                );
    }

    /**
     * EXPANDING counts as saving too, since an EXPAND request may end in savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING)
        );
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
}
