/*
 * Shows one episode from a playlist and lets the user play, pause, seek, rewind, stream, download,
 * cancel and delete its audio. In onStart the activity binds to two services: the audio service,
 * which gets this screen's playlist and is driven by PLAY, PAUSE and STOP intents, and the cache
 * service, which tracks download status and the saved playback position for each URI. Three local
 * broadcast receivers are registered in onStart and removed in onStop. They turn service
 * broadcasts into UI changes, filtered to the episode at trackIndex. loadTrack is the main
 * refresh: it fills the text views, status line, seek bar and menu items for one playlist index,
 * and most events lead back to it or to pieces of it.
 */
package com.mivorio.dev22397.app273762;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The screen shows playlist item trackIndex, while the audio service may be playing a different
 * index of the same playlist, so most checks compare both the playlist and the index.
 */
public class Podcast5632_Episode extends MivorioActivity
{
	// context menu item ids
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Each id must differ from the others. addMenuItem skips an id already in the menu, and
	 * onContextItemSelected dispatches on these values.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * When false, onPrepareOptionsMenu hides the download, cancel and delete items, and the
	 * context menu offers no download entries.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable consults
	 * it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Captured in onCreateOptionsMenu and null until the options menu is inflated, so every use
	 * checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Set only by onToolbarSwatchReady for a non-white swatch, then painted onto the controls and
	 * header backgrounds.
	 */
	private int toolbarColor;
	/**
	 * Tint for icons and texts until applyTint replaces it; applyTint keeps this value when asked
	 * for white and the toolbar theme attribute resolves to 0.
	 */
	private int tintColor = 0xdfffffff;
	private TextView statusText;
	private ProgressBar downloadProgress;

	/**
	 * -1 means not resolved yet; onCreate looks it up once through ActivityHelper.
	 */
	int podcastId = -1;

	/**
	 * Either a copy from the playlist manager or, once the service runs the same playlist, the
	 * service's own instance, so current index and state are read live.
	 */
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen; -1 means none. loadTrack changes it only when
	 * the playlist has an item at the requested index.
	 */
	private int trackIndex = -1;

	/**
	 * Cached view reference; onStop clears it, which also ends the progressUpdater chain because
	 * that runnable checks this field.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView timeCurrent;
	private TextView timeTotal;

	/**
	 * Decides in onCreateOptionsMenu whether the share item is kept as an always-visible action or
	 * removed.
	 */
	private boolean showShare = true;

	/**
	 * Play mode for the play button and the Play context entry; onStart overwrites it with the
	 * user's preference every time.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Live reference to the bound audio service, or null before connection, after disconnection
	 * and after onStop.
	 */
	private AudioService audioService;
	/**
	 * audioBound turns true once the connection delivers a service, and audioBinding while a bind
	 * is pending. onStart binds only when both are false, so a slow connection is not bound twice.
	 */
	private boolean audioBound;
	/**
	 * Set again by startAndBind when it binds; onStop resets it together with audioBound.
	 */
	private boolean audioBinding;

	/**
	 * Same bound/binding pair as for the audio service, used by onStart to choose between binding
	 * and just reselecting the caches.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBinding;

	/**
	 * Flipped by each blink tick so the elapsed-time text alternates between visible and
	 * invisible.
	 */
	private boolean statusVisible;

	/**
	 * Created with the activity, so it posts to that thread's looper. Used only for the delayed
	 * status restore after a deletion.
	 */
	private final Handler handler = new Handler();

