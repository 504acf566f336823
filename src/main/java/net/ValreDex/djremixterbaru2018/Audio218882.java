package net.ValreDex.djremixterbaru2018;

import android.Manifest;
import android.app.Dialog;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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

/**
 * Acts as the click listener for the transport and mode buttons wired up in onCreate, and as both
 * the item-click and the context-menu callback of the PlaylistAdapter, which receives this
 * activity for both roles in setupRecyclerAdapter.
 */
public class Audio218882 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * File name the cache service is asked to load as soon as cacheConnection connects, before the
     * first CacheSyncTask runs.
     */
    private static final String CACHE_FILENAME = "Audio218882_cache.dat";
    /**
     * Context-menu group ids: the group id selects the action in onContextItemSelected and the
     * item id carries the row position. buildItemContextMenu here adds only the ringtone,
     * notification, alarm, share and track-info groups; the download, playback and cache groups
     * are still handled when a menu item carries their ids.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_CACHED = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * Ids for the framework-managed dialogs; showDialog creates each one once through
     * onCreateDialog and fills it through onPrepareDialog before every show, and removeDialog
     * discards it so the next showDialog builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_TRACK_INFO = 3;
    /**
     * Bundle key under which lastBadUrl survives recreation, so a stream that gave no metadata is
     * still skipped afterwards.
     */
    private static final String LAST_BAD_URL = "LastBad7Html";
    /**
     * Identity given to every playlist this screen builds, in onCreate and in expandPlaylist;
     * isSamePlaylist comparisons against the service's list decide whether this screen owns what
     * is playing.
     */
    private static final String PLAYLIST = "Audio218882/playlist_689851_606214_218882";
    /**
     * Same file name is passed for load, save and expand requests, so the manager reads back what
     * it last wrote for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio218882_playlist.json";
    /**
     * Shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE names; it is separate from
     * the per-activity preferences used by savePlaybackState and setupRecyclerAdapter.
     */
    private static final String AUDIO_PREFERENCES = "net.ValreDex.djremixterbaru2018.AudioActivity";
    /**
     * Request code for the system write-settings screen; it is matched in onActivityResult and
     * stays apart from the permission request codes 1 to 3 used by onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Bundle keys for the track-info dialog contents, written in onSaveInstanceState and read back
     * in onCreate, so a dialog open during rotation shows the same text.
     */
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    private static boolean isFirstRun = true;

    /**
     * Background color for the control bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the five playback actions registered in onStart. Every broadcast is ignored unless
     * this screen's playlist is the one loaded in the service, so another screen's playback never
     * moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int position;
            String state;
            String error;
            RecyclerView.Adapter adapter;

            String text = null;
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("net.ValreDex.djremixterbaru2018.broadcast.STATE_CHANGED".equals(action))
                {
                    state = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // The state extra must be one of the PlayerState names; a missing or unknown
                    // string makes valueOf throw instead of falling to the default branch.
                    switch (AudioService.PlayerState.valueOf(state))
                    {
                        // Preparing shows the service's title, switches to the pause button, ends
                        // any pause blink and resets the position to 0:00 before the track has a
                        // duration.
                        case Preparing:
                        {
                            if (null != audioService)
                            {
                                setTitleText(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);

                            // The blinker may have left the elapsed time hidden mid-blink, so it
                            // is stopped first and the view is forced visible again; the same pair
                            // appears in the Stopped and Playing branches.
                            if ((null != blinker) && (null != currentTimeView))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (null != seekBar)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText(position0);

                            break;
                        }
                        case Stopped:
                        {
                            // onStop drops the seekBar reference, so a Stopped broadcast that
                            // arrives before updateSeekBar runs again looks the view up here.
                            if (null == seekBar)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (null != seekBar)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText(position0);
                            updatePlayPauseButtons(false);

                            if ((null != blinker) && (null != currentTimeView))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // After a stop the title is blanked unless it already reads the
                            // no-track text; for example a title "Song" becomes empty, while "No
                            // track" stays.
                            if (null != statusText &&
                                !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }

                            break;
                        }
                        case Playing:
                        {
                            // updateSeekBar sets the maximum from the new duration and, because
                            // the service now reports playing, schedules progressUpdater to tick
                            // the bar every second.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if ((null != blinker) && (null != currentTimeView))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }
                        case Paused:
                        {
                            // Paused keeps the elapsed time on screen but flashing through the
                            // blinker, and shows the play button so the user can resume.
                            updatePlayPauseButtons(false);
                            if (null != blinker)
                            {
                                blinker.start();
                            }

                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }

                    // Each state change redraws every row, since the adapter shows per-row
                    // playback state that the service has just changed.
                    adapter = recyclerView.getAdapter();

                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("net.ValreDex.djremixterbaru2018.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates need a seek bar; while it is null after onStop the
                    // broadcast is dropped and updateSeekBar later reads the position directly
                    // from the service.
                    if (null != seekBar)
                    {
                        // The position is in the same unit as the seek bar maximum, which
                        // updateSeekBar takes from getDuration, so it can be set as progress
                        // unchanged.
                        position = intent.getIntExtra("net.ValreDex.djremixterbaru2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("net.ValreDex.djremixterbaru2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    text = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text falls back to the no-track string. A real text
                    // arriving while the service is stopped is blanked, unless the title already
                    // shows no-track, so a stale track name is not shown after a stop.
                    if (null != text && 0 != text.length())
                    {
                        if (null != audioService && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                        {
                            if ((null != statusText) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                text = "";
                            }
                        }
                    }
                    else
                    {
                        text = getString(R.string.no_track);
                    }

                    setTitleText(text);
                }
                else if ("net.ValreDex.djremixterbaru2018.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do on track change
                }
                else if ("net.ValreDex.djremixterbaru2018.broadcast.ERROR".equals(action))
                {
                    // A null error message leaves the current title in place; any other message
                    // replaces it.
                    error = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.ERROR_MESSAGE");

                    if (null != error)
                    {
                        setTitleText(error);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state, off the UI thread. The activity field must be set before execute, as
     * cacheConnection does, and onPostExecute refreshes the list only when some record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Back reference through which the task reads the activity's playlist and services; the
         * activity is an outer instance anyway, this field is what the task's code uses.
         */
        Audio218882 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            int i;
            int count;
            boolean changed;
            boolean autoDelete;
            boolean autoDownload;
            boolean playlistInService;
            boolean isCurrentTrack;
            AudioItem currentItem;
            AudioItem item;
            String uri;
            CacheItem cacheItem;
            CacheItem.CacheState state;

            changed = false;

            // Without a playlist or a connected cache service nothing is checked and the result is
            // false, so onPostExecute does nothing.
            if ((null != activity.playlist) && (null != activity.audioCacheService))
            {
                // autoDelete is true when caching is enabled in CacheSettings; a record keeps its
                // cached flag only if caching is on and its file still exists.
                autoDelete = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();

                if ((null != activity.audioService))
                {
                    // When the service plays another list, currentItem is AudioItem.empty, so the
                    // current-track checks below compare every item against an empty item.
                    playlistInService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    currentItem = (playlistInService ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    count = activity.playlist.size();

                    // The loop checks isCancelled before every item, so the cancel in onStop ends
                    // the pass part-way and the partial result is then discarded by onPostExecute.
                    for (i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            uri = item.url;
                            isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uri))
                            {
                                cacheItem = activity.audioCacheService.getItem(uri);

                                // Clears stale cached flags. For example, with caching on and the
                                // file deleted the flag is cleared; with caching off the flag is
                                // cleared even if the file exists.
                                if (cacheItem.cached && !(autoDelete && activity.isCachedFileAvailable(uri)))
                                {
                                    activity.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }

                                state = cacheItem.state;

                                // With auto-download on, a queued record starts downloading, but
                                // only for items that are downloadable and not live streams.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playlistInService || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets its record status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // track keeps whatever status the record already had.
                            if (playlistInService && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no playback service only the cached-flag check runs, since no track can
                    // be current.
                    count = activity.playlist.size();

                    for (i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        item = activity.playlist.getItem(i);

                        if (null != item)
                        {
                            uri = item.url;

                            if (activity.audioCacheService.contains(uri) &&
                                    activity.audioCacheService.getItem(uri).cached &&
                                    !(autoDelete && activity.isCachedFileAvailable(uri)))
                            {
                                activity.audioCacheService.setFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Returned as a boxed Boolean; this is the only return, so onPostExecute can cast the
            // result without a null case.
            return (changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after the background pass; a cancelled pass or one that changed
         * nothing leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            RecyclerView.Adapter adapter;
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (null != activity.recyclerView))
            {
                adapter = activity.recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private int lastRotation = -1;

    @Override
    protected void setContentView()
    {
        // Layout that supplies the recycler, the control-bar ViewStub and the ad container looked
        // up in onCreate.
        setContentView(R.layout.audio_main);
    }

    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        return (activityHelper.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Set once in onCreate; methods such as playTrackAt and the context-menu RESET branch read its
     * adapter without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item that shows the refresh progress view; it is non-null only after
     * onCreateOptionsMenu ran with needRefreshAction set.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, the next setupRecyclerAdapter or service connection starts track 0 and then
     * clears it; onCreate resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Records that a refresh indicator was requested before the menu existed; onCreateOptionsMenu
     * shows it once the item is there, and the flag survives recreation in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu; it is set only
     * for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * True while the track-info dialog is meant to be on screen; both close paths of the dialog
     * reset it, and onCreate uses it to pick a zero max age when reloading.
     */
    boolean showingTrackInfo;
    private CacheLoader pendingCache;

    /**
     * -1 means not resolved yet; onCreate resolves it once and the share fallbacks pass it to
     * ResourceUtils.getDefaultTitle.
     */
    int accentColor = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist row of a set-as-sound request
     * that is waiting on a dialog or system result; -1 in both means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTarget = -1;

    /**
     * Stores the first fully visible row under listIndex so setupRecyclerAdapter can scroll back
     * to it, plus the playlist's player state and current index; it runs from onPause and before a
     * manual refresh.
     */
    private void savePlaybackState()
    {
        int position;
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        if (null != layoutManager)
        {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION comes back when no row is fully visible, for example an empty list, and
            // is stored as 0.
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            settings = getPreferences(MODE_PRIVATE);

            if (null != settings)
            {
                editor = settings.edit();

                if (null != editor)
                {
                    editor.putInt("listIndex", position);

                    if (null != playlist)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the scroll position is on disk before a
                    // refresh replaces the playlist.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list shown in the recycler; after the service connects with a list of the same identity,
     * this becomes the service's own object, so changes to either are seen by both.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True from a successful bindService until onStop unbinds or the service disconnects; it
     * decides whether onStop unbinds cacheConnection.
     */
    private boolean cacheServiceBound;

    /**
     * The running reconciliation pass, if any; onStop cancels it and each cache connection starts
     * a new one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Layout inflated for the track-info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved across recreation and reapplied after the
     * dialog lays out; 0 for a fresh dialog.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the track-info dialog; a null or empty value hides that section, heading and
     * divider included.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while the waiting dialog is up; it is saved as a Parcelable
     * so a recreated activity can fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch in progress, kept so the waiting dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream that returned no metadata; onPrepareDialog compares the next
     * stream request against it before going to the network.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource arrays describe a playlist that the manager must expand; it turns on
     * loading through the manager, saving in onStop and the refresh action.
     */
    private boolean playlistExpandable;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio218882_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    // UI fields
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirror of the title text set through setTitleText; the service receiver compares it with the
     * no-track string and it is saved across recreation.
     */
    private String statusText;

    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Starting tints for the controls; applyToolbarColors replaces both in onCreate and again when
     * the toolbar swatch arrives.
     */
    private int toolbarTintColor = -536870913;
    private int themeTintColor = -536870913;
    private static final String EXTRA_AUTOPLAY = "net.ValreDex.djremixterbaru2018.extra.AUTOPLAY";

    private static final String EXTRA_PLAYER_TYPE = "net.ValreDex.djremixterbaru2018.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "net.ValreDex.djremixterbaru2018.extra.TRACK_INDEX";
    // Set while a bind to the audio service is in progress, to prevent a double bind
    private boolean serviceBinding = false;

    // Service connection status
    private boolean serviceBound = false;

    // Settings
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true, shareActionVisible = true;

    /**
     * Which visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it can
     * touch views and dialogs even when the caller runs elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * Blinks "current elapsed time" text-view to indicate pause
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks before the view has been looked up do nothing and leave blinkVisible
            // unchanged.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The next tick applies the opposite visibility, giving an on and off flash for as
                // long as the blinker runs.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns formatted text describing what we are playing and listening to.
     */
    private String getNowPlayingText(AudioItem playlistItem)
    {
        String nowPlayingText;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String title;
        String artist;
        String album;
        String year;

        // Example: title "Song", artist "A", no album and year "2001" give "Song (A, 2001)"; a
        // shareable URL is then appended after a space, and the whole is placed into the
        // listening_to format string.
        nowPlayingText = "";

        if (null != playlistItem)
        {
            title = playlistItem.title;

            if ((null != title) && (title.length() > 0))
            {
                nowPlayingText = title;

                artist = playlistItem.artist;
                album = playlistItem.album;
                year = playlistItem.year;

                hasArtist = (null != artist) && (artist.length() > 0);
                hasAlbum = (null != album) && (album.length() > 0);
                hasYear = (null != year) && (year.length() > 0);

                // The parentheses are added only if at least one of artist, album or year is
                // present, so a lone title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";

                    if (hasArtist)
                    {
                        nowPlayingText += artist;

                        if (hasAlbum)
                        {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;

                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (playlistItem.isShareableUrl())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += playlistItem.url;
                }
            }
            else if ((null != playlistItem.url) && (playlistItem.url.length() > 0))
            {
                nowPlayingText = playlistItem.url;
            }
        }

        return (getString(R.string.listening_to, nowPlayingText));
    }

    /**
     * Finishes a set-as-sound request once storage access is available. The pending pair is stored
     * first so that a later permission result can complete the request; when access is already
     * granted the sound is set at once and the pair is cleared.
     */
    private void ensureStoragePermission(int type,
                                         int position)
    {
        int permissionCheck;

        pendingPermissionCode = type;
        pendingPermissionTarget = position;

        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (PackageManager.PERMISSION_GRANTED != permissionCheck)
        {
            // The system asks for an explanation when the user refused before; the dialog then
            // either requests the permission with pendingPermissionCode as request code, so
            // onRequestPermissionsResult can map it back to a sound type, or clears the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // On "back" the onCancelListener will fire. There is code there to handle it.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio218882.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);

                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionCode = -1;
                                pendingPermissionTarget = -1;

                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionTarget = -1;
                    }
                });
            }
            else
            {
                // The sound type doubles as the request code, and onRequestPermissionsResult
                // handles codes 1, 2 and 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // The permission is granted
            switch (type)
            {
                // The types match the context-menu groups: 1 ringtone, 2 notification, 3 alarm;
                // any other value sets nothing but still clears the pending pair.
                case 1:
                {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);

                    break;
                }
                case 2:
                {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }
                case 3:
                {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);

                    break;
                }
                default:
                {
                    break;
                }
            }

            pendingPermissionCode = -1;
            pendingPermissionTarget = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing a max age in
     * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent i;

        i = new Intent("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.action.LOAD", null, this, Audio218882_PlaylistManager.class);
        i.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(i);
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; the cancel listener
     * covers back presses and outside taps.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(rationale).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().show();
    }

    /**
     * Shows metadata for a live stream. The task references are cleared at once, and the dialog
     * work is posted to the main-thread handler because the loader callback may arrive from
     * another thread.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (null != handler)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_WAITING_TRACK_INFO);

                    // TrackMetadata.empty is compared by identity, so only that exact object
                    // counts as no metadata.
                    if ((null != metadata) && (metadata != TrackMetadata.empty()))
                    {
                        String separator = System.getProperty("line.separator");
                        // A non-empty stream title is appended after a blank line; for example
                        // "Radio" and "Now On Air" give "Radio", a blank line and then "Now On
                        // Air".
                        if (metadata.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Builds the status block as one line each for online status, current and
                        // unique listeners, peak listeners, max listeners and bitrate, joined by
                        // the platform line separator.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        // A stream that gave no metadata is not looked up again.
                        lastBadUrl = item.url;
                    }

                    // Live streams carry no artist, album or year, so those sections are blanked
                    // and hidden by onPrepareDialog; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog calls onPrepareDialog, which copies the fields just set into the
                    // dialog views.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the dimmer theme tint; SHUFFLE keeps
     * the current drawable and tints it with the brighter toolbar tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (null != imageButton)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                case SHUFFLE:
                {
                    imageButton.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the list the service holds, updates
     * the indicator, stores the mode name and shows the message. The options menu passes null,
     * which skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage)
    {
        Playlist currentlyPlaying;
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        if (null != playlist)
        {
            playlist.shuffleMode = shuffleMode;

            if (Playlist.ShuffleMode.SHUFFLE == shuffleMode)
            {
                playlist.shuffle();
            }
        }

        if (null != audioService)
        {
            currentlyPlaying = audioService.getPlaylist();
        }
        else
        {
            currentlyPlaying = null;
        }

        // The service may hold a different list than this screen, and it gets the same mode so
        // next and previous follow the user's choice there too.
        if (null != currentlyPlaying)
        {
            currentlyPlaying.shuffleMode = shuffleMode;

            if (Playlist.ShuffleMode.SHUFFLE == shuffleMode)
            {
                // The service list is shuffled only when there is no local list or its order
                // differs from the local one, which skips a second shuffle when the two already
                // agree.
                if ((null == playlist) || !(currentlyPlaying.hasSameOrder(playlist)))
                {
                    currentlyPlaying.shuffle();
                }

            }
        }

        updateShuffleIndicator(shuffleMode);

        settings = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);

        if (null != settings)
        {
            editor = settings.edit();

            if (null != editor)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((null != toastMessage) && (0 < toastMessage.length()))
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in the theme tint, ALL_TRACKS the repeat icon in the toolbar tint,
     * and ONE_TRACK the repeat-one icon in the toolbar tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (null != imageView)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The PorterDuff filter set here replaces the filter from the line above, so
                    // the toolbar tint is what shows.
                    imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service first and then on this playlist, updates the indicator
     * and stores the mode name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage)
    {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        if (null != audioService)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        settings = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);

        if (null != settings)
        {
            editor = settings.edit();

            if (null != editor)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((null != toastMessage) && (0 < toastMessage.length()))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * service holds this screen's list. For example, playing true while the service plays another
     * screen's list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isThisListPlaying;

        isThisListPlaying = (isPlaying && isPlayingPlaylist());

        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton)
        {
            if (isThisListPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton)
        {
            if (isThisListPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadUrl. A stream whose URL equals lastBadUrl
     * skips the network fetch in onPrepareDialog.
     */
    private boolean hasNewBadUrl(String url)
    {
        return ((null != url) && !(url.equals(lastBadUrl)));
    }

    /**
     * False when the cache service is not bound or the URI is null or empty; otherwise the cache
     * service's path for the URI must exist as a file. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return ((null != audioCacheService) &&
                (null != uri) &&
                (uri.length() > 0) &&
                new File(audioCacheService.getPath(uri)).exists());
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (null == currentTimeView)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (null != currentTimeView)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void showToast(String message)
    {
        if ((null != message) && (message.length() > 0))
        {
            if (null == toast)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before Android 6.0 system settings need no runtime grant, so the check passes; from 6.0 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean ok;

        ok = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ok = Settings.System.canWrite(this);
        }

        return (ok);
    }

    /**
     * Asks the user to allow writing system settings before a sound can be set. A positive answer
     * opens the system screen for this package, and onActivityResult continues with
     * ensureStoragePermission using the stored pair; any other answer clears it.
     */
    private void requestWriteSettingsPermission(int type,
                                                int position)
    {
        pendingPermissionCode = type;
        pendingPermissionTarget = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent i;

                        i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system settings screen open on this app's own
                        // entry.
                        i.setData(Uri.parse("package:net.ValreDex.djremixterbaru2018"));

                        startActivityForResult(i, REQUEST_WRITE_SETTINGS);

                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionTarget = -1;

                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface d)
            {
                pendingPermissionCode = -1;
                pendingPermissionTarget = -1;
            }
        });
    }

    /**
     * Records the text in statusText before showing it, so the value is kept even while the title
     * view cannot be found yet.
     */
    private void setTitleText(String text)
    {
        statusText = text;

        if (null == titleView)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != titleView)
        {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String totalTime)
    {
        if (null == totalTimeView)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (null != totalTimeView)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the control tints: primary text color for play, pause, previous, next and the time and
     * title texts, and a secondary color for the shuffle and repeat indicators. onCreate calls it
     * with -1 and onToolbarSwatchReady with the swatch's tint.
     */
    private void applyToolbarColors(int tintColor)
    {
        int toolbarTheme;
        Context themedContext;

        // -1 means: take the text color from the toolbar theme
        if (tintColor == -1)
        {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // 0 means the toolbar theme attribute did not resolve; the primary tint then keeps its
            // previous value.
            if (0 != toolbarTheme)
            {
                themedContext = ThemeUtils.wrapTheme(this, toolbarTheme);

                toolbarTintColor = ThemeUtils.getPrimaryTextColor(themedContext);
            }
        }
        else
        {
            toolbarTintColor = tintColor;
        }

        // The secondary tint defaults to the primary one and is replaced by the theme's secondary
        // text color when a toolbar theme exists, that color falling back to the primary tint.
        themeTintColor = toolbarTintColor;

        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (0 != toolbarTheme)
        {
            themedContext = ThemeUtils.wrapTheme(this, toolbarTheme);

            themeTintColor = ThemeUtils.getSecondaryTextColor(themedContext, toolbarTintColor);
        }

        TextView textView;
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (null != imageView)
        {
            imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (null != imageView)
        {
            imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (null != textView)
        {
            textView.setTextColor(toolbarTintColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView)
        {
            textView.setTextColor(toolbarTintColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (null != imageView)
        {
            imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (null != imageView)
        {
            imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != imageView)
        {
            imageView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView)
        {
            imageView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (null != textView)
        {
            textView.setTextColor(toolbarTintColor);
        }
    }

    /**
     * Reports whether the device can take calls. The SIP default means a missing TelephonyManager
     * still counts as telephony; only PHONE_TYPE_NONE, as on a device without a radio, returns
     * false and hides the ringtone menu entry.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager;
        int phoneType;

        phoneType = TelephonyManager.PHONE_TYPE_SIP;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (null != telephonyManager)
        {
            phoneType = telephonyManager.getPhoneType();
        }

        return (TelephonyManager.PHONE_TYPE_NONE != phoneType);
    }

    /**
     * Hands one playlist item to SetRingtoneService as a ringtone, notification or alarm sound.
     * External storage must be mounted and the row valid; live streams are refused, and ringtones
     * are refused on devices without telephony, each with a toast.
     */
    private void setAsSound(int position,
                            int ringtoneType)
    {
        AudioItem selectedItem;
        Intent intent;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (null != playlist)
            {
                if (playlist.isValidIndex(position))
                {
                    selectedItem = playlist.getItem(position);
                }
                else
                {
                    selectedItem = null;
                }

                if (null != selectedItem)
                {
                    if (selectedItem.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (RingtoneManager.TYPE_RINGTONE == ringtoneType))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service gets the item, the playlist folder for locating its file and
                        // the RingtoneManager type, and reports back through the broadcasts
                        // SetRingtoneReceiver is registered for.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.ValreDex.djremixterbaru2018.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("net.ValreDex.djremixterbaru2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.ValreDex.djremixterbaru2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes a row current and asks the service to play it. The item comes from the adapter, so
     * recyclerView must exist; a missing item or service leaves only the index change.
     */
    private void playTrackAt(int index)
    {
        Intent intent;
        AudioItem item;
        PlaylistAdapter adapter;

        if (null != playlist)
        {
            playlist.setCurrentIndex(index);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (null != adapter)
        {
            item = adapter.getItem(index);
        }
        else
        {
            item = null;
        }

        if ((null != item) && (null != audioService))
        {
            // The service receives this playlist and the track index in the intent, with
            // startIndex reset and autoplay off.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);

            startService(intent);
            // Dropping titleView makes the next updateSeekBar call reload the title from the
            // service, since it only sets the title while titleView is null.
            titleView = null;

            // When not bound yet, the bind rides on the play intent and serviceBinding is set, so
            // onStop will unbind it; when bound, the seek bar is refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds the current playlist to the recycler, creating the adapter the first time and swapping
     * its list afterwards, then scrolls to the row saved by savePlaybackState.
     */
    private void setupRecyclerAdapter()
    {
        SharedPreferences settings;
        int index;
        boolean isServicePlaylist;
        PlaylistAdapter adapter;

        if (null != recyclerView)
        {
            if (null == recyclerView.getAdapter())
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218882));
            }
            else
            {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            settings = getPreferences(MODE_PRIVATE);

            if (null != settings)
            {
                index = settings.getInt("listIndex", 0);

                if (null != layoutManager)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && (null != playlist) && (null != audioService))
            {
                isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // A pending refresh starts track 0 when the service is stopped, or when it is
                // paused on a different list; a paused or playing session of this same list is
                // left alone.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist))
                {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored; the stored value must
     * be a RepeatMode name, as setRepeatMode writes, or valueOf throws.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        SharedPreferences settings;

        repeatMode = null;
        settings = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);

        if (null != settings)
        {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (null == repeatMode)
        {
            if (null != playlist)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (null != audioService)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return (repeatMode);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is stored; the stored
     * value must be a ShuffleMode name, as setShuffleMode writes, or valueOf throws.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences settings;

        shuffleMode = null;
        settings = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);

        if (null != settings)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (null == shuffleMode)
        {
            if (null != playlist)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (null != audioService)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    /**
     * True only with a connected service whose list has the same identity as this screen's
     * playlist.
     */
    private boolean isPlayingPlaylist()
    {
        return ((null != audioService) &&
                (null != playlist) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track that is currently playing selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        Playlist current;
        AudioItem currentItem;
        int index;

        if ((null != audioService) && (null != newPlaylist))
        {
            current = audioService.getPlaylist();

            // A service that has no list yet skips the index and state copy and just receives the
            // new list below.
            if (null != current)
            {
                Playlist.syncState();

                // When the service list still matches the old local list, the index search is
                // skipped and only the player state is copied over.
                if (!current.matches(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        // A service playing a list of another identity keeps it; the new list is
                        // not handed over.
                        return;
                    }

                    // Prefer the service list's own current index, but only while the new list's
                    // item at that index is the item the service reports as current.
                    index = current.getCurrentIndex();

                    // An index of -1, or a new entry that does not match the playing item, forces
                    // a lookup in the new list. It tries item equality first and then the URL, so
                    // a track is still found when only its URL matches.
                    if ((-1 == index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        currentItem = audioService.getCurrentItem();

                        if (null != currentItem)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (-1 == index)
                            {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index outside the new list, including -1 from a failed lookup, leaves the
                    // new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's player state, so rows show the same
                // playing, paused or stopped state as before the reload.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, sync it into the service and rebind the adapter; NOT_LOADED
     * starts an expansion, and an expansion error only hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            String status;
            PlaylistStatus playlistStatus;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            Playlist current;
            boolean isAudioPlaylist;

            action = intent.getAction();

            if ("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it asks whether the service
                // had no list or the old local one; only then does the service get the new list
                // below.
                isAudioPlaylist = ((null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The broadcast carries no playlist; the manager holds the loaded one in shared
                // state read here.
                current = Audio218882_PlaylistManager.getCurrentPlaylist();
                if (null != current)
                {
                    playlist = current;
                    // Stored preferences override the modes read from the file, so the user's last
                    // choice wins after a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once through the manager; the resulting
                    // PLAYLIST_SAVED broadcast needs no handling.
                    savePlaylist();

                    if (isAudioPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A reload while paused restarts the pause blink, since the rebuilt views
                    // start with the elapsed time steadily visible.
                    if (null != audioService && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was saved, so the resource arrays are expanded from scratch,
                // which also shows the refresh indicator.
                expandPlaylist();
            }
            else if ("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                isAudioPlaylist = ((null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                current = Audio218882_PlaylistManager.getCurrentPlaylist();
                if (null != current)
                {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isAudioPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The indicator is hidden whether or not the manager returned a list, so a
                // finished expansion never leaves it spinning.
                hideRefreshIndicator();
            }
            else if ("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once saved
            }
            else if ("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.broadcast.ERROR".equals(action))
            {
                status = intent.getStringExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.STATUS");

                if (null != status)
                {
                    // The status extra must be a PlaylistStatus name, or valueOf throws.
                    playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshIndicator();

                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels any running track-info fetch and drops the service reference that onStop keeps, so
     * no callback reaches a destroyed screen.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (null != trackInfoTask)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the return from the system write-settings screen. The grant is checked with
     * canWriteSettings rather than the result code; with the grant and a pending request it moves
     * on to the storage step, and without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        if (REQUEST_WRITE_SETTINGS == requestCode)
        {
            if (canWriteSettings())
            {
                if ((-1 != pendingPermissionCode) && (-1 != pendingPermissionTarget))
                {
                    ensureStoragePermission(pendingPermissionCode, pendingPermissionTarget);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingPermissionTarget = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the control bar: play, pause and stop go to the service as intents; previous and next
     * go to the service only while it plays this list and otherwise just move the local selection;
     * shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        Playlist.RepeatMode repeatMode;
        Intent intent;
        RecyclerView.Adapter adapter;

        if (null != view)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    if (null != audioService)
                    {
                        // Pressing play always hands this screen's list to the service, so play
                        // from here replaces whatever another screen was playing.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist the index falls back to 0.
                        intent.putExtra(EXTRA_TRACK_INDEX, (null != playlist) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        startService(intent);
                    }

                    break;
                }
                case R.id.pause:
                {
                    if (null != audioService)
                    {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);

                    }

                    break;
                }
                case R.id.stop:
                {
                    if (null != audioService)
                    {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                case R.id.prev:
                {
                    if (isPlayingPlaylist())
                    {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (null != playlist)
                    {
                        // Only the highlighted row changes here; nothing starts playing until the
                        // user presses play.
                        playlist.previous();

                        adapter = recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case R.id.next:
                {
                    if (isPlayingPlaylist())
                    {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (null != playlist)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        adapter = recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case R.id.indicator_shuffle:
                {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }
                case R.id.indicator_repeat:
                {
                    repeatMode = getRepeatMode();

                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                            break;
                        }
                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                            break;
                        }
                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back through
     * getItemId. Track info needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void buildItemContextMenu(ContextMenu menu, int position)
    {
        if ((null != playlist) && playlist.isValidIndex(position))
        {
            AudioItem item;

            item = playlist.getItem(position);

            if (null != item)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
        }
    }

    /**
     * Binds both services and registers the three receivers each time the screen becomes visible;
     * onStop undoes each step, so the null checks and flags keep a second onStart from doubling
     * them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        IntentFilter filter;

        streamType = PodcastPreferences.getPlayerType(this);

        // The cache service is bound together with the audio service, so it is bound again only
        // when the audio bind is not already pending or active.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("net.ValreDex.djremixterbaru2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // bindService's return value marks the cache binding right away, so onStop unbinds it
            // even if the connection never completes.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver)
        {
            filter = new IntentFilter("net.ValreDex.djremixterbaru2018.broadcast.STATE_CHANGED");
            filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.POSITION_CHANGED");
            filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.TRACK_CHANGED");
            filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver)
        {
            filter = new IntentFilter("net.ValreDex.djremixterbaru2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.ValreDex.djremixterbaru2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (null != setRingtoneReceiver)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver)
        {
            filter = new IntentFilter("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (null != playlistManagerReceiver)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar and buttons up to date at once when the service is already
        // connected; otherwise the connection callback does this.
        updateSeekBar();
    }

    /**
     * Releases everything onStart acquired: saves an expandable playlist when the manager is not
     * already saving or expanding it, cancels the cache pass, unbinds both services, unregisters
     * the receivers and drops the cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio218882_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (null != cacheSyncTask)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested connection is unbound whether or not it has connected yet. serviceBinding is
        // reset too, so the next onStart binds again. audioService is kept until onDestroy.
        if (serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (null != audioServiceReceiver)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title and seek bar views are looked up again on next use; dropping seekBar also ends
        // the progressUpdater loop on its next tick.
        titleView = null;

        seekBar = null;

        hideRefreshIndicator();
    }

    /**
     * Saves what a recreated activity needs to restore: the pending track-info item and
     * lastBadUrl, the dialog state and texts, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (null != pendingTrackItem)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString(LAST_BAD_URL, lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && (null != trackInfoView))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Sets up the screen: inflates the control bar, wires the buttons, prepares the recycler,
     * restores saved state, then either builds the playlist from resources or asks the manager to
     * load it, and finally applies volume routing, the ad banner and the control tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218882_activity_title);
        // The control bar is a ViewStub inflated here with the music_controls layout, so all
        // button lookups below come after it.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (null != vs)
        {
            // With View.NO_ID as inflated id, the inflated layout keeps the id it declares.
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();

            if (null == v)
            {
                vs.setVisibility(View.GONE);
            }
        }

        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);
        if (null != imageButton)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (null != imageButton)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != imageButton)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != imageButton)
        {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; the field keeps its value if onCreate runs again on the same
        // instance.
        if (accentColor == -1)
        {
            accentColor = ResourceUtils.getAccentColor(this);
        }

        // If we are restarted and were showing/getting track info, pick up where we left off
        boolean needNetwork = false;

        if (null != savedInstanceState)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL);
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrackItem)
            {
                // A fetch interrupted by recreation needs a fresh load, which the zero max age
                // below requests.
                needNetwork = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText)
            {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // With the manager idle the playlist is set up now; while it is busy with an earlier
        // instance's request, its broadcast will deliver the list instead.
        if (!Audio218882_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists go through the manager with a max age of 0 when track info was
            // involved and otherwise 86400000 milliseconds, one day; other playlists are built
            // directly from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218882_track_types, R.array.Audio218882_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(((showingTrackInfo || needNetwork) ? 0L : 86400000L));
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST;
                builder = builder.withResources(this, R.array.Audio218882_track_files, R.array.Audio218882_track_titles, R.array.Audio218882_track_descriptions, R.array.Audio218882_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // A resource-built playlist is complete at once, so the adapter is set up here
                // without waiting for a broadcast.
                playlist = builder.build();

                setupRecyclerAdapter();
            }
        }
        else
        {
            // The playlist manager is still busy with the playlist from an earlier instance
            if (null == savedInstanceState)
            {
                // Fresh instances recompute whether the playlist is expandable; recreated ones
                // already restored it from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218882_track_types, R.array.Audio218882_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio218882_PlaylistManager.isExpanding(this))
            {
                showRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        WindowManager manager = ((WindowManager) getSystemService(WINDOW_SERVICE));

        Display display = manager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes the primary tint come from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyToolbarColors(-1);
    }

    /**
     * Builds each managed dialog once. The track-info dialog keeps its inflated view in
     * trackInfoView, and both of its close paths clear showingTrackInfo; the waiting dialog's
     * cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }
            case DIALOG_WAITING_TRACK_INFO:
            {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Canceling stops the fetch and removes the dialog, so the next request
                        // builds a fresh one; without a task the cancel only closes the dialog.
                        if (null != trackInfoTask)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Called before every show. The track-info branch copies the stored texts into the views,
     * hiding each empty section; the waiting branch starts the fetch for pendingTrackItem, so
     * showing that dialog is what triggers the network or asset read.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionText;
        TextView titleText;

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Filling is skipped when the dialog is not flagged as showing or its view was never
            // inflated.
            if (showingTrackInfo && (null != trackInfoView))
            {
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleText)
                {
                    // A null or empty title shows the track_has_no_title text instead.
                    if ((null != trackInfoTitle) && (trackInfoTitle.length() > 0))
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section has a heading, a divider and a text; for example an empty
                // artist sets all three to GONE, and a non-empty one shows all three with the text
                // filled in.
                if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0))
                {
                    if (null != artistHeading)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != artistHeading)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != artistText)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0))
                {
                    if (null != albumHeading)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != albumHeading)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != albumText)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((null != trackInfoYear) && (trackInfoYear.length() > 0))
                {
                    if (null != yearHeading)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != yearText)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != yearHeading)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != yearText)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, so it runs once the
                        // new text has been laid out and the scroll range exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_WAITING_TRACK_INFO)
        {
            // Copied into a final local, so the callbacks below keep the item even after
            // pendingTrackItem is cleared.
            final AudioItem trackItem = pendingTrackItem;

            if (null != trackItem)
            {
                // Live streams are queried for stream metadata by URL; other tracks have their
                // file's tags read, from the assets or over HTTP.
                if (trackItem.trackType.isLiveStream())
                {
                    // A URL equal to lastBadUrl skips the request and shows the dialog with empty
                    // metadata.
                    if (hasNewBadUrl(trackItem.url))
                    {
                        TrackInfoLoader streamInfoTask = new TrackInfoLoader(new TrackInfoLoader.ExpandCallback()
                        {
                            @Override
                            public void onExpanded(
                                                       TrackMetadata metadata)
                            {
                                showTrackInfo(trackItem, metadata);
                            }

                            @Override
                            public void onLoadError(String url, int status)
                            {
                            }
                        });

                        // Stored so the waiting dialog's cancel and onDestroy can stop the loader.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.url});
                    }
                    else
                    {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    // Fills the dialog from file tags: the tag title when non-empty, otherwise the
                    // item title; a null result shows only the item title and description.
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata)
                        {
                            final AudioItem item = trackItem;
                            // Clearing the task and pending item first means a later cancel or
                            // save has nothing left to act on.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING_TRACK_INFO);
                            trackInfoDescription = item.description;

                            if (metadata != null)
                            {
                                String s = metadata.title;
                                if ((s != null) && (s.length() > 0))
                                {
                                    trackInfoTitle = s;
                                }
                                else
                                {
                                    trackInfoTitle = item.title;
                                }
                                trackInfoAlbum = metadata.album;
                                trackInfoArtist = metadata.artist;
                                trackInfoYear = metadata.year;
                                trackInfoShoutcast = "";
                            }
                            else
                            {
                                trackInfoTitle = item.title;

                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                            }

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            if (null != handler)
                            {
                                // Posted to the main-thread handler so the dialog is shown from
                                // the UI thread, whichever thread delivered the tags.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String url = trackItem.url;
                            String folder = (playlist != null) ? playlist.folder : "Audio218882";
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and url "a.mp3" give "music/a.mp3". A request
                            // restored before the playlist loads uses this screen's own folder.
                            String path = ((null != folder) && !("".equals(folder))) ? folder + "/" + url : url;

                            // openFd throws IOException when the built path does not exist in the
                            // assets, which leads to the fallback below.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // On failure the dialog still opens with the playlist item's own title
                            // and description and no tag sections.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (null != handler)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_WAITING_TRACK_INFO);

                                        trackInfoTitle = trackItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any track that is neither live nor an asset has its tags read by URL.
                        HttpInfoTask httpInfoTask = new HttpInfoTask(listener);
                        trackInfoTask = httpInfoTask;
                        httpInfoTask.execute(new String[]{trackItem.url});
                    }
                }
            }
            else
            {
                // With no item to look up the waiting dialog is removed at once, so a dialog shown
                // without a request cannot hang.
                if (null != handler)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_WAITING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dispatches row context-menu choices. The item id is the row position, and -1 passes straight
     * to the base class; handled groups return true, and unknown groups also go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean consumed;
        int position;
        AudioItem audioItem;
        boolean changed;
        Intent intent;
        RecyclerView.Adapter adapter;

        position = item.getItemId();

        if (-1 != position)
        {
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_GROUP_RINGTONE:
                {
                    if (ringtoneMenuEnabled)
                    {
                        // Setting a sound needs two grants in order: writing system settings, then
                        // storage. The sound type 1, 2 or 3 and the row travel through both steps.
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_ALARM:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_SHARE:
                {
                    Intent shareIntent;
                    String nowPlayingText;

                    if (shareMenuEnabled)
                    {
                        shareIntent = null;

                        if (null != playlist)
                        {
                            audioItem = playlist.getItem(position);

                            if (null != audioItem)
                            {
                                // Builds share text from the chosen row; the length check falls
                                // back to the default title wrapped in the same listening_to
                                // format.
                                nowPlayingText = getNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to, ResourceUtils.getDefaultTitle(Audio218882.this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (null != shareIntent)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                {
                    if (null != playlist)
                    {
                        audioItem = playlist.getItem(position);
                        if (null != audioItem)
                        {
                            audioItem.trackType.isLiveStream();
                            // Only the item is recorded here; showing the waiting dialog runs
                            // onPrepareDialog, which starts the fetch for it.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_WAITING_TRACK_INFO);
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                {
                    if (null != playlist)
                    {
                        audioItem = playlist.getItem(position);

                        // Downloads are offered only for downloadable items that are not live
                        // streams.
                        if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                        {
                            if (null != audioCacheService)
                            {
                                // The third argument is true here and false in the plain download
                                // case, matching the EXTRA_AUTOPLAY value that the intent fallback
                                // sends when the cache service is not bound.
                                audioCacheService.download(audioItem.url, false, true);
                            }
                            else
                            {
                                intent = new Intent("net.ValreDex.djremixterbaru2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", audioItem.url);
                                intent.putExtra(EXTRA_AUTOPLAY, true);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                {
                    if (null != playlist)
                    {
                        audioItem = playlist.getItem(position);

                        if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                        {
                            if (null != audioCacheService)
                            {
                                audioCacheService.download(audioItem.url, false, false);
                            }
                            else
                            {
                                intent = new Intent("net.ValreDex.djremixterbaru2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", audioItem.url);
                                intent.putExtra(EXTRA_AUTOPLAY, false);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                {
                    if ((null != playlist) && (null != audioCacheService))
                    {
                        audioItem = playlist.getItem(position);

                        if (null != audioItem)
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_PLAY:
                {
                    playTrackAt(position);

                    break;
                }
                case CONTEXT_MENU_GROUP_PLAY_CACHED:
                {
                    playTrackAt(position);

                    break;
                }
                case CONTEXT_MENU_GROUP_PAUSE:
                {
                    if ((null != audioService) && (null != playlist))
                    {
                        // Pause, stop and reset act on the service only for the row the service is
                        // currently on in this same list; other rows are ignored.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_STOP:
                {
                    if ((null != audioService) && (null != playlist))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_RESET:
                {
                    if ((null != audioService) && (null != playlist))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Reset on the current row also rewinds playback to 0; on any other
                            // row only the cache record's size is set to 0, and only when the
                            // cache service is bound.
                            audioService.seekTo(0);

                            if (null != audioCacheService)
                            {
                                audioCacheService.setSize(playlist.getUrl(position), 0);
                            }

                            changed = true;
                        }
                        else if (null != audioCacheService)
                        {
                            audioCacheService.setSize(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        if (changed)
                        {
                            adapter = recyclerView.getAdapter();

                            if (null != adapter)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_GROUP_DELETE:
                {
                    if (null != playlist)
                    {
                        audioItem = playlist.getItem(position);
                        if (null != audioItem)
                        {
                            if (null != audioCacheService)
                            {
                                // A bound cache service deletes directly; otherwise the request
                                // goes as a DELETE intent, which starts the service.
                                audioCacheService.deleteFile(audioItem.url);
                            }
                            else
                            {
                                intent = new Intent("net.ValreDex.djremixterbaru2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", audioItem.url);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            consumed = true;
        }
        else
        {
            consumed = super.onContextItemSelected(item);
        }

        return (consumed);
    }

    /**
     * Saves the scroll position and playback state each time the screen goes to the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }
    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    /**
     * Flags that the activity is being recreated for a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Completes a storage permission request: codes 1, 2 and 3 set the row held in
     * pendingPermissionTarget as ringtone, notification or alarm sound when the grant is positive.
     * The pending pair is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            // If request is cancelled, the result arrays are empty.
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        pendingPermissionCode = -1;
        pendingPermissionTarget = -1;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Runs when a stopped screen returns: for expandable playlists an EXPANDED status is expanded
     * again, a SAVED status is reloaded with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        PlaylistStatus status;

        if (playlistExpandable)
        {
            AdManager.resume();

            status = Audio218882_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action;

            action = intent.getAction();

            if (!"net.ValreDex.djremixterbaru2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.ValreDex.djremixterbaru2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Re-reads the seek bar each call and enables it only while the service plays this list. The
     * maximum comes from the duration, -1 positions or durations show 0:00, and while playing
     * progressUpdater is scheduled one second out.
     */
    private void updateSeekBar()
    {
        int position;
        int duration;

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (null != seekBar)
        {
            if ((null != audioService) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is pulled from the service only when titleView was dropped, as
                    // after onStop or playTrackAt, so a title set by a broadcast is not
                    // overwritten on every refresh.
                    if (titleView == null)
                    {
                        setTitleText(audioService.getTitle());
                    }

                    position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText(position0);
                    }

                    duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText(position0);
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Installed on every call, replacing the previous listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        // Check to see if we are changing the seek position because of user drag and not through regular updates
                        if (fromUser && (audioService != null))
                        {
                            // The service seeks only while it still plays this list; otherwise
                            // only the elapsed-time text follows the drag.
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            // Ensure that we show seek position change even if we are not playing
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // The button state follows the service's own playing flag at the moment of the
                // refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Connects to the cache service: it takes the service from the binder, asks it to load
     * CACHE_FILENAME, then starts a new CacheSyncTask, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceReference holds the service; the
            // same holds for the audio service connection below.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestLoad(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio218882.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag and pendingCache are reset; audioCacheService keeps pointing at
            // the old service.
            cacheServiceBound = false;
            pendingCache = null;
        }
    };

    /**
     * Connects to the audio service and reconciles playlists. A non-empty service list of the same
     * identity replaces the local one, so both share one object; an empty service list receives
     * the local one; a different non-empty list is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder)
        {
            Playlist servicePlaylist;
            PlaylistAdapter adapter;

            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // serviceBinding stays true after the connection, and that flag is what makes onStop
            // unbind.
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if ((null != playlist) && (null != audioService))
            {
                servicePlaylist = audioService.getPlaylist();

                if ((null != servicePlaylist) && (0 != servicePlaylist.size()))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts the first track only now that the service is there to
                // play it.
                if (pendingRefresh)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Moves the seek bar and elapsed time forward once a second, reposting itself only while the
     * service plays, so a pause or stop ends the loop; a null seek bar after onStop also ends it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int position;

            if (audioService != null)
            {
                if (null != seekBar)
                {
                    position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(position0);
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starts a fresh expansion of the resource arrays. The manager's current list is first
     * replaced by an empty one carrying this screen's identity and stored modes; the manager fills
     * it, saves it when done, and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Playlist.PlaylistBuilder builder;
        Intent i;

        i = new Intent("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218882_PlaylistManager.class);

        builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio218882_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218882_track_files);
        i.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218882_track_titles);
        i.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218882_track_descriptions);
        i.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218882_track_types);
        i.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        // The indicator stays up until PlaylistManagerReceiver sees the expansion finish or fail.
        showRefreshIndicator();
    }

    /**
     * Saves this screen's playlist through the manager, which writes whatever list is its current
     * one, so that list is set first.
     */
    private void savePlaylist()
    {
        Intent i;

        i = new Intent("net.ValreDex.djremixterbaru2018.Audio218882.PlaylistManager.action.SAVE", null, this, Audio218882_PlaylistManager.class);
        i.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio218882_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    /**
     * Swaps the refresh item for a progress view; before onCreateOptionsMenu has captured the item
     * the request is only remembered and replayed there.
     */
    private void showRefreshIndicator()
    {
        if (null != refreshMenuItem)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshIndicator()
    {
        if (null != refreshMenuItem)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * A primary color of -1 keeps the control bar's background; the tint goes to
     * applyToolbarColors either way, where -1 means taking it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor,
                                        int primaryColorTint)
    {
        LinearLayout layout;

        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(primaryColorTint);
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String value;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                value = getString(R.string.ringtone);

                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                value = getString(R.string.notification_sound);

                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                value = getString(R.string.alarm_sound);

                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return (value);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu submenu;
        MenuItem item;
        Playlist.ShuffleMode shuffleMode;
        int mode;
        Playlist.RepeatMode repeatMode;

        item = menu.findItem(R.id.shuffle_mode);
        if (null != item)
        {
            submenu = item.getSubMenu();
            if (null != submenu)
            {
                shuffleMode = getShuffleMode();

                mode = (Playlist.ShuffleMode.SEQUENTIAL == shuffleMode ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = submenu.findItem(mode);
                if (null != item)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (null != item)
        {
            submenu = item.getSubMenu();
            if (null != submenu)
            {
                repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        mode = R.id.repeat_mode_off;

                        break;
                    }
                    case ONE_TRACK:
                    {
                        mode = R.id.repeat_mode_single;

                        break;
                    }
                    case ALL_TRACKS:
                    {
                        mode = R.id.repeat_mode_all;

                        break;
                    }
                    default:
                    {
                        mode = R.id.repeat_mode_off;

                        break;
                    }
                }

                item = submenu.findItem(mode);
                if (null != item)
                {
                    item.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Inflates the options menu. Share is either pinned with its icon or removed; the refresh item
     * is kept and captured only for expandable playlists, and a refresh indicator requested before
     * this point is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;
        MenuItem item;


        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible)
        {
            item = menu.findItem(R.id.share);
            if (null != item)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }


    /**
     * Handles toolbar actions; the shuffle entries and unhandled ids report false so the base
     * class also sees them, and the repeat entries report false when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String title;
        Intent shareIntent;
        String nowPlayingText;
        AudioItem currentItem;
        boolean consumed;

        consumed = true;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                nowPlayingText = "";

                // With a service track the text is the service's title, skipped when it is the
                // no-track text, plus a shareable URL; otherwise the local current item is
                // described through getNowPlayingText.
                if ((null != audioService) && audioService.hasTrack())
                {
                    title = audioService.getTitle();

                    if ((null != title) && (title.length() > 0) && !(title.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    currentItem = audioService.getCurrentItem();
                    if ((null != currentItem) && currentItem.isShareableUrl())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.url;
                    }
                }
                else if ((null != playlist) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, ResourceUtils.getDefaultTitle(Audio218882.this, accentColor));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);

                break;
            }
            case R.id.stop:
            {
                if (null != audioService)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so setupRecyclerAdapter
                // can scroll back to it afterwards.
                savePlaybackState();

                expandPlaylist();

                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;

                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;

                break;
            }
            case R.id.repeat_mode_off:
            {
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    consumed = false;
                }

                break;
            }
            case R.id.repeat_mode_single:
            {
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    consumed = false;
                }

                break;
            }
            case R.id.repeat_mode_all:
            {
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    consumed = false;
                }

                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }
            default:
            {
                consumed = false;

                break;
            }
        }

        return (consumed || super.onOptionsItemSelected(item));
    }

    /**
     * Text shown for a zero or unknown position or duration.
     */
    private static final String position0 = "0:00";
}
