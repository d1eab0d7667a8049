/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, seek,
 * download, cancel a download or delete the cached file. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of it, so
 * both services are reachable only between those two calls. The fields playlist and trackIndex
 * pick the episode on screen: showTrack fills the views from them, and the connection callbacks,
 * receivers, seek updater and menus compare the service's playlist and index against them before
 * touching the seek bar or status. Playback requests go to AudioService as intents, while download
 * requests go to the cache service directly, or as intents when it is not bound.
 */
package com.mivorio.dev22397.app273762;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import com.mivorio.dev22397.app273762.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Every other member reads playlist and trackIndex. A trackIndex of -1 means no episode has been
 * shown yet, and the index survives recreation under the "Track" key.
 */
public class Podcast5625_Episode extends MivorioActivity {

	/* ======================================================================
	 * PRIVATE
	 * ====================================================================== */

	private Playlist playlist;
	/**
	 * Stays -1 until onCreate asks ActivityHelper for it, and is looked up only once per instance.
	 */
	int activityId = -1;

	/**
	 * statusView and seekBar are found lazily and set back to null in onStop, so the next start
	 * looks them up again in the new view state.
	 */
	private TextView statusView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Each receiver is non-null exactly while it is registered: onStart registers only the null
	 * ones and onStop unregisters them and nulls them, so no receiver is registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private ProgressBar downloadProgress;

	/**
	 * The play and pause buttons sit inside buttonsView. setControlsPlaying shows one of them at a
	 * time and points the panel's own click at the matching listener.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * These menu item references are set in onCreateOptionsMenu and are null until the menu
	 * exists, so every method that toggles them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Flipped by the blink runnable after each use, so the current time alternates between visible
	 * and invisible.
	 */
	private boolean blinkOn;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean showShare = true;
	private int trackIndex = -1;
	/**
	 * Replaced in onStart by the preference value. playFrom uses it to decide whether an uncached
	 * remote episode streams or is downloaded first.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Static, so it applies to every instance. When false, no download entry is offered in the
	 * context menu or the options menu.
	 */
	private static boolean allowDownloads = true;

	/**
	 * serviceBinding is set before bindService, so a second onStart before the connection arrives
	 * does not bind again. serviceBound is set only once the service reference is obtained.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;

	/**
	 * Same pair of flags as above, for the cache service connection.
	 */
	private boolean cacheBinding;
	private boolean cacheBound;

	private LocalBroadcastManager localBroadcast;

	private int toolbarColor;

	/**
	 * Created during field initialisation, so it posts to the thread that built the activity. Used
	 * only to restore the status line a few seconds after a delete.
	 */
	private final Handler handler = new Handler();
	/**
	 * Replaced by setAccentColor. This initial value remains only when the theme lookup finds no
	 * toolbar theme resource.
	 */
	private int accentColor = -0x20000001;
	/**
	 * A single instance of each listener is shared by its button and by buttonsView, which swaps
	 * between the two.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private boolean isSameAsCurrent(Playlist p) {
		return playlist != null && playlist.isSameAs(p);
	}

	/**
	 * True when the service is bound and holds this playlist, whatever track it is on.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && isSameAsCurrent(audioService.getPlaylist());
	}

	/**
	 * Stricter than isPlayingThisPlaylist: the service must also be on this exact index. Neither
	 * checks whether audio is actually playing.
	 */
	private boolean isCurrentPlaying() {
		if (audioService == null) return false;
		return isSameAsCurrent(audioService.getPlaylist()) &&
				audioService.currentIndex == trackIndex;
	}

