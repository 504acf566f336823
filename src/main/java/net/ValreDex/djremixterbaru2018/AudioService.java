/*
 * Runs playback for the app. Screens bind to get the service object, or send start commands naming
 * PLAY, PAUSE, STOP, NEXT or PREVIOUS; the service then moves the Playlist's current index and
 * drives one MediaPlayer at a time through prepareAsync. Each track start releases the old player,
 * builds a new one with this service as its prepared, completion and error listener, and announces
 * state, track and now-playing text by broadcast. Completion advances the playlist and starts the
 * next track. Failures are counted in startIndex, so a playlist where every track fails ends in a
 * stop instead of looping. The player state is mirrored into the playlist.
 */
package net.ValreDex.djremixterbaru2018;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player service that every screen binds to and commands. It plays the tracks of the
 * playlist handed to it with a MediaPlayer: a bundled track from the playlist's asset folder, a
 * remote file or a live stream by URL. It tells the screens what it does by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "net.ValreDex.djremixterbaru2018.";
	private static final String ACTION_PREFIX = PREFIX + "audio.action.";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

	/**
	 * How many tracks in a row have failed since a screen last handed the playlist over (each
	 * hand-over sets it to 0): a failing track is skipped until every track has failed once.
	 */
	public int startIndex;

	private Playlist playlist;
	private boolean autoPlay;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next release; it guards every call that needs a
	 * prepared player, such as getDuration and seekTo.
	 */
	private boolean prepared;
	private AudioItem currentItem;
	private PlayerState playerState = PlayerState.Stopped;
	/**
	 * Taken from whichever start or bind intent last carried it, and echoed in every STATE_CHANGED
	 * broadcast.
	 */
	private int playerType;

	@Override
	public IBinder onBind(Intent intent) {
		// Without the extra, the previous playerType is kept.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

		return (new ServiceBinder<AudioService>(this));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one with no action, does nothing.
		String action = (intent != null) ? intent.getAction() : null;

		if (action != null) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

			if (action.equals(getPlayAction())) {
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
			} else if (action.equals(getPauseAction())) {
				pause();
			} else if (action.equals(getStopAction())) {
				stop();
			} else if (action.equals(getNextAction()) && playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				startTrack();
			} else if (action.equals(getPreviousAction()) && playlist != null) {
				playlist.previous();
				startTrack();
			} // if
		} // if

		// Not sticky: if the process is killed, the service is not recreated with a null intent.
		return (START_NOT_STICKY);
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	public String getPlayAction() {
		return (ACTION_PREFIX + "PLAY");
	}

	public String getPauseAction() {
		return (ACTION_PREFIX + "PAUSE");
	}

	public String getStopAction() {
		return (ACTION_PREFIX + "STOP");
	}

	public String getNextAction() {
		return (ACTION_PREFIX + "NEXT");
	}

	public String getPreviousAction() {
		return (ACTION_PREFIX + "PREVIOUS");
	}

	public Playlist getPlaylist() {
		return (playlist);
	}

	/** Takes the playlist over. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		} // if
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	/** The track being played, or null. */
	public AudioItem getCurrentItem() {
		return (currentItem);
	}

	public PlayerState getPlayerState() {
		return (playerState);
	}

	/** Whether a track is ready to play: prepared and not stopped. */
	public boolean hasTrack() {
		return (prepared);
	}

	public boolean isPlaying() {
		return (playerState == PlayerState.Playing);
	}

	public boolean isPaused() {
		return (playerState == PlayerState.Paused);
	}

	public boolean isStopped() {
		return (playerState == PlayerState.Stopped);
	}

	/** Whether the track being played or prepared is a live stream. */
	public boolean isStreaming() {
		return (!isStopped() && currentItem != null && currentItem.trackType.isLiveStream());
	}

	/** The track's length in ms, -1 when unknown. */
	public int getDuration() {
		// player is checked through prepared because release sets prepared to false and discards
		// the player together.
		return (prepared ? player.getDuration() : -1);
	}

	/** The play position in ms, -1 when unknown. */
	public int getPosition() {
		return (prepared ? player.getCurrentPosition() : -1);
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
		} // if
	}

	/** The now-playing text: the track's title, or the no-track text. */
	public String getTitle() {
		// While stopped, the no-track text is shown even if currentItem still holds the last
		// track.
		return (currentItem != null && !isStopped() ? currentItem.title : getString(R.string.no_track));
	}

	/**
	 * Makes the track at index current (-1 keeps the current one) and plays it: a paused track
	 * resumes, any other starts from the beginning; with no current track the first one starts.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		} // if

		if (index != -1) {
			playlist.setCurrentIndex(index);
		} // if

		// Resuming applies only when the paused track is still the playlist's current one. For
		// example, paused on track 2, PLAY with index 2 resumes, while PLAY with index 3 starts
		// track 3 from the beginning.
		if (playerState == PlayerState.Paused && AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
			player.start();
			setPlayerState(PlayerState.Playing);

			return;
		} // if

		// -1 means no track has been chosen yet, so advance lets the playlist choose one before
		// starting.
		if (playlist.getCurrentIndex() == -1) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		} // if

		startTrack();
	}

	private void pause() {
		if (playerState == PlayerState.Playing) {
			player.pause();
			setPlayerState(PlayerState.Paused);
		} // if
	}

	private void stop() {
		release();
		setPlayerState(PlayerState.Stopped);
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle()));
	}

	/** Prepares the playlist's current track and plays it once prepared; stops without one. */
	private void startTrack() {
		// The previous player is released before a new one is built, so at most one MediaPlayer
		// exists and prepared stays false until onPrepared.
		release();
		currentItem = (playlist != null) ? playlist.getCurrentItem() : null;

		if (currentItem == null) {
			stop();

			return;
		} // if

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// State and TRACK_CHANGED go out before preparing, so screens show the new title while it
		// loads.
		setPlayerState(PlayerState.Preparing);
		sendBroadcast(broadcast("TRACK_CHANGED"));
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle()));

		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// An empty folder means the files sit at the asset root; otherwise the url is
				// relative to the folder, so folder "mix" and url "a.mp3" open "mix/a.mp3".
				AssetFileDescriptor asset = getAssets().openFd(folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url);
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				// MediaPlayer allows the descriptor to be closed as soon as setDataSource returns,
				// so the asset is closed before preparing.
				asset.close();
			} else {
				player.setDataSource(currentItem.url);
			} // if

			// prepareAsync returns at once; playback begins in onPrepared, and a later failure
			// arrives in onError.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(currentItem.title + ": " + e.getMessage());
		} // try
	}

	/**
	 * Reports a track that cannot be played and goes on with the next, until every track has
	 * failed; then it stops, and the error comes after the stop, so that the screens end showing it.
	 */
	private void fail(String message) {
		Intent error = broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		// With 3 tracks, the first and second failures bring the count to 1 and 2, so each is
		// reported and skipped; the third brings it to 3, which is not below 3, so the service
		// stops and sends the error last.
		startIndex++;

		if (startIndex < playlist.size()) {
			sendBroadcast(error);
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			startTrack();
		} else {
			stop();
			sendBroadcast(error);
		} // if
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		// A track that prepares resets the failure count, so later failures again get a full pass
		// through the playlist.
		startIndex = 0;
		mediaPlayer.start();
		setPlayerState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// COMPLETED, unlike MANUAL, tells the playlist that the track ended on its own; if no
		// current item remains afterwards, startTrack stops.
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		startTrack();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(currentItem.title + ": error " + what);

		// Returning true tells MediaPlayer the error was handled, so onCompletion is not also
		// called for it.
		return (true);
	}

	private void release() {
		// Cleared first, so readers see no prepared track as soon as release begins.
		prepared = false;

		if (player != null) {
			player.release();
			player = null;
		} // if
	}

	private void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;

		if (playlist != null) {
			// Mirrored into the playlist so that code holding only the playlist can read the
			// player state.
			playlist.playerState = playerState;
		} // if

		sendBroadcast(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", playerState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private static Intent broadcast(String name) {
		return (new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT));
	}
}
