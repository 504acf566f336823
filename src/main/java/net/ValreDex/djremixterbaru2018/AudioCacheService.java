/*
 * Runs as an Android service that keeps an in-memory map of audio files cached from source URIs,
 * and forwards the CacheLoader calls to that map with neutral fallbacks when the map is null.
 * Downloading, saving the map and loading a map from a file are each handed to another service
 * through an intent. Their result broadcasts come back to three inner receivers, which update the
 * map or the name fields and then send this service's own broadcasts. The name fields (loaded,
 * loading, saving, pending) order a switch between cache files: requestLoad of a new file first
 * saves the loaded one, and the saver receiver then starts the pending load. onCreate registers
 * the receivers and attaches a listener that forwards status changes; onDestroy unregisters them,
 * saves the loaded file and drops the map.
 */
package net.ValreDex.djremixterbaru2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that holds the audio cache map and coordinates downloading cached files as well as
 * saving and loading the cache itself.
 */
public class AudioCacheService extends Service implements CacheLoader {

    /**
     * Name of the cache file whose contents are in the map. Only the loader receiver sets it, on
     * LOADED. An empty value tells requestLoad that nothing has been loaded, so a request loads at
     * once without saving first.
     */
    private String loadedFileName = "";
    /**
     * Map that every delegate method reads. A successful load replaces it with a new instance.
     * onDestroy sets it to null, which is why each delegate checks for null.
     */
    private CacheLoader cache = new AudioCacheMap();
    /**
     * Outside listener, read again on every status change by the forwarding listener put on the
     * map. It therefore survives the map being replaced by a load.
     */
    private CacheListener listener;
    private final Handler handler = new Handler();
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver cacheSaverReceiver;
    /**
     * Cache file whose save is in flight. startSave will not start a second save of the same name,
     * and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    private boolean saving;

    private AudioCacheLoaderReceiver cacheLoaderReceiver;
    private boolean loading;
    /**
     * Cache file whose load is in flight, used in the same way as savingFileName but by startLoad
     * and the loader receiver.
     */
    private String loadingFileName;
    /**
     * File to load once the current save ends. The saver receiver starts it after SAVED, CANCELLED
     * or ERROR alike, so a failed save does not block the load.
     */
    private String pendingFileName = "";

    public AudioCacheService() {
    }

