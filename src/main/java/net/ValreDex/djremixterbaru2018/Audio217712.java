/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * per-track context actions such as track info, download, share and setting a track as a ringtone,
 * notification or alarm sound. The activity binds to AudioService for playback and to
 * AudioCacheService for downloads, and mirrors playback broadcasts into its seek bar, time labels,
 * title and list rows. Its playlist is either built straight from resource arrays or loaded and
 * expanded by Audio217712_PlaylistManager. The manager passes the playlist through its static
 * current-playlist slot and reports back through broadcasts that PlaylistManagerReceiver handles.
 * onStart binds the services and registers the receivers, and onStop undoes both. Shuffle and
 * repeat modes are persisted in shared preferences and copied onto both the activity's playlist
 * and the service's playlist.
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
import android.content.SharedPreferences.Editor;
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

import net.ValreDex.djremixterbaru2018.AudioService.PlayerState;
import net.ValreDex.djremixterbaru2018.CacheItem.CacheState;
import net.ValreDex.djremixterbaru2018.Playlist.AdvanceReason;
import net.ValreDex.djremixterbaru2018.Playlist.ExpandMode;
import net.ValreDex.djremixterbaru2018.Playlist.PlaylistBuilder;
import net.ValreDex.djremixterbaru2018.Playlist.RepeatMode;
import net.ValreDex.djremixterbaru2018.Playlist.ShuffleMode;

/**
 * This class extends {@link AndromoActivity} to display a list of audio tracks together with controls to play,
 * pause, and skip tracks. It inflates the {@code R.layout.audio_main} layout file. The list is shown in the
 * {@link RecyclerView} with the {@code recycler} id.
 *
 * @see PlaylistAdapter
 */

