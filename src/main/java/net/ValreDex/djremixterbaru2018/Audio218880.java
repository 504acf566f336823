/*
 * Runs a music-player screen. It shows a track list that is either built straight from resource
 * arrays or loaded and expanded by Audio218880_PlaylistManager, binds to AudioService for playback
 * and to AudioCacheService for local copies, and mirrors the player in a seek bar, time labels, a
 * title and play, pause, shuffle and repeat controls. Commands go out as Intents started on those
 * services, and results come back as broadcasts to the inner receivers; onStart registers the
 * receivers and binds the services, and onStop undoes both. Most UI updates apply only while
 * isPlayingPlaylist finds that the service holds a list with the same identity as this screen's
 * playlist. A per-track context menu can set a track as a ringtone, notification or alarm sound
 * once storage and system-settings permissions are granted, share it, or show its metadata, which
 * background tasks fetch into a dialog.
 */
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so refreshTrackList passes "this" three times
 * when it creates the adapter.
 */
public class Audio218880 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not yet resolved; onCreate fills it from ResourceUtils.getAccentColor, and the
     * value is later passed to ResourceUtils.getDefaultTitle to build fallback share text.
     */
    int appThemeId = -1;

    // Helper instance
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();
    /**
     * True while the track-info dialog (id 2) is open. The dialog's OK button and cancel clear it,
     * onSaveInstanceState saves it, and when onCreate restores it as true the playlist load is
     * asked for a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player broadcasts registered in onStart (state, position, now-playing text,
     * track and error) and turns them into seek bar, time label, title and button updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts that arrive while the service holds another screen's list, or while
            // either side has no list yet, are dropped. This keeps these controls tied to this
            // screen's own playlist.
            if (!isPlayingPlaylist())
                return;

            if ("net.ValreDex.djremixterbaru2018.broadcast.STATE_CHANGED".equals(action)) // player state changed
            {
                final String stateName = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.STATE");
                intent.getIntExtra("net.ValreDex.djremixterbaru2018.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlayerState constant, because valueOf
                // throws on a missing or unknown name. Each branch below sets the buttons and the
                // blink timer for one state.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        // Update track title
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());

                        // While a track prepares, the pause button is shown so the user can
                        // interrupt the load. updatePlayPauseButtons still reduces this to false
                        // if the service is on another list.
                        updatePlayPauseButtons(true);

                        // Stop blinking the current time
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Reset position
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        // The time label is reset together with the seek bar, so the previous
                        // track's position is not shown while the new one loads.
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi reads duration and position from the service again,
                        // enables the seek bar and schedules the one-second progressUpdater, so a
                        // track that starts playing begins moving the bar.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        // Stop blinking the current time
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused is the only state that starts the blink timer. All the other
                        // states stop it and force the time label visible, so the label is never
                        // left hidden.
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    case Stopped:
                        // Reset position
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Stop blinking the current time
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it shows something other than the "no
                        // track" string, so that message survives a stop while any track name is
                        // removed.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                }
                // Rows are redrawn after every state change so the adapter can show which row is
                // current and in what state. This assumes onCreate found the RecyclerView.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("net.ValreDex.djremixterbaru2018.broadcast.POSITION_CHANGED".equals(action)) // player position changed
            {
                // Update seek bar
                if (seekBar != null) {
                    // The position is set directly as seek bar progress, so it must use the same
                    // unit as the maximum that refreshPlaybackUi takes from
                    // audioService.getDuration(); TimeFormatter turns it into the label text.
                    int position = intent.getIntExtra("net.ValreDex.djremixterbaru2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("net.ValreDex.djremixterbaru2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) // now playing text changed
            {
                String text = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.NOW_PLAYING_TEXT");
                // With the service Stopped, any incoming text is replaced by an empty string
                // unless the title is null or already shows "no track". For example, after a stop
                // has cleared the title to "", a late now-playing text is blanked. Missing or
                // empty text always shows the no_track string.
                if (text != null && text.length() != 0) {
                    // But last Stopped track message remains
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            text = "";
                    }
                } else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
            }

            else if ("net.ValreDex.djremixterbaru2018.broadcast.TRACK_CHANGED".equals(action)) // player track changed
            {

            }

            else if ("net.ValreDex.djremixterbaru2018.broadcast.ERROR".equals(action)) // player error
            {
                // Error text replaces the title; an error broadcast without a message leaves the
                // title unchanged.
                String text = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.ValreDex.djremixterbaru2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("net.ValreDex.djremixterbaru2018.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests this activity sends to
     * Audio218880_PlaylistManager. The new playlist itself is not in the Intent: it is read from
     * the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Was it originally playing?
                boolean wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get new playlist and preserve certain properties
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio218880_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Replace the audio service playlist
                    replaceServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save updated playlist file
                    savePlaylist();

                    // A true flag already implies audioService was non-null. The service is
                    // pointed at the new object again and its forced start index is reset, even
                    // when replaceServicePlaylist returned early because the identities differ.
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update UI playback controls
                    refreshPlaybackUi();
                    // refreshPlaybackUi never starts the blink timer, so a list reloaded while its
                    // playback is paused must restart the blinking here.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        // blinking current time
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            else if ("net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved file, for example one older than the requested
                // maximum age, so the list is rebuilt from the resource arrays by an EXPAND
                // request.
                expandPlaylist();
            }

            else if ("net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Was it originally playing?
                boolean wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get new playlist and preserve certain properties
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio218880_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Replace audio service current playlist
                    replaceServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner that expandPlaylist started is stopped even when the manager
                // returned no playlist, so a failed expansion does not leave it running.
                stopRefreshSpinner();
            }

            else if ("net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus, and valueOf throws on unknown text.
                // Only ERROR_EXPANDING acts here, by stopping the refresh spinner; a missing
                // status is ignored.
                final String status = intent.getStringExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.STATUS");
                if (status == null)
                    return;
                PlaylistStatus listStatus = PlaylistStatus.valueOf(status);
                switch (listStatus)
                {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                }
            }
        }
    }


    /**
     * Hands newPlaylist to the service while keeping playback on the same track. If the service's
     * list no longer matches the activity's list but has the same identity, the current track
     * moves over: the old index is kept when the same item sits there in the new list; otherwise
     * the current item is looked up by item, then by URL. Example: the old list plays X at index 3
     * and the new list has X at 5, so areSame fails at 3, indexOf finds 5, and the new list's
     * current index becomes 5.
     */
    private void replaceServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.syncState();
                if (!oldPlaylist.matches(playlist)) {
                    // A service list with another identity belongs to a different screen, so the
                    // method returns without changing the service's list or player state.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Move current track from old playlist to new list
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // try to match either by item or by URI
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.url);
                        } else
                            index = -1;
                    }
                    // A failed search leaves -1, which isValidIndex rejects, so the new list then
                    // keeps its own current index instead of an invalid one.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Preserve audio service status
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // This is also reached when the service had no list, so a first load always gives the
            // service this screen's playlist, with the forced start index reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    // Blinks the current time while paused
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable()
    {
        @Override
        public void run() {
            if (currentTimeView == null)
                return;

            // blinkVisible holds the state to apply on this call and is flipped afterwards, so
            // successive calls alternate between visible and invisible.
            if (blinkVisible)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });


    /**
     * Each receiver is registered in onStart only when its field is null, and is unregistered and
     * nulled in onStop, so registrations never stack across start and stop cycles.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created when the cache service connects and cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string in the receiver and saved and restored across recreation.
     */
    private String statusText;

    private static boolean firstRun = true;

    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * The activity's playlist. It may be a different object from the service's list with the same
     * identity; onServiceConnected makes both share the service's object when their identities
     * match.
     */
    private Playlist playlist;
    private CacheLoader pendingCacheRequest;

    /**
     * These remember which sound type (1 to 3) and track a permission request is for while the
     * asynchronous permission and settings flows run. -1 means no pending request, and every
     * outcome resets both values.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Reused by showDebugToast so a new message replaces the text of the toast already showing
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Background color of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int controlsColor;

    // Colors
    private int accentColor = 0xDFFFFFFF;
    private int idleColor = 0xDFFFFFFF;

    /**
     * serviceBindRequested is set before bindService returns, so onStart does not bind twice while
     * the connection is pending; serviceBound becomes true only in onServiceConnected. onStop
     * unbinds based on the requested flag.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Set on the first connection. onStop unbinds but leaves this reference in place; only
     * onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Holds bindService's return value and later the connected state; onStop unbinds the cache
     * connection only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    /**
     * All true here; they decide which entries buildItemContextMenu adds and which selections
     * onContextItemSelected acts on, and shareActionEnabled keeps or removes the toolbar share
     * item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Track info
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is parcelled on save and restored in onCreate, and
     * onPrepareDialog for the progress dialog (id 3) starts the fetch for it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, cancelled from the progress dialog's cancel listener and in onDestroy,
     * and cleared by the result callbacks.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose metadata came back empty; isNewBadUrl uses it so that
     * stream is not queried again and empty metadata is shown right away.
     */
    volatile String lastBadUrl;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expansion by the
     * manager. This decides between the manager-based load and the direct build in onCreate,
     * whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList or service connection starts track 0 and clears the
     * flag.
     */
    private boolean pendingListRefresh;
    /**
     * Set while the activity hands back retained non-configuration state and cleared in the next
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also when that item is removed.
     * startProgressWhenReady holds a spinner request made before the item exists;
     * needRefreshAction decides whether the item is kept.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // UI updates
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Polls the service once a second through seekBar.postDelayed and reschedules itself only
     * while the service reports playing, so pausing or stopping ends the polling. A position of -1
     * shows "0:00". It does nothing once audioService is null or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The view is looked up on every call, so a layout without the indicator returns quietly. Both
     * repeat modes get the accent tint with their own icon; OFF and any unknown mode use the plain
     * repeat icon with the idle tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;
        switch (mode)
        {
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }


    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other value
     * reset the drawable to the shuffle icon with the idle tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;

        switch (mode)
        {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }


    /**
     * The binder is expected to be a ServiceBinder whose serviceReference holds the AudioService.
     * On connection the UI is refreshed from the service, and then the service's list and this
     * screen's list are reconciled.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // bind to the existing service
            audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service that is already paused when the connection comes up, for example after
            // leaving and returning to the screen, needs the blink restarted here because the
            // receiver only starts it on a broadcast.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Resume loaded playlist and state when new service instance is created
            if (playlist != null && audioService != null) {
                // service playlist
                Playlist serviceList = audioService.getPlaylist();
                // A new or empty service receives this screen's list without auto play, so
                // connecting alone never starts sound.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Update the activity playlist object with the latest copy
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }

                // A refresh that asked for playback before the service was connected is carried
                // out now that play Intents can be built.
                if (pendingListRefresh) {
                    playTrack(0);
                    pendingListRefresh = false;
                }
            }

            // The indicators are updated last because the mode getters may fall back to the
            // playlist or the service, which are both settled by this point.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound	= false;
        }
    };


    private ServiceConnection cacheServiceConnection;

    {
        // Set in an instance initializer so it exists before onStart binds. On connection the
        // cache service is asked to load its data file, and only then does CacheSyncTask reconcile
        // cache entries with the playlist.
        cacheServiceConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder service)
            {
                cacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
                cacheServiceBound = true;
                cacheService.requestLoad("Audio218880_cache.dat");
                cacheTask = new CacheSyncTask();
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Disconnection clears the bound flag, so onStop skips unbinding, and drops any
                // pending cache request.
                cacheServiceBound	= false;
                pendingCacheRequest = null;
            }
        };
    }


    /**
     * Routes the control buttons. Play, pause and stop always go to the service through
     * startService Intents; prev and next go to the service only while it holds this list and
     * otherwise just move the local current index.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            // The service is first pointed at this playlist, so pressing play takes over from any
            // other list. It then starts at the list's current index, or 0 when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio218880.this, audioService.getClass());
                intent.putExtra("net.ValreDex.djremixterbaru2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.ValreDex.djremixterbaru2018.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }

        else if (viewId == R.id.pause)
        {
            // Send action
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio218880.this, audioService.getClass());
                startService(intent);
            }
        }

        else if (viewId == R.id.stop)
        {
            // Send action
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio218880.this, audioService.getClass());
                startService(intent);
            }
        }

        else if (viewId == R.id.prev)
        {
            // While the service plays this list, it moves the track itself. Otherwise only the
            // local current index changes, so the next play starts there, and the rows are redrawn
            // to show the new current row.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio218880.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (viewId == R.id.next)
        {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio218880.this, audioService.getClass());
                startService(intent);
            }

            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        }

        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes; setShuffleMode reshuffles, persists the mode
            // and shows the toast text.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

        else if (viewId == R.id.indicator_repeat)
        {
            // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }


    /**
     * Binds both services once per start and registers the three receivers, each only if not
     * already present. The final refreshPlaybackUi covers a service that is already connected and
     * therefore sends no onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with player type 0 and BIND_AUTO_CREATE creates the service if
            // needed; the result arrives in audioServiceConnection.
            Intent intent = new Intent("net.ValreDex.djremixterbaru2018.audio.action.START", null, Audio218880.this, AudioService.class);
            intent.putExtra("net.ValreDex.djremixterbaru2018.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache bind result is stored so onStop unbinds only a binding the system
            // accepted.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ValreDex.djremixterbaru2018.broadcast.STATE_CHANGED");
            filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.POSITION_CHANGED");
            filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.TRACK_CHANGED");
            filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ValreDex.djremixterbaru2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.ValreDex.djremixterbaru2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        refreshPlaybackUi();
    }


    /**
     * The request code is the sound type passed by requestSoundPermissionAndApply, so it maps
     * directly to a RingtoneManager type, and the track comes from pendingPermissionTrack.
     * Example: code 2 (SOUND_PERMISSION_NOTIFICATION) with a grant sets that track as the
     * notification sound. The pending values are reset after every result, including unrelated
     * codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SOUND_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;

            case SOUND_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SOUND_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType	= -1;
        pendingPermissionTrack	= -1;
    }


    /**
     * Applies a track as a sound after checking WRITE_EXTERNAL_STORAGE. If it is already granted,
     * the service starts at once. If the platform suggests an explanation, a confirm dialog asks
     * first and its OK button makes the system request. Otherwise the request is made directly.
     * The request code is the sound type, which onRequestPermissionsResult maps back.
     */
    private void requestSoundPermissionAndApply(final int type, int trackIndex) {
        // Keep relevant information about the request
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Negative, other buttons and cancel all clear the pending values, so a later
                // grant cannot apply a stale track.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType	= -1;
                                        pendingPermissionTrack	= -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio218880.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType	= -1;
                                        pendingPermissionTrack	= -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType	= -1;
                                pendingPermissionTrack	= -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio218880.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        }
        else {
            // Permission is already held: the type selects the RingtoneManager type and the
            // pending values are cleared right away, because no callback follows.
            switch (type) {
                case SOUND_PERMISSION_RINGTONE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SOUND_PERMISSION_NOTIFICATION:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SOUND_PERMISSION_ALARM:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType	= -1;
            pendingPermissionTrack	= -1;
            return;
        }
    }


    /**
     * Saves the playlist unless the manager is already saving, cancels the cache sync, unbinds
     * both services, unregisters the receivers and drops some view references, so a stopped screen
     * receives no broadcasts and holds no bindings.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio218880_PlaylistManager.isSaving(Audio218880.this))
            savePlaylist();

        // Cancel cache sync task
        if (cacheTask != null) {
            // Cancelling with interruption ends the sync loop at its next isCancelled check, and
            // onPostExecute does not refresh the list for a cancelled task.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A requested connection is unbound whether or not it has connected yet.
        if (serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Disassociate views
        trackTitleView	= null;
        seekBar			= null;

        // Remove spinner that could have been set
        stopRefreshSpinner();
    }


    /**
     * statusText is updated even when the title view cannot be found, so the text can still be
     * saved and compared.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }


    /**
     * Asks the manager to read the saved playlist file if it is no older than the given age in
     * milliseconds. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist. Example: 24 * 60 * 60000 = 86,400,000 ms, one day.
     */
    private void loadPlaylist(long maxMillisecsOld)
    {
        Intent intent = new Intent("net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.action.LOAD", null,
                Audio218880.this, Audio218880_PlaylistManager.class);
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", "Audio218880_playlist.json");
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecsOld);
        startService(intent);
    }


    /**
     * Registers an empty playlist with the fixed id and the current modes as the manager's current
     * playlist, then sends EXPAND with the four resource arrays so the manager fills it and saves
     * the file. The local variable shadows the field, so the activity's list changes only when
     * PLAYLIST_EXPANDED arrives. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        // Start background service to fetch the file list
        Intent intent = new Intent("net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio218880_PlaylistManager.class);

        // Initialize steps common to all playlist expanding methods
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio218880/playlist_689851_606214_218880";
        builder.expandMode	= Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode	= getShuffleMode();
        builder.repeatMode	= getRepeatMode();
        builder.ownerClassName	= getClass().getName();
        Playlist playlist = builder.build();
        Audio218880_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILES_RES_ID", 		R.array.Audio218880_track_files);
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TITLES_RES_ID", 	R.array.Audio218880_track_titles);
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 	R.array.Audio218880_track_descriptions);
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 	R.array.Audio218880_track_types);

        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", "Audio218880_playlist.json");

        // Expanded items should be saved automatically when expansion completes
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",	true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The playlist travels through the manager's static current playlist rather than the Intent,
     * so it is set before the SAVE Intent is started.
     */
    private void savePlaylist()
    {
        Intent savePlaylist = new Intent("net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.action.SAVE",
                null, Audio218880.this, Audio218880_PlaylistManager.class);
        savePlaylist.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", "Audio218880_playlist.json");
        Audio218880_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }


    /**
     * Creates the adapter on the first call and swaps its playlist on later calls, then scrolls to
     * the row index saveListPosition stored in the activity's preferences (0 if none). When a
     * refresh asked for playback, track 0 starts if the service is stopped, or paused on a
     * different list. A paused service on this same list is left alone.
     */
    private void refreshTrackList()
    {
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio218880));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the saved position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (trackLayoutManager != null)
                trackLayoutManager.scrollToPosition(listIndex);
        }

        if (pendingListRefresh && playlist != null && audioService != null) {
            boolean listSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !listSame)) {
                // play first track
                playTrack(0);
            }
            pendingListRefresh = false;
        }
    }

    /**
     * The requested state is combined with isPlayingPlaylist, so while another list plays this
     * screen shows play. Exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingPlaylist();

        // Update play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Update pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * Fetches the seek bar again on each call and enables it only while the service holds this
     * list. It then sets the maximum, position and total time (a -1 position or duration shows
     * "0:00"), attaches the drag listener, and schedules progressUpdater while playing.
     */
    private void refreshPlaybackUi()
    {
        seekBar	= (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                boolean playing = audioService.hasTrack();
                if (playing) {
                    // Update duration
                    seekBar.setMax(audioService.getDuration());

                    // Status title
                    if (trackTitleView == null) {
                        String trackName = audioService.getTitle();
                        setTrackTitle(trackName);
                    }

                    // Update position
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update total time
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // User drags seek the service only if it still holds this list, and the
                        // label follows the thumb either way; changes made in code pass fromUser
                        // false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Uses the service's own playing state, so a paused or stopped track shows the
                // play button.
                updatePlayPauseButtons(audioService.isPlaying());
            }

            else // Service is not playing this playlist
                seekBar.setEnabled(false);
        }
    }


    /**
     * The progress layout can only be attached once the menu item exists. Until then the request
     * is remembered, and onCreateOptionsMenu calls this method again when it finds the item.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }


    /**
     * Also clears a remembered request, so a spinner asked for before the menu existed does not
     * appear after the work has finished.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }


    /**
     * The gate for most UI updates: true only when both lists exist and the service's list has the
     * same identity as this screen's.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null	&&
                playlist != null		&&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * On return to the screen, an expandable list is brought up to date from the manager's
     * recorded status: EXPANDED expands again from resources, SAVED reloads the file if it is at
     * most one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio218880_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60000);
        }
    }


    /**
     * Stores the track-info state, the pending fetch item, the spinner and refresh flags and the
     * title text, so onCreate can rebuild the dialog, restart a fetch and restore the controls.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the last
        // stored offset is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // Save list scroll position
        saveListPosition();

        // Pairs with onRetainCustomNonConfigurationInstance, which sets it to true.
        retainingConfig = false;
    }


    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void buildItemContextMenu(ContextMenu menu, int index) {
        // No menu is built for an index outside the playlist, and that includes having no playlist
        // at all.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        // Each entry's group id names the action and its item id carries the track index, which is
        // how onContextItemSelected knows both. The ringtone entry appears only on devices that
        // report telephony.
        AudioItem item = playlist.getItem(index);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (item != null) {
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }

        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
    }


    /**
     * Dispatches on the group id set when the menu was built, with the item id as the track index.
     * Sound entries first ensure the app may change system settings, then ask for storage
     * permission. Groups 11 to 19 act on the cache service and on playback for the chosen track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu items are using track index as identifier
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Without permission to write system settings (only possible on API 23 and
                    // later), requestWriteSettings opens the system screen. onActivityResult then
                    // continues into requestSoundPermissionAndApply with the saved type and track.
                    if (canWriteSettings())
                        requestSoundPermissionAndApply(SOUND_PERMISSION_RINGTONE, trackIndex);
                    else
                        requestWriteSettings(SOUND_PERMISSION_RINGTONE, trackIndex);
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestSoundPermissionAndApply(SOUND_PERMISSION_NOTIFICATION, trackIndex);
                    else
                        requestWriteSettings(SOUND_PERMISSION_NOTIFICATION, trackIndex);
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestSoundPermissionAndApply(SOUND_PERMISSION_ALARM, trackIndex);
                    else
                        requestWriteSettings(SOUND_PERMISSION_ALARM, trackIndex);
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent msg = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Builds share text from the item's title, artist, album and URL; if
                            // that comes back empty, the screen's default title is used instead.
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, ResourceUtils.getDefaultTitle(this, appThemeId));
                            msg = new Intent(android.content.Intent.ACTION_SEND);
                            msg.setType("text/plain");
                            msg.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (msg != null)
                        startActivity(msg);
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        pendingTrackInfoItem = audioItem;

                        // Only the progress dialog is shown here. onPrepareDialog for id 3 then
                        // starts the fetch for pendingTrackInfoItem, and the fetch's result opens
                        // the info dialog.
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only downloadable items that are not live streams are fetched. A bound cache
                    // service is called directly; otherwise a DOWNLOAD Intent starts it. Groups 11
                    // and 12 differ only in the third download argument and the AUTOPLAY extra,
                    // true for 11 and false for 12.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.download(audioItem.url, false, true);
                        else {
                            Intent intent = new Intent("net.ValreDex.djremixterbaru2018.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", audioItem.url);
                            intent.putExtra("net.ValreDex.djremixterbaru2018.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.download(audioItem.url, false, false);
                        else {
                            Intent intent = new Intent("net.ValreDex.djremixterbaru2018.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", audioItem.url);
                            intent.putExtra("net.ValreDex.djremixterbaru2018.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.url);
                }
                break;

            case 14:
            {
                // Groups 14 and 15 both start playback of the chosen track through playTrack.
                playTrack(trackIndex);
                break;
            }

            case 15:
            {
                playTrack(trackIndex);
                break;
            }

            case 16:
                // Send pause action only if this track is playing
                if (audioService == null || playlist == null)
                    break;
                // The pause is sent only when the service holds this list and the chosen row is
                // its current track; pausing any other row does nothing.
                boolean playing	= playlist.isSamePlaylist(audioService.getPlaylist());
                if (playing) {
                    playing = playlist.isCurrentIndex(trackIndex);
                    if (playing) {
                        // Reset forced playback position
                        audioService.startIndex = 0;

                        // Reset playlist state in case replaying after finalized
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio218880.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Send stop action only if this track is playing
                if (audioService == null || playlist == null)
                    break;
                // Same check as the pause case, reusing the local declared there, so only the
                // current track of this list is stopped.
                playing	= playlist.isSamePlaylist(audioService.getPlaylist());
                if (playing) {
                    playing = playlist.isCurrentIndex(trackIndex);
                    if (playing) {
                        // Reset forced playback position
                        audioService.startIndex = 0;

                        // Reset playlist state in case replaying after finalized
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio218880.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // If the chosen row is playing in this list, it is rewound to 0. Whenever the cache
            // service is bound, that URL's cached size is set to 0, and trackSize records that
            // cache data changed so the rows are redrawn. Example: a non-current row with the
            // cache bound only resets the size and refreshes; with no cache service and no
            // playback, nothing happens.
            case 18:
                if (audioService == null || playlist == null)
                    break;

                playing = false;
                int trackSize = 0;

                // Send seek=0 action only if playing
                playing	= playlist.isSamePlaylist(audioService.getPlaylist());
                if (playing) {
                    playing = playlist.isCurrentIndex(trackIndex);
                    if (playing) {
                        // Reset forced playback position
                        audioService.startIndex = 0;

                        // Reset playlist state in case replaying after finalized
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setSize(playlist.getUrl(trackIndex), 0);
                        trackSize = 1;
                    }
                }

                if (!playing && cacheService != null) {
                    cacheService.setSize(playlist.getUrl(trackIndex), 0);
                    trackSize = 1;
                }

                // Refresh the list when the cache data changed
                if (trackSize != 0) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A bound cache service deletes the cached file directly; otherwise a
                        // DELETE Intent carrying the URL starts the service to do it.
                        if (cacheService != null)
                            cacheService.deleteFile(audioItem.url);
                        else {
                            Intent intent = new Intent("net.ValreDex.djremixterbaru2018.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the controls into their ViewStub, wires the buttons and the RecyclerView, restores
     * saved state and then picks the playlist source. An expandable list is loaded asynchronously
     * through the manager; otherwise the list is built from resources here and shown at once.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setToolbarTitle(R.string.Audio218880_activity_title);

        // With View.NO_ID as inflated id, the inflated layout keeps the id from its own XML.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView =	viewStub.inflate();
            if (inflatedView == null) {
                // It is not certain the view has been inflated - hide the stub
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons without a view in the layout are skipped, so control layouts may leave out any
        // of them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The list view is used without a null check here and in the receivers, so the layout must
        // contain R.id.recycler.
        trackList = (RecyclerView) findViewById(R.id.recycler);

        // set list size fixed for better performance
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (appThemeId == -1)
            appThemeId = ResourceUtils.getAccentColor(this);

        // Restore saved state
        boolean gettingTrackInfo = false;
        if (savedState != null) {
            // The dialog fields come back from the saved Bundle so onPrepareDialog can show the
            // same content. A pending item or an open dialog marks that track info is in progress.
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");

            lastBadUrl = savedState.getString("LastBad7Html");
            pendingTrackInfoItem = savedState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        pendingListRefresh = false;
        // If the manager is already loading, for example because the activity was recreated during
        // a load, no second request is sent: the pending broadcast will deliver the list, and an
        // expansion in progress brings back the spinner.
        if (!Audio218880_PlaylistManager.isLoading(this)) {
            // Check to see if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio218880_track_types, R.array.Audio218880_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Saved playlist stays valid for one day
                long maxLoadAge = !showingTrackInfo && !gettingTrackInfo ? (24 * 60 * 60000) : 0;
                // Passes 86,400,000 ms, one day, normally, and 0 instead when track info was
                // showing or being fetched.
                loadPlaylist(maxLoadAge);
            } else {
                // Create playlist for self
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio218880/playlist_689851_606214_218880";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio218880_track_files,
                        R.array.Audio218880_track_titles,
                        R.array.Audio218880_track_descriptions,
                        R.array.Audio218880_track_types);
                resourceBuilder.expandMode		= Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode		= getShuffleMode();
                resourceBuilder.repeatMode		= getRepeatMode();
                resourceBuilder.ownerClassName		= getClass().getName();
                playlist = resourceBuilder.build();

                refreshTrackList();
            }
        } else {
            // After recreation the flags restored from the Bundle are kept; only a fresh start
            // recomputes whether the list is expandable.
            if (savedState == null) {
                // Reset list and replace with local items
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio218880_track_types, R.array.Audio218880_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio218880_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Track Android rotation
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The current display rotation is stored; applyThemeColors(-1) then takes colors from the
        // toolbar theme until onToolbarSwatchReady supplies them.
        if (display != null)
            lastRotation = display.getRotation();
        applyThemeColors(-1);
    }


    /**
     * Marks the index as current in the local list even when nothing can play, which needs an
     * adapter item at that index and a service. It then points the service at this list, clears
     * the forced start index and auto play, and sends play with TRACK_INDEX. If not yet bound, it
     * binds with the same Intent; otherwise it refreshes the controls.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Reset forced playback position
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            // Reset playlist state in case replaying after finalized
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio218880.this, audioService.getClass());
            intent.putExtra("net.ValreDex.djremixterbaru2018.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset title if previously stopped.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service may be previously bound but stopped now
                refreshPlaybackUi();
            }
        }
    }


    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as a click on a row without a position, are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio218880_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    // Use overflow toolbar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // Configure the refresh button
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Dialog 2 shows track info: its inflated view is kept in trackInfoView so onPrepareDialog can
     * fill it, and closing it clears showingTrackInfo. Dialog 3 is the indeterminate wait dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Audio218880.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch is running: it cancels the fetch, forgets
                        // the item and removes the dialog so a later request creates a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Cancels a fetch still running and drops the service reference; the services were already
     * unbound in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stop extra pending requests
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }


    /**
     * Background pass that brings AudioCacheService entries in line with the files on disk and
     * with the current playback state. It returns a Boolean telling onPostExecute whether the rows
     * must be redrawn. The owner reference is taken from the enclosing activity in the
     * constructor.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio218880 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            if (owner.playlist != null && owner.cacheService != null)
            {
                // removalEnabled comes from CacheSettings.isCacheEnabled; downloadEnabled decides
                // whether QUEUED items resume downloading.
                boolean removalEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                boolean dataChanged = false;

                if (owner.audioService != null)
                {
                    boolean playlistMatch = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // When the service holds another list, currentItem is AudioItem.empty(), so no
                    // row counts as current, and any row still marked PLAYING or STREAMING is
                    // reset to STOPPED.
                    AudioItem currentItem = playlistMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemsCount = owner.playlist.size();
                    for (int i = 0; i < itemsCount; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String audioUri = item.url;
                        boolean sameItem = item.isSameAs(currentItem);

                        // Synchronize cache data for each item
                        if (owner.cacheService.contains(audioUri))
                        {
                            CacheItem cache = owner.cacheService.getItem(audioUri);
                            // Check for cache data of removed files
                            if (cache.cached && !(removalEnabled && owner.cacheService != null && (audioUri != null &&
                                    audioUri.length() > 0 && new File(owner.cacheService.getPath(audioUri)).exists())))
                            {
                                owner.cacheService.setFlag(audioUri, false);
                                dataChanged = true;
                            }

                            // Check for unfinished downloads
                            CacheItem.CacheState itemStatus = cache.state;
                            // An item left QUEUED resumes downloading when auto-download is on,
                            // but only if it is downloadable and not a live stream.
                            if (downloadEnabled && itemStatus == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable())
                                {
                                    if (!item.trackType.isLiveStream())
                                        owner.cacheService.download(item.url, false, false);
                                }
                            } // Check for states that must be stopped
                            else if (itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING)
                            {
                                if (!playlistMatch || !sameItem)
                                {
                                    owner.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // Set playback state for current item
                        if (playlistMatch && sameItem)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                {
                                    owner.cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    dataChanged = true;
                                }
                                else
                                {
                                    owner.cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    dataChanged = true;
                                }
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached-file check runs; playback states are left
                    // untouched.
                    final int itemsCount = owner.playlist.size();
                    for (int i = 0; i < itemsCount; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String audioUri = item.url;

                        // Synchronize cache data for each item
                        if (owner.cacheService.contains(audioUri))
                        {
                            CacheItem cache = owner.cacheService.getItem(audioUri);
                            // Check for cache data of removed files
                            if (cache.cached && !(removalEnabled && owner.cacheService != null && (audioUri != null &&
                                    audioUri.length() > 0 && new File(owner.cacheService.getPath(audioUri)).exists())))
                            {
                                owner.cacheService.setFlag(audioUri, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
                return dataChanged;
            }
            // No playlist or no cache service means nothing was checked, so the list is not
            // refreshed.
            return false;
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean dataChanged = (Boolean) obj;
            // A task cancelled in onStop does not touch the list, even if it finished its work.
            if (!isCancelled() && dataChanged && owner.trackList != null)
            {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask()
        {
            this.owner = Audio218880.this;
        }
    }


    /**
     * Toolbar actions. Share builds its text from the service's current track, then from this
     * playlist's current item, and finally from the screen's default title. The shuffle items
     * leave processed false, so super.onOptionsItemSelected runs for them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = false;

        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                // Example: a service title "Song" with a shareable URL gives listening_to("Song"),
                // a space, then the URL. A title equal to the no_track string adds no title text.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track)))
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableUrl()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, ResourceUtils.getDefaultTitle(this, appThemeId));

                Intent msg = new Intent(android.content.Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(msg);
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio218880.this, audioService.getClass());
                    startService(stopIntent);
                }

                processed = true;
                break;

            // The scroll position is saved first, so refreshTrackList can return to it after the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                processed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

                default:
                    break;
        }

        // Let Android process the selection
        return processed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Checks the submenu entries that match the current modes, read through the same getters the
     * indicators use; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = shuffleMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int res;
                switch (repeatMode)
                {
                    case OFF:
                        res = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        res = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        res = R.id.repeat_mode_all;
                        break;
                    default:
                        res = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(res);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Callback from TrackInfoLoader for a live stream. The task references are cleared at once,
     * and the dialog work is posted to the main thread: remove the wait dialog, build the title
     * and stream text, and show dialog 2. Empty metadata records the URL in lastBadUrl so it is
     * not queried again.
     */
    void showTrackMetadata(final AudioItem item, final TrackMetadata metadata) {
        infoTask			= null;
        pendingTrackInfoItem	= null;
        if (uiHandler != null)
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);

                            // Compared by reference with TrackMetadata.empty(), so only that
                            // shared instance or null counts as empty.
                            if (metadata != null && metadata != TrackMetadata.empty()) {
                                String separator = System.getProperty("line.separator");

                                // If Shoutcast metadata available, add it to the track title
                                if (metadata.getStreamTitle().length() > 0) {
                                    // Example: item title "Radio" with stream title "Song" gives
                                    // "Radio", two line separators, then "Song".
                                    trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
                                } else
                                    trackInfoTitle = item.title;

                                trackInfoShoutcast = "";
                                // shoutcast broadcaster online status
                                if (metadata.online != 0)
                                    trackInfoShoutcast = getString(R.string.metadata_status_online);
                                else
                                    trackInfoShoutcast = getString(R.string.metadata_status_offline);
                                // The stream text is built line by line from status, current and
                                // unique listeners, peak, maximum and bitrate, each formatted
                                // through its string resource.
                                trackInfoShoutcast = trackInfoShoutcast + separator;
                                trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + separator;
                                trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + separator;
                                trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + separator;

                                trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                                // A stream that gave no metadata is not looked up again.
                                lastBadUrl = item.url;
                            }

                            // Live-stream metadata has no artist, album or year, so those sections
                            // are emptied and onPrepareDialog hides them.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    }
            );
    }


    /**
     * A null URL counts as not new, so the caller shows empty metadata instead of starting a
     * query.
     */
    private boolean isNewBadUrl(String uri) {
        return (uri != null && !uri.equals(lastBadUrl));
    }

    /**
     * For dialog 2, fills each section from the stored fields, hiding its heading, line and text
     * when the value is null or empty. For dialog 3, starts the fetch for pendingTrackInfoItem.
     * Because this runs each time a dialog is shown, a restored wait dialog also restarts its
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    // The same pattern repeats for the artist, album, year, stream and description
                    // sections: heading, divider and text are shown or hidden together.
                    View separator = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    separator = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    separator = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line	= trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    separator = trackInfoView.findViewById(R.id.description_heading);
                    line	= trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore description scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content; scrolling earlier would have no height to scroll
                                // into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams get their info from a metadata query, other tracks from the
                    // file's own tags. A stream whose URL has just returned no metadata goes
                    // straight to showTrackMetadata with empty metadata.
                    if (item.trackType.isLiveStream()) {
                        if (isNewBadUrl(item.url)) {
                            pendingTrackInfoItem = item;
                            TrackInfoLoader.ExpandCallback handler = new TrackInfoLoader.ExpandCallback() {
                                public void onExpanded(TrackMetadata metadata) {
                                    showTrackMetadata(item, metadata);
                                }
                                public void onLoadError(String url, int status) {
                                }
                            };
                            TrackInfoLoader loader = new TrackInfoLoader(handler);
                            infoTask = loader;
                            loader.execute(new String[] { item.url });
                        } else
                            showTrackMetadata(item, TrackMetadata.empty());
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener handler = new TrackInfoListener() {
                            // Called when the tag lookup ends. The task references are cleared
                            // first; a result is posted to the main thread to fill the fields and
                            // show dialog 2, while a null result removes the wait dialog and shows
                            // an error toast.
                            public void onTrackInfo(final TrackInfo podcast) {
                                // Clear task reference
                                infoTask = null;
                                pendingTrackInfoItem = null;

                                if (podcast != null && uiHandler != null) {
                                    uiHandler.post(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    // Remove wait dialog
                                                    removeDialog(3);

                                                    String separator = System.getProperty("line.separator");

                                                    // Example: item title "Show" with tag title "Part"
                                                    // gives "Show", two line separators, then "Part"; a
                                                    // null tag title keeps just "Show".
                                                    trackInfoTitle = (podcast.title == null) ? item.title : item.title + separator + separator + podcast.title;
                                                    trackInfoArtist = podcast.artist;
                                                    trackInfoAlbum = podcast.album;
                                                    trackInfoYear = podcast.year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            }
                                    );
                                } else {
                                    if (uiHandler != null) {
                                        uiHandler.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Remove wait dialog
                                                        removeDialog(3);

                                                        Toast.makeText(Audio218880.this, R.string.error_retrieving_track_info, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                        );
                                    }
                                }
                            }
                        };

                        // Assets are relative to audioFolder when one is set. Example: "dir" and
                        // "a.mp3" give "dir/a.mp3". A request restored before the playlist loads
                        // uses this screen's own folder.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(handler);
                            infoTask = task;
                            try {
                                String uri = item.url;
                                String folder = (playlist != null) ? playlist.folder : "Audio218880";
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                task.execute(
                                        new AssetFileDescriptor[] { getAssets().openFd(uri) }
                                );
                            } catch (IOException e) {
                                // The asset could not be opened, so the references are cleared and
                                // the wait dialog is replaced by an error toast.
                                e.printStackTrace();

                                infoTask = null;
                                pendingTrackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    // Remove wait dialog
                                                    removeDialog(3);

                                                    Toast.makeText(Audio218880.this, R.string.error_retrieving_track_info, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                            }
                        } else {
                            // Tracks that are not assets are read from their URL by HttpInfoTask,
                            // which reports through the same listener.
                            HttpInfoTask task = new HttpInfoTask(handler);
                            infoTask = task;
                            task.execute(
                                    new String[] { item.url }
                            );
                        }
                    }
                } else if (uiHandler != null) {
                    // No pending item, for example after the fetch was cancelled, shows a toast
                    // instead of a dialog.
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Audio218880.this, R.string.error_no_trackinfo_available, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state name and current index, in the activity's private preferences. refreshTrackList
     * reads listIndex back; commit writes synchronously.
     */
    private void saveListPosition()
    {
        if (trackLayoutManager == null)
            return;
        int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void setTotalTimeText(String str)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(str);
    }

    private void setCurrentTimeText(String str)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(str);
    }

    /**
     * Stores the pending sound request, then asks for confirmation before opening the system
     * screen that grants this package permission to change system settings. The result returns to
     * onActivityResult under REQUEST_CODE_PERMISSION_WRITE_SETTINGS; declining or cancelling
     * clears the pending values.
     */
    private void requestWriteSettings(final int type, final int track) {
        // Keep relevant information about the request
        pendingPermissionType	= type;
        pendingPermissionTrack	= track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType	= -1;
                                pendingPermissionTrack	= -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:net.ValreDex.djremixterbaru2018"));
                                startActivityForResult(permissionIntent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionType	= -1;
                                pendingPermissionTrack	= -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType	= -1;
                        pendingPermissionTrack	= -1;
                    }
                });
    }


    /**
     * After the settings screen closes, the permission is checked again rather than trusting the
     * result code. When it is granted and a request is pending, the flow continues with the
     * storage permission; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                        requestSoundPermissionAndApply(pendingPermissionType, pendingPermissionTrack);
                } else {
                    pendingPermissionType	= -1;
                    pendingPermissionTrack	= -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands the track to SetRingtoneService only when external storage is mounted, the index is
     * valid, the item is not a live stream, and, for ringtones, the device has telephony. Each
     * failed check shows its own toast naming the sound type. The playlist folder is passed along
     * so the service can find asset tracks.
     */
    private void startSetRingtoneService(int trackIndex, int alertType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(alertType)), Toast.LENGTH_LONG).show();
                    else {
                        if ((!hasTelephony()) && alertType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.ValreDex.djremixterbaru2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.ValreDex.djremixterbaru2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.ValreDex.djremixterbaru2018.SetRingtoneService.RINGTONE_TYPE", alertType);
                            startService(intent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(alertType)), Toast.LENGTH_LONG).show();
    }

    /**
     * A device counts as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE;
     * when no manager is returned, it also counts as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager	= (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    /**
     * Permission to change system settings exists only from API 23 on; earlier versions always
     * report it as granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Empty or null text is ignored; otherwise the one reused toast shows the new text.
     */
    private void showDebugToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that are present and appends the
     * URL when it is shareable, then wraps the result in the listening_to string. Example: title
     * "Song", artist "A", album "B" gives "Song (A, B)". Without a title only the URL is used, and
     * a null item gives an empty string, which is still wrapped.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying;
        if (audioItem != null) {
            // Use track label if present, otherwise use the URI
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlaying = trackTitle;
                String dataString = audioItem.artist;
                boolean hasValue1 = dataString != null && dataString.length() > 0;
                dataString = audioItem.album;
                boolean hasValue2 = dataString != null && dataString.length() > 0;
                dataString = audioItem.year;
                boolean hasValue3 = dataString != null && dataString.length() > 0;
                if (hasValue1 || hasValue2 || hasValue3) {
                    nowPlaying += " (";

                    if (hasValue1) {
                        nowPlaying += audioItem.artist;
                        if (hasValue2)
                            nowPlaying += ", " + audioItem.album;
                        if (hasValue3)
                            nowPlaying += ", " + audioItem.year;

                    } else if (hasValue2) {
                        nowPlaying += audioItem.album;
                        if (hasValue3)
                            nowPlaying += ", " + audioItem.year;
                    } else if (hasValue3)
                        nowPlaying += audioItem.year;

                    nowPlaying += ")";
                }
                if (audioItem.isShareableUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += audioItem.url;
                }
            } else {
                String uri = audioItem.url;
                nowPlaying = (uri != null && uri.length() > 0) ? audioItem.url : "";
            }
        } else
            nowPlaying = "";
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }


    /**
     * The value stored in preferences wins, and a missing entry defaults to SEQUENTIAL. The
     * playlist and service are consulted only when no preferences object is returned. valueOf
     * throws if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // List UI settings override service settings
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same precedence as getShuffleMode: the stored value first, with OFF when the entry is
     * missing; valueOf throws on a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // List UI settings override service settings
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Sets the mode on the activity's list and on the service's list, reshuffling when it is
     * turned on. The service's list is reshuffled only if its order differs from the activity's,
     * so a list shared by both is not shuffled twice. The mode is then persisted, which is what
     * the getters read first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Must regenerate numbers if enabling SHUFFLE
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Apply change to the service playlist
        Playlist audioList = audioService != null ? audioService.getPlaylist() : null;
        if (audioList != null) {
            audioList.shuffleMode = mode;

            // Must regenerate numbers if enabling SHUFFLE
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? (!audioList.hasSameOrder(playlist)) : true))
                audioList.shuffle();
        }

        updateShuffleIndicator(mode);

        // Persist the selected mode
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showDebugToast(toastText);
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through its own setter rather than
     * through its playlist. The mode is then stored on the local list and persisted for
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Persist the selected mode
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showDebugToast(toastText);
    }

    /**
     * The preferences file and keys that hold the chosen shuffle and repeat modes, read by the
     * mode getters and written by the setters.
     */
    private static final String PREFS_NAME		= "net.ValreDex.djremixterbaru2018.AudioActivity";
    private static final String PLAYLIST_MODE	= "PLAYLIST_MODE";
    private static final String REPEAT_MODE	= "REPEAT_MODE";

    /**
     * The sound types 1 to 3 double as runtime-permission request codes, and 50 is the
     * activity-result code for the settings screen, so the two callbacks can route each result.
     */
    private static final int SOUND_PERMISSION_RINGTONE		= 1;
    private static final int SOUND_PERMISSION_NOTIFICATION	= SOUND_PERMISSION_RINGTONE + 1;
    private static final int SOUND_PERMISSION_ALARM			= SOUND_PERMISSION_RINGTONE + 2;
    private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS	= 50;

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is delegated to the shared helper with the
        // "material" argument.
        return parentResolver.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected void setContentView()
    {
        // The layout must provide the music_controls ViewStub, the recycler list and the control
        // views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }


    /**
     * Only the three RingtoneManager types used by startSetRingtoneService have labels; any other
     * value throws IllegalArgumentException.
     */
    private String getTypeLabel(final int type)
    {
        String typeLabel = null;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }


    // Apply toolbar colors
    @Override
    protected void onToolbarSwatchReady(int selectedColor, int swatchTextColor)
    {
        // -1 means no swatch color, so the controls bar keeps its background; the swatch text
        // color is still passed on, and -1 there falls back to the theme colors.
        if (selectedColor != -1) {
            controlsColor = selectedColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(controlsColor);
        }
        applyThemeColors(swatchTextColor);
    }


    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int lastRotation = -1;

    /**
     * -1 derives the accent from the toolbar theme's primary text color, leaving the previous
     * accent when no theme attribute resolves; any other value is used as is. The idle color is
     * the theme's secondary text color, with the accent passed as fallback. Both are then applied
     * to every control present in the layout.
     */
    private void applyThemeColors(int appThemeColor) {

        // Default play control color
        if (appThemeColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeResId));
        }
        else
            accentColor = appThemeColor;

        // Color of the shuffle and repeat indicators
        idleColor = accentColor;
        int arrayResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (arrayResId != 0)
            idleColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, arrayResId), accentColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        TextView footerText = (TextView) findViewById(R.id.time_total);
        if (footerText != null)
            footerText.setTextColor(accentColor);
    }

}
