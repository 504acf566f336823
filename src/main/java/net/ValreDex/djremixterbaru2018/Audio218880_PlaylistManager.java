package net.ValreDex.djremixterbaru2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Saves/loads playlists.
 * Expands them if used to construct a Playlist from raw 
 * resources (using PlaylistExpander)
 */
public class Audio218880_PlaylistManager extends IntentService
{
	// -------------------- Intent Action strings
	private static final String ACTION_LOAD =
		"net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND =
		"net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE =
		"net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL =
		"net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.action.CANCEL";
	
	// -------------------- Intent Extras (keys) that carry params
	// IN: filename to load/save.
	private static final String EXTRA_FILENAME =
		"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILENAME";
	
	// OUT: ID of the playlist a broadcast refers to
	private static final String EXTRA_PLAYLIST_ID =
		"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.PLAYLIST_ID";
	
	// IN: expire loaded playlists that are older than this time.
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Name of the SharedPreferences file that holds the current status.
	private static final String STATUS_PREFS_FILENAME =
		"net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager";

	// Key of the status value in STATUS_PREFS_FILENAME.
	private static final String PREF_STATUS = "STATUS";

	// OUT: current status, sent along with broadcasts.
	private static final String EXTRA_STATUS =
		"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.STATUS";
	
	// IN: ids of the string-array resources passed along to PlaylistExpander.
	private static final String EXTRA_FILES_RES_ID =
		"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
		"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"net.ValreDex.djremixterbaru2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// -------------------- Broadcasts that we fire off
	
	// An operation failed or was cancelled
	private static final String BROADCAST_ERROR =
		"net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.broadcast.ERROR";
	
	// Loaded file
	public static final String BROADCAST_PLAYLIST_LOADED =
		"net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	// Expanded arrays into playlist object
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Saved playlist to file
	private static final String BROADCAST_PLAYLIST_SAVED =
		"net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"net.ValreDex.djremixterbaru2018.Audio218880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// The cached playlist
	private static Playlist currentPlaylist;
	
	// For serializing/deserializing and expanding playlists.
	// Volatile because they are also read from the main thread to cancel.
	private volatile Playlist.PlaylistStorage playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by ACTION_CANCEL in onStartCommand on the main thread and never cleared here, so it
	 * stays true for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the value persisted under PREF_STATUS; change it only through setStatus so
	 * the two stay in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * IntentService needs a public no-argument constructor so the system can create it; the name
	 * passed up only labels the worker thread.
	 */
	public Audio218880_PlaylistManager()
	{
		super("Audio218880_PlaylistManager");
	}
	
	// Returns null if no playlist has been loaded or expanded yet.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// Load a Playlist from the given file, updating the stored status.
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;
		
		// A new store replaces the field on every load, so onStartCommand and onDestroy always
		// cancel whichever store is current.
		playlistStore = new Playlist.PlaylistStorage();