	/**
	 * The receivers are null while unregistered. onStart creates and registers each one only when
	 * null, and onStop unregisters and nulls it, keeping one registration per start/stop cycle.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Single shared instances, so updatePlayPauseButtons can swap buttonsView's click handler
	 * between them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * On connection, reconciles this screen's playlist with whatever the service already holds,
	 * then refreshes the seek bar and menu.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// cast the IBinder and get the AudioService instance
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// If the binder yields no service, return before marking the connection bound.
			if (audioService == null)
				return;

			audioBound = true;
			// Run before the playlist reconciliation, so the seek bar reflects the service's state
			// as it was at connection time.
			updateSeekBar();

			// Four outcomes: the service runs our playlist (adopt its copy), it is busy with
			// another one (leave it), it is idle or empty (hand ours over), or we have none (maybe
			// adopt its playlist).
			if (playlist != null)
			{
				// check what we should do regarding the service's playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopting the service instance means later getCurrentIndex and state reads
					// see the playback progress the service makes.
					if (playlist.isSameAs(servicePlaylist))
					{
						// service is playing our playlist so replace our copy with the service's copy
						playlist = servicePlaylist;
					} else
					{
						// Preparing, Playing and Paused count as busy. Replacing the playlist then
						// would cut off what another screen started, so ours waits until the user
						// presses play.
						if (servicePlaylist.state == AudioService.PlaybackState.Preparing ||
								servicePlaylist.state == AudioService.PlaybackState.Playing ||
								servicePlaylist.state == AudioService.PlaybackState.Paused)
						{
							// service is busy with another playlist, we have to wait to use it
						} else
						{
							// service has a playlist which we can use, but it's not ours
							audioService.setPlaylist(playlist);
							// Player type 2 is what this class stamps on the service here and in
							// startPlayback; the no-playlist branch below checks for it when
							// adopting the service's playlist.
							audioService.playerType = 2;
						}
					}
				} else
				{
					// service has no playlist and can use ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Menu visibility depends on the service and playlist, which just changed.
				supportInvalidateOptionsMenu();
				if (audioService != null)
				{
					// Blinking stops only when the service is paused on exactly the item shown
					// here: same index and same item.
					if (playlist.getCurrentIndex() == trackIndex)
					{
						if (audioService.state == AudioService.PlaybackState.Paused)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
								stopBlink();
						}
					}
				}
			} else
			{
				// check for service's current playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					// Without a local playlist, the service's playlist is taken only if it was set
					// with player type 2 and its owner fields match this class. Its current track
					// is then shown.
					if (audioService.getPlayerType() == 2)
					{
						// see if it's the playlist we're looking for
						String className = Podcast5632_Episode.this.getClass().getName();
						// Matches when the full class name equals ownerClassName or contains
						// ownerName as a substring.
						if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerName))
						{
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Called when the service goes away unexpectedly. Dropping the reference sends every
		// audioService != null guard down its no-service path.
		public void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * On connection, selects and preloads the caches, then shows the saved status and position for
	 * the displayed episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// cacheBound is set even if no instance comes back, so onStop still unbinds in that
			// case.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null)
			{
				// The AudioCacheServiceReceiver LOADED branch reacts to exactly these two file
				// names; change both places together.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.preloadCache("Podcast5632_cache.dat");

				if (playlist != null)
				{
					// Uses trackIndex, the episode on screen, not the playlist's current index.
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						updateCacheStatus(currentItem.uri);
						// When the service is already on this track, the live position from
						// updateSeekBar and progressUpdater wins over the saved one, so the saved
						// progress is restored only otherwise.
						boolean isPlaying = audioService != null &&
								(playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
						if (!isPlaying)
							restoreProgress(currentItem.uri);
					}
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick sets visibility from statusVisible and then flips it. From the initial false, the
	 * first tick hides the time, the next shows it, and so on.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		public void run()
		{
			if (timeCurrent != null)
			{
				timeCurrent.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar from the live position and reposts itself every 1000 ms while the
	 * service reports playing. Pausing, stopping or nulling seekBar ends the chain; updateSeekBar
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar != null)
			{
				// Position is shown only if the service runs our playlist at trackIndex, so
				// another episode's position never lands on this seek bar.
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean isPlaying = isPlaylistActive() && audioService.currentIndex == trackIndex;
					if (isPlaying)
					{
						int currentPosition = audioService.getPosition();
						// Zero or negative positions show as 0:00.
						if (currentPosition > 0)
						{
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.formatTime(currentPosition));
						} else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				// The reschedule does not depend on the track check above, so ticks continue while
				// the service plays another track of any playlist.
				if (audioService != null && audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Lazy lookup that also stores the view in the field. Callers use seekBar directly after a
	 * non-null result.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Prefers the cache service's status and falls back when it has none. For example, with no
	 * cache service, NONE gives the fallback PLAYING; a DOWNLOADED status is returned as is.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus status = audioCacheService != null
				? audioCacheService.getStatus(uri)
				: CacheItem.CacheStatus.NONE;
		return status != CacheItem.CacheStatus.NONE ? status : fallback;
	}

	/**
	 * White means use the toolbar theme's text color instead. The final tint goes to the play and
	 * pause icons through an SRC_IN filter and to five text views.
	 */
	private void applyTint(int color)
	{
		// If the theme attribute is missing (id 0), tintColor keeps its previous value.
		if (color == Color.WHITE)
		{
			int tb = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (tb != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, tb));
				tintColor = color;
			}
		} else
		{
			tintColor = color;
		}
		// Views that are absent from the layout are skipped silently.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(tintColor);

		text = (TextView) findViewById(R.id.status_text);
		if (text != null)
			text.setTextColor(tintColor);

		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(tintColor);

		text = (TextView) findViewById(R.id.track_text);
		if (text != null)
			text.setTextColor(tintColor);

		text = (TextView) findViewById(R.id.date_text);
		if (text != null)
			text.setTextColor(tintColor);
	}

	/**
	 * Starts the service before binding, so playback continues after onStop unbinds.
	 */
	private void startAndBind(Intent serviceIntent)
	{
		startService(serviceIntent);
		// Already bound means the service instance is live, so only the seek bar needs a refresh.
		if (!audioBound)
		{
			audioBinding = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
		{
			updateSeekBar();
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Asks the shared checker, with the "material" key, whether the parent screen can be navigated
	 * to.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Class names of the possible parent activities come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Sets up the controls stub, click and context-menu registration, the podcast id, the saved
	 * track index, volume routing and the initial tint. Playlist loading happens later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast5632_activity_title);

		// The controls layout is inflated into the stub at runtime. If inflation returns null, the
		// stub is hidden instead.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated view keeps the id from its own layout rather than taking the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			View buttons = stub.inflate();
			if (buttons == null)
				stub.setVisibility(View.GONE);
		}

		// Long-pressing play, pause or the button row opens the menu built in onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Resolved only once per instance, from the activity's registered name.
		if (podcastId == -1)
			podcastId = ActivityHelper.getActivityId(this, "com.mivorio.dev22397.app273762.Podcast5632");

		// Restores the index written by onSaveInstanceState under "Track"; onStart then loads that
		// index once it has a playlist.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int item = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast5632_PlaylistManager.getLoadedPlaylist();
				loadTrack(item);
			}
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// White asks applyTint for the toolbar theme's text color.
		applyTint(Color.WHITE);
	}

	/**
	 * Builds the long-press menu from cache and playback state. Without the cache service or a
	 * playlist, only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null || playlist == null)
			return;
		AudioItem item = playlist.getItem(trackIndex);
		// Remote episodes not yet cached get the download, stream, pause and stop options. Local
		// or already cached ones go to the else branch with play, pause and stop.
		boolean hasUri = item != null && item.isRemote();
		if (hasUri && !audioCacheService.hasCache(getCurrentUrl()))
		{
			// Download entries need downloads enabled and a status other than QUEUED, DOWNLOADING,
			// DOWNLOADED or PLAYING.
			if (downloadsEnabled && isDownloadable(getCurrentUrl()))
			{
				addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}
			// isDownloading counts QUEUED too, so a queued download can be cancelled from here.
			if (isDownloading(getCurrentUrl()))
				addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

			String currentUrl = getCurrentUrl();
			CacheItem.CacheStatus status;
			// Stream is offered unless the cache status is STREAMING, DOWNLOADING, DOWNLOADED,
			// PLAYING or PAUSED; for example, a NONE, QUEUED or STOPPED item still shows Stream.
			boolean streamStatus = audioCacheService != null
					&& (status = audioCacheService.getStatus(currentUrl)) != CacheItem.CacheStatus.STREAMING
					&& status != CacheItem.CacheStatus.DOWNLOADING
					&& status != CacheItem.CacheStatus.DOWNLOADED
					&& status != CacheItem.CacheStatus.PLAYING
					&& status != CacheItem.CacheStatus.PAUSED;

			if (streamStatus)
				addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
			// Pause needs the service to be playing this exact track; Stop also accepts paused.
			if (isCurrentTrackActive() && audioService.isPlaying())
				addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
		} else
		{
			// With no service, isCurrentTrackActive is false, so the short-circuit adds Play
			// without touching audioService.
			if (audioService == null)
			{
				if (!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
			} else
			{
				if (!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				if (isCurrentTrackActive() && audioService.isPlaying())
					addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
		}
		// Rewind is offered whenever the bar shows a position, even with no service. The handler
		// then does nothing unless the service holds this playlist.
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);

		// Delete is offered whenever a cached copy exists, whatever the playback state.
		if (audioCacheService.hasCache(getCurrentUrl()))
			addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
	}

	/**
	 * Adds only when the id is not yet present, so the super call or repeated branches cannot
	 * create duplicate entries.
	 */
	private static void addMenuItem(final ContextMenu menu, final int itemId, final int stringId)
	{
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, stringId);
	}

	/**
	 * Inflates the episode menu and keeps references for later visibility updates by
	 * onPrepareOptionsMenu, updateMenuItems and updateGotoTrackItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Shown as an always-visible action with its own icon, or dropped from the menu entirely.
		if (showShare)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Reuses the running screen for a new episode request. The playlist is replaced only if the
	 * manager has one loaded.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist plist = Podcast5632_PlaylistManager.getLoadedPlaylist();
			if (plist != null)
				playlist = plist;

			// A missing TRACK_INDEX extra gives -1, which keeps the episode already shown.
			int item = intent.getIntExtra("TRACK_INDEX", -1);
			if (item != -1)
				loadTrack(item);
		}
	}

	/**
	 * Each context action goes to the bound cache service when possible, otherwise to an explicit
	 * service intent. Returns true for every id handled here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		PlayMode playMode;
		Intent intent;
		switch (item.getItemId())
		{
			case CONTEXT_MENU_STREAM:
				playMode = PlayMode.STREAM;
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;

			// Asks for a download that starts playback when finished. A fresh IdGenerator id and a
			// pending intent for this playlist and track are passed along for that.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						int id = IdGenerator.next();
						PendingIntent pi = Podcast5632.pendingPlayIntent(this, playlist, trackIndex, track.title, id);

						// When the cache service is not bound, the same request goes as a DOWNLOAD
						// intent carrying the URI, the autoplay flag and the pending intent.
						if (audioCacheService != null)
							audioCacheService.startDownload(getCurrentUrl(), false, true, pi);
						else
						{
							intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUrl());
							intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY_INTENT", pi);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;

			// Plain download without autoplay; the intent fallback sets AUTOPLAY to false
			// explicitly.
			case CONTEXT_MENU_DOWNLOAD:
				if (audioCacheService != null)
					audioCacheService.requestDownload(getCurrentUrl(), false);
				else
				{
					intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			// Play uses the preferred mode from onStart, while the Stream entry forces STREAM.
			case CONTEXT_MENU_PLAY:
				playMode = playerType;
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;

			case CONTEXT_MENU_DELETE:
				if (audioCacheService != null)
					audioCacheService.deleteCache(getCurrentUrl());
				else
				{
					intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;

			// Cancel has no intent fallback; it does nothing unless the cache service is bound.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUrl());
				return true;

			case CONTEXT_MENU_PAUSE:
				if (isCurrentTrackActive())
				{
					pausePlayback();
				}
				return true;

			// STOP is sent only when the service holds our playlist, whatever track it is on.
			case CONTEXT_MENU_STOP:
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// Rewind seeks the service to 0 and clears the saved progress of the playlist's
			// current (playing) item. The on-screen bar is reset only if that item is also the one
			// shown.
			case CONTEXT_MENU_REWIND:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					// The reset applies to the playing item, so a rewind from another episode's
					// screen still clears the right saved position.
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Options-menu twins of the context actions, plus goto-track, preferences and share.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case (R.id.download):
				if (audioCacheService != null)
					audioCacheService.requestDownload(getCurrentUrl(), false);
				else
				{
					Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case (R.id.delete):
				if (audioCacheService != null)
					audioCacheService.deleteCache(getCurrentUrl());
				else
				{
					Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;

			case (R.id.cancel_download):
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUrl());
				return true;

			case (R.id.rewind):
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			case (R.id.stop):
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// Jumps the screen to the track the playlist is currently on. When there is none, the
			// toast explains whether the playlist or the current track is missing.
			case (R.id.goto_current_track):
				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						loadTrack(index);
						return true;
					}
				}
				// With no playlist the message says so; otherwise the playlist has no current
				// index (-1).
				int msgid = playlist == null ? R.string.error_no_playlist : R.string.no_current_track;
				Toast.makeText(this, msgid, Toast.LENGTH_LONG).show();
				return true;

			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			// Shares a text built from the episode. For title "Ep", artist "A", album "B" and no
			// date, the text is "Ep (A, B) " followed by the episode URI.
			case R.id.share:
				String title = "";
				String description = getTitle().toString();
				String date = "";
				String link = "";

				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						title = track.title;
						String artist = track.artist;
						String album = track.album;
						date = track.pubDate;
						link = track.uri;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						// Parentheses are added only if at least one detail exists. The date part
						// appears only when DateParser succeeds, formatted as an abbreviated date.
						if (hasArtist || hasAlbum || hasDate)
						{
							Date parsedDate;
							title = title + " (";
							if (hasArtist)
							{
								title = title + artist;
								if (hasAlbum)
									title = title + ", " + album;
								if (hasDate)
								{
									parsedDate = DateParser.parse(date);
									if (parsedDate != null)
										title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasAlbum)
							{
								title = title + album;
								if (hasDate)
								{
									parsedDate = DateParser.parse(date);
									if (parsedDate != null)
										title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasDate)
							{
								parsedDate = DateParser.parse(date);
								if (parsedDate != null)
									title = title + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							title = title + ")";
						}
						// The episode URI always follows the title, separated by one space.
						title = title + " ";
						title = title + link;
					}
					description = title;
				}
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The description is inserted into the listening_to format string, and the result
				// goes out as a plain-text send intent.
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, description));
				startActivity(sharingIntent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Recomputes visibility each time the menu is shown: goto-track, download, cancel and delete
	 * depend on the service, the playlist and the cache status.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// Goto-track appears only when the service runs our playlist, that playlist has a
				// current index, and it differs from the episode shown.
				gotoTrackItem.setVisible(isPlaylistPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		// Without downloads enabled, a cache service or a playlist, all three cache items are
		// hidden.
		if (!downloadsEnabled || audioCacheService == null || playlist == null)
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		} else
		{
			String currentUrl = getCurrentUrl();

			AudioItem item = playlist.getItem(trackIndex);
			// Downloading only makes sense for a remote item with no cached copy; Cancel shares
			// the same precondition.
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.hasCache(currentUrl);

			if (downloadItem != null)
				downloadItem.setVisible(canDownload && isDownloadable(currentUrl));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDownload && isDownloading(currentUrl));
			// Delete depends only on a cached copy existing.
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.hasCache(getCurrentUrl()));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Only the track index survives recreation; the playlist is fetched again from the manager in
	 * onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Loads the playlist and track, reads the play-mode preference, binds both services unless
	 * already bound or binding, registers the three receivers and refreshes the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The playlist manager is the only source used here; with no loaded playlist, nothing is
		// displayed until a service connection supplies one.
		if (playlist == null)
			playlist = Podcast5632_PlaylistManager.getLoadedPlaylist();
		if (playlist != null)
		{
			int index;
			// A restored or previously loaded index takes priority over the intent's TRACK_INDEX.
			if (trackIndex != -1)
			{
				index = trackIndex;
				loadTrack(index);
			} else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						loadTrack(index);
				}
			}
		}

		// Re-read each start, so a preference change takes effect when the user comes back.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started. startAndBind starts it later when
		// playback is requested.
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Tags the bind intent with player type 2, the same value this class sets on the
			// service.
			intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound; BIND_IMPORTANT raises the bound service's
		// priority to that of this client.
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.preloadCache("Podcast5632_cache.dat");
		}

		// Each filter lists every action its receiver handles; an action missing here never
		// reaches onReceive.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev22397.app273762.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		// If the service is not connected yet, this only caches the seek bar view; the connection
		// callback calls it again.
		updateSeekBar();
	}

	/**
	 * Saves the cache, releases both bindings and all receivers, and drops the cached views.
	 * onStart rebuilds them all.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Asks for a cache save before the service reference is cleared below.
		AudioCacheService.requestCacheSave(this, audioCacheService);

		// Resetting both flags lets the next onStart bind again.
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Clearing seekBar also stops any pending progressUpdater tick from rescheduling itself.
		statusText = null;
		seekBar = null;
	}

	/**
	 * A white swatch leaves the backgrounds alone. The tint is applied in every case, and white
	 * tint means the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int tintColor)
	{
		if (color != Color.WHITE)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyTint(tintColor);
	}

	/**
	 * True when the service holds this playlist, whatever track it is on. Compare
	 * isCurrentTrackActive, which also requires the same index.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True for QUEUED or DOWNLOADING; false when the cache service is not bound.
	 */
	private boolean isDownloading(String fileUri)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * True for any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, such as NONE,
	 * STOPPED or PAUSED. False without the cache service, which hides download entries.
	 */
	private boolean isDownloadable(String fileUri)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
		return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Also requires the service's current index to equal the shown track, so pause and stop act
	 * only on the episode on screen.
	 */
	private boolean isCurrentTrackActive()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}

	/**
	 * Shows the playlist item at index: texts, status, download bar, duration, saved position,
	 * menu items and playback state. An index with no item leaves everything unchanged, including
	 * trackIndex.
	 */
	private void loadTrack(int index)
	{
		if (playlist != null)
		{
			String title, date, description, streamUri;
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;
				title = item.title;
				description = item.description;
				date = item.pubDate;
				// A parsable publish date becomes a relative span at minute resolution, with
				// abbreviated month and relative units. An unparsable one is shown as the raw
				// string.
				if (date != null && date.length() > 0)
				{
					Date d = DateParser.parse(date);
					Date now = new Date();
					if (d != null)
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
				}

				streamUri = item.uri;

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(title);
				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex == -1 || playlist == null)
				{
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else
				{
					// Index is zero-based, so the first of five episodes passes 1 and 5 to the
					// x_of_y format.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null)
					{
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				textView = (TextView) findViewById(R.id.date_text);
				if (date == null || date.length() <= 0)
				{
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else
				{
					if (textView != null)
					{
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null)
				{
					// A missing description shows the no_description string instead.
					if (description == null)
						description = getString(R.string.no_description);
					textView.setText(description);
				}
				TextView descriptionHeading = (TextView) findViewById(R.id.artist_heading);
				View descriptionLine = findViewById(R.id.artist_line);
				TextView descriptionText = (TextView) findViewById(R.id.artist_text);
				// no artist details are shown for podcast episodes
				String details = "";
				if (details.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(details);
						descriptionText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}

				// The status line first shows the cache status; the playback-state block below may
				// overwrite it.
				updateCacheStatus(streamUri);
				// The download bar stays only while this URI is actively downloading.
				boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(streamUri) == CacheItem.CacheStatus.DOWNLOADING;
				if (!isDownloading)
					hideDownloadProgress();

				// Duration is in seconds and the seek bar works in milliseconds, so a 90-second
				// episode gets a max of 90000. Without a positive duration, the previous max and
				// total stay.
				if (item.duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}
				// The saved position is applied before the service state, so a playing service can
				// then replace it with the live one.
				restoreProgress(streamUri);
				updateGotoTrackItem();
				updateMenuItems();

				// The state branches match the STATE_CHANGED handler in AudioServiceReceiver, but
				// here they use the service's global state, whichever track it is on.
				if (audioService != null)
				{
					updatePlayPauseButtons(audioService.isPlaying());
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startBlink();

						CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Paused)
					{
						stopBlink();

						CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						startBlink();

						CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						startBlink();
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote())
							{
								if (audioCacheService == null || !audioCacheService.hasCache(currentItem.uri))
								{
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}
				}

				String activityTitle = getActivityTitleForAnalytics();
				String activityType = "Podcast (" + ActivityHelper.getActivityName(this, podcastId) + ")";
			}
		}
	}

	/**
	 * Same condition as isCurrentTrackActive. The cache status is marked PAUSED before the PAUSE
	 * intent goes out, so the label is already right when the service confirms.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
		{
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
			Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * STOPPED and READY clear the line; every other status shows its own label.
	 */
	private void setStatusText(CacheItem.CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Returns "" when there is no playlist or item, which isCurrentFile treats as never matching.
	 */
	private String getCurrentUrl()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	/**
	 * Exactly one of play and pause is visible. The row's click handler follows it, so tapping the
	 * row toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Empty or null URIs never match, so broadcasts without a file are ignored even when no
	 * episode is loaded.
	 */
	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentUrl());
	}

	/**
	 * Clears both the bar and the elapsed text; the saved position in the cache is left alone.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Syncs the seek bar with the service when it is prepared and on this track, otherwise with
	 * the saved position. It also installs the drag listener and sets the play/pause buttons.
	 */
	private void updateSeekBar()
	{
		// Looked up again on every call, so the field follows a recreated view.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) && audioService.currentIndex == trackIndex;
			// The bar max becomes the service duration in milliseconds, replacing the estimate
			// from the item's duration.
			if (audioService.isPrepared() && isPlaying)
			{
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				} else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				// Starts the once-per-second refresh chain in progressUpdater.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000); // start updating the progress display
			} else
			{
				// Not on this track: show the cache's saved position for the shown episode, or 0
				// when there is none or no cache service.
				AudioItem currentTrack = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && currentTrack != null)
				{
					int position = audioCacheService.getProgress(currentTrack.uri);
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else
				{
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces the old one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					// do nothing
				}

				// Only user drags act. The service seeks only if it is on this track, but the
				// position is always saved so the next play starts there through getSeekPosition.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						boolean isPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) && audioService.currentIndex == trackIndex;
						if (isPlaying)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentUrl(), progress);
					}
				}

				public void onStopTrackingTouch(SeekBar seekBar)
				{
					// do nothing
				}
			});

			// The pause button shows only when the service is playing this exact track.
			boolean playing = audioService.isPlaying() && isPlaying;
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Looks up the download bar lazily and hides it; it is shown again only by progress
	 * broadcasts.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private void setCurrentTime(String currentTime)
	{
		if (timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(currentTime);
	}

	private void setTotalTime(String totalTime)
	{
		if (timeTotal == null)
			timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setText(totalTime);
	}

	private void stopBlink()
	{
		if (blinkController != null)
			blinkController.stop();
	}

	/**
	 * Does nothing until setCurrentTime has looked up timeCurrent. Once started, the time text
	 * begins visible and then blinks.
	 */
	private void startBlink()
	{
		if (blinkController != null && timeCurrent != null)
		{
			blinkController.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Without the cache service the status line is left as it is.
	 */
	private void updateCacheStatus(String streamUri)
	{
		if (audioCacheService != null)
			setStatusText(audioCacheService.getStatus(streamUri));
	}

	/**
	 * Only positive saved positions are applied; 0 keeps whatever the bar shows.
	 */
	private void restoreProgress(String streamUri)
	{
		if (audioCacheService != null)
		{
			int position = audioCacheService.getProgress(streamUri);
			if (position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility outside onPrepareOptionsMenu. It touches
	 * only items whose visibility changes and invalidates the menu once, if anything changed.
	 */
	private void updateMenuItems()
	{
		// With no cache service or playlist, all three items are hidden.
		if (audioCacheService == null || playlist == null)
		{
			boolean ui = false;
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				ui = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				ui = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				ui = true;
			}
			if (ui)
				supportInvalidateOptionsMenu();
		} else
		{
			boolean ui = false;
			String currentUrl = getCurrentUrl();

			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.hasCache(currentUrl);

			if (downloadItem != null)
			{
				if (downloadItem.isVisible() != (canDownload && isDownloadable(currentUrl)))
				{
					downloadItem.setVisible(canDownload && isDownloadable(currentUrl));
					ui = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				// Unlike onPrepareOptionsMenu, which also counts QUEUED through isDownloading,
				// this shows Cancel only for DOWNLOADING.
				boolean cancelVisible = canDownload && audioCacheService.getStatus(currentUrl) == CacheItem.CacheStatus.DOWNLOADING;
				if (cancelDownloadItem.isVisible() != cancelVisible)
				{
					cancelDownloadItem.setVisible(cancelVisible);
					ui = true;
				}
			}
			if (deleteItem != null)
			{
				boolean deleteVisible = audioCacheService.hasCache(getCurrentUrl());
				if (deleteItem.isVisible() != deleteVisible)
				{
					deleteItem.setVisible(deleteVisible);
					ui = true;
				}
			}
			if (ui)
				supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Position in milliseconds taken from the bar, or 0 with no seek bar; startPlayback sends it
	 * as the start position.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Shows goto-track when the service runs our playlist and its current index differs from the
	 * shown track, invalidating the menu only on a change.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean oldVisibility = gotoTrackItem.isVisible();
			// No service or no loaded track means the item stays hidden.
			boolean isPlaylistPlaying = audioService == null || trackIndex == -1 ? false : isPlaylistActive();
			int playlistCurrentTrackIndex = playlist == null ? -1 : playlist.getCurrentIndex();
			boolean newVisibility = isPlaylistPlaying && playlistCurrentTrackIndex != trackIndex;
			if (oldVisibility != newVisibility)
			{
				gotoTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Writes free text such as "buffering" or download progress, unlike setStatusText, which maps
	 * a status.
	 */
	private void showStatus(String status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(status);
	}

	/**
	 * Turns audio-service broadcasts into UI changes: state, position, track change and error.
	 * Now-playing text is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED".equals(action))
			{
				String pbs = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev22397.app273762.extra.CURRENT_ITEM");

				// The broadcast counts only if it carries player type 2 and an item, the
				// playlist's current index is the shown track, and the item matches that current
				// item.
				boolean isPlaylistActive = (playlist != null && playerType == 2) && (item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()));
				if (isPlaylistActive)
				{
					// The STATE extra must be the exact name of a PlaybackState constant;
					// Enum.valueOf throws otherwise.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(pbs);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startBlink();

						CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Paused)
					{
						stopBlink();

						CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						startBlink();

						CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						startBlink();
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote())
							{
								if (audioCacheService == null || !audioCacheService.hasCache(currentItem.uri))
								{
									showStatus(context.getString(R.string.buffering));
								}
							}
						}
					}

					// Goto-track is refreshed only when playback starts.
					boolean isPlaying = AudioService.PlaybackState.valueOf(pbs) == AudioService.PlaybackState.Playing;
					if (isPlaying)
						updateGotoTrackItem();
				} else
				{
					// Any state change for another track or playlist resets this screen to a
					// stopped look.
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
				}
			} else if ("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are matched by file URI rather than index. Each one moves the
				// bar and is saved as that URI's progress.
				String f = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
				boolean isPlaying = isCurrentFile(f);
				if (isPlaying)
				{
					int position = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(f, position);
				}
			} else if ("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// now-playing text is not shown on this screen
			} else if ("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED".equals(action))
			{
				// The local trackIndex shadows the field. The screen follows the service to a new
				// track only while the service runs our playlist.
				int trackIndex = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", -1);
				if (isPlaylistActive() && trackIndex != Podcast5632_Episode.this.trackIndex)
				{
					loadTrack(trackIndex);
				}
			} else if ("com.mivorio.dev22397.app273762.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the service is bound; the ERROR status comes from
				// the cache status labels.
				if (audioService != null)
				{
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors for the shown episode's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");

				// Progress for other URIs is ignored, so several downloads can run without
				// affecting this screen.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
				{
					long total = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.TOTAL_BYTES", 0);
					long progress = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.PROGRESS_BYTES", 0);

					// A known total gives an "x of y" text and a progress bar. Both byte counts go
					// through the same conversion so their ratio drives the bar.
					if (total > 0)
					{
						String msg = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));

						showStatus(msg);

						int intProgress = TimeFormatter.toProgressUnits(progress);
						int intTotal = TimeFormatter.toProgressUnits(total);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(intTotal);
							downloadProgress.setProgress(intProgress);
							// The bar hides once progress reaches total, for example when both
							// convert to the same value.
							downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
						}
					} else
					{
						// Unknown total (0 or less): only the downloaded byte count is shown and
						// the bar is left as it is.
						String msg = TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize));

						showStatus(msg);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");

				if (isCurrentFile(uri))
				{
					setStatusText(CacheItem.CacheStatus.CANCELLED);

					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
				// A non-empty error message is shown in error_message; otherwise the generic ERROR
				// label.
				if (isCurrentFile(uri))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						showStatus(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheStatus.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Turns cache-service broadcasts into status text and menu changes for the shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILENAME");
				if (filename != null)
				{
					// Only the two cache files selected on connection matter here.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast5632_cache.dat"))
					{
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
				if (isCurrentFile(uri))
					updateMenuItems();
			} else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished download and an already-cached file are handled the same way: hide
				// the bar, refresh the menu and show DOWNLOADED.
				String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
				if (isCurrentFile(uri))
				{
					hideDownloadProgress();
					updateMenuItems();

					setStatusText(CacheItem.CacheStatus.DOWNLOADED);
					// The player's current position is stored together with DOWNLOADED. When the
					// audio service is not on this track, position stays -1 and only the status is
					// set.
					if (audioCacheService != null && playlist != null)
					{
						// -1 serves as the "not on this track" marker.
						int position = -1;
						if (isCurrentTrackActive())
							position = audioService.getPosition();
						if (position != -1)
							audioCacheService.setProgressAndStatus(uri, position, CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED".equals(action))
			{
				// Shows "deleted" for 4.5 seconds, then restores a status from the live playback
				// state or the cache, and refreshes the menu.
				String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
				if (isCurrentFile(uri))
				{
					showStatus(context.getString(R.string.status_deleted));

					if (handler != null)
					{
						// The runnable reads audioService and audioCacheService when it runs, so
						// it uses whatever is bound after the 4500 ms delay.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Playback state takes priority. Only when neither playing nor
								// paused is the cache status used.
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusText(CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheItem.CacheStatus.PAUSED);
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentUrl()));
								} else if (audioCacheService != null)
								{
									setStatusText(audioCacheService.getStatus(getCurrentUrl()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// The toast is shown right away, alongside the temporary status text.
					Toast.makeText(Podcast5632_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
				if (isCurrentFile(uri))
				{
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
				if (isCurrentFile(uri))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						showStatus(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheStatus.ERROR);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Unlike the other cache broadcasts, STATUS_CHANGE carries the URI in the FILE
				// extra.
				String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
				if (isCurrentFile(uri))
				{
					String statusString = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATUS");
					if (statusString != null)
					{
						// STATUS must be the exact name of a CacheStatus constant; Enum.valueOf
						// throws otherwise.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Plays in the mode read from preferences in onStart.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the service is playing the shown track; see pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Returned value is the activity title string.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast5632_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/**
	 * Starts the shown episode. Local and asset items play directly. Remote items need the cache
	 * service and either play from cache, stream, or are downloaded, depending on playMode. Live
	 * streams start nothing.
	 */
	private void startPlayback(PlayMode playMode)
	{
		if (playlist == null)
			return;

		// Invalid indexes return before the service is touched.
		if (!playlist.isValidIndex(trackIndex))
			return;

		// The service gets our playlist with player type 2 and a play request before any PLAY
		// intent is sent.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayRequested(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		// Local and asset items need no cache. Their start position comes from the seek bar and is
		// saved as the item's progress.
		if (item.isLocal() || item.isAsset())
		{
			Intent serviceIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			serviceIntent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", position);
			if (audioCacheService != null)
				audioCacheService.setProgress(item.uri, position);
			setStatusText(CacheItem.CacheStatus.PLAYING);
			startAndBind(serviceIntent);
		} else if (item.isLiveStream())
		{
			// nothing is started for this kind of item
		} else if (item.isRemote())
		{
			// Remote items cannot play without the cache service, so the user gets an error toast.
			if (audioCacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			// A cached copy plays through PLAY like a local file. The label shows STREAMING if the
			// service reports streaming this same file, otherwise PLAYING.
			if (audioCacheService.hasCache(item.uri))
			{
				Intent serviceIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				serviceIntent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", position);
				audioCacheService.setProgress(item.uri, position);
				// The label check reads the service's current item and its streaming flag.
				boolean isStreaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
				CacheItem.CacheStatus status = isStreaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
				setStatusText(status);
				startAndBind(serviceIntent);
			} else
			{
				// Stream mode plays the remote URI directly. The label shows PLAYING if the
				// service is already playing this file from cache, otherwise STREAMING.
				if (playMode == PlayMode.STREAM)
				{
					Intent serviceIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					serviceIntent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", position);
					audioCacheService.setProgress(item.uri, position);
					boolean isPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache();
					CacheItem.CacheStatus status = isPlaying ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
					setStatusText(status);
					startAndBind(serviceIntent);
				} else
				{
					// The download path: nothing happens if the item is already queued,
					// downloading, downloaded or playing, or has an empty URI.
					if (!isDownloadable(item.uri))
						return;

					String fromUri = item.uri;
					if (fromUri == null || fromUri.length() <= 0)
						return;

					// External storage must be available before a download is requested.
					if (!StorageUtils.isStorageAvailable())
					{
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						return;
					}

					// The current bar position is saved first, so playback after the download can
					// resume from it.
					audioCacheService.setProgress(item.uri, getSeekPosition());
					// A false result means the cache service refused the request, which the user
					// sees as a toast.
					boolean requestSuccessful = audioCacheService.requestDownload(fromUri, true);
					if (!requestSuccessful)
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
