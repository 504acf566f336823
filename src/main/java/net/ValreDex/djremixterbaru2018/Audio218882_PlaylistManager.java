/*
 * Runs playlist load, expand and save requests as a background intent service, one intent at a
 * time, and reports each outcome to the rest of the app through broadcasts. A LOAD reads a saved
 * playlist file and, if it is recent enough, makes it the process-wide current playlist. An EXPAND
 * builds a new playlist from the current one plus track arrays held in app resources, and can then
 * save it. A SAVE writes the current playlist to a file. Every step records its status in shared
 * preferences, so other components can check it through the static helpers, and a CANCEL intent is
 * handled as it arrives by flagging the running storage and expander.
 */
package net.ValreDex.djremixterbaru2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218882_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and by callers in the same process; a successful
     * LOAD or EXPAND replaces it, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the service's worker thread, and both sides read and change them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStorage storage;
    /**
     * This in-memory copy is what the broadcasts report; readStatus sees the copy persisted by
     * setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so any later LOAD in this
     * instance reports CANCELLED_LOADING and any later EXPAND stops before reading resources.
     */
    private volatile boolean cancelled;

    public Audio218882_PlaylistManager() {
        super("Audio218882_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loads without cancellation and is fresh; otherwise it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist result = null;

        // A new storage is created for each call and kept in the field, so a CANCEL or onDestroy
        // can reach it while load blocks.
        this.storage = new Playlist.PlaylistStorage();

        if (this.storage == null)
            return null;

        Playlist.PlaylistStorage storage = this.storage;
        try {

            // The time is taken before the read, so time spent loading does not add to the
            // playlist's age.
            long now = System.currentTimeMillis();

            // If the load is cancelled, the status stays LOADING and null is returned; the caller
            // tells cancellation apart through storage.isCancelled(). A failed load leaves
            // ERROR_LOADING.
            storage.load(this, filename);

            if (!storage.isCancelled()) {

                if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                //  determine whether the playlist is current; a timestamp
                //  in the future counts as out-of-date
                long age = now - storage.savedAtMillis;
                // A maxAge of zero or less turns the age check off. Example: now 10,000 and saved
                // 4,000 give age 6,000, which is STALE with maxAge 5,000 and FRESH with 6,000
                // because the bound is inclusive; a save time of 12,000 gives age -2,000 and is
                // STALE.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    result = storage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    //  not current, so it will have to be reloaded
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException notfound) {
            //  no saved playlist yet
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            // Other read failures are only logged here; the caller sees the null result and the
            // status, which reaches receivers in the PLAYLIST_NOT_LOADED broadcast.
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Returns the status last committed by setStatus, as seen from any context in the app, or
     * UNKNOWN if none is stored; the preferences file name must match the one in setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager", MODE_PRIVATE);
        return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    /**
     * The STATUS extra lets receivers tell a cancellation from a failure; FILENAME and PLAYLIST_ID
     * are added only when given, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent resultIntent = new Intent();
        resultIntent.setAction("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            resultIntent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            resultIntent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(resultIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets ERROR_SAVING and sends an error broadcast when the playlist is null, the filename is
     * null or empty, or the write throws.
     */
    private void savePlaylist(Playlist sourcePlaylist, String filename) {

        boolean success = true;

        if (sourcePlaylist == null || filename == null || "".equals(filename))
            success = false;

        if (success) {

            // SAVING is set here as well because EXPAND calls this method directly without going
            // through the SAVE branch; onDestroy also leaves a storage alone while the status is
            // SAVING.
            setStatus(PlaylistStatus.SAVING);
            this.storage = new Playlist.PlaylistStorage(sourcePlaylist);

            if (this.storage == null)
                return;

            try {
                this.storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // notify listeners that the playlist has been saved
                Intent resultIntent = new Intent();
                resultIntent.setAction("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.broadcast.PLAYLIST_SAVED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(resultIntent);
                // Returning here skips the error tail, which both the input check and the
                // IOException path fall through to.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit(), which writes synchronously, so the stored status already matches by the time
     * any broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they reflect the last step recorded by any
     * instance, not only a running one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A storage that is loading, or saving before the status becomes SAVING, is flagged
        // CANCELLED; once the status is SAVING the write is left to finish. The expander is
        // cancelled whether it is running or still pending.
        if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && (this.storage.isLoading() || this.storage.isSaving()))
            this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent carries no action, so there is nothing to do.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.action.LOAD".equals(action)) {

            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME");
            // The default is 86,400,000 ms, which is 24 hours; a value of zero or less accepts a
            // file of any age.
            final long maxAge = intent.getLongExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename)) {

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked first because a cancelled load also returns null. It
                // covers a CANCEL that came before the load, one that flagged the storage during
                // it, and an expander cancelled during an earlier EXPAND.
                if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {

                    // Without cancellation, null here follows NOT_FOUND, STALE or ERROR_LOADING
                    // from loadPlaylist, and the STATUS extra tells receivers which one.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.STATUS", this.status.name());
                    resultIntent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(resultIntent);
                } else if (playlist != null) {

                    // notify listeners that the playlist is loaded
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The current playlist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new one.
                    setCurrentPlaylist(playlist);
                    resultIntent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(resultIntent);
                }
            } else {
                // A missing or empty filename fails at once; a null name is left out of the error
                // broadcast, while an empty one is sent.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist sourcePlaylist = getCurrentPlaylist();

            // EXPAND needs a playlist already set, either by a LOAD or by setCurrentPlaylist.
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {

                // The id is kept so that the cancel and error broadcasts below can name the
                // playlist.
                String playlistId = sourcePlaylist.id;

                // The four ids name string arrays of files, titles, descriptions and track types
                // that addTracks receives side by side; FILENAME matters only when saving
                // afterwards.
                int fileResId = intent.getIntExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILES_RES_ID", 0);
                int titleResId = intent.getIntExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descResId = intent.getIntExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypeResId = intent.getIntExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME");
                // A missing filename is null, and !"".equals(null) is true, so the flag alone
                // decides, and savePlaylist then ends in ERROR_SAVING; an empty filename never
                // saves.
                boolean saveAfterExpansion =
                        (!"".equals(filename)) && intent.getBooleanExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;

                // A CANCEL that arrived before this intent's turn stops the work before any
                // resources are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(fileResId);
                            String[] titles = resources.getStringArray(titleResId);
                            String[] descriptions = resources.getStringArray(descResId);
                            String[] categories = resources.getStringArray(trackTypeResId);
                            this.expander.artwork = sourcePlaylist.artwork;
                            this.expander.description = sourcePlaylist.description;
                            // The constructor received the source title, while the expander's
                            // title field is set to the display title.
                            this.expander.title = sourcePlaylist.displayTitle;
                            this.expander.author = sourcePlaylist.author;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, categories).build();
                        }
                    }
                }

                // This is checked after the build because onStartCommand can cancel the expander
                // while addTracks is running.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // notify listeners that the playlist is expanded
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    resultIntent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(resultIntent);

                    // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first
                    // and then SAVED or an ERROR_SAVING error.
                    if (saveAfterExpansion)
                        savePlaylist(expandedPlaylist, filename);
                }
            }
        } else if ("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.action.SAVE".equals(action)) {
            // With no current playlist or no filename, savePlaylist ends in ERROR_SAVING and sends
            // an error broadcast.
            setStatus(PlaylistStatus.SAVING);
            Playlist sourcePlaylist = getCurrentPlaylist();
            String filename = intent.getStringExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME");
            savePlaylist(sourcePlaylist, filename);
        } else if ("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL can reach an operation that
        // onHandleIntent is running now.
        if (intent != null && "net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;

            if (this.storage != null)
                this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();

            //  stop the service
            stopSelf();
        }
        // The intent, including CANCEL, is still passed on to IntentService, which queues it; a
        // CANCEL then reaches onHandleIntent and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