public class Audio217712 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Gets its PlaylistAdapter lazily in refreshList; several handlers call getAdapter() on it
     * directly, so they rely on onCreate having found it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean enabledFlag = true;

    /** This instance of {@link AndromoActivity.ActivityHelper} is used to check whether the parent activity is reachable. */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /** This field stores the text shown in the track title view. */
    private String statusText;

    /** This stores the background color of the music controls given by the toolbar swatch. */
    private int swatchColor;

    /**
     * The activity's own playlist. It is null until onCreate builds it from resources or a manager
     * broadcast delivers one, and it may be swapped for the service's playlist when the service
     * connects.
     */
    private Playlist playlist;
    private CacheLoader cacheRef;
    /**
     * Taken from the binder in audioServiceConnection. It stays null until that connection and is
     * cleared again in onDestroy, so most uses test it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Holds the result of the cache bindService call in onStart and is set again on connect;
     * onStop unbinds the cache connection only while this is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A new sync task is started on every cache-service connection and cancelled in onStop, so at
     * most one is tracked at a time.
     */
    private CacheSyncTask cacheSyncTask;

    /** This is the {@link View} inflated and used for the {@link Dialog} for displaying track info. */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's description. It is saved across recreation
     * so the dialog reopens at the same place, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. In onPrepareDialog a null or empty value hides that
     * section together with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Non-null means the progress dialog is due, and it is
     * saved as a parcelable so the fetch starts again after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with track URLs by isNewBadUrl; on a match, the live lookup is skipped.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides between
     * loading through the manager and building locally, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList with a bound service, or the next audio service connection,
     * starts track 0 and then clears the flag.
     */
    private boolean refreshPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;
    /**
     * The options menu's refresh item. It is null before the menu is built or when needRefresh
     * removed it, so spinner requests made earlier are held in refreshSpinning.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was null; onCreateOptionsMenu applies it.
     * It is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * restored from saved state.
     */
    private boolean needRefresh;

    /**
     * Cached views are looked up on first use. onStop drops titleView and seekBar, so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * -1 means not resolved yet; onCreate fills it with the accent color, which is later used for
     * the default share title.
     */
    int themeColor = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints for controls. applyThemeColors replaces both from the toolbar theme or the swatch
     * before they are used for indicators.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceStarted becomes true as
     * soon as a bind is requested; onStop keys its unbind off serviceStarted.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags gate both the entries added in buildItemContextMenu and the matching cases in
     * onContextItemSelected.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped on each blink tick to alternate the current time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; info callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Context menu group ids. Each menu item uses its group id to choose the action and its item
     * id to carry the playlist index.
     */
    private final static int MENU_SET_AS_RINGTONE = 1;
    private final static int MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private final static int MENU_SET_AS_ALARM_SOUND = 3;
    private final static int MENU_SHARE_TRACK = 4;
    private final static int CONTEXT_MENU_TRACK_INFO = 6;
    private final static int CONTEXT_MENU_QUEUE_DOWNLOAD = 11;
    private final static int CONTEXT_MENU_START_DOWNLOAD = 12;
    private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_MENU_BECOME_CURRENT_TRACK = 14;
    private final static int CONTEXT_MENU_PLAY_TRACK_NOW = 15;
    private final static int CONTEXT_MENU_PAUSE_TRACK = 16;
    private final static int CONTEXT_MENU_STOP_TRACK = 17;
    private final static int CONTEXT_MENU_FORCE_REPLAY = 18;
    private final static int CONTEXT_MENU_DELETE_DATA = 19;

    /**
     * Managed dialog ids for showDialog, onCreateDialog, onPrepareDialog and removeDialog; they
     * are a separate id space from the menu groups.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Permission request codes. requestStoragePermission and onRequestPermissionsResult map them
     * to a ringtone type, so RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND become TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private final static int MY_PERMISSIONS_REQUEST_SETTINGS_RINGTONE = 1;
    private final static int MY_PERMISSIONS_REQUEST_SETTINGS_NOTIFICATION_SOUND = 2;
    private final static int MY_PERMISSIONS_REQUEST_SETTINGS_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult only acts on results
     * carrying it.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, passed as the max age when asking the manager
     * to load the saved playlist.
     */
    private final static long TWENTY_FOUR_HOURS = 86400000L;

    /**
     * True while the track info dialog is meant to be on screen. Its OK button and cancel listener
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * A pending request code and playlist index waiting on a permission result; -1 in either means
     * nothing is pending. Callers pass the playlist index in the parameter named soundType.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionGroup = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * Sets up a set-as-sound action behind the storage permission. If the permission is missing,
     * it either shows a rationale dialog first or requests it directly, and the answer arrives in
     * onRequestPermissionsResult. If the permission is already held, it maps the request code to a
     * ringtone type and calls setAsSound at once. soundType holds the playlist index that
     * setAsSound looks up.
     */
    private void requestStoragePermission(int requestCode, int soundType) {
        pendingPermissionRequest = requestCode;
        pendingPermissionGroup = soundType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK and Cancel share one listener, so the switch on which tells them apart. Only
                // OK goes on to the system permission request; every other button clears the
                // pending state.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Requests with the stored pendingPermissionRequest rather than
                                // the parameter; they are equal unless another request replaced
                                // the field while the dialog was open.
                                ActivityCompat.requestPermissions(Audio217712.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionGroup = -1;

                                break;
                            }

                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionGroup = -1;

                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionGroup = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Example: request code MY_PERMISSIONS_REQUEST_SETTINGS_NOTIFICATION_SOUND (2) with
            // playlist index 5 calls setAsSound(5, TYPE_NOTIFICATION).
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_SETTINGS_RINGTONE: {
                    setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);

                    break;
                }

                case MY_PERMISSIONS_REQUEST_SETTINGS_NOTIFICATION_SOUND: {
                    setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }

                case MY_PERMISSIONS_REQUEST_SETTINGS_ALARM_SOUND: {
                    setAsSound(soundType, RingtoneManager.TYPE_ALARM);

                    break;
                }

                default: {
                    break;
                }
            }

            // The pending state is cleared here because no permission callback will follow on this
            // path.
            pendingPermissionRequest = -1;
            pendingPermissionGroup = -1;
        }

        return;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds. onCreate passes 0 when track info was on screen and 24 hours otherwise. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * leads to expandPlaylist.
     */
    private void refreshPlaylist(long maxAge) {
        Intent intent = new Intent("net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.action.LOAD", null, this, Audio217712_PlaylistManager.class);

        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", "Audio217712_playlist.json");
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);

        return;
    }

    /**
     * OK and Cancel call the same listener, which must switch on which. The cancel listener covers
     * dismissal by back press or an outside touch, where neither button fires.
     */
    private void showConfirmDialog(final String messsage, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(messsage);
        alert.setPositiveButton(android.R.string.ok, listener);
        alert.setNegativeButton(android.R.string.cancel, listener);
        alert.setOnCancelListener(cancelListener);
        alert.create().show();

        return;
    }

    /**
     * Builds the share text as title, then any metadata in parentheses, then the item's url when
     * it is shareable. An untitled item uses its url alone. The result is always passed through
     * the listening_to string. Example: title "Song", no album, artist "Ann", year "2001" gives
     * "Song (Ann, 2001)".
     */
    private String buildNowPlayingText(final AudioItem item) {
        String result = "";

        if (item != null) {
            String trackName = item.title;

            if (trackName != null && trackName.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                // hasMetadata is true as soon as any one of album, artist or year is non-empty.
                boolean hasMetadata = (trackAlbum != null && trackAlbum.length() > 0);

                if (hasMetadata == false) {
                    hasMetadata = (trackArtist != null && trackArtist.length() > 0);
                } // if

                if (hasMetadata == false) {
                    hasMetadata = (trackYear != null && trackYear.length() > 0);
                } // if

                // With an album the order is album, artist, year. Without one it is artist, year,
                // or the year alone. Parts are joined by a comma and a space.
                if (hasMetadata) {
                    result = trackName + " (";

                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        result += trackAlbum;

                        if (trackArtist != null && trackArtist.length() > 0) {
                            result += ", " + trackArtist;
                        } // if

                        if (trackYear != null && trackYear.length() > 0) {
                            result += ", " + trackYear;
                        } // if
                    } else {
                        if (trackArtist != null && trackArtist.length() > 0) {
                            result += trackArtist;

                            if (trackYear != null && trackYear.length() > 0) {
                                result += ", " + trackYear;
                            } // if
                        } else if (trackYear != null && trackYear.length() > 0) {
                            result += trackYear;
                        } // if
                    } // if

                    result += ")";
                } else {
                    result = trackName;
                } // if

                // The url is appended only for titled items, because untitled items already show
                // the url as their text.
                if (item.isShareableUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    } // if

                    result += item.url;
                } // if
            } else {
                String trackUrl = item.url;

                if (trackUrl != null && trackUrl.length() > 0) {
                    result = item.url;
                } // if
            } // if
        } // if

        // A null item or an empty url still goes through listening_to, with an empty argument.
        result = getString(R.string.listening_to, result);

        return (result);
    }

    /**
     * Clears the task fields immediately, then posts the dialog work to the handler. The posted
     * work removes the progress dialog, fills the trackInfo fields from the item and metadata, and
     * shows DIALOG_TRACK_INFO. Null or empty metadata leaves only the title and records the url as
     * lastBadUrl.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    String newLine = System.getProperty("line.separator");

                    removeDialog(Audio217712.DIALOG_GETTING_TRACK_INFO);

                    // The empty check compares by reference against TrackMetadata.empty().
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getStreamTitle().length() > 0) {
                            // A stream title, when present, follows the item title after a blank
                            // line.
                            trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        } // if

                        StringBuilder shoutCast = new StringBuilder();

                        // Any non-zero online value picks the online status text.
                        if (metadata.online != 0) {
                            shoutCast.append(getString(R.string.metadata_status_online));
                        } else {
                            shoutCast.append(getString(R.string.metadata_status_offline));
                        } // if

                        shoutCast.append(newLine);

                        shoutCast.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        shoutCast.append(newLine);

                        shoutCast.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        shoutCast.append(newLine);

                        shoutCast.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        shoutCast.append(newLine);

                        shoutCast.append(getString(R.string.metadata_bitrate, metadata.bitrate));

                        trackInfoShoutcast = shoutCast.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        // A stream that gave no metadata is not looked up again.
                        lastBadUrl = item.url;
                    } // if

                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden in the dialog built from this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(Audio217712.DIALOG_TRACK_INFO);

                    return;
                } // method
            });
        } // if

        return;
    }

    /**
     * Sets the mode on the activity's playlist and shuffles it for SHUFFLE. The service's playlist
     * gets the same mode but is shuffled only if its order differs. The mode is then shown on the
     * indicator, persisted and optionally toasted. For SEQUENTIAL, the method only stores the mode
     * on each playlist.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        boolean differentPlaylists = false;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } // if
        } // if

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } // if

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // After the activity's list was just shuffled, the service's list is shuffled
                    // only if its order no longer matches. A list with the same order therefore
                    // isn't shuffled a second time, and is shuffled when there is no activity
                    // playlist at all.
                    differentPlaylists = (servicePlaylist.hasSameOrder(playlist) == false);
                } else {
                    differentPlaylists = true;
                } // if
            } // if

            if (differentPlaylists) {
                servicePlaylist.shuffle();
            } // if
        } // if

        updateShuffleIndicator(shuffleMode);

        // Shares this preference file with setRepeatMode, loadShuffleMode and loadRepeatMode;
        // loadShuffleMode reads the PLAYLIST_MODE key back.
        SharedPreferences settings = getSharedPreferences("net.ValreDex.djremixterbaru2018.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a loadShuffleMode call right after sees the new
                // value.
                editor.commit();
            } // if
        } // if

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        } // if

        return;
    }

    /**
     * SHUFFLE only recolors the icon and keeps the current drawable. The other modes reset the
     * drawable and apply the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            } // switch
        } // if

        return;
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF, ALL_TRACKS and unknown values use the plain
     * repeat icon, with ALL_TRACKS tinted as active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            } // switch
        } // if

        return;
    }

    /**
     * The service gets the mode through its setter and the activity's playlist gets it through the
     * field. The indicator, the REPEAT_MODE preference and the optional toast follow.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        } // if

        if (playlist != null) {
          playlist.repeatMode = repeatMode;
        } // if

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("net.ValreDex.djremixterbaru2018.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            } // if
        } // if

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        } // if

        return;
    }

    /**
     * The pause button shows only when playing is true and the service is playing this activity's
     * playlist; otherwise the play button shows. The two are always set to opposite visibility.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        } // if

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            } // if
        } // if

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        } // if

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            } // if
        } // if

        return;
    }

    /**
     * True only for a non-null URL that differs from lastBadUrl.
     */
    private boolean isNewBadUrl(String url) {
        // With lastBadUrl still null, any non-null url counts as new. Once showTrackInfo has
        // stored a url, that same url returns false.
        boolean result = false;

        if (url != null) {
            result = (url.equals(lastBadUrl) == false);
        } // if

        return (result);
    }

    /** Checks whether the cache service has a downloaded file for the given track address. */
    private boolean hasCachedFile(String url) {
        return (audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists());
    }

    /**
     * Looks up the total time view on first use and keeps it; a missing view is skipped silently.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        } // if

        return;
    }

    /**
     * Explains the write-settings need in a confirm dialog. OK opens the system screen for this
     * package, and onActivityResult picks up there using the pending fields stored first. Cancel
     * or dismissal clears the pending state.
     */
    private void requestWriteSettings(int requestCode, int soundType) {
        pendingPermissionRequest = requestCode;
        pendingPermissionGroup = soundType;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package part of the URI selects which app the system settings screen
                        // opens for.
                        intent.setData(Uri.parse("package:net.ValreDex.djremixterbaru2018"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionGroup = -1;

                        break;
                    }

                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionGroup = -1;

                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionGroup = -1;
            }
        });

        return;
    }

    /**
     * Reuses one Toast, so a new message replaces the text of one still showing instead of
     * queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            } // if

            if (toast != null) {
                toast.setText(message);
                toast.show();
            } // if
        } // if

        return;
    }

    /**
     * With -1, activeColor comes from the toolbar theme's primary text color, or keeps its current
     * value if no toolbar theme resolves. Otherwise the given color is used. inactiveColor is the
     * toolbar theme's secondary text color derived from activeColor, or equals activeColor without
     * a theme. onCreate calls this with -1, and onToolbarSwatchReady with the theme accent.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (tbTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, tbTheme));
            } // if
        } else {
            activeColor = swatchColor;
        } // if

        inactiveColor = activeColor;

        int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (tbTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, tbTheme), activeColor);
        } // if

        ImageView buttonIcon = (ImageView) findViewById(R.id.play);

        if (buttonIcon != null) {
            buttonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        } // if

        buttonIcon = (ImageView) findViewById(R.id.pause);

        if (buttonIcon != null) {
            buttonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        } // if

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        } // if

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        } // if

        buttonIcon = (ImageView) findViewById(R.id.prev);

        if (buttonIcon != null) {
            buttonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        } // if

        buttonIcon = (ImageView) findViewById(R.id.next);

        if (buttonIcon != null) {
            buttonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        } // if

        buttonIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (buttonIcon != null) {
            // Shuffle and repeat start with the inactive tint. updateShuffleIndicator and
            // updateRepeatIndicator later switch them to active for the modes that are on.
            buttonIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        } // if

        buttonIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (buttonIcon != null) {
            buttonIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        } // if

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        } // if
    }

    /**
     * menuItemIndex is a playlist index. External storage must be mounted, the index valid and the
     * track not a live stream, and ringtones also need a device with a phone radio. When all
     * checks pass, SetRingtoneService is started with the item, the playlist folder and the type;
     * each failed check shows its own long toast.
     */
    private void setAsSound(int menuItemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem playlistItem;

                if (playlist.isValidIndex(menuItemIndex) == true) {
                    playlistItem = playlist.getItem(menuItemIndex);
                } else {
                    playlistItem = null;
                } // if

                if (playlistItem != null) {
                    if (playlistItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("net.ValreDex.djremixterbaru2018.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("net.ValreDex.djremixterbaru2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.ValreDex.djremixterbaru2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    } // if
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } // if
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // if
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } // if
    }

    /**
     * Looks up the current time view on first use and keeps it; progressBlinker uses that same
     * cached view.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        } // if

        return;
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     * setAsSound only receives one of these three from the permission paths.
     */
    private String getSoundTypeName(int soundType) {
        String result = "";

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);

                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);

                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);

                break;
            }

            default: {
                throw (new IllegalArgumentException("Invalid type: "+ soundType));
            }
        }

        return (result);
    }

    /**
     * statusText keeps the last title so it can be saved across recreation and compared against
     * the no_track placeholder.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(titleText);
        } // if

        return;
    }

    /**
     * Drops every broadcast unless the service is playing this activity's playlist. STATE_CHANGED
     * updates the seek bar, time, buttons and blinker, then refreshes the rows. POSITION_CHANGED
     * moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the error
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("net.ValreDex.djremixterbaru2018.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateName = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.STATE");
                    intent.getIntExtra("net.ValreDex.djremixterbaru2018.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the state extra is missing or is not a PlayerState name.
                    switch (AudioService.PlayerState.valueOf(playerStateName)) {
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            } // if

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            } // if

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            // Stopping the blinker can leave the label invisible mid-blink, so it
                            // is forced visible again.
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            } // if

                            // Stopped clears the title unless it is the no_track placeholder,
                            // which stays.
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                setTitleText("");
                            } // if

                            break;
                        }

                        case Preparing: {
                            if (audioService != null) {
                                setTitleText(audioService.getTitle());
                            } // if

                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            } // if

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            } // if

                            setCurrentTime("0:00");
                            break;
                        }

                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            } // if

                            break;
                        }

                        // Paused starts the blinker, so the current time flashes until another
                        // state stops it.
                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null) {
                                progressBlinker.start();
                            } // if

                            break;
                        }

                        default: {
                            break;
                        }
                    } // switch

                    // Rows are refreshed after every state change so each row can show the track's
                    // current play state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // if
                } else if ("net.ValreDex.djremixterbaru2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the seek bar maximum, which
                        // updateSeekBar sets from the service's duration.
                        int currentPosition = intent.getIntExtra("net.ValreDex.djremixterbaru2018.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } // if
                } else if ("net.ValreDex.djremixterbaru2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track placeholder. While the service is stopped,
                    // any other text is blanked unless the title currently showing is that
                    // placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                nowPlayingText = "";
                            } // if
                        } // if
                    } // if

                    setTitleText(nowPlayingText);
                } else if ("net.ValreDex.djremixterbaru2018.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.ValreDex.djremixterbaru2018.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    } // if
                } // if
            } // if

            return;
        } // onReceive()
    } // AudioServiceReceiver class

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.ValreDex.djremixterbaru2018.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.ValreDex.djremixterbaru2018.SetRingtoneService.ERROR".equals(action)) {

            } // if

            return;
        } // onReceive()
    } // SetRingtoneReceiver class

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            return;
        } // onReceive()
    } // AudioCacheServiceReceiver class

    /**
     * Hands the playlist to the manager's static current-playlist slot before sending the SAVE
     * intent. The receiver reads the same slot back after a load or an expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.action.SAVE", null, this, Audio217712_PlaylistManager.class);

        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", "Audio217712_playlist.json");

        Audio217712_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

        return;
    }

    /**
     * Puts an empty playlist shell with this screen's id, modes and owner class in the manager's
     * slot. It then asks the manager to expand it from the four resource arrays and save
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio217712_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // Same id string as the playlist that onCreate builds from resources.
        builder.id = "Audio217712/playlist_689851_606214_217712";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = (getClass().getName());

        Audio217712_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217712_track_files);
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217712_track_titles);
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217712_track_descriptions);
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217712_track_types);
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", "Audio217712_playlist.json");
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();

        return;
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the listIndex that savePlaybackState stored, or row 0 by default. A pending refresh with
     * a bound service may start track 0 and is then cleared.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217712));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                } // if
            } // if

            SharedPreferences state = getPreferences(MODE_PRIVATE);

            if (state != null) {
                int listIndex = state.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                } // if
            } // if

            if (refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on a different playlist. Paused on this same playlist, nothing
                // starts.
                if (audioService.isStopped() || audioService.isPaused() && isSamePlaylist == false) {
                    playTrackAt(0);
                } // if

                refreshPending = false;
            } // if
        } // if

        return;
    }

    /**
     * Moves the activity playlist's current index, then plays through the service if both the
     * adapter item and the service exist. The service gets this playlist, startIndex 0 and
     * autoplay off before the play intent carries the index. Without a service, only the index
     * changes.
     */
    private void playTrackAt(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        } // if

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playlistItem = (adapter != null) ? adapter.getItem(playlistIndex) : null;

        if (playlistItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("net.ValreDex.djremixterbaru2018.extra.TRACK_INDEX", playlistIndex);
            startService(intent);

            // Clearing titleView makes the next updateSeekBar call set the title from the service.
            titleView = null;

            // A service reference without a live binding, as after onServiceDisconnected, triggers
            // a new bind with the same intent; otherwise the seek bar is refreshed at once.
            if (serviceBound == false) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            } // if
        } // if

        return;
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the activity's
     * playlist and is handed to the service where that fits. NOT_LOADED falls back to expanding
     * from resources, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the previous activity playlist. It is also true when the service holds no
                // playlist.
                boolean isPlayingThisPlaylist = false;

                if (audioService != null) {
                    isPlayingThisPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                } // if

                RepeatMode currentRepeatMode = loadRepeatMode();
                ShuffleMode currentShuffleMode = loadShuffleMode();
                // The loaded playlist comes from the manager's static slot. The persisted shuffle
                // and repeat modes are put back onto it so the stored preferences win.
                Playlist loadedPlaylist = Audio217712_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Leaving this block early skips handing the loaded playlist to the service,
                    // which happens when the service is playing a different playlist.
                    updatePlaylist: {
                        if (audioService != null) {
                            if (loadedPlaylist != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();

                                if (servicePlaylist != null) {
                                    Playlist.syncState();

                                    // When the service's list differs from the loaded one but is
                                    // the same playlist, the service's current track position is
                                    // carried over into the loaded list.
                                    if (servicePlaylist.matches(playlist) == false) {
                                        if (servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                                            int playlistIndex = servicePlaylist.getCurrentIndex();

                                            // The service's index is used only while the loaded
                                            // playlist holds the item the service is actually
                                            // playing at that index. Otherwise that item is looked
                                            // up in the loaded playlist, first as an item and then
                                            // by URL, since positions in one list need not match
                                            // the other.
                                            if (playlistIndex == -1 || AudioItem.areSame(loadedPlaylist.getItem(playlistIndex), audioService.getCurrentItem()) == false) {
                                                AudioItem playlistItem = audioService.getCurrentItem();

                                                if (playlistItem != null) {
                                                    playlistIndex = loadedPlaylist.indexOf(playlistItem);

                                                    if (playlistIndex == -1) {
                                                        playlistIndex = loadedPlaylist.indexOf(playlistItem.url);
                                                    } // if
                                                } else {
                                                    playlistIndex = -1;
                                                } // if
                                            } // if

                                            // An index of -1 or out of range leaves the loaded
                                            // playlist's current index as loaded.
                                            if (loadedPlaylist.isValidIndex(playlistIndex)) {
                                                loadedPlaylist.setCurrentIndex(playlistIndex);
                                            } // if
                                        } else {
                                            break updatePlaylist;
                                        } // if
                                    } // if

                                    // The player state is copied so rows built from the loaded
                                    // list show the service's state.
                                    loadedPlaylist.playerState = audioService.getPlayerState();
                                } // if
                            } // if

                            audioService.setPlaylist(loadedPlaylist);
                            audioService.startIndex = 0;
                        } // if
                    } // updatePlaylist

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Saves right away so the file holds the playlist with the current modes and
                    // index.
                    savePlaylist();

                    // isPlayingThisPlaylist can only be true when audioService was non-null above.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } // if

                    updateSeekBar();

                    // Resumes blinking when the service was paused on this playlist before the
                    // reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == PlayerState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            } // if
                        } // if
                    } // if
                } // if
            } else if ("net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the playlist is expanded from the track resources.
                expandPlaylist();
            } else if ("net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the PLAYLIST_LOADED branch, except that it doesn't save, since the
                // expand request asked the manager to save, and it skips the seek bar and blinker
                // updates.
                boolean isPlayingThisPlaylist = false;

                if (audioService != null) {
                    isPlayingThisPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                } // if

                RepeatMode currentRepeatMode = loadRepeatMode();
                ShuffleMode currentShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio217712_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    updatePlaylist: {
                        if (audioService != null) {
                            if (loadedPlaylist != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();

                                if (servicePlaylist != null) {
                                    Playlist.syncState();

                                    if (servicePlaylist.matches(playlist) == false) {
                                        if (servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                                            int playlistIndex = servicePlaylist.getCurrentIndex();

                                            if (playlistIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem()) == false) {
                                                AudioItem playlistItem = audioService.getCurrentItem();

                                                if (playlistItem != null) {
                                                    playlistIndex = loadedPlaylist.indexOf(playlistItem);

                                                    if (playlistIndex == -1) {
                                                        playlistIndex = loadedPlaylist.indexOf(playlistItem.url);
                                                    } // if
                                                } else {
                                                    playlistIndex = -1;
                                                } // if
                                            } // if

                                            if (loadedPlaylist.isValidIndex(playlistIndex)) {
                                                loadedPlaylist.setCurrentIndex(playlistIndex);
                                            } // if
                                        } else {
                                            break updatePlaylist;
                                        } // if
                                    } // if

                                    loadedPlaylist.playerState = audioService.getPlayerState();
                                } // if
                            } // if

                            audioService.setPlaylist(loadedPlaylist);
                            audioService.startIndex = 0;
                        } // if
                    } // updatePlaylist

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } // if
                } // if

                // Hidden even when the manager's slot was empty.
                hideRefreshSpinner();
            } else if ("net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.broadcast.ERROR".equals(action)) {
              // Only ERROR_EXPANDING acts, by hiding the spinner. valueOf throws if the status is
              // not a PlaylistStatus name.
              String status = intent.getStringExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.STATUS");

              if (status != null) {
                  PlaylistStatus statusValue = PlaylistStatus.valueOf(status);

                  switch (statusValue) {
                      case ERROR_EXPANDING: {
                          hideRefreshSpinner();

                          break;
                      }

                      default: {
                          break;
                      }
                  } // switch
              } // if
            } // if

            return;
        } // onReceive()
    } // PlaylistManagerReceiver class

    /**
     * False while either the service or the activity playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        } // if

        return (result);
    }

    /**
     * Inflates the music controls, wires the buttons and the list, restores saved state, and then
     * picks where the playlist comes from. It finishes by setting up volume keys, the banner, the
     * display rotation and the initial control colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217712_activity_title);

        ViewStub audioStubView = (ViewStub) findViewById(R.id.music_controls);

        if (audioStubView != null) {
            audioStubView.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            audioStubView.setInflatedId(View.NO_ID);

            View audioView = audioStubView.inflate();

            if (audioView == null) {
                audioStubView.setVisibility(View.GONE);
            } // if
        } // if

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        } // if

        if (playButton != null) {
          playButton.setOnClickListener(this);
        } // if

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        } // if

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        } // if

        // This is the previous-track button; onClick handles it under R.id.prev.
        ImageButton stop = (ImageButton) findViewById(R.id.prev);

        if (stop != null) {
            stop.setOnClickListener(this);
        } // if

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        } // if

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        } // if

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        } // if

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ResourceUtils.getAccentColor(this);
        } // if

        boolean trackInfoActive = false;

        // trackInfoActive is true when either an info fetch was pending or the info dialog was
        // showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoActive = (gettingTrackItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            } // if

            // A spinner requested before recreation is applied once onCreateOptionsMenu finds the
            // refresh item.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // if

        refreshPending = false;

        // When the manager is idle, an expandable playlist is requested from it and a plain one is
        // built here from resources. When the manager is already busy, the activity waits for its
        // broadcast. On a fresh start it still works out expandability and shows the spinner if an
        // expand is running.
        if (Audio217712_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio217712_track_types, R.array.Audio217712_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Example: with the info dialog showing before a rotation the max age is 0;
                // otherwise it is 86,400,000 ms.
                refreshPlaylist((showingTrackInfo || trackInfoActive) ? 0 : TWENTY_FOUR_HOURS);
            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.id = "Audio217712/playlist_689851_606214_217712";

                builder = builder.withResources(this, R.array.Audio217712_track_files, R.array.Audio217712_track_titles,
                                    R.array.Audio217712_track_descriptions, R.array.Audio217712_track_types);

                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = (getClass().getName());

                playlist = builder.build();

                refreshList();
            } // if
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio217712_track_types, R.array.Audio217712_track_files);
                needRefresh = playlistExpandable;
            } // if

            if (Audio217712_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            } // if
        } // if

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) Audio217712.this.getSystemService(Context.WINDOW_SERVICE);
        Display currentDisplay = windowManager.getDefaultDisplay();

        if (currentDisplay != null) {
            displayRotation = currentDisplay.getRotation();
        } // if

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names from this resource array are handed to the base activity as this screen's
        // parents.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio217712_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    /**
     * Called by the base activity to set the audio_main layout that onCreate then searches for
     * views.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

        return;
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        return;
    }

    /**
     * Handles stop, share, refresh, shuffle and repeat menu items, and the go-to-current-track
     * item. Any item left with result false is passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                result = true;

                if (audioService != null) {
                    // Stopping goes through a service intent, and the STATE_CHANGED broadcast then
                    // updates the screen.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                } // if

                break;
            }

            case R.id.share: {
              result = true;

              String nowPlaying = "";

              // The service's title is used unless it is the no_track placeholder, with its
              // shareable url appended. With no service track the playlist's current item is
              // formatted instead, and the default title is the last resort.
              if (audioService != null && audioService.hasTrack()) {
                  String nowPlayingText = audioService.getTitle();

                  if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                          nowPlayingText.equals(getString(R.string.no_track)) == false) {
                      nowPlaying = getString(R.string.listening_to, nowPlayingText);
                  } // if

                  AudioItem audioItem = audioService.getCurrentItem();

                  if (audioItem != null && audioItem.isShareableUrl()) {
                      if (nowPlaying.length() > 0) {
                          nowPlaying += " ";
                      } // if

                      nowPlaying += audioItem.url;
                  } // if
              } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                  nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
              } // if

              if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, ResourceUtils.getDefaultTitle(this, themeColor));
              } // if

              Intent shareIntent = new Intent(Intent.ACTION_SEND);

              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              startActivity(shareIntent);

              break;
            }

            case R.id.refresh: {
                // Saves the scroll position and current track first, so refreshList can scroll
                // back after the expand.
                savePlaybackState();
                expandPlaylist();

                result = true;

                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    result = true;

                    setRepeatMode(RepeatMode.OFF, null);
                } // if

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    result = true;

                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } // if

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    result = true;

                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } // if

                break;
            }

            case R.id.goto_current_track: {
                result = true;

                Toast.makeText(Audio217712.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            default: {
                break;
            }
        } // switch

        if (result == false) {
            result = super.onOptionsItemSelected(item);
        } // if

        return (result);
    }

    /** This field stores the toast message shown by this activity. */
    private Toast toast = null;

    /**
     * The item id carries the playlist index and the group id the action, as set by
     * buildItemContextMenu. An id of -1 goes straight to the base class, and so does an unknown
     * group through the default case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int playlistIndex = item.getItemId();

        if (playlistIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(playlistIndex);

                        if (trackItem != null) {
                            boolean isLiveStream = trackItem.trackType.isLiveStream();

                            gettingTrackItem = trackItem;
                            // Only shows the progress dialog; onPrepareDialog starts the actual
                            // fetch for gettingTrackItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        } // if
                    } // if

                    break;
                }

                case MENU_SET_AS_RINGTONE: {
                    if (contextRingtoneEnabled) {
                        // With settings access already granted this goes straight to the storage
                        // permission. Otherwise the write-settings screen comes first, and
                        // onActivityResult continues from there.
                        if (canWriteSettings()) {
                            requestStoragePermission(MY_PERMISSIONS_REQUEST_SETTINGS_RINGTONE, playlistIndex);
                        } else {
                            requestWriteSettings(MY_PERMISSIONS_REQUEST_SETTINGS_RINGTONE, playlistIndex); // show dialog
                        } // if
                    } // if

                    break;
                }

                case MENU_SET_AS_NOTIFICATION_SOUND: {
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MY_PERMISSIONS_REQUEST_SETTINGS_NOTIFICATION_SOUND, playlistIndex);
                        } else {
                            requestWriteSettings(MY_PERMISSIONS_REQUEST_SETTINGS_NOTIFICATION_SOUND, playlistIndex); // show dialog
                        } // if
                    } // if

                    break;
                }

                case MENU_SET_AS_ALARM_SOUND: {
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MY_PERMISSIONS_REQUEST_SETTINGS_ALARM_SOUND, playlistIndex);
                        } else {
                            requestWriteSettings(MY_PERMISSIONS_REQUEST_SETTINGS_ALARM_SOUND, playlistIndex); // show dialog
                        } // if
                    } // if

                    break;
                }

                case MENU_SHARE_TRACK: {
                    if (contextShareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(playlistIndex);

                            if (playlistItem != null) {
                                String tmpStatusText = buildNowPlayingText(playlistItem);

                                if (tmpStatusText.length() == 0) {
                                    tmpStatusText = getString(R.string.listening_to, ResourceUtils.getDefaultTitle(this, themeColor));
                                } // if

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, tmpStatusText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } // if
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } // if

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } // if
                    } // if

                    break;
                }

                case CONTEXT_MENU_DELETE_DATA: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(playlistIndex);

                        if (playlistItem != null) {
                            // A bound cache service deletes directly; otherwise the cache service
                            // is started with a DELETE intent carrying the url.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(playlistItem.url);
                            } else {
                                Intent intent = new Intent("net.ValreDex.djremixterbaru2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", playlistItem.url);

                                startService(intent);
                            } // if
                        } // if
                    } // if

                    break;
                }

                case CONTEXT_MENU_QUEUE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(playlistIndex);

                        if (playlistItem != null) {
                            // Only downloadable, non-live tracks are queued. The fallback intent
                            // asks for autoplay, while the direct call passes (url, false, true).
                            if (playlistItem.isDownloadable() && playlistItem.trackType.isLiveStream() == false) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("net.ValreDex.djremixterbaru2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", playlistItem.url);
                                    intent.putExtra("net.ValreDex.djremixterbaru2018.extra.AUTOPLAY", true);

                                    startService(intent);
                                } // if
                            } // if
                        } // if
                    } // if

                    break;
                }

                case CONTEXT_MENU_START_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(playlistIndex);

                        if (playlistItem != null) {
                            // Same as queueing, but the direct call passes (url, false, false) and
                            // the fallback intent sets autoplay to false.
                            if (playlistItem.isDownloadable() && playlistItem.trackType.isLiveStream() == false) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("net.ValreDex.djremixterbaru2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", playlistItem.url);
                                    intent.putExtra("net.ValreDex.djremixterbaru2018.extra.AUTOPLAY", false);

                                    startService(intent);
                                } // if
                            } // if
                        } // if
                    } // if

                    break;
                }

                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(playlistIndex);

                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.url);
                        } // if
                    } // if

                    break;
                }

                case CONTEXT_MENU_BECOME_CURRENT_TRACK: {
                    playTrackAt(playlistIndex);

                    break;
                }

                case CONTEXT_MENU_PLAY_TRACK_NOW: {
                    playTrackAt(playlistIndex);

                    break;
                }

                case CONTEXT_MENU_PAUSE_TRACK: {
                    // Pauses only when the chosen row is the current track of the playlist the
                    // service is playing; any other row does nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(playlistIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            } // if
                        } // if
                    } // if

                    break;
                }

                case CONTEXT_MENU_STOP_TRACK: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(playlistIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            } // if
                        } // if
                    } // if

                    break;
                }

                // For the current track of the playing list this seeks to 0 and resets the cached
                // size to 0 if the cache is bound. For other rows it only resets the size, and
                // only with the cache bound. Rows are redrawn when either happened.
                case CONTEXT_MENU_FORCE_REPLAY: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUrl(playlistIndex), 0);
                            } // if

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUrl(playlistIndex), 0);

                            changed = true;
                        } // if

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            } // if
                        } // if
                    } // if

                    break;
                }

                default: {
                    return (super.onContextItemSelected(item));
                }
            } // switch

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        } // if

        return (result);
    }

    /**
     * Handles the transport and mode buttons. Play gives the service this playlist and its current
     * index, or 0 without a playlist. Previous and next go through the service while it plays this
     * playlist; otherwise they only move the activity playlist's current row.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        intent.putExtra("net.ValreDex.djremixterbaru2018.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.ValreDex.djremixterbaru2018.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    } // if

                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    } // if

                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    } // if

                    break;
                }

                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                        startService(intent);
                    } else {
                        if (playlist != null) {
                          playlist.previous();

                          RecyclerView.Adapter adapter = recyclerView.getAdapter();

                          if (adapter != null) {
                            adapter.notifyDataSetChanged();
                          } // if
                        } else {
                          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                      } // if
                    } // if

                    break;
                }

                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                        startService(intent);
                    } else {
                        if (playlist != null) {
                          playlist.advance(AdvanceReason.MANUAL);

                          RecyclerView.Adapter adapter = recyclerView.getAdapter();

                          if (adapter != null) {
                            adapter.notifyDataSetChanged();
                          } // if
                        } else {
                          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                      } // if
                    } // if

                    break;
                }

                case R.id.indicator_shuffle: {
                    // Toggles from the persisted mode, not from the playlist field.
                    if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    } // if

                    break;
                }

                case R.id.indicator_repeat: {
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                    switch (loadRepeatMode()) {
                        case OFF: {
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));

                            break;
                        }

                        default: {
                            break;
                        }
                    } // switch

                    break;
                }

                default: {
                    break;
                }
            } // switch
        } // if

        return;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws for an unknown stored name and
     * never returns null, so the fallback chain below runs only if getSharedPreferences returned
     * null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("net.ValreDex.djremixterbaru2018.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            String mode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        } // if

        if (repeatMode == null) { // just in case
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            } // if
        } // if

        return (repeatMode);
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. As with repeat, the fallback chain runs
     * only when no preferences object was returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences("net.ValreDex.djremixterbaru2018.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            String mode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        } // if

        if (shuffleMode == null) { // just in case
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            } // if
        } // if

        return (shuffleMode);
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed when sharing is off.
     * The refresh item is kept only when needRefresh is set, and a spinner requested earlier is
     * applied to it now.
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
                } // if
            } // if
        } else {
            menu.removeItem(R.id.share);
        } // if

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshSpinner();
            } // if
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        } // if

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Each entry uses its group for the action and its item id for the playlist index, which
     * onContextItemSelected reads back. An invalid index leaves the menu empty, and the ringtone
     * entry appears only on devices with a phone radio.
     */
    @Override
    public void buildItemContextMenu(ContextMenu menu, int playlistIndex) {
        AudioItem playlistItem = null;

        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            playlistItem = playlist.getItem(playlistIndex);

            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);

                menu.add(CONTEXT_MENU_TRACK_INFO, playlistIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } // if

            if (contextRingtoneEnabled && isPhone()) {
                menu.add(MENU_SET_AS_RINGTONE, playlistIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            } // if

            if (contextNotificationEnabled) {
                menu.add(MENU_SET_AS_NOTIFICATION_SOUND, playlistIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            } // if

            if (contextAlarmEnabled) {
                menu.add(MENU_SET_AS_ALARM_SOUND, playlistIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            } // if

            if (contextShareEnabled) {
                menu.add(MENU_SHARE_TRACK, playlistIndex, Menu.NONE, R.string.audio_context_menu_share);
            } // if
        } // if

        return;
    }

    @Override
    public void onItemClick(int playlistIndex) {
        // Negative indexes are ignored; any other index starts that track through playTrackAt.
        if (playlistIndex >= 0) {
            playTrackAt(playlistIndex);
        } // if

        return;
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before API 23 (M) no runtime check exists, so this counts as allowed; from M on,
        // Settings.System.canWrite decides.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } // if

        return (result);
    }

    private boolean isPhone() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            // PHONE_TYPE_NONE means no telephony radio. A missing TelephonyManager leaves the
            // result true.
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } // if

        return (result);
    }

    /**
     * This class synchronizes the cache data with the playlist. It clears the downloaded flag of items whose
     * cached file is missing, and updates the cache status of the item that is currently playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the cache connection sets it. doInBackground reads the
         * activity's playlist and service fields through it.
         */
        Audio217712 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshList = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheCleared = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean useLiveService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item for the comparisons below.
                    AudioItem currentItem = (useLiveService) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i) {
                        // Checked before each item, so onStop's cancel(true) ends the loop early.
                        if (isCancelled()) {
                            break;
                        } // if

                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String playlistUrl = playlistItem.url;
                            boolean playlistItemIsCurrent = playlistItem.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(playlistUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistUrl);

                                if (cacheItem.cached) {
                                    // A downloaded entry counts as missing unless
                                    // CacheSettings.isCacheEnabled() is true and the file
                                    // exists. If missing, its downloaded flag is cleared.
                                    boolean missingCacheFile = !(cacheCleared && activity.hasCachedFile(playlistUrl));

                                    if (missingCacheFile) {
                                        activity.audioCacheService.setFlag(playlistUrl, false);

                                        refreshList = true;
                                    } // if
                                } // if

                                CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading only with auto-download on.
                                // Every other case, including queued with auto-download off, falls
                                // to the stale-state check.
                                if (autoDownloadEnabled && cacheState == CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable()) {
                                        if (playlistItem.trackType.isLiveStream() == false) {
                                            activity.audioCacheService.download(playlistItem.url, false, false); // start download
                                        } // if
                                    } // if
                                } else {
                                    boolean isStreaming = (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING);

                                    // Example: a row marked STREAMING that isn't the service's
                                    // current item, or any row while the service plays another
                                    // list, is reset to STOPPED.
                                    if (isStreaming && (useLiveService == false || playlistItemIsCurrent == false)) {
                                        activity.audioCacheService.setStatus(playlistUrl, CacheState.STOPPED);
                                        refreshList = true;
                                    } // if
                                } // if
                            } // if

                            // Runs after the stale-state check, so the current item always ends
                            // with the service's live state. Stopped sets nothing here.
                            if (useLiveService && playlistItemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(playlistUrl, CacheState.STREAMING);
                                        refreshList = true;
                                    } else {
                                        activity.audioCacheService.setStatus(playlistUrl, CacheState.PLAYING);
                                        refreshList = true;
                                    } // if
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(playlistUrl, CacheState.PAUSED);
                                        refreshList = true;
                                    } // if
                                } // if
                            } // if
                        } // if
                    } // for
                } else {
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        } // if

                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String playlistUrl = playlistItem.url;

                            if (activity.audioCacheService.contains(playlistUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistUrl);

                                if (cacheItem.cached) {
                                    boolean missingCacheFile = !(cacheCleared && activity.hasCachedFile(playlistUrl));

                                    if (missingCacheFile) {
                                        activity.audioCacheService.setFlag(playlistUrl, false);

                                        refreshList = true;
                                    } // if
                                } // if
                            } // if
                        } // if
                    } // for
                } // if
            } // if

            return (refreshList);
        } // doInBackground()

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;

            if (isCancelled() == false) {
                if (refreshList && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // if
                } // if
            } // if

            return;
        } // onPostExecute()

        @Override
        protected final void onCancelled() {
            return;
        } // onCancelled()
    } // CacheSyncTask class

    /**
     * Stores the first fully visible row, with -1 mapped to 0, as listIndex in the activity's
     * preferences. The playlist's player state name and current index are stored alongside.
     * Nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        int topIndex = 0;

        if (layoutManager != null) {
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topIndex == -1) {
                topIndex = 0;
            } // if

            SharedPreferences state = getPreferences(MODE_PRIVATE);

            if (state != null) {
                Editor editor = state.edit();

                if (editor != null) {
                    editor.putInt("listIndex", topIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    } // if

                    editor.commit();
                } // if
            } // if
        } // if

        return;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so refreshList can restore the scroll position later.
        savePlaybackState();

        retainingConfig = false;

        return;
    }

    @Override
    protected void onResume() {
        super.onResume();

        return;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark again.
        retainingConfig = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * pendingPermissionGroup carries the playlist index. An empty result array, which a cancelled
     * request produces, or a denial does nothing. The pending state is cleared afterwards for
     * every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SETTINGS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionGroup, RingtoneManager.TYPE_RINGTONE);
                } // if

                break;
            }

            case MY_PERMISSIONS_REQUEST_SETTINGS_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionGroup, RingtoneManager.TYPE_NOTIFICATION);
                } // if

                break;
            }

            case MY_PERMISSIONS_REQUEST_SETTINGS_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionGroup, RingtoneManager.TYPE_ALARM);
                } // if

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        } // switch

        pendingPermissionRequest = -1;
        pendingPermissionGroup = -1;

        return;
    }

    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog result = null;

        switch (which) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog isn't shown
                        // again after recreation.
                        showingTrackInfo = false;
                    } // onClick()
                };

                alert.setCancelable(true).setView(trackInfoView);
                alert.setPositiveButton(android.R.string.ok, listener);

                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio217712.this.showingTrackInfo = false;
                    }
                });

                result = alert.create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);

                result = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);

                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog. The next showDialog
                        // then creates it again and runs onPrepareDialog, which starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        } // if
                    } // onCancel()
                });

                break;
            }

            default: {
                result = super.onCreateDialog(which);

                break;
            }
        } // switch

        return (result);
    }

    /**
     * Runs each time a managed dialog is shown, including when it is restored after recreation. It
     * fills the info dialog from the trackInfo fields, or starts the fetch for the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);

        switch (which) {
            case DIALOG_TRACK_INFO: {
                // Fills the view only while the info is meant to be showing. Each section below
                // shows its heading, divider and text only when its value is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    View headerView;
                    View lineView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        } // if
                    } // if

                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        } // if

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        } // if

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        } // if
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        } // if

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        } // if

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        } // if
                    } // if

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        } // if

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        } // if

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        } // if
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        } // if

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        } // if

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        } // if
                    } // if

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        } // if

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        } // if

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        } // if
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        } // if

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        } // if

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        } // if
                    } // if

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        } // if

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        } // if

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        } // if
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        } // if

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        } // if

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        } // if
                    } // if

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        } // if

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        } // if

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                final ScrollView finalView = scrollView;

                                // Posted so the scroll happens after layout, when the
                                // description's height is known; scrolling earlier could be
                                // clamped to a shorter content height.
                                finalView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        finalView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            } // if
                        } // if
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        } // if

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        } // if

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        } // if
                    } // if
                } // if

                break;
            }

            // Starts a fetch each time this dialog is prepared. Live streams use TrackInfoLoader,
            // assets use AssetInfoTask on a file descriptor, and other tracks use HttpInfoTask.
            // Each gets a callback object built from this activity and the item.
            case DIALOG_GETTING_TRACK_INFO: {
                if (gettingTrackItem != null) {
                    AudioItem trackItem = gettingTrackItem;
                    boolean isLiveStream = trackItem.trackType.isLiveStream();

                    // Live streams go through TrackInfoLoader unless their URL equals lastBadUrl;
                    // in that case, empty metadata is shown at once.
                    if (isLiveStream) {
                        if (isNewBadUrl(trackItem.url)) {
                            gettingTrackItem = trackItem;

                            // The task is kept in trackInfoTask so cancelling the dialog or
                            // destroying the activity can stop it.
                            TrackInfoLoader loader = new TrackInfoLoader(new Audio217712$16(this, trackItem));

                            trackInfoTask = loader;
                            loader.execute(trackItem.url);
                        } else {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        } // if
                    } else {
                        TrackInfoListener callback = null;

                        gettingTrackItem = trackItem;
                        callback = new Audio217712$17(this, trackItem);

                        if (trackItem.isAsset()) {
                            AssetInfoTask tmpTask = new AssetInfoTask(callback);

                            trackInfoTask = tmpTask;

                            try {
                                String localPath = trackItem.url;
                                // Asset paths are relative to the playlist's asset folder when one
                                // is set. For example, folder "audio" and url "a.mp3" open
                                // "audio/a.mp3". A request restored before the playlist loads uses
                                // this screen's own folder.
                                String assetFolder = (playlist != null) ? playlist.folder : "Audio217712";

                                if (assetFolder != null && "".equals(assetFolder) == false) {
                                    localPath = assetFolder +"/"+ localPath;
                                } // if

                                // openFd throws IOException when the asset can't be opened, which
                                // leads to the catch below.
                                AssetFileDescriptor descriptor = getAssets().openFd(localPath);

                                tmpTask.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failed open clears the fetch state before posting a follow-up
                                // built from the item to the handler.
                                trackInfoTask = null;
                                gettingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio217712$18(this, trackItem));
                                } // if
                            } // try
                        } else {
                            HttpInfoTask httpTask = new HttpInfoTask(callback);

                            trackInfoTask = httpTask;
                            httpTask.execute(trackItem.url);
                        } // if
                    } // if
                } else {
                    if (handler != null) {
                        // No item to fetch, for example after a restore without one, so a
                        // follow-up built from this activity is posted instead.
                        handler.post(new Audio217712$19(this));
                    } // if
                } // if

                break;
            }

            default: {
            }
        } // switch

        return;
    }

    /**
     * Runs each time the menu opens and checks the shuffle and repeat submenu entries that match
     * the persisted modes; unknown repeat values check OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;

        item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                MenuItem submenuItem = null;

                boolean shuffleOff = (loadShuffleMode() == ShuffleMode.SEQUENTIAL);

                if (shuffleOff) {
                    submenuItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    submenuItem = submenu.findItem(R.id.shuffle_mode_on);
                } // if

                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                } // if
            } // if
        } // if

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                MenuItem submenuItem = null;
                int menuId = 0;

                switch (loadRepeatMode()) {
                    case OFF: {
                      menuId = R.id.repeat_mode_off;

                      break;
                    }

                    case ONE_TRACK: {
                      menuId = R.id.repeat_mode_single;

                      break;
                    }

                    case ALL_TRACKS: {
                      menuId = R.id.repeat_mode_all;

                      break;
                    }

                    default: {
                      menuId = R.id.repeat_mode_off;

                      break;
                    }
                } // switch

                submenuItem = submenu.findItem(menuId);

                if (submenuItem != null) {
                  submenuItem.setChecked(true);
                } // if
            } // if
        } // if

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * With the refresh item present, its action view is replaced by the progress layout. Otherwise
     * the request is remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        } // if

        return;
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        } // if

        refreshSpinning = false;

        return;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        return;
    }

    /**
     * Saves the info dialog state, the bad url, the refresh flags and the title for onCreate to
     * restore. The scroll offset is read from the live view only while the dialog is showing;
     * otherwise no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        } // if

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            } // if
        } // if

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

        return;
    }

    /**
     * Binds the audio and cache services, registers the three receivers and refreshes the seek
     * bar. Each receiver is registered only while its field is null, and onStop unregisters it and
     * clears the field.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The guard stops a second bind while the first is pending or connected; onStop resets
        // serviceStarted so the next start binds again.
        if (serviceBound == false && serviceStarted == false) {
            serviceStarted = true;

            Intent intent = new Intent("net.ValreDex.djremixterbaru2018.audio.action.START", null, this, AudioService.class);

            intent.putExtra("net.ValreDex.djremixterbaru2018.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            // The cache bind is made inside the same guard, and its result decides whether onStop
            // unbinds it.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        } // if

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ValreDex.djremixterbaru2018.broadcast.STATE_CHANGED");

            filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.POSITION_CHANGED");
            filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.TRACK_CHANGED");
            filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            } // if
        } // if

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ValreDex.djremixterbaru2018.SetRingtoneService.RINGTONE_SET");

            filter.addAction("net.ValreDex.djremixterbaru2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            } // if
        } // if

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.ValreDex.djremixterbaru2018.Audio217712.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            } // if
        } // if

        updateSeekBar();

        return;
    }

    /**
     * Finds the seek bar again on each call and enables it only while the service plays this
     * playlist. It sets the maximum, the position and both time labels from the service, treating
     * -1 as 0:00. While playing it also schedules progressUpdater one second later.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when titleView was cleared by
                    // onStop or playTrackAt.
                    if (titleView == null) {
                        setTitleText(audioService.getTitle());
                    } // if

                    int timeElapsed = audioService.getPosition();

                    if (timeElapsed != -1) {
                        seekBar.setProgress(timeElapsed);
                        setCurrentTime(TimeFormatter.format(timeElapsed));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    } // if

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    } // if

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    } // if
                } else {
                    seekBar.setProgress(0);
                } // if

                // A user drag seeks the service only while it still plays this playlist, but the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    } // onStopTrackingTouch()

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    } // onStartTrackingTouch()

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio217712.this.audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    Audio217712.this.audioService.seekTo(progress);
                                } // if

                                setCurrentTime(TimeFormatter.format(progress));
                            } // if
                        } // if

                        return;
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            } // if
        } // if

        return;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder item = (ServiceBinder) binder;

            // The service object is taken from the binder's service reference, and serviceBound is
            // set before any other work.
            Audio217712.this.audioService = (AudioService) item.serviceReference.get();
            Audio217712.this.serviceBound = true;

            updateSeekBar();

            if (audioService.getPlayerState() == PlayerState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                } // if
            } // if

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Example: the service holds a non-empty list with the same playlist, so the
                // activity adopts the service's list object and hands it to the adapter. If the
                // service's list is null or empty, it is given this activity's list instead. A
                // different non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        } // if
                    } // if
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } // if

                if (refreshPending) {
                    playTrackAt(0);

                    refreshPending = false;
                } // if
            } // if

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());

            return;
        } // onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            Audio217712.this.serviceBound = false;

            return;
        } // onServiceDisconnected()
    }; // ServiceConnection

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder item = (ServiceBinder) binder;

            Audio217712.this.audioCacheService = (AudioCacheService) item.serviceReference.get();
            Audio217712.this.cacheServiceBound = true;
            // Asks the cache service to load its data file and then starts a sync task against it.
            audioCacheService.requestLoad("Audio217712_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio217712.this;
            cacheSyncTask.execute();

            return;
        } // onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so onStop won't unbind a connection that is gone.
            Audio217712.this.cacheServiceBound = false;
            Audio217712.this.cacheRef = null;

            return;
        } // onServiceDisconnected()
    }; // ServiceConnection

    /** Blinks the current time view while playback is paused. */
    private BlinkHandler progressBlinker = new BlinkHandler(new Runnable() {

        @Override
        public void run() {
            // Each tick flips the label between visible and invisible. The audio receiver starts
            // ticking on Paused and stops it on other states.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                } // if

                blinkOn = (blinkOn == false);
            } // if

            return;
        }
    });

    /**
     * Updates the seek bar and current time, then posts itself again one second later while the
     * service is playing, so it stops once playback pauses or stops. SeekBar clamps a -1 position
     * to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeElapsed = audioService.getPosition();

                    if (timeElapsed != -1) {
                        seekBar.setProgress(timeElapsed);
                        setCurrentTime(TimeFormatter.format(timeElapsed));
                    } else {
                        seekBar.setProgress(timeElapsed);
                        setCurrentTime("0:00");
                    } // if

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    } // if
                } // if
            } // if

            return;
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving.
        if (playlistExpandable && Audio217712_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        } // if

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        } // if

        // A requested connection is unbound whether or not it has connected yet. serviceStarted is
        // reset as well, so the next onStart binds again.
        if (serviceStarted) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceStarted = false;
        } // if

        // Unbinds the cache only if the bind succeeded in onStart or the service connected.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        } // if

        // Receivers are unregistered so no broadcasts touch views while stopped; onStart registers
        // fresh ones.
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        } // if

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        } // if

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        } // if

        // Cached views are dropped so updateSeekBar and the setters look them up again after a
        // restart.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();

        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any running info fetch and drops the service reference so later callbacks find
        // it null.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        } // if

        gettingTrackItem = null;

        audioService = null;

        return;
    } // onDestroy()

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission continues to the storage
        // step with the stored request code and playlist index. A refusal clears the pending
        // state.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionGroup != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionGroup);
                } // if
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionGroup = -1;
            } // if
        } // if

        super.onActivityResult(requestCode, resultCode, data);

        return;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload. An EXPANDED status expands again, SAVED reloads the
        // saved file with a 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus currentStatus = Audio217712_PlaylistManager.readStatus(this);

            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                refreshPlaylist(TWENTY_FOUR_HOURS);
            } // if
        } // if

        return;
    } // onRestart()

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeAccent) {
        // -1 means no swatch, so the controls keep their background; applyThemeColors still runs
        // with the theme accent.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            } // if
        } // if

        applyThemeColors(themeAccent);

        return;
    }
}