	/**
	 * Non-null only between a successful onServiceConnected and either onServiceDisconnected or
	 * onStop.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries the service through serviceRef. If that reference yields null,
			// the method returns before serviceBound is set.
			ServiceBinder sb = (ServiceBinder) service;
			audioService = (AudioService) sb.serviceRef.get();
			if (audioService == null) return;

			serviceBound = true;

			// Brings the seek bar, times and buttons in line with the service before the playlists
			// are reconciled below.
			syncPlayback();

			if (playlist != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// An empty service playlist is replaced by this one and marked as player type 2,
				// the value every play intent from this activity also carries.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSameAs(svcPlaylist)) {
					playlist = svcPlaylist;
				} else {
					// If we are currently preparing, playing, or paused, don't clobber anything here.
					if (svcPlaylist.state != AudioService.PlaybackState.Preparing &&
						svcPlaylist.state != AudioService.PlaybackState.Playing &&
						svcPlaylist.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Rebuilds the options menu so that the goto-track item reflects the reconciled
				// playlist.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// If the service is paused on the very item shown here, blinking stops so the
					// paused time stays visible.
					if (playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				}
			} else {
				// With no playlist of its own, for example after recreation before the manager
				// supplies one, the activity adopts the service's playlist. This happens only for
				// player type 2 and only when the owner class name matches exactly or contains
				// ownerName.
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() > 0) {
					int ptype = audioService.getPlayerType();
					if (ptype == 2) {
						String className = getClass().getName();
						if (className.equals(svcPlaylist.ownerClassName) ||
							className.contains(svcPlaylist.ownerName)) {
							playlist = svcPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing audioService makes every later check treat the service as absent until it
			// binds again.
			serviceBound = false;
			audioService = null;
		}
	};

	private AudioCacheService audioCache;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder sb = (ServiceBinder) service;
			// cacheBound is set even when the reference is null, so onStart will not bind again
			// until onStop clears it.
			audioCache = (AudioCacheService) sb.serviceRef.get();
			cacheBound = true;
			if (audioCache != null) {
				// Selects the shared cache file and preloads this activity's own file. onStart
				// repeats both calls when the cache is already bound.
				audioCache.selectCache("audio_cache.dat");
				audioCache.preloadCache("Podcast5625_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Shows this episode's cache status. The saved position is restored only
						// when the service is not on this track, because syncPlayback then owns
						// the seek bar.
						refreshStatus(item.uri);
						boolean isPlaying = false;
						if (audioService != null) {
							if (isSameAsCurrent(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
								isPlaying = true;
							}
						}
						if (!isPlaying) {
							applyCachedProgress(item.uri);
						}
					}
					updateCacheMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Each run of the runnable toggles the current-time view. blinkOn flips after it is applied,
	 * so successive runs show and hide it. The timing lives in BlinkController.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar once a second while the service is playing. It stops rescheduling
	 * once playback is paused or stopped, so syncPlayback must post it again on the next start.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null) return;
			if (audioService == null) return;
			if (audioService.isPlaying() || audioService.isPaused()) {
				// The bar and time change only when the service is on this playlist and this
				// index. The loop keeps running while another track plays, so it picks up again if
				// the user returns to it.
				boolean showTime = playlist != null && isSameAsCurrent(audioService.getPlaylist());
				if (showTime && audioService.currentIndex == trackIndex) {
					int pos = audioService.getPosition();
					// A position of 0 or less shows "0:00" and an empty bar.
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					// Posted on the seek bar view. After onStop nulls seekBar, the next run
					// returns early and the loop ends.
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/* ======================================================================
	 * EVENTS
	 * ====================================================================== */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast5625_activity_title);

		// Inflates the episode controls into the music_controls stub. NO_ID leaves the inflated
		// root's own id in place.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control is found once. Registering it for a context menu makes a long press open
		// the episode menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The lookup runs only while the id is still -1.
		if (activityId == -1) {
			activityId = ActivityHelper.getActivityId(this, "com.mivorio.dev22397.app273762.Podcast5625");
		}

		// Restores the index saved by onSaveInstanceState. Bundle.getInt returns 0 when the key is
		// absent. onStart shows the restored index once the playlist has been loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast5625_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks setAccentColor to take the text colour from the toolbar theme.
		setAccentColor(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int headerTextColor) {
		// A colour of -1 means no swatch, and the control and header backgrounds keep their
		// colour. The accent is still updated from headerTextColor, and -1 there again falls back
		// to the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			View epHeader = findViewById(R.id.episode_header);
			if (epHeader != null) {
				((LinearLayout) epHeader).setBackgroundColor(toolbarColor);
			}
		}
		setAccentColor(headerTextColor);
	}

	/**
	 * With -1 the colour comes from the toolbar_theme attribute; if that resolves to resource id
	 * 0, accentColor keeps its previous value. The chosen colour tints both icons with SRC_IN, so
	 * only the icon shapes change colour, and it is used as the text colour of all five labels.
	 */
	private void setAccentColor(int headerTextColor) {
		if (headerTextColor == -1) {
			int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				headerTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, resId));
				accentColor = headerTextColor;
			}
		} else {
			accentColor = headerTextColor;
		}

		ImageView button;
		button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Plays using the mode read from preferences, which may start a download rather than playback.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playFrom(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * pausePlayback does nothing unless the service is on this exact track.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Builds the long-press menu. Ids 11 to 19 must match onContextItemSelected. A remote episode
	 * with no cached file gets download, cancel, stream, pause and stop entries; any other episode
	 * gets play, pause and stop. Rewind and delete are added in both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// When the cache service is not bound or no playlist is set, only the header title is
		// shown.
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Don't show controls if cache isn't up yet.
		if (audioCache == null) return;

		// Don't show controls if no playlist
		if (playlist == null) return;

		AudioItem currentItem = playlist.getItem(trackIndex);

		if (currentItem != null && currentItem.isRemote() && !audioCache.hasCache(getCurrentUri())) {
			// Both download entries appear only when downloads are allowed and the cache status is
			// not queued, downloading, downloaded or playing.
			if (allowDownloads && canDownload(getCurrentUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			// Stream is hidden while the status already shows the episode streaming, downloading,
			// downloaded, playing or paused.
			String uri = getCurrentUri();
			CacheStatus status;
			boolean showStream = true;
			if (audioCache != null) {
				status = audioCache.getStatus(uri);
				if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING ||
					status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING ||
					status == CacheStatus.PAUSED)
				{
					showStream = false;
				}
			}
			if (showStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			// Pause requires the service to be playing this exact track. Stop also accepts a
			// paused track.
			if (isCurrentPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			// With no service bound, isCurrentPlaying is false, so the condition short-circuits
			// and Play is always offered.
			if (!isCurrentPlaying() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		} else {
			if (!isCurrentPlaying() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			if (isCurrentPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind is offered only once the seek bar has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// Delete depends only on a cached file existing, whatever branch ran above.
		if (audioCache.hasCache(getCurrentUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adds an item only if its id is not already in the menu, so an id added by super or by an
	 * earlier branch is not duplicated.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int textResId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, textResId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Download and play. A fresh IdGenerator id goes into the play PendingIntent for this
			// track. When the cache service is not bound, the same request is sent as a DOWNLOAD
			// intent with the AUTOPLAY extras, and the service is started to handle it.
			case 11:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						int requestId = IdGenerator.next();
						PendingIntent pi = Podcast5625.createPlayIntent(this, playlist, trackIndex, currentItem.title, requestId);
						if (audioCache != null) {
							audioCache.startDownload(getCurrentUri(), false, true, pi);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY_INTENT", pi);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Download only. The fallback intent carries AUTOPLAY false, matching the false passed
			// to requestDownload.
			case 12:
				if (audioCache != null) {
					audioCache.requestDownload(getCurrentUri(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			// Cancel has no intent fallback and does nothing while the cache service is unbound.
			case 13:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				break;
			// Stream forces STREAM mode whatever the preference says.
			case 14:
				playFrom(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				break;
			case 15:
				playFrom(playMode);
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				break;
			// Stop is sent as an intent, and only when the service holds this playlist.
			case 17: {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			// Seeks the service to 0 and clears the saved progress of the playlist's current item,
			// which can differ from the shown track. The seek bar is reset only when the shown
			// track is the one playing.
			case 18: {
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCache.setProgress(currentItem.uri, 0);
							}
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			// With the cache service bound, the file is deleted directly; otherwise a DELETE
			// intent for the shown uri starts the service.
			case 19:
				if (audioCache != null) {
					audioCache.deleteCache(getCurrentUri());
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUri());
					startService(downloadIntent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Returning true marks every handled id as consumed.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-track is visible only when the service plays this playlist and its current index
		// is set and differs from the one shown.
		if (gotoTrackItem != null) {
			boolean showGotoTrack = false;
			if (playlist == null) {
				showGotoTrack = false;
			} else if (audioService == null) {
				showGotoTrack = false;
			} else if (!isSameAsCurrent(audioService.getPlaylist())) {
				showGotoTrack = false;
			} else {
				int currentIndex = playlist.getCurrentIndex();
				showGotoTrack = currentIndex != -1 && currentIndex != trackIndex;
			}
			gotoTrackItem.setVisible(showGotoTrack);
		}

		if (allowDownloads && audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			boolean showDownload = false;
			boolean showCancel = false;
			boolean showDelete = false;
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				// Download and cancel are candidates only for a remote episode without a cached
				// file. Download also needs canDownload, and cancel also needs a queued or running
				// download.
				if (currentItem.isRemote() && !audioCache.hasCache(uri)) {
					showDownload = true;
					showCancel = true;
					showDelete = true;
				}
			}
			if (downloadItem != null) {
				downloadItem.setVisible(showDownload && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showCancel && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				// Delete is visible whenever a cached file exists for the shown uri.
				deleteItem.setVisible(audioCache.hasCache(getCurrentUri()));
			}
		} else {
			// Without download permission, a bound cache or a playlist, all three cache items are
			// hidden.
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this key back to restore the shown episode after recreation.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The references are kept so that updateCacheMenu and updateGotoItem can toggle visibility
		// later without the menu being passed in.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share item is pinned to the toolbar with its icon, or removed entirely when
		// showShare is false.
		if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// Keep the share action in the toolbar, shown with its icon.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the single ParentChecker shared by every instance.
		return parentChecker.isReachable(this, "material");
	}

	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		// Finishes the activity before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Actions that finish their work in place return true at once. Share and preferences only
		// build an intent, which is started after the switch.
		int itemId = item.getItemId();
		Intent intent = null;
		switch (itemId) {
			// Same request as context item 12: a direct call when the cache service is bound,
			// otherwise a DOWNLOAD intent with AUTOPLAY false.
			case R.id.download:
				if (audioCache != null) {
					audioCache.requestDownload(getCurrentUri(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteCache(getCurrentUri());
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUri());
					startService(downloadIntent);
				}
				return true;
			case R.id.goto_current_track:
				// Jumps to the playlist's current index. A toast explains the failure when that
				// index is -1 or there is no playlist.
				int message = 0;
				if (playlist != null) {
					int newtnIndex = playlist.getCurrentIndex();
					if (newtnIndex != -1) {
						showTrack(newtnIndex);
					} else {
						message = R.string.no_current_track;
					}
				} else {
					message = R.string.error_no_playlist;
				}
				if (message != 0) {
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				return true;
			// Same steps as context item 18: seek the service to 0, clear the saved progress of
			// the current item, and reset the bar only for the playing track.
			case R.id.rewind: {
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCache.setProgress(currentItem.uri, 0);
							}
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.stop: {
				if (isPlayingThisPlaylist()) {
					startService(new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
			}
			case R.id.share:
				// Builds "title (artist, album, date) uri", skipping empty parts. For example,
				// artist "A", no album and a parsable date give "title (A, <short date>) uri". A
				// date that DateParser cannot parse is left out.
				String shareText = "";
				String shareTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String shareSubject = audioItem.title;
						String shareArtist = audioItem.artist;
						String shareAlbum = audioItem.album;
						String shareDate = audioItem.pubDate;
						boolean haveArtist = shareArtist != null && shareArtist.length() > 0;
						boolean haveAlbum = shareAlbum != null && shareAlbum.length() > 0;
						boolean haveDate = shareDate != null && shareDate.length() > 0;
						if (haveArtist || haveAlbum || haveDate) {
							String details = shareSubject + " (";
							if (haveArtist) {
								details = details + shareArtist;
								if (haveAlbum) {
									details = details + ", " + shareAlbum;
								}
								if (haveDate) {
									Date date = DateParser.parse(shareDate);
									if (date != null) {
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (haveAlbum) {
								details = details + shareAlbum;
								if (haveDate) {
									Date date = DateParser.parse(shareDate);
									if (date != null) {
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (haveDate) {
								Date date = DateParser.parse(shareDate);
								if (date != null) {
									details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							shareSubject = details + ")";
						}
						shareText = shareSubject + " " + audioItem.uri;
					}
					shareTitle = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to string and sent as plain text with
				// ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		if (intent != null) {
			startActivity(intent);
		}

		return true;
	}

	/**
	 * Replaces the stored intent so that later getIntent calls see the new one. The playlist is
	 * re-read from the manager. A TRACK_INDEX of -1 keeps the episode already shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist p = Podcast5625_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The manager's current playlist is used only when none is held yet, so an adopted service
		// playlist is kept.
		if (playlist == null) {
			playlist = Podcast5625_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int index = -1;
			// A restored or already shown index wins over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// Re-read on every start, so a preference change takes effect when the user returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with the START action and player type 2. BIND_AUTO_CREATE creates the service if
		// it is not running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is also started, so it keeps running after onStop unbinds.
		// BIND_IMPORTANT raises the bound service's priority.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCache != null) {
			audioCache.selectCache("audio_cache.dat");
			audioCache.preloadCache("Podcast5625_cache.dat");
		}

		// All three receivers use LocalBroadcastManager, so they receive only broadcasts sent
		// inside this process.
		IntentFilter intentFilter = null;
		if (audioReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev22397.app273762.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev22397.app273762.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcast.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (audioCacheReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcast.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// Runs again after binding and registration so that a service bound earlier is reflected
		// at once.
		syncPlayback();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is asked to save while audioCache is still set, since it is cleared just
		// below.
		AudioCacheService.requestCacheSave(this, audioCache);

		// Resetting both flags lets the next onStart bind again. Clearing audioService makes every
		// pending callback treat the service as absent.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;
		}

		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcast.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcast.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// A null seekBar ends the seekUpdater loop and forces a new lookup on the next start.
		statusView = null;
		seekBar = null;
	}

	/**
	 * Returns "" when there is no playlist or the index has no item. Every comparison against this
	 * uri therefore fails for an empty incoming uri, and isCurrentTrack rejects empty values
	 * outright.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * False when the cache service is unbound. Otherwise true only for QUEUED and DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String from) {
		if (audioCache == null) {
			return false;
		}
		CacheStatus status = audioCache.getStatus(from);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download,
	 * including NONE, CANCELLED, ERROR and PAUSED. Always false while the cache is unbound.
	 */
	private boolean canDownload(String from) {
		if (audioCache == null) {
			return false;
		}
		CacheStatus status = audioCache.getStatus(from);
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}

	/**
	 * Fills every view from one item. An index with no item is ignored and the previous episode
	 * stays on screen with trackIndex unchanged.
	 */
	private void showTrack(int newIndex) {
		if (playlist == null) return;

		AudioItem item = playlist.getItem(newIndex);
		if (item == null) return;

		trackIndex = newIndex;
		String title = item.title;
		String description = item.description;
		String dateStr = "";

		if (item.pubDate != null && item.pubDate.length() > 0) {
			Date date = DateParser.parse(item.pubDate);
			Date now = new Date();
			if (date != null) {
				// A parsable date is shown relative to now, with minute granularity and
				// abbreviations. An unparsable one is shown exactly as the feed gave it.
				dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateStr = item.pubDate;
			}
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The index is shown 1-based: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
			String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackStr);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (dateStr != null && dateStr.length() > 0) {
			if (textView != null) {
				textView.setText(dateStr);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			// A null description shows the no_description placeholder. An empty string is shown as
			// it is.
			if (description == null) {
				descriptionTextView.setText(getString(R.string.no_description));
			} else {
				descriptionTextView.setText(description);
			}
		}

		TextView artistHeaderView = (TextView) findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);
		if ("".length() > 0) {
			if (artistHeaderView != null) {
				artistHeaderView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistView != null) {
				artistView.setText("");
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeaderView != null) {
				artistHeaderView.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistView != null) {
				artistView.setVisibility(View.GONE);
			}
		}

		refreshStatus(item.uri);

		String uri = item.uri;
		// An unbound cache counts as NONE. The download bar stays only while this uri is
		// downloading.
		CacheStatus currentStatus = audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE;
		if (currentStatus != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		// duration is in seconds. A duration of 0 or less leaves the total time and the seek bar
		// maximum as they were.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				// Seek bar units are milliseconds, the same as the service's getPosition and
				// getDuration. For example, duration 2700 gives a max of 2,700,000.
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Restores the saved position for this uri. Positions of 0 or less leave the bar
		// unchanged.
		applyCachedProgress(item.uri);

		updateGotoItem();
		updateCacheMenu();

		// Mirrors the service's overall state onto the controls and status, using the same mapping
		// as AudioServiceReceiver. The status line prefers the cache status and falls back to
		// PLAYING or STOPPED.
		if (audioService != null) {
			setControlsPlaying(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				syncPlayback();
				startBlink();
				setStatusText(getStatusOr(getCurrentUri(), CacheStatus.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlink();
				setStatusText(CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				setStatusText(getStatusOr(getCurrentUri(), CacheStatus.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote()) {
						if (audioCache == null || !audioCache.hasCache(currentItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityHelper.getActivityName(this, activityId)).append(")");
	}

	/**
	 * Starting the service keeps it alive apart from the binding. When it is already bound, no
	 * connection callback will follow, so the views are synced here instead.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlayback();
		}
	}

	private void setStatusText(CacheStatus status) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// STOPPED and READY clear the status line. Every other status shows its label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusView.setText("");
			} else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Recomputes the go-to-track visibility and rebuilds the menu only when that visibility
	 * actually changes, avoiding needless rebuilds.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem == null) return;

		boolean showItem = gotoTrackItem.isVisible();
		boolean newVisibility = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() &&
				playlist != null && playlist.getCurrentIndex() != trackIndex;

		if (showItem != newVisibility) {
			gotoTrackItem.setVisible(newVisibility);
			supportInvalidateOptionsMenu();
		}
	}

	private void updateCacheMenu() {
		boolean showChanged = false;
		boolean currentVisibility;

		// With the cache service unbound or no playlist, all three cache items are hidden, and the
		// menu is rebuilt only if one of them was visible.
		if (audioCache == null || playlist == null) {
			if (downloadItem != null) {
				currentVisibility = downloadItem.isVisible();
				if (currentVisibility) {
					downloadItem.setVisible(false);
					showChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				currentVisibility = cancelDownloadItem.isVisible();
				if (currentVisibility) {
					cancelDownloadItem.setVisible(false);
					showChanged = true;
				}
			}

			if (deleteItem != null) {
				currentVisibility = deleteItem.isVisible();
				if (currentVisibility) {
					deleteItem.setVisible(false);
					showChanged = true;
				}
			}

			if (showChanged) {
				supportInvalidateOptionsMenu();
			}
			return;
		}

		String uri = getCurrentUri();
		AudioItem currentItem = playlist.getItem(trackIndex);
		boolean showRemoteMenu = currentItem != null && currentItem.isRemote() && !audioCache.hasCache(uri);

		if (downloadItem != null) {
			currentVisibility = downloadItem.isVisible();
			boolean showDownload = showRemoteMenu && canDownload(uri);
			if (currentVisibility != showDownload) {
				downloadItem.setVisible(showDownload);
				showChanged = true;
			}
		}

		if (cancelDownloadItem != null) {
			currentVisibility = cancelDownloadItem.isVisible();
			// Unlike onPrepareOptionsMenu, cancel appears here only while the status is
			// DOWNLOADING, not while it is QUEUED.
			boolean showCancel = showRemoteMenu && audioCache != null && audioCache.getStatus(uri) == CacheStatus.DOWNLOADING;
			if (currentVisibility != showCancel) {
				cancelDownloadItem.setVisible(showCancel);
				showChanged = true;
			}
		}

		if (deleteItem != null) {
			currentVisibility = deleteItem.isVisible();
			boolean showDelete = audioCache.hasCache(getCurrentUri());
			if (currentVisibility != showDelete) {
				deleteItem.setVisible(showDelete);
				showChanged = true;
			}
		}

		if (showChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The playlist is handed to the service before the item is inspected, so a PLAY intent's
	 * TRACK_INDEX refers to it. Local and asset items always play. A remote non-live item plays
	 * when cached or in STREAM mode; otherwise a download is requested. Other items start nothing
	 * here.
	 */
	private void playFrom(PlayMode mode) {
		if (playlist == null) return;
		if (!playlist.isValidIndex(trackIndex)) return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayRequested(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		if (item.isLocal() || item.isAsset()) {
			Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
			// The seek bar progress in milliseconds becomes SEEK_TO and is stored as the saved
			// progress, so playback resumes where the bar shows.
			int seekPos = getSeekPosition();
			intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPos);
			if (audioCache != null) {
				audioCache.setProgress(item.uri, seekPos);
			}
			setStatusText(CacheStatus.PLAYING);
			startAndBind(intent);
			return;
		}

		if (!item.isLiveStream() && item.isRemote()) {
			// A remote item needs the cache service to know whether it is cached, so without it
			// the user only gets a toast.
			if (audioCache == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioCache.hasCache(item.uri)) {
				Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
				int seekPos = getSeekPosition();
				intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPos);
				audioCache.setProgress(item.uri, seekPos);
				// The label reads STREAMING if the service is already streaming this same uri, and
				// PLAYING otherwise.
				if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
					setStatusText(CacheStatus.STREAMING);
				} else {
					setStatusText(CacheStatus.PLAYING);
				}
				startAndBind(intent);
				return;
			}

			if (mode == PlayMode.STREAM) {
				Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
				int seekPos = getSeekPosition();
				intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPos);
				audioCache.setProgress(item.uri, seekPos);
				// The label reads PLAYING if the service already plays this uri from its cache,
				// and STREAMING otherwise.
				if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
					setStatusText(CacheStatus.PLAYING);
				} else {
					setStatusText(CacheStatus.STREAMING);
				}
				startAndBind(intent);
				return;
			}

			// Download mode. The position is saved first, then requestDownload is called with true
			// where the download-only actions pass false. A toast reports a refused request or
			// missing external storage.
			if (canDownload(item.uri)) {
				String downloadUri = item.uri;
				if (downloadUri != null && downloadUri.length() > 0) {
					if (StorageUtils.isStorageAvailable()) {
						audioCache.setProgress(item.uri, getSeekPosition());
						if (!audioCache.requestDownload(downloadUri, true)) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
		}
	}

	/**
	 * Playing shows pause and hides play, and a click on the surrounding panel then pauses. Not
	 * playing does the reverse.
	 */
	private void setControlsPlaying(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Always looks up the seek bar again, since onStop clears it. Position comes from the service
	 * when it is prepared on this track, with the bar maximum set to the service duration in
	 * milliseconds; otherwise it comes from the saved cache progress.
	 */
	private void syncPlayback() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isSamePlaylist = playlist != null && isSameAsCurrent(audioService.getPlaylist());
			boolean isCurrentTrack = isSamePlaylist && audioService.currentIndex == trackIndex;
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}
				// The once-a-second updater is restarted only while the service is actually
				// playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCache != null && item != null) {
					int pos = audioCache.getProgress(item.uri);
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Each call installs a new listener in place of the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					// Only user drags count. The service seeks only when it is on this track, but
					// the progress is always saved, so a later play starts from the dragged point.
					if (!fromUser || audioService == null) return;
					boolean isSamePlaylist = playlist != null && isSameAsCurrent(audioService.getPlaylist());
					boolean isCurrentTrack = isSamePlaylist && audioService.currentIndex == trackIndex;
					if (isCurrentTrack) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));
					if (audioCache != null) {
						audioCache.setProgress(getCurrentUri(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar sb) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar sb) {
				}
			});

			// The pause button shows only when the service is playing this exact track.
			setControlsPlaying(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Does nothing until currentTimeView has been found by setCurrentTime. The view is made
	 * visible so that blinking starts from a shown state.
	 */
	private void startBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinkController != null) {
			blinkController.stop();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts at the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private void refreshStatus(String from) {
		if (audioCache != null) {
			setStatusText(audioCache.getStatus(from));
		}
	}

	private void applyCachedProgress(String uri) {
		if (audioCache != null) {
			int pos = audioCache.getProgress(uri);
			if (pos > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				}
			}
		}
	}

	private boolean isCurrentTrack(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * Only when the service is on this playlist and index is the cache status set to PAUSED,
	 * before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		boolean isPlaying = false;
		if (audioService != null) {
			if (playlist != null) {
				if (isSameAsCurrent(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
					isPlaying = true;
				}
			}
		}
		if (isPlaying) {
			if (audioCache != null) {
				audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void resetProgress() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast5625_activity_title);
	}

	/**
	 * Returns the default when the cache is unbound or reports NONE. For example, a downloaded
	 * episode that starts playing shows DOWNLOADED rather than PLAYING.
	 */
	private CacheStatus getStatusOr(String uri, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (audioCache != null) {
			status = audioCache.getStatus(uri);
		}
		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * Handles broadcasts from the audio service: state changes, position updates, track changes
	 * and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATE");
				int ptype = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev22397.app273762.extra.CURRENT_ITEM");
				// State applies to the controls only for player type 2 when the broadcast item is
				// this playlist's current item at the shown index. Any other state broadcast
				// resets the bar, shows the play button and starts blinking.
				if (ptype == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant. Enum
					// valueOf throws IllegalArgumentException for any other name and
					// NullPointerException for null.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
					setControlsPlaying(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						syncPlayback();
						startBlink();
						setStatusText(getStatusOr(getCurrentUri(), CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlink();
						setStatusText(CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						setStatusText(getStatusOr(getCurrentUri(), CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								if (audioCache == null || !audioCache.hasCache(item.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// The go-to-track item is refreshed only when the new state is Playing.
					AudioService.PlaybackState pState = AudioService.PlaybackState.valueOf(value);
					if (pState == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetProgress();
					setControlsPlaying(false);
					startBlink();
				}
			} else if ("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED".equals(action)) {
				// FILE must equal the shown uri. The bar, time and saved progress then follow the
				// broadcast position.
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
				if (isCurrentTrack(fromUri)) {
					int pos = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					if (audioCache != null) {
						audioCache.setProgress(fromUri, pos);
					}
				}
			} else if ("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for now-playing text changes.
			} else if ("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new index, but only when it plays this playlist as
				// player type 2.
				int newIndex = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex && isPlayingThisPlaylist() && audioService.getPlayerType() == 2) {
					showTrack(newIndex);
				}
			} else if ("com.mivorio.dev22397.app273762.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles download broadcasts whose FROM_URI equals the shown uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String toUri = null;

			if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS".equals(action)) {
				toUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
				if (toUri != null && toUri.length() > 0 && toUri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows bytes downloaded out of total and the
					// bar runs in TimeFormatter progress units. The bar hides once progress
					// reaches the maximum. With an unknown total, only the byte count is shown.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressValue = TimeFormatter.toProgressUnits(progress);
						int maxValue = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxValue);
							downloadProgress.setProgress(progressValue);
							downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenu();
				}
			} else if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED".equals(action)) {
				toUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
				if (toUri != null && toUri.length() > 0 && toUri.equals(getCurrentUri())) {
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheMenu();
				}
			} else if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR".equals(action)) {
				toUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
				if (toUri != null && toUri.length() > 0 && toUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// A non-empty ERROR_MESSAGE is shown inside error_message. Otherwise the
						// generic ERROR label is used.
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenu();
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts. Each branch acts only when the named uri is the shown one,
	 * except LOADED, which matches the two cache file names selected in onStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = null;

			if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED".equals(action)) {
				fileName = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast5625_cache.dat")) {
						updateCacheMenu();
					}
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				fileName = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentUri())) {
						updateCacheMenu();
					}
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike. The saved position is -1 unless
				// the service is on this track; with -1 only the status is written.
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// Hides the download bar, refreshes the menu and shows DOWNLOADED before
						// the cache record is updated.
						hideDownloadProgress();
						updateCacheMenu();
						setStatusText(CacheStatus.DOWNLOADED);
						if (audioCache != null && playlist != null) {
							int pos = -1;
							if (isCurrentPlaying()) {
								pos = audioService.getPosition();
							}
							if (pos != -1) {
								audioCache.setProgressAndStatus(fromUri, pos, CacheStatus.DOWNLOADED);
							} else {
								audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows a deleted message and a toast. After 4500 ms the status returns to playing
				// or paused from the service, or else to the cache status, and the menu is
				// refreshed.
				fileName = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentUri())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheStatus.PAUSED);
										} else {
											if (audioCache != null) {
												setStatusText(audioCache.getStatus(getCurrentUri()));
											}
										}
									} else {
										if (audioCache != null) {
											setStatusText(audioCache.getStatus(getCurrentUri()));
										}
									}
									updateCacheMenu();
								}
							}, 4500);
						}
						Toast.makeText(Podcast5625_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED".equals(action)) {
				fileName = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentUri())) {
						setStatusText(CacheStatus.CANCELLED);
						updateCacheMenu();
					}
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheStatus.ERROR);
						}
						updateCacheMenu();
					}
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names its uri in FILE rather than FROM_URI. STATUS must be the
				// exact name of a CacheStatus constant.
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String statusValue = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATUS");
						if (statusValue != null) {
							CacheStatus status = CacheStatus.valueOf(statusValue);
							setStatusText(status);
							updateCacheMenu();
						}
					}
				}
			}
		}
	}
}
