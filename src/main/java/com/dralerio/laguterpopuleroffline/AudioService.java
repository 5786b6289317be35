package com.dralerio.laguterpopuleroffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: asset tracks from the APK's assets, remote files and
 * live streams from their URL. Screens bind to it, hand it their playlist and send it the action
 * intents; it tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	/**
	 * The service's state, copied onto the current playlist and broadcast by name in
	 * STATE_CHANGED; isPlaying counts Preparing as playing.
	 */
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * The prefixes of the action names, broadcast names and extra keys; the screens must build the
	 * same strings to reach the service and hear it.
	 */
	private static final String ACTION = "com.dralerio.laguterpopuleroffline.audio.action.";
	private static final String BROADCAST = "com.dralerio.laguterpopuleroffline.broadcast.";
	private static final String EXTRA = "com.dralerio.laguterpopuleroffline.extra.";

	// The running instance, so the playlist managers' static calls reach it.
	private static volatile AudioService instance;

	/** The track that setAutoPlay(true) starts while stopped, and a PLAY whose index names none. */
	public int playlistIndex;

	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private int playerType;

	// A PLAY that waits for its playlist to be loaded by a playlist manager.
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private BroadcastReceiver managerReceiver;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	public static void playlistLoaded(final Playlist loaded)
	{
		// Read once, so the null check and the posted task use the same service even if instance
		// changes meanwhile.
		final AudioService service = instance;

		if((service != null) && (loaded != null))
		{
			// Posted to the main thread, where the pending request and the player are otherwise
			// handled.
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Only a load of the playlist a PLAY is waiting for plays; a newer PLAY has
					// replaced the id, so an older load is ignored. The index is read before
					// clearing, and the playlist is set before play() reads it.
					if((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(loaded.id))
					{
						int index = service.pendingTrackIndex;
						service.clearPendingPlay();
						service.setPlaylist(loaded);
						service.play(index);
					}
				}
			});
		}
	}

	/**
	 * The manager hands over the playlist as it was before expansion: a waiting PLAY's track index
	 * was taken from that list and no longer names the same track, so the request is dropped.
	 */
	public static void playlistExpanded(final Playlist expanded)
	{
		final AudioService service = instance;

		if((service != null) && (expanded != null))
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(expanded.id != null && expanded.id.equals(service.pendingPlaylistId))
						service.clearPendingPlay();
				}
			});
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set last, once the handler and broadcast manager that the static calls use exist.
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		// Unregisters a waiting PLAY's receiver before the player goes.
		clearPendingPlay();
		releasePlayer();

		// Cleared only if no newer service has taken its place.
		if(instance == this)
			instance = null;

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return(new ServiceBinder<AudioService>(this));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;

		if(action == null)
			return(START_NOT_STICKY);

		// Kept from the last intent that carried it; every STATE_CHANGED echoes it.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);

		if(action.equals(getPlayAction()))
		{
			// Without TRACK_INDEX the current track, or 0 with no playlist; a current index of -1
			// ends up at playlistIndex in play().
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

			// With a load intent, the track waits until playlistLoaded brings the playlist.
			if(loadIntent != null)
				loadAndPlay(loadIntent, intent, index);
			else
				play(index);
		}
		else if(action.equals(getPauseAction()))
			pause();
		else if(action.equals(getStopAction()))
			stop();
		else if(action.equals(getPrevAction()))
		{
			// previous() moves the playlist's current index first; moveTo then plays it or only
			// selects it.
			if((playlist != null) && playlist.previous())
				moveTo(playlist.getCurrentIndex());
		}
		else if(action.equals(getNextAction()))
		{
			if((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL))
				moveTo(playlist.getCurrentIndex());
		}

		// Not restarted with a null intent if the process is killed.
		return(START_NOT_STICKY);
	}

	public String getPlayAction()
	{
		return(ACTION + "PLAY");
	}

	public String getPauseAction()
	{
		return(ACTION + "PAUSE");
	}

	public String getStopAction()
	{
		return(ACTION + "STOP");
	}

	public String getPrevAction()
	{
		return(ACTION + "PREVIOUS");
	}

	public String getNextAction()
	{
		return(ACTION + "NEXT");
	}

	public Playlist getPlaylist()
	{
		return(playlist);
	}

	public void setPlaylist(Playlist playlist)
	{
		// A list the service leaves no longer shows a track as playing.
		if((this.playlist != null) && (this.playlist != playlist))
			this.playlist.playbackState = PlaybackState.Stopped;

		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay)
	{
		// A playing or paused track is left as it is.
		if(autoPlay && isStopped())
			play(playlistIndex);
	}

	public PlaybackState getPlaybackState()
	{
		return(state);
	}

	public boolean isPlaying()
	{
		return((state == PlaybackState.Playing) || (state == PlaybackState.Preparing));
	}

	public boolean isPaused()
	{
		return(state == PlaybackState.Paused);
	}

	public boolean isStopped()
	{
		return(state == PlaybackState.Stopped);
	}

	// Played over the network rather than from the APK.
	public boolean isStreaming()
	{
		return((currentItem != null) && !currentItem.isAsset());
	}

	// True while a prepared track is playing or paused.
	public boolean playlistHasTrack()
	{
		return((player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)));
	}

	public AudioItem getCurrentItem()
	{
		return(currentItem);
	}

	public String getCurrentTitle()
	{
		return(nowPlayingText);
	}

	public int getCurrentPosition()
	{
		// -1 unless a prepared track is playing or paused; the player is not asked in other
		// states.
		return(playlistHasTrack() ? player.getCurrentPosition() : -1);
	}

	public int getDuration()
	{
		return(playlistHasTrack() ? player.getDuration() : -1);
	}

	public void seekTo(int position)
	{
		if(playlistHasTrack())
			player.seekTo(position);
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if(playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return((playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	/**
	 * Plays the track at index, or at playlistIndex when index names no track. A paused track asked
	 * for again resumes where it was; any other request starts the track from its beginning.
	 */
	private void play(int index)
	{
		// An index that names no track falls back to playlistIndex; if that names none either,
		// nothing happens.
		if((playlist != null) && !playlist.isValidIndex(index))
			index = playlistIndex;

		if((playlist == null) || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);

		// Resumes only the very track that is paused and current; anything else gets a new player.
		if(isPaused() && (player != null) && (playlist.getCurrentIndex() == index) && AudioItem.areSame(item, currentItem))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}

		// Only one player exists at a time; the old one goes before the new track is selected.
		releasePlayer();
		selectTrack(index);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);

		try
		{
			if(item.isAsset())
			{
				String folder = playlist.folder;
				// Folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null or empty folder uses
				// the uri alone.
				String path = (folder != null) && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// MediaPlayer has taken the descriptor by now, so it can be closed.
				descriptor.close();
			}
			else
				player.setDataSource(item.uri);

			// Screens see Preparing until onPrepared moves to Playing.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch(IOException | RuntimeException error)
		{
			// Any failure to open the source releases the player, sets Stopped and broadcasts
			// ERROR.
			fail(error.getMessage());
		}
	}

	// Makes index the current track and tells the screens when the track changes.
	private void selectTrack(int index)
	{
		AudioItem item = playlist.getItem(index);
		// Compared before currentItem is replaced; selecting the same track again only resends the
		// now-playing text.
		boolean changed = !AudioItem.areSame(item, currentItem);

		playlist.setCurrentIndex(index);
		currentItem = item;
		nowPlayingText = (item.title != null) ? item.title : "";

		if(changed)
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));

		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
	}

	// Previous and next play the new track unless playback is stopped, which only selects it.
	private void moveTo(int index)
	{
		// While stopped, the new track is only selected and Stopped is resent so screens show it.
		if(isStopped())
		{
			selectTrack(index);
			setState(PlaybackState.Stopped);
		}
		else
			play(index);
	}

	private void pause()
	{
		// A track still preparing is not paused.
		if((state == PlaybackState.Playing) && (player != null))
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer()
	{
		if(player != null)
		{
			player.release();
			player = null;
		}
	}

	private void fail(String message)
	{
		// Stopped is broadcast before the ERROR.
		stop();
		broadcastError(message);
	}

	private void broadcastError(String message)
	{
		// A null message is sent as an empty string.
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message != null ? message : ""));
	}

	private void setState(PlaybackState newState)
	{
		state = newState;

		// The playlist carries the state too, so a screen holding it sees whether it plays.
		if(playlist != null)
			playlist.playbackState = newState;

		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		// Receivers' filters must list CATEGORY_DEFAULT to match these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A PLAY from a download's PendingIntent: the playlist is loaded by its manager first, and the
	 * track is played once the manager reports it through playlistLoaded.
	 */
	private void loadAndPlay(PendingIntent loadIntent, Intent intent, int index)
	{
		// A new PLAY replaces one still waiting, and its receiver.
		clearPendingPlay();
		pendingPlaylistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		pendingTrackIndex = index;

		String title = intent.getStringExtra(EXTRA + "TITLE");

		// The title is shown while the playlist is still being loaded.
		if(title != null)
			nowPlayingText = title;

		String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");

		// Without a prefix no load failure is heard; the request waits until loaded or replaced.
		if(prefix != null)
		{
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			managerReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// The manager could not load the playlist, so the waiting PLAY is dropped.
					clearPendingPlay();
					broadcastError(getString(R.string.error_no_playlist));
				}
			};
			broadcastManager.registerReceiver(managerReceiver, filter);
		}

		try
		{
			loadIntent.send();
		}
		catch(PendingIntent.CanceledException error)
		{
			// A cancelled PendingIntent loads nothing, so the request is dropped at once.
			clearPendingPlay();
			broadcastError(error.getMessage());
		}
	}

	private void clearPendingPlay()
	{
		pendingPlaylistId = null;

		if(managerReceiver != null)
		{
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At a track's end the playlist's repeat and shuffle modes pick the next track; with none left
	 * playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// With COMPLETED, ONE_TRACK keeps the index and the same track plays again.
		if((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		fail(nowPlayingText + ": playback error " + what + " (" + extra + ")");
		// True marks the error handled, so MediaPlayer does not also call onCompletion.
		return(true);
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer)
	{
		broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mediaPlayer.getCurrentPosition()));
	}
}