    /**
     * Registers a receiver for broadcasts sent from within this application.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The three-argument overload with RECEIVER_NOT_EXPORTED exists from API 33. It limits
        // delivery to broadcasts from this app. Older versions only offer the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts the saver service for the given cache file, unless that file is already being saved.
     */
    private void startSave(String cacheFile) {
        // Nothing happens for an empty name, a null map, or a name equal to the save in flight.
        // For example, while "a.dat" is saving, a second "a.dat" is ignored, but "b.dat" starts
        // and replaces savingFileName, so only results for "b.dat" are then accepted.
        if (cacheFile != null && cacheFile.length() > 0 && cache != null && !cacheFile.equals
                (savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast requires the map to be an AudioCacheMap, which is what onCreate and the
            // loader receiver put in the field.
            intent.putExtra("net.ValreDex.djremixterbaru2018.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra(AudioCacheService.FILENAME_EXTRA, cacheFile);
            saving = true;
            savingFileName = cacheFile;
            startService(intent);
        }
    }

    /**
     * Like the other CacheLoader methods down to assignPath, this forwards to the current map.
     * When the map is null, as after onDestroy, it returns a neutral value ("", an empty item,
     * NONE or false) or does nothing.
     */
    @Override
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getCacheDirectory();
        else
            return "";
    }

    @Override
    public final CacheItem getItem(final String fileName) {
        if (cache != null)
            return cache.getItem(fileName);
        else
            return CacheItem.empty();
    }

    @Override
    public final void setSize(final String fileName, final int
            iSize) {
        if (cache != null)
            cache.setSize(fileName, iSize);
    }

    @Override
    public final void setSizeAndStatus(final String fileName, final int size,
            final CacheItem.CacheState status) {
        if (cache != null)
            cache.setSizeAndStatus(fileName, size, status);
    }

    @Override
    public final void setPath(final String fileName, final String filePath) {
        if (cache != null)
            cache.setPath(fileName, filePath);
    }

    @Override
    public final void setStatus(final String fileName, final CacheItem.CacheState cacheState) {
        if (cache != null)
            cache.setStatus(fileName, cacheState);
    }

    @Override
    public final void setFlag(final String fileName, final boolean flag) {
        if (cache != null)
            cache.setFlag(fileName, flag);
    }

    @Override
    public final void setListener(final CacheListener cacheListener) {
        // Stored only in the field, never on the map itself; see the forwarding listener in
        // onCreate.
        listener = cacheListener;
    }

    /**
     * Returns true once a result has been broadcast or a download has been handed to
     * FileDownloader, not when the file is on disk. It returns false for a null or empty URI, a
     * null map, or a disabled cache when no cached copy can be used.
     */
    public final boolean download(final String fromUri, final boolean overwrite,
            final boolean autoPlay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;
        //If not overwriting and file is in cache, no need to download again
        if (!overwrite && cache.isCached(fromUri)) {
            String filePath = cache.getPath(fromUri);
            File file = new File(filePath);
            if (file.exists()) {
                // Marks the item READY and answers with ALREADY_IN_CACHE at once. The autoplay
                // flag goes along so the receiver can start playback as it would after a download.
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                //Return result
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.ValreDex.djremixterbaru2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.TO_PATH", filePath);
                broadcastIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.AUTOPLAY", autoPlay);
                sendBroadcast(broadcastIntent);
                return true;
            }
        }

        // Checked after the cache shortcut, so files already cached are still served when caching
        // is switched off.
        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }

        // Queued before the path is assigned. Status listeners therefore see QUEUED before
        // FileDownloader is started.
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        //Ensure directory exists
        new File(cache.getCacheDirectory()).mkdirs();
        // The assigned path is written to the map and then read back for TO_PATH. The downloader
        // and the map thus agree on where the file goes.
        String filePath = cache.assignPath(fromUri); //assign path
        cache.setPath(fromUri, filePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", fromUri);
        intent.putExtra("net.ValreDex.djremixterbaru2018.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("net.ValreDex.djremixterbaru2018.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("net.ValreDex.djremixterbaru2018.extra.AUTOPLAY", autoPlay);
        //not overwriting existing
        intent.putExtra("net.ValreDex.djremixterbaru2018.extra.OVERWRITE", false);
        //Don't accept these mime types
        ArrayList<String> mimeTypes = new ArrayList<>();
        // HTML is listed as unacceptable, so a server answering with a web page instead of audio
        // is not kept as a cached file.
        mimeTypes.add("text/html");

        intent.putStringArrayListExtra("net.ValreDex.djremixterbaru2018.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        startService(intent);
        return true;
    }

    /**
     * Generic error, used when no message is available. FILE_EXTRA is sent empty because the
     * failing item is not known here.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILE_EXTRA, "");
        sendBroadcast(broadcastIntent);
    }

    final void broadcastStatus(final String fileName,
            final CacheItem.CacheState cacheState) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name, so a receiver can turn it back with
        // CacheItem.CacheState.valueOf.
        broadcastIntent.putExtra(AudioCacheService.STATUS_EXTRA, cacheState.name());
        broadcastIntent.putExtra(AudioCacheService.FILE_EXTRA, fileName);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public final boolean contains(final String uri) {
        if (cache != null)
            return cache.contains(uri);
        else
            return false;
    }

    @Override
    public final boolean isCached(final String uri) {
        if (cache != null)
            return cache.isCached(uri);
        else
            return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(final String uri) {
        if (cache != null)
            return cache.getStatus(uri);
        else
            return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(final String uri) {
        if (cache != null)
            return cache.getPath(uri);
        else
            return "";
    }

    @Override
    public final String getFileName(final String uri) {
        if (cache != null)
            return cache.getFileName(uri);
        else
            return "";
    }

    @Override
    public final String assignPath(final String uri) {
        if (cache != null)
            return cache.assignPath(uri);
        else
            return "";
    }

    /**
     * Starts the loader service for the given cache file, unless that file is already being loaded.
     */
    final void startLoad(String fileName) {
        // Uses the same guard as startSave: a load of the file already loading is not started
        // twice. Starting the pending file clears pendingFileName, so the saver receiver cannot
        // load it a second time.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals
                (loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(FILENAME_EXTRA, fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Call when desiring to load a file. If another file has not yet been loaded, will automatically
     * load the new file. If a different file has already been loaded, will set the new file as
     * pending, save the loaded file, then load the new file.
     *
     * @param fileName file to load
     */
    public final void requestLoad(String fileName) {
        // fileName must not be null, since its length is read first. Worked case: "a" is loaded
        // and "b" is requested, so pending becomes "b" and "a" is saved; the saver receiver then
        // loads "b". Requesting "a" again only clears any pending file.
        if (fileName.length() > 0) {
            // loadedFileName stays empty until a LOADED result arrives. Requests made during the
            // very first load therefore start loads directly instead of saving first.
            if (loadedFileName == null || loadedFileName.length() == 0) {
                startLoad(fileName);
            } else if (!fileName.equals(loadedFileName)) {
                //Pending file - load automatically after next file save
                pendingFileName = fileName;
                startSave(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }

        // Only a running download is told to stop, by sending the CANCEL action to FileDownloader.
        // Its CANCELLED broadcast then sets the status. Any other state, QUEUED included, is left
        // alone.
        CacheItem.CacheState status = cache.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED) {
            //Queued downloads are left untouched
        } else if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("net.ValreDex.djremixterbaru2018.FileDownloader.action.CANCEL", null,
                    getApplicationContext(),
                    FileDownloader.class);

            intent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", uri);
            startService(intent);
        }

    }

    public final boolean deleteFile(String uri) {
        // Fails when caching is disabled or the item is not marked cached. A cached item with no
        // path counts as done, since there is nothing on disk to delete.
        if (cache == null || uri == null || uri.length() <= 0 || !CacheSettings.isCacheEnabled() || !cache
                .isCached
                (uri)) {
            return false;
        }

        String filePath = cache.getPath(uri);
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }

        final String fileName = uri;
        File file = new File(filePath);
        // Deletion runs in DeleteFileTask, and the map is updated only in its callback. The true
        // returned below therefore means the delete was started, not that it succeeded.
        if (file.exists()) {

            new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                    if (success) {
                        // Clearing the flag makes isCached false for this URI, so a later download
                        // fetches it again. The status goes back to READY.
                        cache.setFlag(fileName, false);
                        cache.setStatus(fileName, CacheItem.CacheState.READY);
                        broadcastDeleted(fileName, filePath);
                    } else {
                        broadcastError(fileName, getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            }).execute(filePath);
        } else { //file no longer exists
            // The file is already gone, so the map is updated at once. No DELETED broadcast is
            // sent, but the status change still goes out through the map listener.
            cache.setFlag(uri, false);
            cache.setStatus(uri, CacheItem.CacheState.READY);
        }
        return true;
    }

    private void broadcastDeleted(String fromUri, String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fileName, String errorMessage) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra(AudioCacheService.FILE_EXTRA, fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts that saving or loading the given cache file has been cancelled.
     *
     * @param fileName the cache file
     */
    final void broadcastCancelled(String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.FILENAME_EXTRA, fileName);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Replaces a null map, or the shared AudioCacheMap.EMPTY instance, with a fresh map.
        // Status changes then never reach a shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        //Forward status changes as broadcasts and to the custom listener
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.CacheState cacheState) {
                broadcastStatus(fileName, cacheState);
                //Custom listener
                if (listener != null) {
                    listener.onStatusChanged(fileName, cacheState);
                }
            }
        });

        // The null checks register each receiver only once per instance. onDestroy sets them back
        // to null after unregistering.
        if (fileDownloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.ValreDex.djremixterbaru2018.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.ValreDex.djremixterbaru2018.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.ValreDex.djremixterbaru2018.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.ValreDex.djremixterbaru2018.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerAppReceiver(fileDownloaderReceiver, filter);
            }
        }

        // set up A broadcast receiver for saving cache completion
        if (cacheSaverReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.ValreDex.djremixterbaru2018.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.ValreDex.djremixterbaru2018.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.ValreDex.djremixterbaru2018.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheSaverReceiver = new AudioCacheSaverReceiver();
            if (cacheSaverReceiver != null) {
                registerAppReceiver(cacheSaverReceiver, filter);
                // Resets the save state while the receiver is being set up, so no stale name can
                // block startSave.
                saving = false;
                savingFileName = "";
            }
        }

        // set up A broadcast receiver for loading cache completion
        if (cacheLoaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.ValreDex.djremixterbaru2018.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.ValreDex.djremixterbaru2018.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.ValreDex.djremixterbaru2018.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheLoaderReceiver = new AudioCacheLoaderReceiver();
            if (cacheLoaderReceiver != null) {
                registerAppReceiver(cacheLoaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }

    }

    /**
     * Called when the service terminates normally, unbinds the receivers (so no more events), and
     * starts the save of the cache.
     */
    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no more results change the map while it is
        // being torn down. The result of the save started below is therefore never received here.
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheSaverReceiver != null) {
            unregisterReceiver(cacheSaverReceiver);
            cacheSaverReceiver = null;
            saving = false;
            // Clearing savingFileName here keeps startSave from skipping the final save when a
            // save of the same file was still in flight.
            savingFileName = "";
        }

        if (cacheLoaderReceiver != null) {
            unregisterReceiver(cacheLoaderReceiver);
            cacheLoaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        String fileName = loadedFileName;
        // Must run before the map is set to null, because startSave puts the map into its intent.
        // Nothing is saved when no file was ever loaded.
        startSave(fileName);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Called when the service is invoked to start an operation. The work is dispatched to the
     * method that corresponds to the intent action.
     *
     * @param intent  The intent that started the service.
     * @param flags   Service flags per the last call to startService().
     * @param startId A unique start id per each startService() call.
     * @return Returns START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START_SERVICE and SET_CACHE_ITEM do nothing here. Sending them only creates the service,
        // or keeps it running.
        if (action.equals(AudioCacheService.START_SERVICE)) {
        } else if (action.equals(AudioCacheService.SAVE_CACHE)) {

            String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
            if (fileName == null || fileName.length() == 0) {
                // A save or load without a file name uses the default cache file.
                fileName = DJREMIXTERBARU2018_CACHE_DEFAULT_FILE;
            }
            startSave(fileName);
        } else if (action.equals(AudioCacheService.LOAD_CACHE)) {

            String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
            if (fileName == null || fileName.length() == 0) {
                fileName = DJREMIXTERBARU2018_CACHE_DEFAULT_FILE;
            }
            startLoad(fileName);
        } else if (action.equals(AudioCacheService.SET_CACHE_ITEM)) {
        } else if (action.equals(AudioCacheService.DOWNLOAD)) {
            String uri = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI");
            boolean overWrite = intent.getBooleanExtra("net.ValreDex.djremixterbaru2018.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("net.ValreDex.djremixterbaru2018.extra.AUTOPLAY", false);
            download(uri, overWrite, autoPlay);
        } else if (action.equals(AudioCacheService.DELETE)) {
            String uri = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI");
            deleteFile(uri);
        }
        // Tells the system not to recreate the service after it is killed unless start intents are
        // still waiting.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    public static final String START_SERVICE = "net.ValreDex.djremixterbaru2018.AudioCache.action"
            + ".START";
    public static final String STATUS_CHANGE = "net.ValreDex.djremixterbaru2018.AudioCache.broadcast"
            + ".STATUS_CHANGE";
    // Name of default cache file
    final static String DJREMIXTERBARU2018_CACHE_DEFAULT_FILE = "net.ValreDex" +
            ".djremixterbaru2018_cache.dat";
    // Extra status result key for broadcast
    static final String STATUS_EXTRA = "net.ValreDex.djremixterbaru2018.extra" + ".STATUS";
    // Extra file result key for broadcast
    static final String FILE_EXTRA = "net.ValreDex" +
            ".djremixterbaru2018.extra.FILE";
    // Action to save cache
    public static final String SAVE_CACHE = "net.ValreDex.djremixterbaru2018" +
            ".AudioCache.action.SAVE_CACHE";

    /**
     * Carries the cache file name both in requests to the saver and loader services and in their
     * result broadcasts. The receivers match it against savingFileName or loadingFileName.
     */
    protected static final String FILENAME_EXTRA = "net.ValreDex.djremixterbaru2018.extra" +
            ".FILENAME";

    // Action to load cache
    public static final String LOAD_CACHE = "net.ValreDex.djremixterbaru2018" +
            ".AudioCache.action.LOAD_CACHE";

    // Action to set a cache item
    private static final String SET_CACHE_ITEM = "net.ValreDex.djremixterbaru2018"
            + ".AudioCache.action.SET_ITEM";

    // Action to download a file
    public static final String DOWNLOAD = "net.ValreDex.djremixterbaru2018.AudioCache.action" +
            ".DOWNLOAD";

    // Action to delete a file
    public static final String DELETE = "net.ValreDex.djremixterbaru2018.AudioCache.action.DELETE";

    // Broadcast action that the caching cache has been saved
    static final String SAVED = "net.ValreDex.djremixterbaru2018.AudioCache"
            + ".broadcast.SAVED";

    // Broadcast action to notify cancellation
    final static String CANCELLED = "net.ValreDex.djremixterbaru2018.AudioCache" +
            ".broadcast.CANCELLED";

    // Broadcast action to notify the specified file has been deleted
    static final String DELETED = "net.ValreDex.djremixterbaru2018.AudioCache" +
            ".broadcast.DELETED";

    // Broadcast action to notify an error has occurred
    static final String ERROR = "net.ValreDex.djremixterbaru2018.AudioCache" +
            ".broadcast.ERROR";

    /**
     * Turns FileDownloader broadcasts into map updates and this service's own broadcasts. URIs not
     * in the map are ignored. The map is not null here because onDestroy unregisters this receiver
     * before clearing the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.ValreDex.djremixterbaru2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String filePath = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.TO_PATH");
                    // Moves the item from QUEUED to DOWNLOADING, which is the state cancelDownload
                    // needs before it will cancel.
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    //Return result
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.ValreDex.djremixterbaru2018.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.TO_PATH", filePath);
                    sendBroadcast(broadcastIntent);
                }
            }

            if ("net.ValreDex.djremixterbaru2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toUri = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.TO_PATH");
                    // The flag is set before the status, so listeners told of DOWNLOADED already
                    // see the item as cached. The autoplay flag from the request is passed through
                    // unchanged.
                    cache.setFlag(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("net.ValreDex.djremixterbaru2018.extra.AUTOPLAY",
                            false);
                    //Return result
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.ValreDex.djremixterbaru2018.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.TO_PATH", toUri);
                    broadcastIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(broadcastIntent);
                }
            } else if ("net.ValreDex.djremixterbaru2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // Only the status changes. The flag and path assigned by download stay as they
                    // were.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("net.ValreDex.djremixterbaru2018.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.ERROR_MESSAGE");
                    // A downloader message is passed on with the URI; without one, the generic
                    // error with an empty file name is sent instead.
                    if (error != null && error.length() > 0) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioCacheService.ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.ERROR_MESSAGE", error).putExtra(AudioCacheService.FILE_EXTRA, fromUri);
                        sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles only results whose file name matches savingFileName. All three outcomes clear the
     * save state and then start any pending load, so a cancelled or failed save still moves on to
     * the requested file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.ValreDex.djremixterbaru2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                if (fileName != null && fileName.equals(savingFileName)) {
                    //Return result
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.FILENAME_EXTRA, fileName);
                    sendBroadcast(broadcastIntent);
                    saving = false;
                    // savingFileName is cleared before startLoad, so a later save of the same file
                    // is not treated as already running.
                    savingFileName = "";

                    //If another file was pending load, now load it
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("net.ValreDex.djremixterbaru2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    //If another file was pending load, now load it
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("net.ValreDex.djremixterbaru2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    //If another file was pending load, now load it
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles only results whose file name matches loadingFileName. After CANCELLED or ERROR,
     * loadedFileName and the map stay as they were: if "b" fails to load after "a" was saved, "a"
     * is still the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.ValreDex.djremixterbaru2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The loaded map replaces the old one outright. It comes from a parcel, so it
                    // carries no listener until one is set below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("net.ValreDex.djremixterbaru2018.extra.AUDIO_CACHE");
                    //The loaded file is no longer pending
                    if (pendingFileName != null && fileName.length() > 0 && fileName.equals
                            (pendingFileName)) {
                        pendingFileName = "";
                    }
                    //Set listener again
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String fileName, CacheItem.CacheState
                                cacheState) {
                            broadcastStatus(fileName, cacheState);
                            //Custom listener
                            if (listener != null) {
                                listener.onStatusChanged(fileName, cacheState);
                            }
                        }
                    });

                    //Return result
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.ValreDex.djremixterbaru2018.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.FILENAME_EXTRA, fileName);
                    sendBroadcast(broadcastIntent);
                    // The load state is cleared only after LOADED is broadcast. A further load of
                    // the same file is refused until then.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("net.ValreDex.djremixterbaru2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("net.ValreDex.djremixterbaru2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

}
