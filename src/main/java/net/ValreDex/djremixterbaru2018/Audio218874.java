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
import android.content.res.AssetManager;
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
 * Passes itself as the click listener of its own control buttons and, in refreshPlaylistAdapter,
 * as both the item-click and the context-menu listener of the PlaylistAdapter it creates, so row
 * taps come back to onItemClick and long presses to buildItemContextMenu.
 */
public class Audio218874
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Reloaded from PodcastPreferences every time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Controls in the UI.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * -1 means not yet resolved; onCreate fills it from ResourceUtils.getAccentColor, and it is
     * handed to ResourceUtils.getDefaultTitle when a share text comes out empty. The
     * onToolbarSwatchReady parameter of the same name shadows this field.
     */
    int accentColor = -1;
    /**
     * Set only when onToolbarSwatchReady gets a color other than -1, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    // Receivers registered while the activity is started.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Keep track of the service so we can un-bind later.
    private boolean serviceBound; // Indicates if the player service was bound.
    /**
     * True from the bindService call in onStart or playTrackAt until onStop resets it; it stops
     * onStart from binding again while a connection is still pending and tells onStop that an
     * unbind is owed.
     */
    private boolean serviceStarting;
    /**
     * Taken from the binder in playerConnection and cleared in onDestroy; it stays null until the
     * connection arrives, which is why the handlers test it before use.
     */
    private AudioService audioService;

    /**
     * Holds the value bindService returned for the cache service, then true again on connect;
     * onStop unbinds only when it is true, so a failed bind is never unbound.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * A fresh task is started every time the cache connection arrives, and onStop cancels and
     * drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoader cacheHandle;

    // Keep track of the track-info AsyncTask.
    private View trackInfoView;
    /**
     * True while the result dialog (id 2) is up. It survives recreation, so onPrepareDialog can
     * refill the dialog, and in onCreate it makes the playlist reload use a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the result dialog's description; onSaveInstanceState reads it from the live
     * view, onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for each
     * new result.
     */
    int trackInfoScrollY;
    /**
     * These fields feed the sections of the result dialog; onPrepareDialog hides a section's
     * heading, divider and text whenever its field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read there to start the
     * lookup, and cleared when a result is shown or the lookup is cancelled; it is parcelled into
     * the saved state so the lookup restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last track whose lookup ended with null or empty metadata, as written by
     * showTrackInfo; onPrepareDialog shows empty info at once for a live stream whose URL equals
     * it instead of starting a new lookup.
     */
    volatile String lastBadUrl;

    /**
     * The list shown on screen. It can be swapped for the service's own copy in onServiceConnected
     * or for the manager's result in PlaylistManagerReceiver, so several methods copy it into a
     * local before working on it.
     */
    private Playlist playlist;
    /**
     * True when the playlist has to be built by the playlist manager; it gates saving in onStop,
     * reloading in onRestart and the refresh action via needRefreshAction.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistAdapter or player connection starts track 0 and resets
     * it; onCreate sets it to false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean retainingInstance;

    // UI for the track list.
    protected RecyclerView trackList;
    /**
     * Used both to restore the saved scroll row in refreshPlaylistAdapter and to read the first
     * fully visible row in savePlaylistPosition.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh (progress) indicator in the Toolbar.
    private MenuItem refreshItem;
    /**
     * Records a spinner that was asked for before the menu existed; onCreateOptionsMenu starts it
     * once refreshItem is found, and the flag is saved so it survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes the item
     * and nulls refreshItem.
     */
    private boolean needRefreshAction;

    static private boolean initialized = true;

    /**
     * Static, so every instance shares one helper; isParentReachable queries it with the current
     * activity.
     */
    static private AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    // Pending ringtone request.
    private int pendingRequestType = -1;
    /**
     * -1 in either field means no pending request. Types 1, 2 and 3 stand for ringtone,
     * notification and alarm, matching the context menu group ids and the permission request codes
     * used in setAsSoundWithPermission.
     */
    private int pendingTrackIndex = -1;

    // Toast variable, so we can change the text.
    private Toast toast = null;
    /**
     * Both start with the same value; applyThemeColors overwrites them from the theme, and the
     * shuffle and repeat indicators use activeColor for an enabled mode and inactiveColor
     * otherwise.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Each of these flags gates both adding its item in buildItemContextMenu and acting on it in
     * onContextItemSelected; the ringtone item additionally needs hasTelephony to be added.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the share action is pinned to the toolbar or removed from the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether to blank the title on
     * stop.
     */
    private String statusText;
    /**
     * Flipped on every blink tick: the runnable shows the time while it is true and hides it while
     * false, then inverts it, so visibility alternates each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Started when the player is paused and stopped by stopTimeBlink, which also forces the time
     * view visible so stopping during a hidden phase does not leave the time hidden.
     */
    private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Handler used to post dialog updates to the UI thread.
    private final Handler uiHandler = new Handler();

    // Updates the playback progress every second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition reports -1 when there is no position; the bar then gets -1 and
                    // the label falls back to 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reschedules itself only while the service is playing, so the
                    // one-second ticks end on their own after pause or stop;
                    // updatePlaybackControls starts them again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Filled in onCreate from the default display's rotation; -1 means it has not been read.
     */
    private int lastRotation = -1;

    //
    // Internal helpers.
    //

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup, so it is kept for saving and stop handling
        // even while the view does not exist; the view is found lazily and cached, and onStop
        // clears the cache so it is found again.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the title followed by album, artist and year in parentheses, leaving out empty parts,
     * appends the URL for shareable items, then wraps everything in the listening_to format.
     * Example: title "Intro", album "Live", artist "Band", no year gives "Intro (Live, Band)".
     * With no title the URL alone is used, and with no item an empty string is formatted.
     */
    private String formatNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URL is added only on the titled path; an item without a title takes its URL
                // through the branch below, shareable or not.
                if (item.isShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                text = item.url;
            } else {
                text = "";
            }
        }
        // Even empty text goes through the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    private void setCurrentTimeText(String value) {
        // Looked up lazily and cached like the title view, so the blink runnable and stopTimeBlink
        // can reach the same view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        // Same lazy lookup as the current-time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * SHUFFLE only applies the active tint and keeps whatever drawable is set; SEQUENTIAL and any
     * other value reset the drawable to the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this screen's playlist and, separately, on the service's playlist, then
     * updates the indicator, stores the mode name under PLAYLIST_MODE and shows the toast when one
     * is given. The service list is shuffled only if it does not already have the same order as
     * this screen's list, so a list already shuffled above is not reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            switch (shuffleMode) {
                case SHUFFLE:
                    playlist.shuffle();
                    break;
                case SEQUENTIAL:
                default:
                    break;
            }
        }
        final Playlist playerPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            switch (shuffleMode) {
                case SHUFFLE:
                    if (playlist == null || !playerPlaylist.hasSameOrder(playlist)) {
                        playerPlaylist.shuffle();
                    }
                    break;
                case SEQUENTIAL:
                default:
                    break;
            }
        }
        updateShuffleIndicator(shuffleMode);
        // This file name is shared with setRepeatMode, getShuffleMode and getRepeatMode; commit
        // writes synchronously, so the next getShuffleMode call sees the new value.
        final SharedPreferences prefs = getSharedPreferences("net.ValreDex.djremixterbaru2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Update the repeat indicator button.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            // ALL_TRACKS and ONE_TRACK get the active tint with different icons; OFF and any other
            // value get the plain repeat icon with the inactive tint.
            switch (repeatMode) {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service receives the mode through its own setRepeatMode rather
     * than by writing its playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Update the player, if possible.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the indicator and playlist member.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Store the setting in preferences.
        SharedPreferences prefs = getSharedPreferences("net.ValreDex.djremixterbaru2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so getRepeatMode can turn it back with valueOf; a renamed
                // constant would make that lookup throw.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218874_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no swatch color: the controls bar then keeps its layout background, while the theme
     * colors are still reapplied from the accent, which falls back to the toolbar theme's text
     * color when it is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int accentColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;

            // Use the toolbar's background color for the music controls bar.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * activeColor comes from the given color or, when it is -1, from the toolbar theme's primary
     * text color; inactiveColor starts equal and becomes the theme's secondary text color when the
     * theme resolves. Example: with an explicit color and no toolbar theme attribute, both end up
     * as that color. Buttons and texts get activeColor, the shuffle and repeat indicators
     * inactiveColor until their update methods run.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            final int defaultStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultStyleId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, defaultStyleId));
            }
        } else {
            activeColor = toolbarTextColor;
        }
        inactiveColor = activeColor;
        final int inactiveId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (inactiveId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, inactiveId), activeColor);
        }

        // Play button
        ImageView image1 = (ImageView) findViewById(R.id.play);
        if (image1 != null) {
            image1.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        ImageView image2 = (ImageView) findViewById(R.id.pause);
        if (image2 != null) {
            image2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Text color for the song title.
        TextView text1 = (TextView) findViewById(R.id.track_title);
        if (text1 != null) {
            text1.setTextColor(activeColor);
        }

        // Text color for the current time.
        TextView text2 = (TextView) findViewById(R.id.time_current);
        if (text2 != null) {
            text2.setTextColor(activeColor);
        }

        // Previous button
        ImageView image3 = (ImageView) findViewById(R.id.prev);
        if (image3 != null) {
            image3.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button
        ImageView image4 = (ImageView) findViewById(R.id.next);
        if (image4 != null) {
            image4.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator button
        ImageView image5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image5 != null) {
            image5.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator button
        ImageView image6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (image6 != null) {
            image6.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Text color for the total time.
        TextView text3 = (TextView) findViewById(R.id.time_total);
        if (text3 != null) {
            text3.setTextColor(activeColor);
        }

    }

    private boolean canWriteSettings() {
        // Runtime write-settings permission exists only from Android M (API 23); below that the
        // answer is always true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true);
    }

    /**
     * Parks the request, then asks the user. OK opens the system write-settings screen with
     * request code 50, which onActivityResult checks before resuming through
     * setAsSoundWithPermission; Cancel, back or any other button clears the pending pair.
     */
    private void requestWriteSettingsThenSet(final int requestType, final int trackIndex) {
        // Store the request type so we can make the request after the user responds.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final int REQUEST_CODE_WRITE_SETTINGS_PERMISSIONS = 50;
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:net.ValreDex.djremixterbaru2018"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSIONS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the pending data.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Clear the pending data.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One click listener serves both buttons, so it has to switch on the button id it receives.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    //
    // Lifecycle.
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls, restores saved state, then starts the playlist manager or builds a
        // static playlist; restoring comes first because the restored showingTrackInfo and
        // pendingTrackItem decide the manager's age limit.
        super.onCreate(savedInstanceState);
            // Set the toolbar title.
            setToolbarTitle(R.string.Audio218874_activity_title);

            // Set up the music player controls.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // View.NO_ID leaves the inflated root with the id it has in its own layout.
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                // If inflation yielded nothing, the stub is hidden so it takes no space.
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }

            // Play button
            if (playButton == null) {
                // Kept in the field so updatePlayPauseButtons can toggle visibility without
                // another lookup.
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }

            // Pause button
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }

            // Previous button
            ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }

            // Next button
            ImageButton nextButton = (ImageButton) findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }

            // Shuffle indicator button
            ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null) {
                shuffleButton.setOnClickListener(this);
            }

            // Repeat indicator button
            ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
            if (repeatButton != null) {
                repeatButton.setOnClickListener(this);
            }

            // Set up the track list.
            trackList = (RecyclerView) findViewById(R.id.recycler);
            // trackList is dereferenced without a null check, so the layout must contain the
            // recycler view; fixed size lets the list skip remeasuring itself when only item
            // contents change.
            trackList.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(this);
            trackList.setLayoutManager(layoutManager);

            if (accentColor == -1) {
                // Resolved only while still -1.
                accentColor = ResourceUtils.getAccentColor(this);
            }

            // Restore state if we are being recreated.
            if (savedInstanceState != null) {
                // Keys read here must match those written in onSaveInstanceState; absent keys come
                // back as false, null or the given default.
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastBadUrl = savedInstanceState.getString("LastBad7Html");

                // Restore the reference to the AudioItem that triggered our asynctask.
                pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

                // Restore the track-info data members.
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

                // Restore the title that may have been displayed before we were recreated.
                statusText = savedInstanceState.getString("StatusText");
                // Reapplying the old title covers the time before the player connection supplies
                // fresh text.
                if (statusText != null) {
                    setTrackTitle(statusText);
                }

                // Restore the refresh button state.
                startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                // This restored value is overwritten below unless the manager is already loading.
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
            needsPlaylistRefresh = false;

            // Load the playlist.
            if (!Audio218874_PlaylistManager.isLoading(this)) {
                // Check if the playlist needs to be expanded.
                playlistExpandable = Playlist.isExpandable
                        (   this,
                                R.array.Audio218874_track_types,
                                R.array.Audio218874_track_files
                        );

                if (playlistExpandable) {
                    // We needed to expand the playlist, so show the refresh button.
                    needRefreshAction = true;

                    // Reload right away while track info is shown or pending; otherwise only if older than a day.
                    final boolean skipAutoRefresh = (showingTrackInfo || pendingTrackItem != null);
                    // 86400000 ms is 24 hours; a zero limit is passed when track info is shown or
                    // pending.
                    final long maxAgeMillis = (skipAutoRefresh ? 0 : 86400000);

                    // Load and expand the playlist in the service.
                    loadPlaylistIfStale(maxAgeMillis);
                } else {
                    // The playlist is static, so build it immediately.
                    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                    // Uses the same id as expandPlaylist.
                    builder.id = "Audio218874/playlist_689851_606214_218874";
                    builder = builder.withResources(this, R.array.Audio218874_track_files, R.array.Audio218874_track_titles, R.array.Audio218874_track_descriptions, R.array.Audio218874_track_types);
                    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    builder.shuffleMode = getShuffleMode();
                    builder.repeatMode = getRepeatMode();
                    builder.ownerClassName = getClass().getName();
                    playlist = builder.build();
                    // On the first build this creates the adapter; later builds only swap the
                    // playlist inside the existing adapter.
                    refreshPlaylistAdapter();
                }
            } else {
                // Show the progress-bar as soon as the action bar is ready.
                if (savedInstanceState == null) {
                    // On a fresh start while the manager is still loading, the flags are
                    // recomputed; on recreation the saved values are kept.
                    playlistExpandable = Playlist.isExpandable
                            (   this,
                                    R.array.Audio218874_track_types,
                                    R.array.Audio218874_track_files
                            );
                    needRefreshAction = playlistExpandable;
                }
                // Only an expansion in progress shows the spinner; a plain load does not.
                if (Audio218874_PlaylistManager.isExpanding(this)) {
                    startRefreshAnimation();
                }
            }

            // Use volume control for music.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Load the advertisements for this activity.
            AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

            // Remember the current display rotation.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                // Stored for later comparison; this screen only records it.
                lastRotation = display.getRotation();
            }
        // Applied with -1 so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup and dropping its item keeps a late result from trying to show a
        // dialog; audioService is cleared only here, not in onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        trackInfoTask = null;
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onStart() {
        // Binding here and unbinding in onStop ties both connections to the visible lifetime;
        // BIND_AUTO_CREATE creates the service if it is not running, and the START intent carries
        // PLAYER_TYPE 0.
        super.onStart();

        // Create a bound service.
        playerType = PodcastPreferences.getPlayerType(this);
        // onStop resets both flags, so each start binds once unless a bind from playTrackAt is
        // still pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("net.ValreDex.djremixterbaru2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.ValreDex.djremixterbaru2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // bindService returns false when the cache service cannot be bound, which keeps onStop
            // from unbinding it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for player updates.
        if (audioServiceReceiver == null) {
            // These player broadcasts reach AudioServiceReceiver, which drops all of them unless
            // the service is playing this screen's playlist.
            IntentFilter audioFilter = new IntentFilter("net.ValreDex.djremixterbaru2018.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.ValreDex.djremixterbaru2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.ValreDex.djremixterbaru2018.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.ValreDex.djremixterbaru2018.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.ValreDex.djremixterbaru2018.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.ValreDex.djremixterbaru2018.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("net.ValreDex.djremixterbaru2018.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, audioFilter);
            }
        }

        // Listen for playlist manager updates.
        if (playlistManagerReceiver == null) {
            // Results from the playlist manager arrive here and drive the loaded, expanded and
            // error handling in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the progress bar.
        updatePlaybackControls();
    }

    @Override
    protected void onRestart() {
        // Runs only when coming back from stopped, before onStart; for an expandable playlist an
        // EXPANDED status starts a fresh expansion and a SAVED status a reload if the saved copy
        // is older than 24 hours.
        super.onRestart();
        if (playlistExpandable) {
            // Resume ads when the activity is re-started.
            AdManager.resume();

            PlaylistStatus status = Audio218874_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = 86400000;
                loadPlaylistIfStale(maxAgeMillis);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save/store the playlist.
        if (playlistExpandable) {
            if (!Audio218874_PlaylistManager.isSaving(this)) {
                // Saving goes through the manager service and is skipped while a save is already
                // running.
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            // Cancelling stops the sync loop at its next item check, and a cancelled AsyncTask
            // gets onCancelled instead of onPostExecute, so the list is not redrawn.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player service, whether or not it has connected yet.
        if (serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop listening for broadcasts when stopped.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Set these to null so they will be re-evaluated in case we rotate the screen.
        trackTitleView = null;
        // Cleared views are looked up again by updatePlaybackControls and the Stopped state
        // handler.
        seekBar = null;

        // Stop showing the action bar's progress indicator.
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshPlaylistAdapter can scroll back to
        // it.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsThenSet uses; the result code is not read
        // because canWriteSettings is checked directly, and both pending values must still be set
        // to resume.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    // Call the original request method.
                    setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // Clear the pending data.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the request types sent by setAsSoundWithPermission; an empty
        // grantResults array, as when the request is interrupted, counts as denied. The pending
        // pair is cleared after every code, including codes passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex still holds the index stored by setAsSoundWithPermission,
                    // because it is cleared only after this switch.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending data.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only while a lookup is pending; otherwise onCreate reads null and no
        // lookup restarts.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the current scroll position of the track-info dialog.
        if (showingTrackInfo && trackInfoView != null) {
            // The live scroll offset replaces the stored field; when the dialog is not showing,
            // the key is not written and onCreate falls back to 0.
            View contentView = (View) trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track properties.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the state of the progress indicator.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // Save the state of the refresh button, in case we need it if we are recreated later.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        // Saved so a recreation that finds the manager already loading keeps the expandable state
        // instead of recomputing it.
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the last text remaining in the track title, if we're recreated later.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Mark that the instance is being retained across a configuration change.
        retainingInstance = true;
        // The flag is reset by the next onPause.
        return super.onRetainCustomNonConfigurationInstance();
    }

    //
    // Menu and dialog.
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add menu items to the App Bar.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action if enabled.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps the share item in the toolbar instead of the
                // overflow menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep a reference to the progress indicator item.
        if (needRefreshAction) {
            // The item is kept so startRefreshAnimation and stopRefreshAnimation can swap its
            // action view; a spinner requested earlier starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // With no refresh action the field is nulled, so startRefreshAnimation only records
            // the request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info result dialog and id 3 the progress dialog shown during a lookup;
        // both are managed dialogs, so removeDialog is used wherever a rebuild is needed.
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Show a dialog with track info.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing by OK or by cancel clears the flag so a later recreation
                            // does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case 3:
                // Show a spinning dialog but allow the user to cancel.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancel the task in the event the user cancels the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup is running; removeDialog drops the cached
                        // dialog so the next showDialog(3) rebuilds it and onPrepareDialog starts
                        // a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called on every showDialog, so the lookup in case 3 starts again each time the progress
        // dialog is shown, including when it is restored after recreation.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section below follows one rule: null or empty text hides the heading,
                // divider line and text, and anything else shows all three with the text set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Holds the stream statistics built in showTrackInfo; it is blank for files
                    // and for lookups that came back empty, so the section stays hidden then.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position of the dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the view has laid out the new
                                // text; the saved offset is reapplied only when a description
                                // exists.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                // Copied into a final local so the callbacks below keep the item after the field
                // is cleared.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // For a live stream, a URL equal to lastBadUrl skips the lookup and shows
                    // empty metadata. A null URL does the same, since isDifferentFromLastBadUrl
                    // returns false for it.
                    if (item.trackType.isLiveStream()) {
                        // Reuse the empty metadata if the url previously failed.
                        if (isDifferentFromLastBadUrl(item.url)) {
                            // Save the info about the track being accessed.
                            pendingTrackItem = item;

                            // Create a listener that shows the metadata when the task completes.
                            TrackInfoLoader.ExpandCallback listener = new TrackInfoLoader.ExpandCallback() {
                                @Override
                                public void onExpanded(TrackMetadata metadata) {
                                    // showTrackInfo also clears the task and the pending item.
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onLoadError(String url, int status) {
                                }
                            };

                            // Create a track-info task to go grab the metadata.
                            TrackInfoLoader task = new TrackInfoLoader(listener);
                            // Stored so the progress dialog's cancel listener can stop it.
                            trackInfoTask = task;
                            task.execute(item.url);
                        } else {
                            // Show track info immediately.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Save the info about the track being accessed.
                        pendingTrackItem = item;

                        // This is an audio file; read its metadata.
                        TrackInfoListener listener = new Audio218874$17(this, item);
                        // Asset tracks are read from a local file descriptor; any other URL goes
                        // to HttpInfoTask.
                        if (pendingTrackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // Get the file name from the item's url.
                                String assetName = pendingTrackItem.url;
                                // Asset URLs are relative to the playlist folder, and a null or
                                // empty folder leaves the name as is. Example: folder "music" and
                                // url "a.mp3" open "music/a.mp3". A request restored before the
                                // playlist loads uses this screen's own folder.
                                String folder = (playlist != null) ? playlist.folder : "Audio218874";
                                if (folder != null) {
                                    if (!"".equals(folder)) {
                                        assetName = folder + "/" + assetName;
                                    }
                                }
                                // Get the AssetFileDescriptor from the AssetManager.
                                AssetManager manager = getAssets();
                                AssetFileDescriptor fd = manager.openFd(assetName);
                                task.execute(fd);
                            } catch (IOException ex) {
                                // When the asset cannot be opened, an empty result is posted; that
                                // closes the progress dialog, shows only the title and
                                // description, and records the URL in lastBadUrl. Posting keeps
                                // dialog changes out of the running onPrepareDialog.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpInfoTask task = new HttpInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(pendingTrackItem.url);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed on a later pass and an
                    // error toast is shown.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio218874.this, R.string.error_current_track_url_unavailable, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
            default:
                // No custom preparation required.
                break;
        }
    }

    /**
     * Returns false for a null URL. While lastBadUrl is null, every non-null URL counts as
     * different.
     */
    private boolean isDifferentFromLastBadUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks are recomputed from the stored preferences each time the menu opens, so
        // changes made with the indicator buttons show up here.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                MenuItem modeItem = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int menuResId;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuResId = R.id.repeat_mode_all;
                        break;
                    default:
                        // Unknown repeat values check the "off" item.
                        menuResId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(menuResId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items leave result false and go to super; the shuffle items also leave it
        // false, so they are passed to super as well.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saving the list position first lets the rebuilt adapter scroll back to the same
                // row.
                savePlaylistPosition();
                expandPlaylist();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop request is sent as a start-service intent that carries the
                    // service's stop action.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.share:
                AudioService service = audioService;
                StringBuilder sb = new StringBuilder();
                // What the service is playing takes priority; its title is skipped when it equals
                // the no_track placeholder. Example: title "Intro" with a shareable URL gives the
                // listening_to text for "Intro", a space, then the URL.
                if (service != null && service.hasTrack()) {
                    String title = service.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sb.append(getString(R.string.listening_to, title));
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(currentItem.url);
                    }
                } else {
                    // Build a description of the current playlist and track.
                    final Playlist pl = playlist;
                    // Without a service track, the selected track of this playlist is described;
                    // -1 means nothing is selected.
                    if (pl != null && pl.getCurrentIndex() != -1) {
                        final AudioItem currentItem = pl.getCurrentItem();
                        sb.append(formatNowPlayingText(currentItem));
                    }
                }

                String text = sb.toString();
                // An empty text falls back to the default title in the listening_to format.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceUtils.getDefaultTitle(this, accentColor));
                }

                // ACTION_SEND with text/plain offers every app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes here require a playlist, while the shuffle items above do not.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
        }
        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id the action, as set in
        // buildItemContextMenu. result starts true, so handled groups report the item consumed
        // even when their flag is off or the track is missing.
        boolean result = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Process the Ringtone menu item.
                    if (ringtoneMenuEnabled) {
                        // Without write-settings access the request is parked and the user asked
                        // first; groups 2 and 3 follow the same flow with their own type.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    break;
                case 2:
                    // Process the Notification Sound menu item.
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    break;
                case 3:
                    // Process the Alarm Sound menu item.
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    break;
                case 4:
                    // Process the Share menu item.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        final Playlist pl = playlist;
                        if (pl != null) {
                            AudioItem selectedItem = pl.getItem(index);
                            if (selectedItem != null) {
                                String description = formatNowPlayingText(selectedItem);
                                // An empty description falls back to the default title in the
                                // listening_to format.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ResourceUtils.getDefaultTitle(this, accentColor));
                                }

                                // Show the share dialog.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Pop up a window with information about this track.
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // The item must be set before showDialog(3), because onPrepareDialog
                            // reads it to start the lookup.
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download the selected track and play it when finished.
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Live streams and tracks that are not downloadable are skipped. With
                            // the cache service bound the download is requested directly;
                            // otherwise an intent starts the service with the URL and the autoplay
                            // flag.
                            if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    // The third argument matches the AUTOPLAY extra of the intent
                                    // path: true in this group, false in group 12.
                                    cacheService.download(track.url, false, true);
                                } else {
                                    Intent intent = new Intent("net.ValreDex.djremixterbaru2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", track.url);
                                    intent.putExtra("net.ValreDex.djremixterbaru2018.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download the selected track.
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.url, false, false);
                                } else {
                                    Intent intent = new Intent("net.ValreDex.djremixterbaru2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", track.url);
                                    intent.putExtra("net.ValreDex.djremixterbaru2018.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel the download of the selected track.
                    final AudioCacheService service = cacheService;
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (service != null) {
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                service.cancelDownload(track.url);
                            }
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start playback of the chosen track.
                    playTrackAt(index);
                    break;
                case 15:
                    playTrackAt(index);
                    break;
                case 16:
                    // Pauses only when the service plays this playlist and the chosen track is its
                    // current one; startIndex and autoplay are reset before the request.
                    boolean playingThis = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (playingThis) {
                        // Pause the player.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Same condition as the pause case, but sends the stop action.
                    playingThis = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (playingThis) {
                        // Stop the player.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Reset the selected track to return to the beginning.
                    if (audioService != null && playlist != null) {
                        // A track that is playing is rewound to 0 and its stored size reset; any
                        // other track only has its size reset, which needs the cache service. The
                        // list is redrawn only when something changed.
                        boolean changed;
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayingTrack = (isPlayingPlaylist && playlist.isCurrentIndex(index));
                        if (isPlayingTrack) {
                            // Reset the player if it is playing this track.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // Reset the download progress.
                            if (cacheService != null) {
                                final String uri = playlist.getUrl(index);
                                cacheService.setSize(uri, 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            // Reset the download progress.
                            final String uri = playlist.getUrl(index);
                            cacheService.setSize(uri, 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Remove this track from the cache.
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                // The delete goes through the bound service when present,
                                // otherwise through a DELETE intent that starts the service.
                                cacheService.deleteFile(track.url);
                            } else {
                                Intent intent = new Intent("net.ValreDex.djremixterbaru2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            // An id of -1 carries no track position, so it goes straight to super.
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    //
    // Helpers
    //

    private void playTrackAt(int index) {
        // The index is stored in the playlist even when no service is bound, so the selection is
        // kept until playback can start.
        final Playlist pl = playlist;
        if (pl != null) {
            // Store the current track index in the playlist.
            pl.setCurrentIndex(index);
        }

        // Get the selected item.
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // The item comes from the adapter, which was built on the same playlist; without an
        // adapter, item or service nothing is sent.
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            // Start the player service.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // TRACK_INDEX tells the service which entry of the handed-over playlist to play.
            intent.putExtra("net.ValreDex.djremixterbaru2018.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null; // Cause the UI variables to be reloaded when needed.

            // Bind to the player service if it hasn't been bound yet.
            if (!serviceBound) {
                // If not bound yet, the same play intent is used to bind so the connection
                // callback refreshes the controls; otherwise they are refreshed now.
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track, and
     * telephony for ringtones, showing a toast on the first failure. On success SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final Playlist pl = playlist;
            if (pl != null) {
                AudioItem item = null;
                if (pl.isValidIndex(index)) {
                    item = pl.getItem(index);
                }
                if (item != null) {
                    boolean live = item.trackType.isLiveStream();
                    if (live) {
                        // Live streams can't be set as a sound.
                        final String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start a background service to set the ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.ValreDex.djremixterbaru2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.ValreDex.djremixterbaru2018.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                        intent.putExtra("net.ValreDex.djremixterbaru2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    // Report the error.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Report the error.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager type constants and throws for any other value, so
     * callers must pass those constants, not the 1 to 3 request types.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw (new IllegalArgumentException("Invalid type: " + type));
        }
        return name;
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.ValreDex.djremixterbaru2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing.
            } else if ("net.ValreDex.djremixterbaru2018.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing.
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the one Toast is created on first use and its text
        // replaced later, so rapid calls update a single toast instead of queueing several.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as all three listeners, and
     * afterwards only swaps the playlist; it then scrolls to the listIndex saved by
     * savePlaylistPosition, or 0 when none is stored.
     */
    private void refreshPlaylistAdapter() {
        if (trackList != null) {
            // Set the list adapter for the track list.
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218874));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Restore the saved scroll position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int selIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(selIndex);
                }
            }

            // Update the player, if necessary.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                // Track 0 starts if the service is stopped, or paused on a different playlist; a
                // service paused on this playlist is left alone.
                boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !playingSelectedPlaylist) {
                    playTrackAt(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Determine which repeat mode to use, in preference order.
        SharedPreferences prefs = getSharedPreferences("net.ValreDex.djremixterbaru2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf either returns a constant or throws IllegalArgumentException for an unknown
            // stored name, so the fallbacks below run only when getSharedPreferences returns null;
            // a missing key gives OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Determine which shuffle mode to use, in preference order.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("net.ValreDex.djremixterbaru2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Same order as getRepeatMode, with SEQUENTIAL as the default name.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the player state
     * and current index when a playlist exists. Example: rows 3 to 9 on screen with row 3 cut off
     * saves 4.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Save the current position in the list.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            // Store the list position in preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        // Store the player state and current track index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //
    // UI event listeners
    //

    @Override
    public void onItemClick(int position) {
        // Play this track.
        if (position >= 0) {
            // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
            playTrackAt(position);
        }
    }

    @Override
    public void buildItemContextMenu(ContextMenu menu, int position) {
        // Item ids carry the position and group ids the action handled in onContextItemSelected;
        // the info item (group 6) is added only when the item exists, and the other items only by
        // their flags, the ringtone one also needing telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    int trackInfoStringResId = R.string.audio_context_menu_track_info;
                    menu.add(6, position, 0, trackInfoStringResId);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add a menu item for setting the ringtone.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                // Add a menu item for changing the notification sound.
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                // Add a menu item for changing the alarm sound.
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    // Add a menu item for sharing this track.
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play hands the playlist to the service and sends its current index, or 0 without a
            // playlist. Prev and next go through the service only when it plays this playlist;
            // otherwise the local playlist moves and the list is redrawn.
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.ValreDex.djremixterbaru2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.ValreDex.djremixterbaru2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // If the AudioService isn't playing, the playlist has to be updated here.
                    final Playlist pl = playlist;
                    if (pl != null) {
                        pl.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // If the AudioService isn't playing, the playlist has to be updated here.
                    final Playlist pl = playlist;
                    if (pl != null) {
                        pl.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The toggle reads the stored mode, not the playlist's field.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Returns true if the cached copy of the given track exists on disk.
    private boolean cachedFileExists(String uri) {
        // Needs the cache service and a non-empty URL; getPath maps the URL to the file checked on
        // disk.
        return (cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists());
    }

    /**
     * Runs on a background thread against the activity's playlist and services and repairs cache
     * records: missing files lose their cached flag, queued items start downloading when
     * auto-download is on, stale PLAYING or STREAMING states become STOPPED, and the current track
     * gets PLAYING, STREAMING or PAUSED. It returns whether anything changed, so onPostExecute
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it right away.
         */
        Audio218874 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Synchronize the cache with the playlist contents.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Report play/pause status only for the currently-playing track in the selected playlist.
                    final AudioItem currentItem = (playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Check if the task has been cancelled.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.url;
                            final boolean isCurrentTrack = track.isSameAs(currentItem);

                            // Check if this track is cached; cleanup, if necessary.
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem item = activity.cacheService.getItem(uri);
                                // A record marked cached counts as missing when the cache is
                                // disabled or its file is gone.
                                if (item.cached && !(storageAvailable && activity.cachedFileExists(uri))) {
                                    // Clear the persistent flag for the file because it is missing.
                                    activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                                // Get the cache state for the current track.
                                CacheItem.CacheState cacheState = item.state;
                                // Queued items restart only with auto-download on; because of the
                                // else-if, a queued item never has its state reset here.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        activity.cacheService.download(track.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrentTrack)) {
                                    // Make sure the state of the track matches the audioService state.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Display the play/pause status for this track.
                            if (playingThis && isCurrentTrack) {
                                // The play state is written for the current track on every pass,
                                // so changed is true whenever that track is playing or paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the missing-file cleanup runs.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Check if the task has been cancelled.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.url;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
                                    && !(storageAvailable && activity.cachedFileExists(uri))) {
                                // Clear the persistent flag for the file because it is missing.
                                activity.cacheService.setFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast holds.
            Boolean changed = (Boolean) result;

            // Check if the task has been cancelled.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Do nothing.
        }
    }

    /**
     * Asks the manager service to load the saved JSON file within the age limit;
     * PlaylistManagerReceiver adopts the playlist on PLAYLIST_LOADED and starts an expansion on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.action.LOAD", null, this, Audio218874_PlaylistManager.class);
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", "Audio218874_playlist.json");
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static setLoadedPlaylist slot rather than the
     * intent; expandPlaylist uses the same slot, and the receiver reads it back with
     * getLoadedPlaylist.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.action.SAVE", null, this, Audio218874_PlaylistManager.class);
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", "Audio218874_playlist.json");
        Audio218874_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Puts a playlist built without resources, carrying the stored modes, into the static slot,
     * then passes the resource array ids and file name and asks for a save after expanding;
     * PLAYLIST_EXPANDED brings the result back. The spinner starts now, or once the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218874_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio218874/playlist_689851_606214_218874";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio218874_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218874_track_files);
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218874_track_titles);
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218874_track_descriptions);
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218874_track_types);
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", "Audio218874_playlist.json");
        intent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // With the menu item present, its action view becomes the progress layout; otherwise only
        // the request is recorded for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        // The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu
        // does not start a spinner.
        startProgressWhenReady = false;
    }

    // Stops blinking the current time and leaves it visible.
    private void stopTimeBlink() {
        // Does nothing until the time view has been looked up.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On connect, takes the service from the binder's serviceReference, refreshes the controls,
     * starts the blink when paused, and reconciles playlists: an empty service list receives this
     * one, and a matching service list replaces this screen's copy so both share one object.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // audioService is used below without a null check, so get() must return the service.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Check if we're already playing.
            updatePlaybackControls();

            // Blink the current time while paused.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one, with autoplay off
                // so nothing starts.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Assign the playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Use the service's copy of the playlist.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Refresh the adapter with the service's playlist.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                    // The adapter must show the adopted object, or row updates would read the old
                    // copy.
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }

                if (needsPlaylistRefresh) {
                    // Start playback from the first track.
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }

            // Update the shuffle and repeat mode indicators.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService stays set, and serviceStarting stays true so
            // onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * On connect it asks the cache service to load this screen's cache file, then starts a fresh
     * sync task against it; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio218874_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio218874.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheService itself stays set after a disconnect.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    private boolean isPlayingThisPlaylist() {
        // True only with a bound service and a playlist that isSamePlaylist pairs with the
        // service's; every player broadcast and the prev, next and seek controls are gated by it.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When storage write is granted, types 1, 2 and 3 map to ringtone, notification and alarm and
     * the pending pair is cleared; any other type sets nothing. Otherwise the permission is
     * requested with the type as request code, after a rationale dialog when the system wants one,
     * and onRequestPermissionsResult finishes with the stored index.
     */
    private void setAsSoundWithPermission(final int type, final int index) {
        // Store the parameters for use later if/when we've requested and been granted
        // the WRITE_EXTERNAL_STORAGE permission.
        pendingRequestType = type;
        pendingTrackIndex = index;

        // Check if we have write permission.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the pending data.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType is read at click time, so it still
                                        // holds the type stored above unless another request
                                        // replaced it.
                                        ActivityCompat.requestPermissions(Audio218874.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear the pending data.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Clear the pending data.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Drops every broadcast unless the service plays this screen's playlist. STATE_CHANGED updates
     * title, buttons, blink and position for Preparing, Paused, Stopped and Playing, then redraws
     * the list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title;
     * ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.ValreDex.djremixterbaru2018.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateString = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.STATE");
                    intent.getIntExtra("net.ValreDex.djremixterbaru2018.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the state extra is missing or unknown.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    switch (state) {
                        case Preparing:
                            // Show the track name.
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }

                            // Trigger the pause button to be displayed if necessary.
                            updatePlayPauseButtons(true);

                            // Stop blinking the current time.
                            stopTimeBlink();

                            // Reset the position to the beginning.
                            if (seekBar != null) {
                                // Preparing resets the bar and label to the start of the new
                                // track.
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Blink the current time while paused.
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        case Stopped:
                            // Reset the position to the beginning.
                            if (seekBar == null) {
                                // Looked up again because onStop clears the field.
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            // Show the play button instead of the pause button when not playing.
                            updatePlayPauseButtons(false);

                            // Stop blinking the current time.
                            stopTimeBlink();

                            // Clear the track name when we stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // The title is blanked unless it already shows the no_track text.
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes everything, which also schedules progressUpdater
                            // again.
                            updatePlaybackControls();

                            // Trigger the pause button to be displayed if necessary.
                            updatePlayPauseButtons(true);

                            // Stop blinking the current time.
                            stopTimeBlink();
                            break;
                        default:
                            break;
                    }

                    // Refresh the track list.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.ValreDex.djremixterbaru2018.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // Position updates are dropped while the bar has not been looked up.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("net.ValreDex.djremixterbaru2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("net.ValreDex.djremixterbaru2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String text = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is blanked while the player is
                    // stopped, unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // Keep the title cleared while stopped.
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("net.ValreDex.djremixterbaru2018.broadcast.TRACK_CHANGED".equals(intentAction)) {
                    // Nothing to do.
                } else if ("net.ValreDex.djremixterbaru2018.broadcast.ERROR".equals(intentAction)) {
                    String error = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Always re-finds the seek bar and disables it unless the service plays this playlist.
     * Otherwise it sets max, position and total time, schedules progressUpdater while playing,
     * attaches the drag listener and updates play and pause. Example: duration 185000 and position
     * 61000 give max 185000 and progress 61000, with labels from TimeFormatter.
     */
    private void updatePlaybackControls() {
        // Update the progress text and indicator.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set the title if it hasn't been shown yet.
                    if (trackTitleView == null) {
                        // Set only while no title view is cached, as after onStop or playTrackAt
                        // clear it.
                        setTrackTitle(audioService.getTitle());
                    }

                    // Set the current position.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    // -1 from getDuration shows 0:00 as the total.
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start updating the seekbar progress while playing.
                    if (audioService.isPlaying()) {
                        // The first tick comes one second later, and progressUpdater keeps
                        // rescheduling itself while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Attach a listener to the seek bar to set the position when it is dragged.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; the time
                        // label follows the drag whenever the service is bound.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when isPlaying is true and the service plays this playlist; otherwise
        // play shows, so a different playlist playing leaves play visible.
        final boolean playingThis = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the lookup state right away, then on a later main-loop pass removes the progress
     * dialog, fills the dialog fields and shows dialog 2, whose contents onPrepareDialog copies
     * from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            // Calling removeDialog before showDialog ensures that onCreateDialog is called.
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // Prepare the properties for the dialog.
                    String CRLF = System.getProperty("line.separator");
                    // metadata is compared by reference with TrackMetadata.empty(). Null or empty
                    // metadata shows only the item title and blanks the stream section, and the stream
                    // is not looked up again.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        lastBadUrl = item.url;
                    } else {
                        if (metadata.getStreamTitle().length() > 0) {
                            // A stream title goes below the item title after a blank line.
                            // Example: item "Radio" and stream title "Song" give "Radio", an empty
                            // line, then "Song".
                            trackInfoTitle = item.title + CRLF + CRLF + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder result = new StringBuilder();
                        // online is numeric, and any non-zero value counts as online.
                        boolean isOnline = (metadata.online != 0);
                        result.append(isOnline ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        // Each statistic gets its own line through its format string; current and
                        // unique listeners share one line.
                        result.append(CRLF).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        result.append(CRLF).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        result.append(CRLF).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        result.append(CRLF).append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = result.toString();
                    }
                    // Artist, album and year are blank after every call here, so their sections
                    // stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // onPrepareDialog fills in the dialog contents.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's static playlist, reapply the stored modes, pass
     * it through assignNewPlaylist, refresh adapter and indicators, and store it in the service
     * when it had none or the same list; LOADED also saves and refreshes controls, EXPANDED stops
     * the spinner. NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if we need to update the player.
                boolean playlistLoaded = false;
                if (audioService != null) {
                    Playlist ap = audioService.getPlaylist();
                    // playlistLoaded is decided before the field is replaced, so it compares the
                    // service's list with the old playlist.
                    if (ap == null || ap.isSamePlaylist(playlist)) {
                        playlistLoaded = true;
                    }
                }

                // Keep these shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the current playlist as it is.
                Playlist pl = Audio218874_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignNewPlaylist(audioService, playlist);

                    refreshPlaylistAdapter();

                    // Update the shuffle and repeat mode indicator buttons.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist.
                    savePlaylistToFile();

                    // audioService is non-null here because playlistLoaded can only be true when
                    // it is.
                    if (playlistLoaded) {
                        // Store the new playlist in the service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        final AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved copy to load, the playlist is built from scratch.
                expandPlaylist();
            } else if ("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if we need to update the player.
                boolean playlistLoaded = false;
                if (audioService != null) {
                    Playlist ap = audioService.getPlaylist();
                    if (ap == null || ap.isSamePlaylist(playlist)) {
                        playlistLoaded = true;
                    }
                }

                // Keep these shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio218874_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignNewPlaylist(audioService, playlist);

                    refreshPlaylistAdapter();

                    // Update the shuffle and repeat mode indicator buttons.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistLoaded) {
                        // Store the new playlist in the service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.ValreDex.djremixterbaru2018.Audio218874.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The parameter shadows the field, and both callers set the field to the same object first.
     * With no service list the new one is stored directly. When the old list does not match, the
     * method returns without storing unless it is the same playlist, in which case the service's
     * current track is located in the new list; the player state is then copied and the list
     * stored.
     */
    private void assignNewPlaylist(AudioService service, Playlist playlist) {
        if (service != null && playlist != null) {
            final Playlist oldPl = service.getPlaylist();
            if (oldPl != null) {
                Playlist.syncState();
                if (!oldPl.matches(this.playlist)) {
                    if (!oldPl.isSamePlaylist(playlist)) {
                        // A different playlist stays in the service untouched.
                        return;
                    }
                    // The old index is kept only if the new list has the service's current item
                    // at that position. Otherwise the item is searched for in the new list, first
                    // as an item and then by its URL. Example: the track was at index 4 in the old
                    // list and sits at 2 in the new one, so indexOf returns 2.
                    int newIndex = oldPl.getCurrentIndex();
                    // If the indexes refer to different tracks, find the track in the new playlist.
                    if (newIndex == -1 || !AudioItem.areSame(playlist.getItem(newIndex), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = playlist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOf(currentItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that is not valid, including -1, leaves the new list's current
                    // index unchanged.
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's player state so both report the same state.
                playlist.playerState = service.getPlayerState();
            }

            // Store the playlist in the service.
            service.setPlaylist(playlist);
            service.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