		if ( playlistStore != null )
		{
			try
			{
				// Taken before reading so time spent on the file does not add to the playlist's
				// age.
				long nowMillis = System.currentTimeMillis();

				// Read the stored playlist from file.
				playlistStore.load(
					this, filename );

				// Cancelled or not working...then don't return anything valid.
				if ( playlistStore.isCancelled()
					|| playlistStore.hasFailed() )
				{
					// onHandleIntent reports a cancel itself, and a failure without an exception
					// goes out as PLAYLIST_NOT_LOADED with status ERROR_LOADING.
					if ( playlistStore.hasFailed() )
						setStatus( PlaylistStatus.ERROR_LOADING );
					return null;
				}

				// A negative age means the save time lies in the future; the check below rejects
				// that as STALE too.
				long ageMillis = nowMillis - playlistStore.savedAtMillis;

				// A maxAgeMillis of zero or less accepts any age
				if ( maxAgeMillis > 0 && ( ageMillis < 0 || ageMillis > maxAgeMillis ) )
				{
					// Too old
					setStatus( PlaylistStatus.STALE );
					return null;
				}
				else
				{
					playlist = playlistStore.toPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
				}
			}
			// No saved playlist yet
			catch ( FileNotFoundException fileEx )
			{
				// Must stay ahead of the IOException catch, since FileNotFoundException is a
				// subclass and would otherwise be unreachable.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			// Couldn't read the data
			catch ( IOException ioEx )
			{
				ioEx.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		// Non-null only if the file was read and passed the age check.
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so components outside this service can query it;
	 * UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus( android.content.ContextWrapper contextWrapper )
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		
		// Can't use this in a static context
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			STATUS_PREFS_FILENAME, android.content.Context.MODE_PRIVATE );

		if ( sharedPreferences != null
			&& sharedPreferences.contains( PREF_STATUS ) )
		{
			// Expects an enum name as written by setStatus.
			retVal = PlaylistStatus.valueOf( sharedPreferences.getString
				( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return retVal;
	}

	/**
	 * Receivers must treat filename and playlistId as optional, since each is added only when
	 * non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		// Broadcast an error
		Intent successIntent = new Intent();
		successIntent.setAction( BROADCAST_ERROR );
		successIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Callers set status before calling, so the broadcast carries the reason for the failure.
		successIntent.putExtra( EXTRA_STATUS, status.name() );

		if ( filename != null )
		{
			successIntent.putExtra( EXTRA_FILENAME, filename );
		}

		if ( playlistId != null )
		{
			successIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}

		sendBroadcast( successIntent );
	}
	
	// Sets the playlist that a later save writes.
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	// Write the given Playlist to the given file, updating the stored status,
	// and broadcast the result.
	private void savePlaylist( Playlist playlist, String filename )
	{
		// Arguments must be non-null
		// for a save operation to take place.
		// Otherwise signify an error.
		if ( playlist == null
			|| filename == null
			|| "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		setStatus( PlaylistStatus.SAVING );

		playlistStore = new Playlist.PlaylistStorage( playlist );

		if ( playlistStore == null )
		{
			return;
		}

		try
		{
			playlistStore.save( this, filename );

			// Written successfully
			setStatus( PlaylistStatus.SAVED );

			// Broadcast that we've saved the playlist.
			Intent successIntent = new Intent();
			successIntent.setAction( BROADCAST_PLAYLIST_SAVED );

			// This is not directed in any special way,
			// we just broadcast it to any service that wants to listen.
			successIntent.addCategory( Intent.CATEGORY_DEFAULT );

			// The filename identifies the saved playlist
			successIntent.putExtra( EXTRA_FILENAME, filename );

			sendBroadcast( successIntent );
		}
		// Couldn't write the data
		catch ( IOException ioEx )
		{
			ioEx.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Every status change goes through here to keep the field and the persisted copy matched.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		// Sets the member variable status and persists it
		// in shared preferences.
		status = newStatus;

		SharedPreferences sharedPreferences = getSharedPreferences
			( STATUS_PREFS_FILENAME, android.content.Context.MODE_PRIVATE );

		if ( sharedPreferences != null )
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if ( editor != null )
			{
				editor.putString( PREF_STATUS, newStatus.name() );
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}
	
	// Status checks based on the persisted status.
	static boolean isExpanding( android.content.ContextWrapper contextWrapper )
	{
		return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading and as saving, since an expand can be followed by a save.
	 */
	static boolean isLoading( android.content.ContextWrapper contextWrapper )
	{
		PlaylistStatus currentStatus = readStatus( contextWrapper );
		
		return currentStatus == PlaylistStatus.LOADING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving( android.content.ContextWrapper contextWrapper )
	{
		PlaylistStatus currentStatus = readStatus( contextWrapper );
		
		return currentStatus == PlaylistStatus.SAVING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	// Cancel any load or expand still running; a save is left to finish.
	@Override
	public void onDestroy()
	{
		if ( status != PlaylistStatus.SAVING
			&& playlistStore != null
			&& ( playlistStore.isLoading()
				|| playlistStore.isSaving() ) )
		{
			playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}

		if ( expander != null
			&& ( expander.isPending()
				|| expander.isRunning() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		// onHandleIntent runs on one worker thread, one intent at a time, so loads, expands and
		// saves never overlap.
		if ( intent != null )
		{
			final String action = intent.getAction();

			// Load the given filename.
			if ( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );

				String filename = intent.getStringExtra( EXTRA_FILENAME );

				// Defaults to one day: 60 * 60 * 24 * 1000 = 86,400,000 ms; a copy saved
				// 90,000,000 ms ago is then STALE.
				long maxAgeMillis = intent.getLongExtra
					( EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000 );

				// We've been asked to load something up,
				// but not supplied with a filename.
				if ( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );

					broadcastError( filename, null );
					return;
				}

				Playlist newPlaylist = loadPlaylist( filename, maxAgeMillis );

				// Report cancellation if we or a running operation were cancelled
				if ( cancelled
					|| ( playlistStore != null && playlistStore.isCancelled() )
					|| ( expander != null && expander.isCancelled() ) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				}
				else if ( newPlaylist == null )
				{
					// Broadcast that we really didn't load the playlist
					Intent failureIntent = new Intent();
					failureIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					failureIntent.addCategory( Intent.CATEGORY_DEFAULT );

					// Tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
					// store failed without an exception.
					failureIntent.putExtra( EXTRA_STATUS, status.name() );
					failureIntent.putExtra( EXTRA_FILENAME, filename );

					sendBroadcast( failureIntent );
				}
				else
				{
					if ( newPlaylist != null )
					{
						// Broadcast that we've loaded the playlist,
						// so that the activity can act on it.
						Intent successIntent = new Intent();
						successIntent.setAction( BROADCAST_PLAYLIST_LOADED );

						// This is not directed in any special way,
						// we just broadcast it to any service that wants to listen.
						successIntent.addCategory( Intent.CATEGORY_DEFAULT );

						// Cache it
						currentPlaylist = newPlaylist;
						successIntent.putExtra( EXTRA_FILENAME, filename );

						// Sent after currentPlaylist is set, so a receiver calling
						// getCurrentPlaylist gets the loaded playlist.
						sendBroadcast( successIntent );
					}
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				
				// Keep the existing playlist id
				Playlist playlist = currentPlaylist;

				// Nothing to expand
				if ( playlist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}

				// Kept apart from the expander's result so error broadcasts can still name the
				// playlist being expanded.
				String playlistId = playlist.id;
				
				Resources res = null;

				// Resource ids that point to
				// raw-data playlist representation
				int playlistFilesArrayId = 0;
				int playlistTitlesArrayId = 0;
				int playlistDescriptionsArrayId = 0;
				int playlistTrackTypesArrayId = 0;
				
				String[] filesArray = null;
				String[] titlesArray = null;
				String[] descriptionsArray = null;
				String[] trackTypesArray = null;
				
				// New playlist built by the expander
				Playlist newPlaylist = null;

				// The caller supplies the string-array resources to expand.
				playlistFilesArrayId = intent.getIntExtra
					( EXTRA_FILES_RES_ID, 0 );
				
				playlistTitlesArrayId = intent.getIntExtra
					( EXTRA_TITLES_RES_ID, 0 );
				
				playlistDescriptionsArrayId = intent.getIntExtra
					( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				
				playlistTrackTypesArrayId = intent.getIntExtra
					( EXTRA_TRACK_TYPES_RES_ID, 0 );

				String filename = intent.getStringExtra( EXTRA_FILENAME );

				boolean save = !"".equals( filename );
				// Saving after expanding is off unless EXTRA_SAVE_AFTER_EXPANDING is true and the
				// filename is not the empty string.
				boolean saveAfterExpanding = save
					&& intent.getBooleanExtra
						( EXTRA_SAVE_AFTER_EXPANDING, false );

				// Cancelled before starting
				if ( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlist.id );
					return;
				}
				else if ( playlist != null )
				{
					res = this.getResources();

					// No resources, nothing to expand
					if ( res == null )
					{
						newPlaylist = null;
					}
					else
					{
						expander =
							new Playlist.PlaylistExpander
							(
								playlist.id,
								playlist.title
							);

						if ( expander == null )
						{
							newPlaylist = null;
						}
						else
						{
							// All four resource-id extras must be set; the default id 0 makes
							// getStringArray throw Resources.NotFoundException.
							filesArray = res.getStringArray( playlistFilesArrayId );
							titlesArray = res.getStringArray( playlistTitlesArrayId );
							descriptionsArray = res.getStringArray( playlistDescriptionsArrayId );
							trackTypesArray = res.getStringArray( playlistTrackTypesArrayId );
							// Fields not taken from the resource arrays are copied from the
							// current playlist.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.genre = playlist.genre;
							expander.artwork = playlist.artwork;

							// Possibly null if there's an error
							newPlaylist =
								expander
									.addTracks( filesArray, titlesArray, descriptionsArray, trackTypesArray )
									.build();
						}
					}
				}

				// The expander was cancelled
				if ( expander != null && expander.isCancelled() )
				{
					// Cancellation is checked first, so a cancelled expand is never reported as
					// ERROR_EXPANDING.
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				}
				else
				{
					if ( newPlaylist == null )
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
					else
					{
						setStatus( PlaylistStatus.EXPANDED );
						
						// Broadcast the expanded playlist
						if ( newPlaylist != null )
						{
							// Broadcast that we've expanded the playlist,
							// so that the activity can act on it.
							Intent successIntent = new Intent();
							successIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );

							// This is not directed in any special way,
							// we just broadcast it to any service that wants to listen.
							successIntent.addCategory( Intent.CATEGORY_DEFAULT );

							// Cache it
							currentPlaylist = newPlaylist;
							successIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );

							// Sent after currentPlaylist is set, so receivers see the expanded
							// playlist.
							sendBroadcast( successIntent );
						}
						
						if ( saveAfterExpanding )
						{
							// Runs after the EXPANDED broadcast, so receivers hear of the
							// expansion before the file is written; SAVED or ERROR follows.
							savePlaylist( newPlaylist, filename );
						}
					}
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );

				// Save the current playlist, if any.
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// With nothing loaded or expanded yet, currentPlaylist is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Handled in onStartCommand.
			}
		}
	}
	
	// Cancels any running load or expand as soon as the request arrives;
	// other actions are queued for onHandleIntent.
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			// Handled here because onStartCommand runs on the main thread, while a queued cancel
			// would wait behind the very work it should stop.
			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;

				if ( playlistStore != null )
				{
					playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}

				if ( expander != null )
				{
					expander.cancel();
				}

				// The cancel intent is still passed to super and queued; onHandleIntent ignores
				// it.
				stopSelf();
			}
		}
		
		return super.onStartCommand( intent, flags, startId );
	}
}
