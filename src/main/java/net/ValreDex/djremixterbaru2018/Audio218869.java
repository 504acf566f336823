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

public class Audio218869
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	/**
	 * Keys of the saved instance state Bundle: onSaveInstanceState writes each one and onCreate
	 * reads each one back, so renaming a key on one side only silently loses that value after
	 * recreation, because Bundle getters return null, false or 0 for an absent key.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_URL = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESC = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	
	/**
	 * Keys in the activity's own getPreferences file: the list scroll row is written by
	 * savePlaybackState and restored by refreshList, and the player state name and current track
	 * index are written by savePlaybackState.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
	
	/**
	 * Named preferences file shared by every instance of this screen; it holds the shuffle and
	 * repeat modes as enum names, written by setShuffleMode and setRepeatMode and read back with
	 * Enum.valueOf, so renaming a ShuffleMode or RepeatMode constant makes a stored value throw on
	 * the next read.
	 */
	private static final String PREFS_FILENAME = "net.ValreDex.djremixterbaru2018.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * One file name given to the playlist manager on load, expand and save, so all three requests
	 * refer to the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio218869_playlist.json";

	private static final String ANALYTICS_EVENT_TYPE = "Audio";
	
	/**
	 * Ids for the managed dialogs: showDialog creates a dialog once through onCreateDialog and
	 * calls onPrepareDialog before each show, while removeDialog discards it so the next
	 * showDialog builds it afresh.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int WAITING_FOR_TRACK_INFO_DIALOG = 3;
	
	/**
	 * Request codes 1 to 3 serve both as the storage permission request code and as the choice of
	 * ringtone kind once the grant arrives; 50 is used only for the system write-settings screen,
	 * whose result comes back through onActivityResult.
	 */
	private static final int RC_WRITE_STORAGE_RINGTONE = 1;
	private static final int RC_WRITE_STORAGE_NOTIFICATION = 2;
	private static final int RC_WRITE_STORAGE_ALARM = 3;
	private static final int RC_WRITE_SETTINGS = 50;
	
	/**
	 * Ringtone kinds sent to SetRingtoneService as an extra and turned into display names by
	 * getTypeName, which throws on any other value.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;
	
	/**
	 * An action waiting on an asynchronous permission step: the request code chooses the ringtone
	 * kind and the action holds the playlist position. -1 in both means nothing is pending, and
	 * each exit of the permission flows resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionAction = -1;

	/**
	 * Index passed to ResourceUtils.getDefaultTitle for the fallback share text; onCreate fills it
	 * only while it is still -1.
	 */
	int shareNameIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tint for the play, pause, previous and next buttons and the time and title texts;
	 * accentColor tints the shuffle and repeat indicators while those modes are off. Both are
	 * recomputed by applyColorTheme.
	 */
	private int themeColor = -536870913;	// for controls
	private int accentColor = -536870913;	// for controls
	
	/**
	 * serviceBound is true only from onServiceConnected until disconnection or onStop.
	 * serviceBindRequested is set whenever bindService is called, so onStart and playTrackAt do
	 * not bind twice, and onStop uses it to unbind a connection that may not have connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Gates for the context menu entries; buildItemContextMenu adds an entry only when its flag is
	 * set, and onContextItemSelected checks the flag again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	
	/**
	 * When set, the share item is shown as a toolbar action with its icon; otherwise
	 * onCreateOptionsMenu removes it from the menu.
	 */
	private boolean shareActionShown = true;

	private TextView trackTitleView;
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Item whose track info the waiting dialog is fetching, and the task doing the fetch. The item
	 * is saved in the instance state so onCreate can detect an interrupted fetch; the task is
	 * cancelled when the waiting dialog is cancelled or the activity is destroyed.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	private CacheLoader cacheLoader;
	private AudioCacheService audioCacheService;
	private CacheCleanupTask cacheCleanupTask;
	/**
	 * Contents of the track info dialog, kept in fields rather than in the dialog so
	 * onPrepareDialog can fill a dialog rebuilt after recreation; all are saved in and restored
	 * from the instance state. trackInfoScrollY is the description's scroll offset in pixels.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean cacheBound;
	
	/**
	 * retainingConfig is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 * refreshOnStart, when true, makes the next point where playlist and service are both ready
	 * start the first track, after which it is cleared; onCreate sets it false.
	 */
	private boolean retainingConfig;
	private boolean refreshOnStart;
	
	/**
	 * Created on the thread that builds the activity, the main thread, so Runnables posted from
	 * task callbacks run where views and dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	
	private boolean blinkVisible = false;
	/**
	 * The Runnable given to BlinkHandler, whose start and stop the paused and playing states call;
	 * each run applies the current blinkVisible and then flips it, so the current time alternates
	 * between shown and hidden. Because stopping may leave the view hidden, every caller that
	 * stops blinking also sets the view VISIBLE.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(
		new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		} // end run
	); // end Runnable, BlinkHandler()

	/**
	 * Url of the last live stream whose metadata lookup gave nothing; hasNewBadUrl compares
	 * against it so that stream is shown without a new query. It is saved in the instance state so
	 * the rule survives recreation.
	 */
	volatile String lastBadUrl;
	
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
	/**
	 * startProgressWhenReady records a refresh spinner requested before the refresh menu item
	 * existed, which onCreateOptionsMenu then shows. needRefreshAction keeps the refresh item in
	 * the menu, and playlistExpandable means the playlist comes from the playlist manager rather
	 * than being built in onCreate. All three are saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;

    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper parentHelper =
    	new AndromoActivity.ActivityHelper();
    
    private static boolean sStartPending = true;
	
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Receives playback broadcasts from the audio service while the activity is started; onStart
	 * registers it and onStop unregisters it.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			AudioService.PlayerState playerState;
			String stateName;
			String message;
			int seekPosition;
			
			// Broadcasts are ignored unless the service holds this screen's playlist, so playback
			// of another list never changes these controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("net.ValreDex.djremixterbaru2018.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf throws IllegalArgumentException for a name that is not a PlayerState
				// constant and NullPointerException if the extra is absent, so a STATE_CHANGED
				// sender must include a valid state name.
				stateName = intent.getStringExtra("net.ValreDex.djremixterbaru2018.extra.STATE");
				intent.getIntExtra("net.ValreDex.djremixterbaru2018.extra.PLAYER_TYPE", 0);
				playerState = AudioService.PlayerState.valueOf(stateName);
				switch (playerState) {
				// Preparing a new track: show the service's title, show the pause button, stop
				// blinking, and reset the bar and time to zero before any position arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getTitle());
					}
					updatePlayPauseButtons(true);
					if ((blinkHandler != null) && (currentTimeView != null)) {
						blinkHandler.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// updateSeekBar sets the bar's maximum from the track duration and restarts the
				// one-second seekUpdater loop.
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if ((blinkHandler != null) && (currentTimeView != null)) {
						blinkHandler.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused shows the play button and starts blinking the current time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHandler != null) {
						blinkHandler.start();
					}
					break;
				case Stopped:
					// The bar may have been cleared by onStop, so it is looked up again before the
					// reset.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if ((blinkHandler != null) && (currentTimeView != null)) {
						blinkHandler.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// A stopped player blanks the title, unless it already shows the no-track
					// text, which is kept.
					if ((statusText != null) && 
						(!statusText.equals(getString(R.string.no_track)))) {
						
						setTrackTitleText("");
					}
					break;
				default:
					break;
				} // end switch playerState
				
				// Every state change redraws the list so its rows can reflect the new state;
				// recyclerView is set in onCreate and used here without a check.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
			else if ("net.ValreDex.djremixterbaru2018.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0; the bar and the time text always move
					// together.
					seekPosition = intent.getIntExtra("net.ValreDex.djremixterbaru2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("net.ValreDex.djremixterbaru2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				message = intent.getStringExtra(
					"net.ValreDex.djremixterbaru2018.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track string. Non-empty text is replaced by
				// an empty title while the service is stopped and the title shows something other
				// than no-track; for example a stopped player showing a song name gets an empty
				// title instead of the new text.
				if ((message == null) || (message.length() == 0)) {
					message = getString(R.string.no_track);
				}
				else {
					if ((audioService != null) &&
						(audioService.getPlayerState() == AudioService.PlayerState.Stopped) && 
						(statusText != null) && 
						(!statusText.equals(getString(R.string.no_track)))) {
						
						message = "";
					}
				}
				setTrackTitleText(message);
			}
			else if ("net.ValreDex.djremixterbaru2018.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.ValreDex.djremixterbaru2018.broadcast.ERROR".equals(action)) {
				message = intent.getStringExtra(
					"net.ValreDex.djremixterbaru2018.extra.ERROR_MESSAGE");
				// An error broadcast without a message leaves the title unchanged.
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	} // end class AudioServiceReceiver

	public class SetRingtoneReceiver
	extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("net.ValreDex.djremixterbaru2018.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("net.ValreDex.djremixterbaru2018.SetRingtoneService.ERROR".equals(action)) {

			}
		} // end onReceive()
	} // end class SetRingtoneReceiver

	/**
	 * Receives results from the playlist manager: LOADED and EXPANDED both adopt the manager's
	 * current playlist, NOT_LOADED falls back to expanding from resources, and an expansion error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			Playlist myPlaylist;
			boolean needSync = false;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			
			if ("net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needSync is decided before the playlist field is replaced, because it compares
				// the service's list with the old one: the service only receives the new list when
				// it had none or held the same playlist.
				if ((audioService != null) && 
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
					
					needSync = true;
				}
				
				// Shuffle and repeat are read from preferences and forced onto the loaded list, so
				// the user's stored choice wins over whatever the loaded list carried.
				repeatMode = getRepeatMode();
				shuffleMode = getPlaylistMode();
				myPlaylist = Audio218869_PlaylistManager.getCurrentPlaylist();
				if (myPlaylist != null) {
					playlist = myPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist copies the service's current track and player state into the
					// new list before it is drawn.
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// The adopted list is placed in the manager's slot again and a save is
					// requested.
					savePlaylist();
					if (needSync) {
						// audioService is non-null here because needSync is set only when it was.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Blinking follows a paused player on this list, matching what the Paused
					// broadcast does.
					if ((audioService != null) && isPlayingPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}
			}
			else if ("net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was loaded, so the playlist is built again from the resource arrays
				// through expandPlaylist.
				expandPlaylist();
			}
			else if ("net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like LOADED except that no save is requested here, since expandPlaylist
				// already asked the manager to save after expanding. The spinner is hidden even
				// when the manager has no current playlist.
				if ((audioService != null) && 
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
					
					needSync = true;
				}
				
				repeatMode = getRepeatMode();
				shuffleMode = getPlaylistMode();
				myPlaylist = Audio218869_PlaylistManager.getCurrentPlaylist();
				if (myPlaylist != null) {
					playlist = myPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					
					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (needSync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshMenu();
			}
			else if ("net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has a reaction, stopping the refresh spinner. valueOf
				// throws IllegalArgumentException for a status name that is not a PlaylistStatus
				// constant.
				String statusName = intent.getStringExtra(
					"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshMenu();
						break;
					default:
						break;
					}
				}
			}
		}
	} // end class PlaylistManagerReceiver
	
	/**
	 * Connection to the audio service; once connected it reconciles the service's playlist with
	 * this screen's list and refreshes the controls.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The binder carries a reference to the service; audioService is used without a check
			// right after, so this reference must resolve to the service.
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service already paused resumes the blinking time at once.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}
			
			// Make sure audio service has a playlist.
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service without a list, or with an empty one, takes this screen's list,
					// positioned at the start and with autoplay off.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service's copy replaces the activity's copy.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						@SuppressWarnings("unchecked")
						PlaylistAdapter<AudioItem> adapter = 
							(PlaylistAdapter<AudioItem>)recyclerView.getAdapter();
						// The adapter is pointed at the service's copy too, so the list rows and
						// the playlist field refer to the same object.
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// A pending start request plays the first track now that the service exists,
					// and is cleared so it happens only once.
					if (refreshOnStart) {
						playTrackAt(0);
						refreshOnStart = false;
					}
				}
			}
			
			// Indicators follow the stored modes, whether or not a playlist exists yet.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		} // end onServiceConnected()
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			serviceBound = false;
		}
	}; // end class ServiceConnection audioServiceConnection
	
	/**
	 * Connection to the cache service; on connect it asks the service to load its data file and
	 * starts a CacheCleanupTask that reconciles cache entries with the playlist on a background
	 * thread.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;
			audioCacheService.requestLoad(
				"Audio218869_cache.dat");
			cacheCleanupTask = new CacheCleanupTask();
			// The task reads the activity's fields directly, so it needs this reference; onStop
			// cancels it, and onPostExecute skips a cancelled run.
			cacheCleanupTask.activity = Audio218869.this;
			cacheCleanupTask.execute();
		} // end onServiceConnected()
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			cacheBound = false;
			cacheLoader = null;
		}
	}; // end class ServiceConnection cacheServiceConnection
	
	/**
	 * Runs on the seek bar's message queue and reposts itself every 1000 ms while the service
	 * reports playing; the loop ends by itself when playback stops, the bar is null or the service
	 * is gone. A position of -1 is passed to the bar as it is and shown as 0:00.
	 */
	private Runnable seekUpdater = new Runnable() {
		
		@Override
		public void run() {
			
			int position;
			String timeText;
			
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
					setCurrentTimeText(timeText);
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		} // end run()
	}; // end Runnable seekUpdater

	/**
	 * Builds the share text for a playlist item. An empty title falls back to the url and then to
	 * an empty string, with no details added. For title Song, artist A and year 2000 the title
	 * becomes Song (A, 2000), and a shareable url is appended after a space. The result is
	 * formatted through the listening_to string; a null item formats an empty title.
	 */
	private String buildNowPlayingText(AudioItem item) {
		
		String message;
		String title = "";
		String artist;
		String album;
		String year;
		
		if (item != null) {
			title = item.title;
			if ((title == null) || (title.length() <= 0)) {
				if ((item.url != null) && 
					(item.url.length() > 0)) {
					
					title = item.url;
				}
				else {
					title = "";
				}
			}
			else { 
				artist = item.artist;
				album = item.album;
				year = item.year;
				
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			}
		}
		message = getString(R.string.listening_to, title);
		
		return message;
	} // end buildNowPlayingText()
	
	/**
	 * Before Android 6 (API 23) writing system settings needs no runtime grant, so the result is
	 * true there.
	 */
	private boolean canWriteSettings() {
		
		boolean canWrite = true;
		
		// Check Write Settings permission in Android 6+.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	/**
	 * Returns false only when a telephony manager exists and reports PHONE_TYPE_NONE, a device
	 * with no phone radio; with no manager, or any radio type, it returns true and the ringtone
	 * entry stays available.
	 */
	private boolean isNotGsmPhone() {
		
		boolean isNotGsm = true;	// default to pass, not block, capability 
		
		TelephonyManager telephonyManager = 
			(TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == 
				TelephonyManager.PHONE_TYPE_NONE) {
				isNotGsm = false;
			}
		}
		
		return isNotGsm;
	}
	
	/**
	 * First half of the storage permission flow: the request is stored in the pending fields, then
	 * one of three paths runs. A granted permission acts at once; a permission that needs a
	 * rationale shows the dialog, whose OK button makes the request; otherwise the system request
	 * is made directly. Request results arrive in onRequestPermissionsResult, which takes the
	 * position from pendingPermissionAction.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int position) {

		pendingRequestCode = requestCode;
		pendingPermissionAction = position;
		
		boolean permissionGranted = (ContextCompat.checkSelfPermission(this, 
			Manifest.permission.WRITE_EXTERNAL_STORAGE) == 
				PackageManager.PERMISSION_GRANTED);

		// If the permission hasn't been granted yet, request it.
		if (!permissionGranted) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				// Show a dialog with rationale for the permission request, 
				// and allow user to cancel.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener buttonListener =
					new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode is read when OK is pressed, so the request uses
							// the code stored at the start of this flow.
							ActivityCompat.requestPermissions(Audio218869.this, 
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
								pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel, or any other button, drops the pending action so nothing
							// stays pending after the dialog closes.
							pendingRequestCode = -1;
							pendingPermissionAction = -1;
							break;
						} // end switch which 
					} // end onClick()
				}; // end DialogInterface.OnClickListener buttonListener
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionAction = -1;
					}
				}; // end DialogInterface.OnCancelListener cancelListener
				showRationaleDialog(message, buttonListener, cancelListener);
			}
			else {
				// No explanation needed, request the permission dialog.
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
				// The callback method gets the result of the request.
			}
		}
		else {
			// Permission is granted. Do the requested action.
			switch (requestCode) {
			// Already granted: the request code picks the kind and position is the playlist index;
			// unknown codes do nothing, and the pending fields are cleared either way.
			case RC_WRITE_STORAGE_RINGTONE:
				setAsRingtoneType(position, RINGTONE_TYPE_RINGTONE);
				break;
			case RC_WRITE_STORAGE_NOTIFICATION:
				setAsRingtoneType(position, RINGTONE_TYPE_NOTIFICATION);
				break;
			case RC_WRITE_STORAGE_ALARM:
				setAsRingtoneType(position, RINGTONE_TYPE_ALARM);
				break;
			default:
				// Nothing.
				break;
			} // end switch
			pendingRequestCode = -1;
			pendingPermissionAction = -1;
		}
	} // end requestStoragePermissionThenSet()
	
	/**
	 * Write-settings step for Android 6 and later: the rationale dialog always appears first, and
	 * OK opens the system screen for this package with RC_WRITE_SETTINGS. onActivityResult then
	 * goes on to the storage step with the pending values stored here.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int position) {
		
		pendingRequestCode = requestCode;
		pendingPermissionAction = position;
		
		String message = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener buttonListener =
			new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.ValreDex.djremixterbaru2018"));
					startActivityForResult(intent, RC_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingPermissionAction = -1;
					break;
				}
			}
		}; // end DialogInterface.OnClickListener buttonListener
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionAction = -1;
			}
		};
		showRationaleDialog(message, buttonListener, cancelListener);
	}

	
	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or a
	 * touch outside goes to the cancel listener instead.
	 */
	private void showRationaleDialog(String message, 
		DialogInterface.OnClickListener buttonListener, 
		DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Only the first grant result is read, as each request asks for one permission; an empty
	 * array, as from an interrupted request, counts as refused. The pending fields are cleared for
	 * every request code, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case RC_WRITE_STORAGE_RINGTONE:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

			    // Run the action...
				setAsRingtoneType(pendingPermissionAction, RINGTONE_TYPE_RINGTONE);
			}
			break;
		case RC_WRITE_STORAGE_NOTIFICATION:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

			    // Run the action...
				setAsRingtoneType(pendingPermissionAction, RINGTONE_TYPE_NOTIFICATION);
			}
			break;
		case RC_WRITE_STORAGE_ALARM:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

			    // Run the action...
				setAsRingtoneType(pendingPermissionAction, RINGTONE_TYPE_ALARM);
			}
			break;
		default:
			// Other request codes go to super.
			super.onRequestPermissionsResult(requestCode, permissions, 
				grantResults);
			break;
		} // end switch
		pendingRequestCode = -1;
		pendingPermissionAction = -1;
	}
	
	/**
	 * The system screen's resultCode is not used; canWriteSettings checks the grant directly. With
	 * the grant present the stored action goes on to the storage permission step, which may show
	 * its own request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Check which request we're responding to
		if (requestCode == RC_WRITE_SETTINGS) {
			if (canWriteSettings()) {
    			if ((pendingRequestCode != -1) &&
    				(pendingPermissionAction != -1)) {
    				
		    	    requestStoragePermissionThenSet(pendingRequestCode, pendingPermissionAction);
    			}
			}
			else {
				// The user is not granting permission.
				pendingRequestCode = -1;
				pendingPermissionAction = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist present, a valid position, and an item
	 * that is not a live stream. Notification and alarm sounds then go to SetRingtoneService; a
	 * ringtone also needs isNotGsmPhone to return true. Each failed check shows a long toast
	 * naming the problem.
	 */
	private void setAsRingtoneType(int position, int type) {
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			
			AudioItem item;
			
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(Audio218869.this, 
							getString(R.string.unable_to_set_live_stream, 
								getTypeName(type)), 
							Toast.LENGTH_LONG).show();
					}
					else if (isNotGsmPhone() || (type != RINGTONE_TYPE_RINGTONE)) {
						
						Intent appIntent = new Intent(Audio218869.this, SetRingtoneService.class);
						// The service receives the item, the playlist folder and the kind value;
						// no result is awaited here.
						appIntent.putExtra("net.ValreDex.djremixterbaru2018.SetRingtoneService.AUDIO_ITEM", item);
						appIntent.putExtra("net.ValreDex.djremixterbaru2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						appIntent.putExtra("net.ValreDex.djremixterbaru2018.SetRingtoneService.RINGTONE_TYPE", type);
						startService(appIntent);
					}
					else {
						Toast.makeText(Audio218869.this, 
							getString(R.string.unable_to_set_ringtone_on_wifi), 
							Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Audio218869.this, 
						getString(R.string.error_could_not_get_selected_item), 
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio218869.this, 
					getString(R.string.error_no_playlist), 
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio218869.this, 
				getString(R.string.unable_to_set_no_external_storage, 
					getTypeName(type)), 
				Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three kind constants to display names; any other value throws
	 * IllegalArgumentException, and each caller here passes one of the three.
	 */
	private String getTypeName(int type) {
		
		String typeName;
		
		switch (type) {
		case RINGTONE_TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RINGTONE_TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RINGTONE_TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	/**
	 * Reuses one Toast object and only changes its text, so rapid mode changes do not each build a
	 * new toast. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(Audio218869.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * statusText is stored before the view is touched, so the text reaches the instance state even
	 * when the view is missing. The view is looked up lazily because onStop and playTrackAt clear
	 * the cached reference.
	 */
	private void setTrackTitleText(String s) {
		
		statusText = s;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}
	
	/**
	 * Looks the view up on first use and caches it, since seekUpdater and the receiver call this
	 * often.
	 */
	private void setCurrentTimeText(String s) {
		
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}
	
	private void setTotalTimeText(String s) {
		
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}
	
	/**
	 * The pause button is shown only when playing is true and the service holds this screen's
	 * list; in every other case the play button is shown, so exactly one of the two is visible
	 * when both exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		
		boolean playingPlaylist = playing && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	} // end updatePlayPauseButtons()
	
	/**
	 * -1 selects the default: the tint becomes the primary text color of the toolbar theme, and if
	 * that theme attribute resolves to 0 the old tint is kept. The accent starts equal to the tint
	 * and is replaced by the toolbar theme's secondary text color, computed with the tint as
	 * second argument. onCreate calls this with -1 and onToolbarSwatchReady with the swatch color.
	 */
	private void applyColorTheme(int newThemeColor) {
		
		int targetThemeResId;
		
		if (newThemeColor == -1) {
			// Default selected. Use the toolbar theme as the color.
			targetThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (targetThemeResId != 0) {
				themeColor = ThemeUtils.getPrimaryTextColor(
					ThemeUtils.wrapTheme(this, targetThemeResId));
			}
		}
		else {
			// Custom theme selected.
			themeColor = newThemeColor;
		}
		
		accentColor = themeColor;
		targetThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (targetThemeResId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.wrapTheme(this, targetThemeResId), themeColor);
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	} // end applyColorTheme()
	
	@Override
	protected String getActivityTypeForAnalytics() {
		
		return ANALYTICS_EVENT_TYPE;
	}
	
	/**
	 * OFF shows the plain repeat icon in the accent color; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the theme color, so an active repeat mode stands out from
	 * OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
		
		ImageView imageView = 
			(ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (newRepeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentColor, 
					PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(themeColor, 
					PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(themeColor, 
					PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentColor, 
					PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	} // end updateRepeatIndicator()
	
	/**
	 * SHUFFLE only changes the tint and keeps whatever icon the button has; SEQUENTIAL and any
	 * other value reset the shuffle icon and use the accent tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
		
		ImageButton button = 
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
	        switch (newShuffleMode) {
	        case SHUFFLE:
				button.setColorFilter(themeColor, 
					PorterDuff.Mode.SRC_IN);
	            break;
	        case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor, 
					PorterDuff.Mode.SRC_IN);
	        	break;
	        default:
				button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor, 
					PorterDuff.Mode.SRC_IN);
	        	break;
	        }
		} // end if button
	} // end updateShuffleIndicator()
	
    /**
     * Starts the playlist manager service with a LOAD request for the stored file, passing
     * maxAgeMillis along; the receiver's LOADED and NOT_LOADED branches handle the outcome.
     */
    private void loadPlaylist(long maxAgeMillis) {
    	
		Intent appIntent = new Intent(
			"net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager.action.LOAD", 
			null, 
			this, 
			Audio218869_PlaylistManager.class);
		appIntent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", 
			PLAYLIST_FILENAME);
		appIntent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			maxAgeMillis);
		startService(appIntent);
    }
    
    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager: a playlist with
     * this screen's id and the stored modes is placed in the manager's static slot before the
     * service starts, the resource ids travel as extras, and the manager is asked to save after
     * expanding. The refresh spinner starts here and stops in the EXPANDED or ERROR_EXPANDING
     * branch of the receiver.
     */
    private void expandPlaylist() {
    	
		Intent appIntent = new Intent(
			"net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager.action.EXPAND", 
			null, 
			getApplicationContext(), 
			Audio218869_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same id as the one built in onCreate, so both ways of creating the list name one
		// playlist.
		builder.id = "Audio218869/playlist_689851_606214_218869";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio218869_PlaylistManager.setCurrentPlaylist(builder.build());
		appIntent.putExtra(
			"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio218869_track_files);
		appIntent.putExtra(
			"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio218869_track_titles);
		appIntent.putExtra(
			"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio218869_track_descriptions);
		appIntent.putExtra(
			"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio218869_track_types);
		appIntent.putExtra(
			"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", 
			PLAYLIST_FILENAME);
		appIntent.putExtra(
			"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
			true);
		startService(appIntent);
		
		showRefreshMenu();
    }
    
    /**
     * The SAVE request carries only the file name; the list itself reaches the manager through its
     * static slot, set just before the service starts.
     */
    private void savePlaylist() {
    	
		Intent appIntent = new Intent(
			"net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager.action.SAVE", 
			null, 
			this, 
			Audio218869_PlaylistManager.class);
		appIntent.putExtra("net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME", 
			PLAYLIST_FILENAME);
		Audio218869_PlaylistManager.setCurrentPlaylist(playlist);
		startService(appIntent);
    }
	
	/**
	 * True only when the service is bound, a playlist exists, and isSamePlaylist matches it to the
	 * service's list; receivers, seek handling and previous and next all depend on this.
	 */
	private boolean isPlayingPlaylist() {
		
		return ((audioService != null) && 
			(playlist != null) && 
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Checks the disk at the path the cache service gives for the uri; false when the cache
	 * service is not connected or the uri is null or empty.
	 */
	private boolean isCachedFilePresent(String uri) {
		
		return ((audioCacheService != null) && 
			(uri != null) && 
			(uri.length() > 0) && 
			new File(audioCacheService.getPath(uri)).exists());
	}
	
	// ** BEGIN implementation of PlaylistAdapter.ItemClickListener.
	@Override
	public final void onItemClick(int position) {
		
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}
	// ** END implementation of PlaylistAdapter.ItemClickListener.
	
	private void playTrackAt(int position) {
		
		// The current index is set first, even if no item or service is found below. The item is
		// fetched from the adapter, so a missing adapter or item stops here without starting
		// playback.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		@SuppressWarnings("unchecked")
		PlaylistAdapter<AudioItem> adapter = 
			(PlaylistAdapter<AudioItem>)recyclerView.getAdapter();
		AudioItem selectedItem =
			((adapter == null) ? null : adapter.getItem(position));
		
		if (selectedItem == null) {
			return;
		}
		// The service gets this list and a play intent naming the position. Clearing
		// trackTitleView makes updateSeekBar fetch the new title. Without a connection the same
		// intent is used to bind, and onServiceConnected later updates the controls.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent appIntent = new Intent(
				audioService.getPlayAction(), 
				null, 
				this, 
				audioService.getClass());
			appIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.TRACK_INDEX", position);
			startService(appIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(appIntent, audioServiceConnection, 
					Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	} // end playTrackAt()

	/**
	 * Reads the stored mode, OFF by default; valueOf throws IllegalArgumentException on an unknown
	 * stored name. The fallbacks to the playlist, the service and OFF are reached only if no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		
		Playlist.RepeatMode newRepeatMode = null;
		SharedPreferences sharedPreferences =
			getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String mode = sharedPreferences.getString(
				PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			newRepeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		if (newRepeatMode == null) {
			if (playlist != null) {
				newRepeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				newRepeatMode = audioService.getRepeatMode();
			}
			else {
				newRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return newRepeatMode;
	} // end getRepeatMode()
	
	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		
		Playlist.ShuffleMode newShuffleMode = null;
		SharedPreferences sharedPreferences =
			getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String mode = sharedPreferences.getString(
				PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			newShuffleMode = 
				Playlist.ShuffleMode.valueOf(mode);
		}
		if (newShuffleMode == null) {
			if (playlist != null) {
				newShuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				newShuffleMode = audioService.getShuffleMode();
			}
			else {
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return newShuffleMode;
	} // end getPlaylistMode()
	
	/**
	 * Applies the mode to the service, the playlist and the indicator, then stores it with commit,
	 * which writes synchronously, so the next getRepeatMode already sees it. A null or empty
	 * message skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
		
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		updateRepeatIndicator(newRepeatMode);
		SharedPreferences sharedPreferences =
			getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, newRepeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	} // end setRepeatMode()
	
	/**
	 * This list is reshuffled whenever SHUFFLE is chosen, even if it already was. The service's
	 * list is shuffled only when its order then differs from this list's; when the orders match it
	 * is left alone. Choosing SEQUENTIAL only changes the mode fields here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
		
		Playlist servicePlaylist;
		
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		servicePlaylist = ((audioService == null) ? null : audioService.getPlaylist());
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || 
					(!servicePlaylist.hasSameOrder(playlist))) {
					
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newShuffleMode);
		SharedPreferences sharedPreferences =
			getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, newShuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	} // end setShuffleMode()
	
	/**
	 * Creates the adapter once, with this activity as its click and context menu listener, and
	 * afterwards only hands it the current list. The list then scrolls to the row saved by
	 * savePlaybackState, 0 if none.
	 */
	private void refreshList() {
		
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// Create and assign the list adapter.
				recyclerView.setAdapter(
					new PlaylistAdapter<AudioItem>(
						this, this, this, playlist, R.layout.audio_list_row_audio218869));
			}
			else {
				// The adapter already exists; give it the master copy.
				@SuppressWarnings("unchecked")
				PlaylistAdapter<AudioItem> audioAdapter = 
					(PlaylistAdapter<AudioItem>)recyclerView.getAdapter();
				if (audioAdapter != null) {
					audioAdapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		    int index;
			if (preferences != null) {
		        index = preferences.getInt(PREF_LIST_INDEX, 0);
		        if (layoutManager != null) {
		        	layoutManager.scrollToPosition(index);
		        }
			}
			
			// If a refresh was requested and the service is stopped, 
			// or paused on another playlist, start the first track.
			if (refreshOnStart && (playlist != null) && (audioService != null)) {
				boolean serviceIsCurrentPlaylist = 
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
					(audioService.isPaused() && !serviceIsCurrentPlaylist)) {
					
					playTrackAt(0);
				}
				// The request is cleared whether or not a track was started, so it fires at most
				// once; without a service the flag stays set for onServiceConnected.
				refreshOnStart = false;
			}
		} // end if recyclerView exists
	} // end refreshList()
	
	/**
	 * Stores the first fully visible row, or 0 when none is, together with the list's player state
	 * and current index. Nothing is written when the layout manager is missing. Called from
	 * onPause and before a refresh.
	 */
	private void savePlaybackState() {
		
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		int index;
		
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
		    preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
			    editor = preferences.edit();
			    if (editor != null) {
			    	editor.putInt(PREF_LIST_INDEX, index);
			    	if (playlist != null) {
			    		editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
			    		editor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
			    	}
			        editor.commit();
			    }
			}
		}
	} // end savePlaybackState()
	
	/**
	 * Before the options menu exists there is no item to animate, so the request is remembered and
	 * onCreateOptionsMenu shows the spinner once the refresh item is found.
	 */
	private void showRefreshMenu() {
		
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Always clears the remembered request, so a spinner hidden before the menu exists never
	 * appears later.
	 */
	private void hideRefreshMenu() {
		
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Re-finds the bar on each call because onStop clears it. The bar is enabled only while the
	 * service holds this list; its maximum is the track duration and a position of -1 reads as
	 * 0:00. A playing track restarts seekUpdater, and a new listener replaces the previous one on
	 * each call.
	 */
	private void updateSeekBar() {
		
		int duration;
		int position;
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getTitle());
					}
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
	
						@Override
						public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
							
							// Only user drags seek; progress set by the updater is ignored. A drag
							// after the service switched lists moves only the time text.
							if (fromUser && (audioService != null)) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
	
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
	
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					}); // end new OnSeekBarChangeListener()
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		} // end if seekbar exists
	} // end updateSeekBar()
	
	/**
	 * True for any non-null url that differs from lastBadUrl; with lastBadUrl null every non-null
	 * url is new, and a null url never is.
	 */
	private boolean hasNewBadUrl(String url) {
		
		boolean isNew = (url != null) && 
			!url.equals(lastBadUrl);
		
		return isNew;
	}
	
	/**
	 * Called from the fetch callbacks, possibly off the main thread, so the dialog work is posted
	 * to handler. The task and pending fields are cleared at once, so cancelling the waiting
	 * dialog finds no task to cancel.
	 */
	void showTrackInfo(final AudioItem selectedItem, 
		final TrackMetadata metadata) {
		
		trackInfoTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			handler.post(
				new Runnable() {
		
					@Override
					public void run() {
						
						String lineSeparator = System.getProperty("line.separator");

						removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
						
						// A null metadata and the shared empty instance, compared by identity,
						// both show only the item title.
						// A stream that gave no metadata is not looked up again.
						if (metadata == null) {
							trackInfoTitle = selectedItem.title;
							trackInfoShoutcast = "";
							lastBadUrl = selectedItem.url;
						}
						else if (metadata == TrackMetadata.empty()) {
							trackInfoTitle = selectedItem.title;
							trackInfoShoutcast = "";
							lastBadUrl = selectedItem.url;
						}
						else {
							// A stream title follows the item title after two line separators; for
							// item title Radio and stream title Song the dialog title is Radio, a
							// blank line, then Song.
							String streamTitle = "";
							if (metadata.getStreamTitle().length() > 0) {
								streamTitle =
									lineSeparator +
									lineSeparator +
									metadata.getStreamTitle();
							}
							trackInfoTitle = selectedItem.title + streamTitle;
							// Stream status lines: offline when online is 0, otherwise online,
							// then current and unique listeners, peak, maximum and bitrate, one
							// per line.
							trackInfoShoutcast =
								((metadata.online == 0) ? 
									getString(R.string.metadata_status_offline) :
									getString(R.string.metadata_status_online)) +
								lineSeparator +
								getString(R.string.metadata_current_listeners, 
									metadata.currentListeners, metadata.uniqueListeners) + 
									lineSeparator +
								getString(R.string.metadata_peak_listeners, 
									metadata.peakListeners) + 
								lineSeparator +
								getString(R.string.metadata_max_listeners, 
									metadata.maxListeners) + 
								lineSeparator +
								getString(R.string.metadata_bitrate, 
									metadata.bitrate);
						}
					
						// Album, artist, and year are left empty.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						
						trackInfoDescription = selectedItem.description;
						trackInfoScrollY = 0;
						
						// The flag is set before showDialog because onPrepareDialog fills the view
						// only while it is true.
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					} // end run()
				} // end Runnable
			); // end handler.post()
		} // end if
	} // end showTrackInfo()
	
	/**
	 * The group id of each entry encodes the action and the item id carries the playlist position,
	 * which onContextItemSelected reads back. Track info (group 6) is added only for an existing
	 * item, and the ringtone entry (group 1) also needs isNotGsmPhone.
	 */
	@Override
	public final void buildItemContextMenu(ContextMenu menu, int itemIndex) {

		if ((playlist == null) || (!playlist.isValidIndex(itemIndex))) {
			return;
		}
		
		AudioItem selectedItem = playlist.getItem(itemIndex);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isNotGsmPhone()) {
			menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * An item id of -1 has no playlist position and goes to super. For the ringtone kinds, a
	 * missing write-settings grant sends the user through the settings screen first; the storage
	 * permission step follows from onActivityResult.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int position = item.getItemId();
		AudioItem selectedItem;
		Intent appIntent;
		
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			if (!ringtoneEnabled) {
				break;
			}
			if (canWriteSettings()) {
				requestStoragePermissionThenSet(RC_WRITE_STORAGE_RINGTONE, position);
			}
			else {
				requestWriteSettingsThenSet(RC_WRITE_STORAGE_RINGTONE, position);
			}
			break;
		case 2:
			if (!notificationEnabled) {
				break;
			}
			if (canWriteSettings()) {
				requestStoragePermissionThenSet(RC_WRITE_STORAGE_NOTIFICATION, position);
			}
			else {
				requestWriteSettingsThenSet(RC_WRITE_STORAGE_NOTIFICATION, position);
			}
			break;
		case 3:
			if (!alarmEnabled) {
				break;
			}
			if (canWriteSettings()) {
				requestStoragePermissionThenSet(RC_WRITE_STORAGE_ALARM, position);
			}
			else {
				requestWriteSettingsThenSet(RC_WRITE_STORAGE_ALARM, position);
			}
			break;
		case 4: {
			// Share
			if (!shareEnabled) {
				break;
			}
			Intent shareIntent = null;
			if (playlist != null) {
				selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					String text = buildNowPlayingText(selectedItem);
					// An empty share text falls back to the default title.
					if (text.length() == 0) {
						text = getString(R.string.listening_to, 
							ResourceUtils.getDefaultTitle(this, shareNameIndex));
					}
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				}
				else {
					Toast.makeText(Audio218869.this, 
						getString(R.string.error_could_not_get_selected_item), 
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio218869.this, 
					getString(R.string.error_no_playlist), 
					Toast.LENGTH_LONG).show();
			}
			if (shareIntent != null) {
				startActivity(shareIntent);
			}
			break;
		}
		// Only records the item and opens the waiting dialog; the fetch itself starts in
		// onPrepareDialog.
		case 6:	// Track info
			if (playlist != null) {
				selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					selectedItem.trackType.isLiveStream();
					pendingTrackItem = selectedItem;
					showDialog(WAITING_FOR_TRACK_INFO_DIALOG);
				}
			}
			break;
		// Download entries skip items that are not downloadable or are live streams. With the
		// cache service connected it downloads directly; otherwise a DOWNLOAD intent starts the
		// service with the url and an AUTOPLAY extra.
		case 11:	// in-store, on Wi-Fi only
			if (playlist == null) {
				break;
			}
			selectedItem = playlist.getItem(position);
			if (selectedItem == null) {
				break;
			}
			if (!selectedItem.isDownloadable()) {
				break;
			}
			if (selectedItem.trackType.isLiveStream()) {
				break;
			}
			if (audioCacheService != null) {
				audioCacheService.download(
					selectedItem.url, false, true);
			}
			else {
		        appIntent = new Intent(
		        	"net.ValreDex.djremixterbaru2018.AudioCache.action.DOWNLOAD", null, 
		        	this.getApplicationContext(), AudioCacheService.class);
	        	appIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", 
	        		selectedItem.url);
	        	appIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.AUTOPLAY", true);
	        	startService(appIntent);
			}
			break;
		// Same as group 11 except that false is passed as the last download argument and as
		// AUTOPLAY.
		case 12:	// in-store, anywhere
			if (playlist == null) {
				break;
			}
			selectedItem = playlist.getItem(position);
			if (selectedItem == null) {
				break;
			}
			if (!selectedItem.isDownloadable()) {
				break;
			}
			if (selectedItem.trackType.isLiveStream()) {
				break;
			}
			if (audioCacheService != null) {
				audioCacheService.download(
					selectedItem.url, false, false);
			}
			else {
		        appIntent = new Intent(
		        	"net.ValreDex.djremixterbaru2018.AudioCache.action.DOWNLOAD", null, 
		        	this.getApplicationContext(), AudioCacheService.class);
	        	appIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", 
	        		selectedItem.url);
	        	appIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.AUTOPLAY", false);
	        	startService(appIntent);
			}
			break;
		// Needs the connected cache service; there is no intent path for cancelling.
		case 13:	// cancel in-store
			if (playlist == null) {
				break;
			}
			if (audioCacheService == null) {
				break;
			}
			selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				audioCacheService.cancelDownload(
					selectedItem.url);
			}
			break;
		case 14:	// play now
			playTrackAt(position);
			break;
		case 15:	// play
			playTrackAt(position);
			break;
		// Pause and stop act only on the row that is the current track of the list the service
		// holds; other rows are ignored.
		case 16:	// pause
			if ((audioService == null) || 
				(playlist == null) ||
				(!playlist.isSamePlaylist(audioService.getPlaylist())) ||
				(!playlist.isCurrentIndex(position))) {
				
				break;
			}
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			appIntent = new Intent(
				audioService.getPauseAction(), 
				null, 
				this, 
				audioService.getClass());
			startService(appIntent);
			break;
		case 17:	// stop
			if ((audioService == null) || 
				(playlist == null) ||
				(!playlist.isSamePlaylist(audioService.getPlaylist())) ||
				(!playlist.isCurrentIndex(position))) {
				
				break;
			}
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			appIntent = new Intent(
				audioService.getStopAction(), 
				null, 
				this, 
				audioService.getClass());
			startService(appIntent);
			break;
		// Resets the cached size of the row's url to 0; if the row is the current track of the
		// service's list it also rewinds to 0. The list redraws only when something changed, so
		// without a cache service a non-current row does nothing.
		case 18: {	// reset
			if ((audioService == null) || (playlist == null)) {
				break;
			}
			boolean needToUpdate = false;
			if ((playlist.isSamePlaylist(audioService.getPlaylist()) && 
				playlist.isCurrentIndex(position))) {
				
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				audioService.seekTo(0);
				if (audioCacheService != null) {
					audioCacheService.setSize(playlist.getUrl(position), 0);
				}
				needToUpdate = true;
			}
			else if (audioCacheService != null) {
				audioCacheService.setSize(playlist.getUrl(position), 0);
				needToUpdate = true;
			}
			if (needToUpdate) {
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
			break;
		}
		// Deletes the stored file directly when the cache service is connected, otherwise through
		// a DELETE intent.
		case 19:	// delete from store
			if (playlist == null) {
				break;
			}
			selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(selectedItem.url);
				}
				else {
			        appIntent = new Intent(
			        	"net.ValreDex.djremixterbaru2018.AudioCache.action.DELETE", null, 
			        	getApplicationContext(), AudioCacheService.class);
					appIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.FROM_URI", selectedItem.url);
					startService(appIntent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		} // end switch item.getGroupId
		
		return true;
	} // end onContextItemSelected()
	
	/**
	 * Reconciles cache entries with the playlist on a background thread, reading the activity's
	 * fields directly. Cancellation is checked before each item, and the list redraws only when an
	 * entry changed.
	 */
	final class CacheCleanupTask
	extends AsyncTask<Void, Void, Boolean> {
		
		Audio218869 activity;
		
		@Override
		protected final Boolean doInBackground(Void... params) {
			
			boolean changed = false;
			boolean autoDeleteEnabled;
			boolean autoDownloadEnabled;

			if ((activity.playlist == null) || 
				(activity.audioCacheService == null)) {
				
				return changed;
			}
			
			autoDeleteEnabled = CacheSettings.isCacheEnabled();
			autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
			// With a service, the current track is the service's item when it holds this list,
			// otherwise AudioItem.empty(); the loop compares each item against it with isSameAs.
			if (activity.audioService != null) {
				
				boolean isPlaylistCurrent =
					activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem = 
					isPlaylistCurrent ? 
						activity.audioService.getCurrentItem() : 
						AudioItem.empty();
				String uri;
				boolean isTrackCurrent;
				int count = activity.playlist.size();
				AudioItem item;
				CacheItem cacheItem;
				CacheItem.CacheState cacheState;
				
				for (int index = 0; ((index < count) && !isCancelled()); index++) {
					
					item = activity.playlist.getItem(index);
					if (item == null) {
						continue;
					}
					uri = item.url;
					isTrackCurrent = item.isSameAs(currentItem);
					if (activity.audioCacheService.contains(uri)) {
						cacheItem = activity.audioCacheService.getItem(uri);
						// The keep flag is cleared unless autoDeleteEnabled is set and the file
						// exists; with autoDeleteEnabled false it is cleared for every cached
						// entry, even when the file is present.
						if (cacheItem.cached && 
							!(autoDeleteEnabled && activity.isCachedFilePresent(uri))) {
							
							// Remove keep flag if the file is not present.
							activity.audioCacheService.setFlag(uri, false);
							changed = true;
						}
						cacheState = cacheItem.state;
						// Queued entries start downloading when autoDownloadEnabled is set and the
						// item is downloadable and not live. Otherwise an entry marked PLAYING or
						// STREAMING that is not the current track of this list is reset to
						// STOPPED.
						if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
							if (item.isDownloadable() && 
								!item.trackType.isLiveStream()) {
								
								activity.audioCacheService.download(item.url, false, false);
							}
						}
						else if (((cacheState == CacheItem.CacheState.PLAYING) || 
							(cacheState == CacheItem.CacheState.STREAMING)) && 
							(!isPlaylistCurrent || !isTrackCurrent)) {
							
							activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					} // end if cache contains url
					// The current track's state is written from the service on each pass, whether
					// or not the cache already held its url: STREAMING or PLAYING while playing,
					// PAUSED while paused.
					if (isPlaylistCurrent && isTrackCurrent) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setStatus(
									uri, CacheItem.CacheState.STREAMING);
								changed = true;
							}
							else {
								activity.audioCacheService.setStatus(
									uri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
						}
						else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setStatus(
								uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					} // end if playlist and track are current
				} // end for each item in playlist
			}
			else {
				// Without a service only the keep-flag rule runs.
				int count = activity.playlist.size();
				AudioItem item;
				String uri;
				
				for (int index = 0; ((index < count) && !isCancelled()); index++) {
					
					item = activity.playlist.getItem(index);
					if (item == null) {
						continue;
					}
					uri = item.url;
					if (activity.audioCacheService.contains(uri) && 
						activity.audioCacheService.getItem(uri).cached && 
						!(autoDeleteEnabled && activity.isCachedFilePresent(uri))) {
						
						// Remove keep flag if the file is not present.
						activity.audioCacheService.setFlag(uri, false);
						changed = true;
					}
				} // end for each item in playlist
			}
			return (changed);
		} // end doInBackground()

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Boolean result) {
			
			// A run cancelled by onStop does not touch the list.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter a = activity.recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
		}
		
	} // end class CacheCleanupTask
	
	/**
	 * Makes target agree with the service. When the service's list does not match the playlist
	 * field and is a different playlist, target is left unchanged and not handed over. Otherwise
	 * target's index may move to the service's track, its player state is copied, and the service
	 * receives target.
	 */
	private void syncPlaylist(Playlist target) {
		
		if ((audioService != null) && (target != null)) {
			
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				if (!servicePlaylist.matches(playlist)) {
					
					if (!servicePlaylist.isSamePlaylist(target)) {
						return;
					}
					// The service's index is used only if target holds the track the service is
					// playing at that index. Otherwise target is searched for the item, then for
					// its url. A result of -1 leaves target's index unchanged.
					int newIndex = servicePlaylist.getCurrentIndex();
					if ((newIndex == -1) || !AudioItem.areSame(
						target.getItem(newIndex), audioService.getCurrentItem())) {
						
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							newIndex = target.indexOf(audioItem);
							if (newIndex == -1) {
								newIndex = target.indexOf(audioItem.url);
							}
						}
						else {
							newIndex = -1;
						}
					}
					if (target.isValidIndex(newIndex)) {
						target.setCurrentIndex(newIndex);
					}
				}
				target.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(target);
			audioService.startIndex = 0;
		}
	} // end syncPlaylist()
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		
		return false;
	}
	
	/**
	 * Transport buttons send intents to the service. Play hands it this list and the current
	 * index, or 0 with no list. Previous and next go to the service only while it holds this list;
	 * otherwise they move this list's cursor locally and redraw.
	 */
	@Override
	public void onClick(View v) {
		
		int id;
		Intent appIntent;
		
		if (v != null) {
			
			id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					appIntent = new Intent(
						audioService.getPlayAction(), 
						null, 
						this, 
						audioService.getClass());
					appIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.TRACK_INDEX", 
						(playlist == null) ? 0 : playlist.getCurrentIndex());
					appIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.PLAYER_TYPE", 0);
					startService(appIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					appIntent = new Intent(
						audioService.getPauseAction(), 
						null, 
						this, 
						audioService.getClass());
					startService(appIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					appIntent = new Intent(
						audioService.getStopAction(), 
						null, 
						this, 
						audioService.getClass());
					startService(appIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					appIntent = new Intent(
						audioService.getPreviousAction(), 
						null, 
						this, 
						audioService.getClass());
					startService(appIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio218869.this, 
							getString(R.string.error_no_playlist), 
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					appIntent = new Intent(
						audioService.getNextAction(), 
						null, 
						this, 
						audioService.getClass());
					startService(appIntent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio218869.this, 
							getString(R.string.error_no_playlist), 
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, judged from the stored value.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
				// toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				} // end switch
			}
		}
	}
	
	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	public void onBackPressed() {

        super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		ViewStub musicControlsView;
		// Set when the saved state shows an unfinished track info fetch or dialog; it makes the
		// playlist load pass 0 instead of a day as its age limit.
		boolean getTrackInfoWhenReady = false;

		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio218869_activity_title);
        
		// The music controls are inflated from a stub; with View.NO_ID the inflated root keeps the
		// id given in its own layout.
		musicControlsView = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsView != null) {
			musicControlsView.setLayoutResource(R.layout.music_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			if (musicControlsView.inflate() == null) {
				musicControlsView.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
        
		// Allocate the list of container elements.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler: it is used without null checks here and
		// throughout.
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		if (shareNameIndex == -1) {
			shareNameIndex = ResourceUtils.getAccentColor(this);
		}
		
	    if (savedInstanceState != null) {
	        showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
	        lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_URL);
	        pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
	        // A restored pending item and a dialog that was showing both count as unfinished track
	        // info.
	        getTrackInfoWhenReady = (pendingTrackItem != null) ? true : showingTrackInfo;
	        trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
	        trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
	        trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
	        trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
	        trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
	        trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESC);
	        trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
	        
	        statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
	        if (statusText != null) {
	        	setTrackTitleText(statusText);
	        }
	        
	        startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
	        needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
	        playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
	    }
	    
	    // No first-track start is pending on a fresh create.
	    refreshOnStart = false;
	    
	    // When the manager is not already loading or expanding, an expandable playlist is
	    // requested from it and a non-expandable one is built here from the resource arrays and
	    // drawn at once. Otherwise this screen waits for the receiver's result, restoring only the
	    // flags and the spinner.
	    if (!Audio218869_PlaylistManager.isLoadingOrExpanding(this)) {
	    	
		    playlistExpandable = 
		    	Playlist.isExpandable(this, 
		    		R.array.Audio218869_track_types, 
		    		R.array.Audio218869_track_files);
		    if (playlistExpandable) {
		    	// Expandable lists keep the refresh item in the menu; with track info unfinished
		    	// the age limit passed is 0 rather than a day.
		    	needRefreshAction = true;
		    	// Reload a cached playlist only if it is less than a day old.
		    	loadPlaylist((showingTrackInfo || getTrackInfoWhenReady) ? 0 : 
		    		Audio218869_PlaylistManager.MILLISECS_PER_DAY);
		    }
		    else {
		    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		    	builder.id = "Audio218869/playlist_689851_606214_218869";
		    	builder = builder.withResources(this, 
		    		R.array.Audio218869_track_files, 
		    		R.array.Audio218869_track_titles, 
		    		R.array.Audio218869_track_descriptions, 
		    		R.array.Audio218869_track_types);
		    	builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		    	builder.shuffleMode = getPlaylistMode();
		    	builder.repeatMode = getRepeatMode();
		    	builder.ownerClassName = getClass().getName();
		    	playlist = builder.build();
			    
		    	refreshList();
		    }
	    }
	    else {
	    	if (savedInstanceState == null) {
	    		// Only a fresh start recomputes the flags; after recreation the saved values are
	    		// kept.
	    		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
		    		R.array.Audio218869_track_types, 
		    		R.array.Audio218869_track_files);
	    	}
	    	if (Audio218869_PlaylistManager.isExpanding(this)) {
	    		showRefreshMenu();
	    	}
	    }
	    
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad view.
        AdManager.loadBanner(this, 
        	(LinearLayout)findViewById(R.id.contentAdLayout));
		
        Display display = 
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
		// Default tint until the toolbar swatch arrives.
		applyColorTheme(-1);
	} // end onCreate()

	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		
		switch (id) {
		case TRACK_INFO_DIALOG:
			// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its children; OK and cancel both clear showingTrackInfo so the dialog is not
			// reopened after recreation.
			trackInfoView = LayoutInflater.from(Audio218869.this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					} // end DialogInterface.OnClickListener
				)
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					} // end DialogInterface.OnCancelListener
				)
				.create();
			break;
		case WAITING_FOR_TRACK_INFO_DIALOG:
			// Cancelling the waiting dialog cancels a running fetch and discards the dialog;
			// without a task the pending item is kept.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
		
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
						}
					}
				}); // end new OnCancelListener
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	} // end onCreateDialog()
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		// Runs before every show, so the dialog reflects the current fields each time.
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View headingView;
		View lineView;
		
		switch (id) {
        case TRACK_INFO_DIALOG:
            // Nothing is filled when the dialog is not meant to be showing or the view is missing.
            if (!showingTrackInfo || (trackInfoView == null)) {
	        	break;
	        }
        	textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        	if (textView != null) {
        		if ((trackInfoTitle != null) && 
                	(trackInfoTitle.length() > 0)) {
                	textView.setText(trackInfoTitle);
        		}
        		else {
        			textView.setText(getString(R.string.track_has_no_title));
        		}
        	}
        	
            // Each section below, artist, album, year, stream status and description, shows
            // heading, rule and text only when its text is non-empty and hides all three
            // otherwise. showTrackInfo always sets artist, album and year empty, so those sections
            // stay hidden in dialogs it opens.
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
        	textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        	if ((trackInfoArtist != null) && 
        		(trackInfoArtist.length() > 0)) {
            	if (headingView != null) {
	                headingView.setVisibility(View.VISIBLE);
            	}
            	if (lineView != null) {
	                lineView.setVisibility(View.VISIBLE);
            	}
	        	if (textView != null) {
	            	textView.setText(trackInfoArtist);
	                textView.setVisibility(View.VISIBLE);
	        	}
        	}
        	else {
            	if (headingView != null) {
	                headingView.setVisibility(View.GONE);
            	}
            	if (lineView != null) {
	                lineView.setVisibility(View.GONE);
            	}
            	if (textView != null) {
	                textView.setVisibility(View.GONE);
            	}
        	}
            
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
        	textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        	if ((trackInfoAlbum != null) && 
        		(trackInfoAlbum.length() > 0)) {
            	if (headingView != null) {
	                headingView.setVisibility(View.VISIBLE);
            	}
            	if (lineView != null) {
	                lineView.setVisibility(View.VISIBLE);
            	}
	        	if (textView != null) {
	            	textView.setText(trackInfoAlbum);
	                textView.setVisibility(View.VISIBLE);
	        	}
        	}
        	else {
            	if (headingView != null) {
	                headingView.setVisibility(View.GONE);
            	}
            	if (lineView != null) {
	                lineView.setVisibility(View.GONE);
            	}
            	if (textView != null) {
	                textView.setVisibility(View.GONE);
            	}
        	}
            
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
        	textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        	if ((trackInfoYear != null) && 
        		(trackInfoYear.length() > 0)) {
            	if (headingView != null) {
	                headingView.setVisibility(View.VISIBLE);
            	}
            	if (lineView != null) {
	                lineView.setVisibility(View.VISIBLE);
            	}
	        	if (textView != null) {
	            	textView.setText(trackInfoYear);
	                textView.setVisibility(View.VISIBLE);
	        	}
        	}
        	else {
            	if (headingView != null) {
	                headingView.setVisibility(View.GONE);
            	}
            	if (lineView != null) {
	                lineView.setVisibility(View.GONE);
            	}
            	if (textView != null) {
	                textView.setVisibility(View.GONE);
            	}
        	}
        	
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        	textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        	if ((trackInfoShoutcast != null) && 
        		(trackInfoShoutcast.length() > 0)) {
            	if (headingView != null) {
	                headingView.setVisibility(View.VISIBLE);
            	}
            	if (lineView != null) {
	                lineView.setVisibility(View.VISIBLE);
            	}
	        	if (textView != null) {
	            	textView.setText(trackInfoShoutcast);
	                textView.setVisibility(View.VISIBLE);
	        	}
        	}
        	else {
            	if (headingView != null) {
	                headingView.setVisibility(View.GONE);
            	}
            	if (lineView != null) {
	                lineView.setVisibility(View.GONE);
            	}
            	if (textView != null) {
	                textView.setVisibility(View.GONE);
            	}
        	}
            
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
        	textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        	if ((trackInfoDescription != null) && 
        		(trackInfoDescription.length() > 0)) {
            	if (headingView != null) {
	                headingView.setVisibility(View.VISIBLE);
            	}
            	if (lineView != null) {
	                lineView.setVisibility(View.VISIBLE);
            	}
	        	if (textView != null) {
	            	textView.setText(trackInfoDescription);
	                textView.setVisibility(View.VISIBLE);
	            	// The scroll restore is posted so it runs after the new text is laid out, when
	            	// the scroll view has content to move.
	            	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	            	if (scrollView != null) {
				        scrollView.post(new Runnable() { 
				                @Override
				                public void run() { 
				            		scrollView.scrollTo(0, trackInfoScrollY);
				                } 
				        });
	            	}
	        	}
        	}
        	else {
            	if (headingView != null) {
	                headingView.setVisibility(View.GONE);
            	}
            	if (lineView != null) {
	                lineView.setVisibility(View.GONE);
            	}
            	if (textView != null) {
	                textView.setVisibility(View.GONE);
            	}
        	}
        	break;
        case WAITING_FOR_TRACK_INFO_DIALOG: {
        	// The fetch starts here, when the waiting dialog is prepared. With no pending item, as
        	// after a cancel, the dialog is removed in a posted Runnable rather than during its
        	// own preparation.
        	final AudioItem requestedItem = pendingTrackItem;
        	if (requestedItem == null) {
        		if (handler != null) {
        			handler.post(
        				new Runnable() {
        					@Override
        					public void run() {
        						removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
        					}
        				}
        			); // end handler.post()
        		}
        		break;
        	}
        	if (requestedItem.trackType.isLiveStream()) {
        		// A live stream is queried only when its url differs from lastBadUrl. Otherwise
        		// the dialog shows the item with TrackMetadata.empty().
        		if (hasNewBadUrl(requestedItem.url)) {
                	// A live stream with a new url is queried with TrackInfoLoader; success shows
                	// the result, and a load error removes the waiting dialog and shows a toast,
                	// both through the handler.
                	pendingTrackItem = requestedItem;
    				TrackInfoLoader.ExpandCallback callback = 
    					new TrackInfoLoader.ExpandCallback() {
    					
    					@Override
    					public void onExpanded( 
    						final TrackMetadata metadata) {
    						
    						pendingTrackItem = null;
    						trackInfoTask = null;
    						showTrackInfo(requestedItem, metadata);
        	    		}
    					
    					@Override
    					public void onLoadError(String url, int status) {
    						
    						pendingTrackItem = null;
    						trackInfoTask = null;
    						
    	    				if (handler != null) {
    	    					handler.post(
    	    						new Runnable() {
    	    		
    	    							@Override
    	    							public void run() {
    	    								removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
    	    								Toast.makeText(Audio218869.this, 
    	    									requestedItem.title + ": " + 
    	    									getString(R.string.error_could_not_get_track_info), 
    	    									Toast.LENGTH_LONG).show();
    	    							}
    	    						}
    	    					); // end handler.post()
    	    				} // end if
    					}
    				}; // end TrackInfoTaskCallback
    				TrackInfoLoader loader = new TrackInfoLoader(callback);
    				trackInfoTask = loader;
    				loader.execute(requestedItem.url);
        		}
        		else {
        			showTrackInfo(requestedItem, TrackMetadata.empty());
        		}
        	}
        	else {
            	// Other items: an asset is read through its file descriptor with AssetInfoTask,
            	// anything else is fetched from its url with HttpInfoTask; both report to one
            	// callback for this item.
            	pendingTrackItem = requestedItem;
                TrackInfoListener callback = new Audio218869$17(this, requestedItem);
        		if (requestedItem.isAsset()) {
                	AssetInfoTask assetTask = new AssetInfoTask(callback);
                	trackInfoTask = assetTask;
            		try {
                        String assetPath = requestedItem.url;
            			String folder = (playlist != null) ? playlist.folder : "Audio218869";
            			// Assets may sit under the playlist folder: with folder "audio" and url
            			// "a.mp3" the path is "audio/a.mp3". A null or empty folder uses the url
            			// as it is. A request restored before the playlist loads uses this screen's
            			// own folder.
            			if ((folder != null) && !"".equals(folder)) {
            				assetPath = folder + "/" + assetPath;
            			}
        	            // openFd throws IOException when the asset is missing or cannot be opened
        	            // as a descriptor; the catch then clears the fetch and shows the error
        	            // toast.
        	            AssetFileDescriptor afd = getAssets().openFd(assetPath);
        	            assetTask.execute(afd);
            		} catch (IOException e) {
            			e.printStackTrace();
        	            trackInfoTask = null;
        	            pendingTrackItem = null;
        				if (handler != null) {
        					handler.post(
        						new Runnable() {
        		
        							@Override
        							public void run() {
        								removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
        								Toast.makeText(Audio218869.this, 
        									requestedItem.title + ": " + 
        									getString(R.string.error_could_not_get_track_info), 
        									Toast.LENGTH_LONG).show();
        							}
        						}
        					); // end handler.post()
        				} // end if
            		}
        		}
        		else {
            		HttpInfoTask httpTask = new HttpInfoTask(callback);
            		trackInfoTask = httpTask;
            		httpTask.execute(requestedItem.url);
        		}
        	}
        	break;
        }
        default:
        	break;
		} // end switch id
	} // end onPrepareDialog()
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	    // Cancels an unfinished fetch, then drops the pending item and the service reference.
	    if (trackInfoTask != null) {
	        trackInfoTask.cancel(true);
	        trackInfoTask = null;
	    }
	    pendingTrackItem = null;
	    audioService = null;
	}

	@Override
	protected void onPause() {

		super.onPause();
		
		// Saves the scroll row and playback position each time the screen leaves the foreground.
		savePlaybackState();
		
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		
        // Only expandable playlists are refreshed on return: an EXPANDED status expands again and
        // SAVED reloads; other statuses change nothing.
        if (playlistExpandable) {
        	AdManager.resume();
	        PlaylistStatus status = 
		        Audio218869_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// The same one-day limit that onCreate uses.
				loadPlaylist(Audio218869_PlaylistManager.MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
	    
	    // The pending item is written only when set, so a restore reads null otherwise.
	    if (pendingTrackItem != null) {
	        outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
	    }
	    outState.putString(STATE_LAST_BAD_URL, lastBadUrl);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
		        trackInfoScrollY = scrollView.getScrollY();
		        outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
		    }
		}
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESC, trackInfoDescription);
		
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        
        outState.putString(STATE_STATUS_TEXT, statusText);
	} // end onSaveInstanceState()

	@Override
	protected void onStart() {
		
		super.onStart();
		
	    playerType = PodcastPreferences.getPlayerType(this);
	    
		// Binds both services once per start and registers the three receivers, each only while
		// its field is null; onStop undoes each step and clears the fields so the next start
		// repeats them.
		if (!serviceBound && !serviceBindRequested) {
        	serviceBindRequested = true;
			Intent appIntent = new Intent(
					"net.ValreDex.djremixterbaru2018.audio.action.START", 
					null, 
					this, 
					AudioService.class);
				appIntent.putExtra("net.ValreDex.djremixterbaru2018.extra.PLAYER_TYPE", 0);
				bindService(appIntent, audioServiceConnection, 
					Context.BIND_AUTO_CREATE);
				// cacheBound holds the bindService result, true when binding started, which onStop
				// uses to decide whether to unbind.
				cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		IntentFilter filter;
		if (audioServiceReceiver == null) {
			filter =
				new IntentFilter("net.ValreDex.djremixterbaru2018.broadcast.STATE_CHANGED");
			filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.POSITION_CHANGED");
			filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.TRACK_CHANGED");
			filter.addAction("net.ValreDex.djremixterbaru2018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			filter =
				new IntentFilter("net.ValreDex.djremixterbaru2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.ValreDex.djremixterbaru2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			filter =
				new IntentFilter("net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.ValreDex.djremixterbaru2018.Audio218869.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Refreshes the controls now; if the service is not connected yet the bar stays disabled
		// until onServiceConnected calls this again.
		updateSeekBar();
	} // end onStart()

	@Override
	protected void onStop() {

		super.onStop();
		
		// Save the playlist unless it is being saved or expanded.
		if (playlistExpandable && !Audio218869_PlaylistManager.isSavingOrExpanding(this)) {
	        savePlaylist();
		}
		
		// The cleanup task is cancelled before the cache connection is dropped; it checks
		// cancellation between items.
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}
		// A requested connection is unbound whether or not it has connected yet, and both flags are
		// reset so the next start binds again.
		if (serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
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

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		// Hides the spinner and forgets any pending spinner request.
		hideRefreshMenu();
	} // end onStop()
	
	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean isParentReachable() {

        return parentHelper.isReachable(this, "material");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is captured only when it stays in the menu, and a spinner requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshMenu();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	} // end onCreateOptionsMenu()
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
        MenuItem item;
        int itemId;
       
		// Check marks are set from the stored modes each time the menu is prepared, so they follow
		// changes made with the indicator buttons.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				itemId = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? 
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	} // end onPrepareOptionsMenu()

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
	    boolean handled = false;
		String message;
		AudioItem audioItem;
		Intent appIntent;
		
	    switch (item.getItemId()) {
	    case R.id.share:

    		// Share text prefers the service's current track whenever it has one, from any list;
    		// an empty title or the no-track text leaves only the shareable url, if any. With no
    		// service track the current playlist item is used through buildNowPlayingText, and an
    		// empty result falls back to the default title.
    		message = "";
    		if ((audioService != null) &&
    			audioService.hasTrack()) {
    			
    			message = audioService.getTitle();
    			if ((message == null) || 
    				(message.length() <= 0) || 
    				message.equals(getString(R.string.no_track))) {
    				
    				message = "";
    			}
		    	else {
		    		message = getString(R.string.listening_to, message);
		    	}
    			audioItem = audioService.getCurrentItem();
    			if ((audioItem != null) && audioItem.isShareableUrl()) {
    				if (message.length() > 0) {
    					message += " ";
    				}
    				message += audioItem.url;
    			}
    		}
    		else if ((playlist != null) && 
    			(playlist.getCurrentIndex() != -1)) {
    			 
    			message = buildNowPlayingText(playlist.getCurrentItem());
    		}
    		if (message.length() == 0) {
		    	message = getString(R.string.listening_to, 
		    		ResourceUtils.getDefaultTitle(this, shareNameIndex));
    		}
	    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(
	            Intent.EXTRA_TEXT, 
	            message);
	        startActivity(shareIntent);
	    	handled = true;
	        break;
	    case R.id.stop:
			if (audioService != null) {
				appIntent = new Intent(
					audioService.getStopAction(), 
					null, 
					this, 
					audioService.getClass());
				startService(appIntent);
			}
	    	handled = true;
	        break;
	    // The shuffle entries leave handled false, so super.onOptionsItemSelected also receives
	    // them.
	    case R.id.shuffle_mode_on:
	    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        break;
	    case R.id.shuffle_mode_off:
	    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        break;
	    case R.id.repeat_mode_off:
	    	// Repeat entries act only when a playlist exists; otherwise the item goes on to super.
	    	if (playlist != null) {
		    	setRepeatMode(Playlist.RepeatMode.OFF, null);
		    	handled = true;
	    	}
	        break;
	    case R.id.repeat_mode_single:
	    	if (playlist != null) {
		    	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    	handled = true;
	    	}
	        break;
	    case R.id.repeat_mode_all:
	    	if (playlist != null) {
		    	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    	handled = true;
	    	}
	        break;
	    case R.id.goto_current_track:
	    	// Always answers with the no-current-track toast.
	    	Toast.makeText(Audio218869.this, 
	    		getString(R.string.no_current_track), 
	    		Toast.LENGTH_LONG).show();
	    	handled = true;
	        break;
	    case R.id.refresh:
	    	// The scroll row is saved first so refreshList can restore it once the expanded list
	    	// arrives.
	    	savePlaybackState();
	    	expandPlaylist();
	    	handled = true;
	    	break;
	    default:
	    	break;
	    }
	    
        return handled ? handled : super.onOptionsItemSelected(item);
	} // end onOptionsItemSelected()
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int newThemeColor) {
		
		// A colorPrimary of -1 leaves the controls' background as it is; the theme color is
		// applied either way, with -1 meaning the default in applyColorTheme.
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(newThemeColor);
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {

		// The activity is about to go into the background after the user
		// has explicitly decided to leave it.
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		
		// Marks a configuration change that retains state; the next onPause clears the mark.
		retainingConfig = true;
		
	    return super.onRetainCustomNonConfigurationInstance();
	}
    
	@Override
	protected String getActivityTitleForAnalytics() {
	
		return getString(R.string.Audio218869_activity_title);
	}
	
} // end class Audio218869
