/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads through the
 * bound AudioService and AudioCacheService. onCreate either builds the playlist from resource
 * arrays or asks Podcast5628_PlaylistManager to load or expand it; PlaylistManagerReceiver then
 * installs the result, hands it to the audio service through syncServicePlaylist and redraws
 * through refreshAdapter. onStart binds both services and registers four local broadcast
 * receivers, and onStop undoes all of it after saving the playlist and the cache index. Row
 * context-menu entries carry the action in the group id and the track index in the item id.
 * Ringtone actions pass through a write-settings step and a storage-permission step that share
 * pendingRequestCode and pendingTrackIndex, and the track-info feature chains DIALOG_PROGRESS, a
 * background fetch, showTrackInfo and DIALOG_TRACKINFO.
 */
package com.mivorio.dev22397.app273762;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast5628 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so it is shared by every instance; onCreateEpisodeContextMenu checks it before
	 * adding the "download and play" and "download" entries.
	 */
	private static boolean showDownloadOptions = true;
	/**
	 * Row layout handed to each PlaylistAdapter created in refreshAdapter.
	 */
	protected static final int trackItemLayoutId = R.layout.podcast_list_row_podcast5628;
	/**
	 * Named preferences file that setRepeatMode writes. It is separate from getPreferences, which
	 * holds the list scroll position and player state.
	 */
	private static final String sharedPreferencesName = "com.mivorio.dev22397.app273762.SoundBoardActivity";
	/**
	 * Key under which setRepeatMode stores the enum name of the chosen repeat mode.
	 */
	private static final String repeatModePrefName = "REPEAT_MODE";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * ringtone flow.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Static and shared across instances; isParentReachable queries it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * List currently shown. It is replaced by the service's own object when both are the same
	 * playlist, and by the manager's current playlist after a load or expand broadcast.
	 */
	private Playlist playlist;
	private CacheIndex cacheStatus;
	/**
	 * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. It is set before DIALOG_PROGRESS is shown and cleared by
	 * showTrackInfo, by cancelling the progress dialog, or on destroy. It is saved as
	 * "GettingTrackInfo" so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Background fetch in progress. Cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Texts rendered by onPrepareDialog into the info dialog. A null or empty value hides that
	 * section's heading, divider and text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Uri compared by isNewHtml: a live stream whose uri equals this value skips the network fetch
	 * and gets empty stream info. Declared volatile because it is read when a fetch is decided.
	 * Here it is only restored from and saved to instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text written to the track_title view. It is kept so onCreate can reapply it after
	 * recreation.
	 */
	private String statusText;
	/**
	 * True while the track-info dialog should be visible. The dialog's OK and cancel listeners
	 * clear it, and onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means "not yet computed". onCreate fills it from ActivityHelper.getActivityId, and the
	 * share fallbacks pass it to ActivityHelper.getActivityName.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Means "start the refresh animation when the menu item exists": startRefreshAnimation sets it
	 * when refreshMenuItem is still null, and onCreateOptionsMenu acts on it once the menu is
	 * built.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh menu item is kept. It is true for expandable playlists, and
	 * onCreateOptionsMenu removes the item otherwise.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the playlist comes from the manager's load and expand cycle rather than straight
	 * from the resource arrays. It decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshAdapter or the audio connection plays track 0 once both the playlist and
	 * the service are available, then clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	// Controls
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private View trackInfoView;

	/**
	 * Set from the binder in audioConnection.onServiceConnected. It stays null until the first
	 * bind, so most callers check it before use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Reconciles the cache index with the files on disk. It starts after either service connects
	 * and after a cache LOADED broadcast, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * audioCacheStarted is set before the bind completes, so a second onStart in that gap does not
	 * start and bind the cache service again; onStop clears both flags.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;

	/**
	 * Shared by the permission chain (write settings, then storage, then setRingtone): 1, 2 and 3
	 * select ringtone, notification and alarm, and -1 means no request is pending. Every exit path
	 * resets both values to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from preferences in each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * A single Toast is reused so repeated repeat-mode taps replace the text rather than queueing
	 * new toasts.
	 */
	private Toast toast = null;
	private int defaultFlags = -536870913;
	private int defaultFlagsCopy = -536870913;
	/**
	 * audioBound becomes true on connection. audioBinding marks a bind in flight, so onStart and
	 * playTrack do not issue a second bind before the first connects.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * Gate the ringtone, notification and alarm cases of onContextItemSelected. Each starts false.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * shareEnabled gates the per-row share entry and action; shareMenuEnabled decides whether the
	 * options menu keeps the share item.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped by blinkController on each run to alternate the time label's visibility.
	 */
	private boolean blinkVisible = false;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the activity, which
	 * is the main thread, so the runnables posted through it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, with -1 meaning none. It is used once by
	 * refreshAdapter or the audio connection and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds a PendingIntent that later starts AudioService with the PLAY action for trackIndex.
	 * It carries the playlist id, the manager's action prefix, an optional title and a nested
	 * PendingIntent that loads the playlist JSON, so the service can rebuild the list without this
	 * activity. The "download and play" menu entry gives it to the cache service to fire after the
	 * download finishes.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String headerTitle, int requestCode)
	{
		Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_MANAGER_PREFIX", Podcast5628_PlaylistManager.getActionPrefix());

		if (headerTitle != null && !headerTitle.isEmpty())
			intent.putExtra("com.mivorio.dev22397.app273762.extra.TITLE", headerTitle);

		Intent loadIntent = Podcast5628_PlaylistManager.createLoadIntent(context, "Podcast5628_playlist.json");
		// The nested load intent gets its own IdGenerator id. With flags 0, an existing
		// PendingIntent whose request code and intent match is reused with its old extras, so
		// distinct ids keep separate instances apart.
		PendingIntent loadPi = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_LOAD_INTENT", loadPi);
		// The caller passes a fresh requestCode for the same reason, so two tracks queued for
		// "download and play" do not share one PendingIntent and its track index.
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";

	}

	/**
	 * Builds share text from an item: the title, then a parenthesised list of artist, album and
	 * formatted publication date (whichever are present), then the uri, all wrapped in the
	 * listening_to string. For example, title "Ep 1", artist "Ann", no album and a pubDate give
	 * "Ep 1 (Ann, <date>) <uri>". With no title the uri alone is used, and with neither, or a null
	 * item, the string gets an empty argument.
	 */
	private String buildTrackTitle(AudioItem item)
	{
		String trackTitle = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses are added only when at least one of the three parts exists, and
				// comma separators are placed only between parts that are present.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
							title += ", " + album;

						if (hasYear)
						{
							// pubDate is parsed by DateParser and formatted as an abbreviated date
							// in the device locale.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
						{
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear)
					{
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}

				// The uri follows the decorated title after a single space.
				trackTitle = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else
			{
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
					trackTitle = item.uri;
			}
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Stores the request code and track first, because the rationale dialog's listener and
	 * onRequestPermissionsResult run later and read them from the fields. There are three
	 * outcomes: show a rationale dialog, request the permission directly, or, when it is already
	 * granted, call setRingtone now and clear the pending state.
	 */
	private void checkStoragePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// WRITE_EXTERNAL_STORAGE is needed because setRingtone hands the item to
		// SetRingtoneService only when external storage is mounted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Check if we should show a rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast5628.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String requestRationale = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode doubles as the permission request code, so
								// onRequestPermissionsResult can map it back to a ringtone type.
								ActivityCompat.requestPermissions(Podcast5628.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(requestRationale, positiveListener, cancelListener);
			}
			else
			{
				// Request permission
				ActivityCompat.requestPermissions(Podcast5628.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Permission is granted
			switch (requestCode)
			{
				// Codes 1, 2 and 3 match the context-menu group ids in onContextItemSelected and
				// select the RingtoneManager type.
				case 1: // Ringtone
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2: // Notification
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3: // Alarm
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// The grant callback carries only the request code, so the track comes from
			// pendingTrackIndex. An empty grantResults array means the request was cancelled and
			// nothing is set.
			case 1: // Ringtone
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: // Notification
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: // Alarm
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: // All other requests
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Pending state is cleared after every result, including unrelated codes passed to super,
		// so a stale index cannot leak into a later request.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Final step of a track-info fetch. It clears trackInfoTask and pendingTrackItem first, so the
	 * progress dialog's cancel listener and onSaveInstanceState no longer see a fetch in progress.
	 * It then posts the UI work to handler, which removes the progress dialog, fills the trackInfo
	 * fields and shows DIALOG_TRACKINFO.
	 */
	void showTrackInfo(final AudioItem track, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Podcast5628.this.removeDialog(DIALOG_PROGRESS);

					String shoutcastInfo = "";

					// StreamInfo.empty() is compared by identity and treated as "no stream info",
					// so only the track title is shown and the status text stays empty.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						// When the stream reports a song title, it is appended below the track
						// title after a blank line; otherwise the track title stands alone.
						trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? track.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : track.title;

						// Builds five lines: online or offline (status 0 means offline), current
						// and unique listeners, peak listeners, maximum listeners and bitrate.
						shoutcastInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						trackInfoTitle = track.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for these items.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);

					isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Stores the text for instance-state saving and writes it to the title view, looking the view
	 * up lazily because the field is nulled in onStop and playTrack.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Applies the mode to the service and to the playlist, persists its name in the named
	 * preferences file and shows an optional toast. commit writes synchronously on the calling
	 * thread. A null or empty toastMsg, as passed by the options-menu repeat items, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(repeatModePrefName, mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
		{
			if (toastMsg != null && toastMsg.length() > 0)
			{
				// The toast is created once with empty text and retargeted afterwards.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null)
				{
					toast.setText(toastMsg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager service to load "Podcast5628_playlist.json" if it is no older than
	 * maxPlaylistAgeMillis. The LOADED and NOT_LOADED replies are handled by
	 * PlaylistManagerReceiver, which expands the playlist from resources on NOT_LOADED.
	 */
	private void loadPlaylist(long maxPlaylistAgeMillis)
	{
		// Load it
		Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5628.PlaylistManager.action.LOAD", null, this, Podcast5628_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", "Podcast5628_playlist.json");
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
		startService(intent);
	}

	/**
	 * The same click listener handles both buttons, which is why the listeners switch on which.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean isNewHtml(String trackUri)
	{
		return trackUri != null && !trackUri.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String fileName)
	{
		AudioCacheService cacheService = audioCacheService;
		// The field is read once into a local because this runs from CacheSyncTask's background
		// thread while onStop may null audioCacheService at any moment. An empty or null name is
		// treated as "no file".
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Moves the playlist cursor, gives the playlist to the service and starts it with the PLAY
	 * action for the row. The service is bound first if it is not already bound. The row comes
	 * from the adapter, so recyclerView must already have one, or nothing plays.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayRequested(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);

			if (audioCacheService != null)
			{
				// Resumes where the cache index says playback stopped; a negative value means no
				// saved position and adds no SEEK_TO extra. After a rewind, setProgress(…, 0)
				// makes this 0, so playback starts from the top.
				int seekPosition = audioCacheService.getProgress(track.uri);

				if (seekPosition >= 0)
					intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPosition);
			}

			startService(intent);

			// Forces setStatusText to look up the title view again.
			trackTitleView = null;

			if (!audioBound)
			{
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Shows a rationale dialog whose OK button opens the system "modify system settings" screen
	 * for this package. The result returns to onActivityResult with REQUEST_WRITE_SETTINGS, which
	 * continues with checkStoragePermission using the stored code and track.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev22397.app273762"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		String requestRationale = getString(R.string.write_settings_permission_request);
		showPermissionDialog(requestRationale, positiveListener, cancelListener);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream and, for ringtones only, that the device has a
	 * phone radio. Each failure shows its own toast. Only then is SetRingtoneService started with
	 * the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		boolean isSDPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (isSDPresent)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones can only be set on devices with a phone radio
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// This local shadows the field of the same name. PHONE_TYPE_NONE marks a
					// device with no phone radio, where only notification and alarm sounds are
					// allowed.
					boolean canSetRingtone = telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

					if (!canSetRingtone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev22397.app273762.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev22397.app273762.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev22397.app273762.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int type;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				type = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				type = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used by setRingtone have a label; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(type);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. An empty
	 * playlist with the fixed id, MANUAL origin, the playback order and repeat OFF is placed in
	 * the manager's current slot first, and EXPAND then fills it from the files, titles,
	 * descriptions and types arrays and saves the result. PlaylistManagerReceiver handles the
	 * EXPANDED broadcast and stops the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5628.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast5628_PlaylistManager.class);

		Playlist.PlaylistBuilder factory = new Playlist.PlaylistBuilder(this);

		// The same id string is used for the resource-built playlist in onCreate.
		factory.id = "Podcast5628/podcast_playlist_273762_22397_5628";
		factory.origin = Playlist.PlaylistOrigin.MANUAL;
		factory.shuffleMode = getPlaybackOrder();
		factory.repeatMode = Playlist.RepeatMode.OFF;
		factory.detailActivityClassName = "com.mivorio.dev22397.app273762.Podcast5628_Episode";
		Podcast5628_PlaylistManager.setCurrentPlaylist(factory.build());

		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5628_track_files);
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5628_track_titles);
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast5628_track_descriptions);
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5628_track_types);
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", "Podcast5628_playlist.json");
		// Because the manager saves after expanding, the EXPANDED handler does not call
		// savePlaylist, unlike the LOADED handler.
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, or points the existing one at the current playlist and
	 * cache index. It then restores the saved scroll position and may auto-play. recyclerView is
	 * null only before onCreate has found it.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, trackItemLayoutId);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);

				if (audioCacheService != null)
					adapter.setCacheIndex(audioCacheService);
			}
		}

		// Restore list index
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		// "listIndex" is written by savePreferences in onPause and before a refresh, so the list
		// reopens near where it was left.
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Automatically start playing track
		if (playlist != null && audioService != null)
		{
			// An explicit auto-play track takes precedence over autoPlayPending. Playback starts
			// only when the service is stopped, or paused on a different playlist, so it does not
			// interrupt this playlist's paused session. For example, if the service is paused on
			// this same playlist, nothing plays and the request is still consumed.
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean currentPlaylist = playlist.isSameAs(servicePlaylist);

				// Auto-play
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
					playTrack(autoPlayTrack);

				// The request is consumed whether or not it played.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean currentPlaylist = playlist.isSameAs(servicePlaylist);

				// Auto-play
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
					playTrack(0);
			}
			else
				return;

			// This is reached only after one of the two auto-play branches ran, so autoPlayPending
			// is cleared once a request has been evaluated.
			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getPlaybackOrder()
	{
		// The playback order is fixed to sequential; the fallbacks below are never reached
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;

			if (audioService != null)
				return audioService.getShuffleMode();

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Saves the first fully visible row, the playlist's playback state and the current index to
	 * getPreferences. When no row is fully visible, findFirstCompletelyVisibleItemPosition returns
	 * -1 and 0 is stored instead.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					// Save player state
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the bound service holds this same playlist. prev, next and the audio-service
	 * receiver use it to decide whether to talk to the service.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) the write-settings permission was granted at install time,
		// so no runtime check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * If the refresh item exists, its action view is expanded now. Otherwise refreshAnimating
	 * records the request, so onCreateOptionsMenu starts the animation once the menu is built and
	 * onSaveInstanceState can carry it across recreation.
	 */
	private void startRefreshAnimation()
	{
		boolean startWhenReady;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		else
			startWhenReady = true;

		refreshAnimating = startWhenReady;
	}

	/**
	 * Collapses the action view if present and drops any deferred start request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshAnimating = false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast5628_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability of the parent screen is delegated to the shared static checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 means no colour was extracted, in which case the previous toolbarColor is kept.
     */
    @Override
	protected void onToolbarSwatchReady(int headingColor, int maxAlpha)
	{
		if (headingColor != -1)
			toolbarColor = headingColor;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Routes the transport buttons. Play sends the service the playlist's current index, or 0
	 * without a playlist. Pause and stop send service actions. Previous and next go through the
	 * service when it is playing this playlist; otherwise they only move the local cursor and
	 * redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playingIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", playingIndex);
					intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is on another playlist, previous and next change just this
				// list's highlighted track, without touching the other playback.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						int messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						int messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode newMode;
				String toastMsg = null;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
				// current mode counts as OFF, so the first tap selects ONE_TRACK and setRepeatMode
				// still stores it in preferences.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode)
				{
				// No repeat
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;
						toastMsg = getString(R.string.repeating_current_song);
						break;

					// Repeat one
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						toastMsg = getString(R.string.repeating_all_songs);
						break;

					// Repeat all
					case ALL_TRACKS:
						newMode = Playlist.RepeatMode.OFF;
						toastMsg = getString(R.string.repeat_is_off);
						break;
					default:
						return;
				}

				setRepeatMode(newMode, toastMsg);
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode newMode;
				String toastMsg;
				Playlist.ShuffleMode mode = getPlaybackOrder();

				// getPlaybackOrder returns SEQUENTIAL, so this picks SHUFFLE and the "shuffle on"
				// message.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					newMode = Playlist.ShuffleMode.SHUFFLE;
					toastMsg = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastMsg = getString(R.string.audio_shuffle_is_off);
				}

			}
		}
	}

	/**
	 * Opens the episode detail screen for the tapped row. The index travels in the TRACK_INDEX
	 * extra, and the playlist is shared through the manager's current-playlist slot, set before
	 * launch. The launch is passed to AdManager.showInterstitial wrapped in an ActivityLauncher.
	 */
	@Override
	public void onEpisodeClick(final int pos)
	{
		if (pos < 0)
			return;

		Intent intent = new Intent(this, Podcast5628_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", pos);

		Podcast5628_PlaylistManager.setCurrentPlaylist(playlist);

		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Reacts to cache-service broadcasts. Status changes redraw the list. A deletion shows a toast
	 * only if the uri belongs to this playlist. A cache-file load starts a fresh reconciliation
	 * pass and redraws. Errors with a message are toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
						playlist.indexOfUri(fromUri);
				}
			}
			else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null && playlist.indexOfUri(fromUri) != -1)
						Toast.makeText(Podcast5628.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILENAME");

				// Accepts both the shared cache file and this screen's own file, matching the
				// selectCache and preloadCache names used when the cache service connects.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast5628_cache.dat")))
				{
					cacheSyncTask = new CacheSyncTask();

					if (cacheSyncTask != null)
						cacheSyncTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Currently this is not handled
			}
			else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");

				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast5628.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Ignores every player broadcast unless the service is playing this playlist.
	 * isPlayingPlaylist also checks that audioService is not null, so the calls on it below are
	 * guarded.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingPlaylist() == true)
			{
				if ("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 0);
					// The seek bar's range is set to the track duration only once the player
					// reports it is prepared.
					if (seekBar != null && audioService.isPrepared())
						seekBar.setMax(audioService.getDuration());

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// Position broadcasts update both the seek bar and the elapsed-time label,
						// which is looked up lazily.
						int seekPosition = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);

						if (currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);

						if (currentTimeView != null)
						{
							String timeText = TimeFormatter.formatTime(seekPosition);
							currentTimeView.setText(timeText);
						}
					}
				}
				else if ("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev22397.app273762.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");

					if (errorMessage != null)
						setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache index in line with the files on disk and with the player's state, off the
	 * UI thread. doInBackground returns whether anything changed, and onPostExecute redraws the
	 * list only then and only if the task was not cancelled, which onStop does.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so this cast holds.
			Boolean changed = ((Boolean) result).booleanValue();

			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] args)
		{
			boolean changed = false;

			// A snapshot of the field, because onStop can null audioCacheService while this loop
			// runs.
			final AudioCacheService cacheService = audioCacheService;

			if (playlist != null && cacheService != null)
			{
				// When storage is not writable, cachedFileExists is skipped and every downloaded
				// file counts as missing.
				boolean writeAccess = StorageUtils.isStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean currentPlaylist = playlist.isSameAs(servicePlaylist);
					// When the service is on another playlist, AudioItem.empty() stands in for the
					// current item, so no row in this list is treated as the playing one.
					AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = playlist.size();

					// The cancelled check in the loop condition lets onStop stop a long pass
					// between rows.
					for (int i = 0; i < numTracks && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);

								// A row marked downloaded whose file is gone is unmarked. For
								// example, with the file deleted outside the app,
								// setDownloaded(uri, false) runs and changed becomes true.
								if (cacheItem.downloaded)
								{
									boolean isFileAvailable = writeAccess && cachedFileExists(cacheItem.fileName);

									if (!isFileAvailable)
									{
										// Deleted
										cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// A DOWNLOADED status without the downloaded flag is settled
									// by checking the file: if it exists the flag is set,
									// otherwise the status drops to NONE. Either outcome counts as
									// a change.
									boolean targetExists = writeAccess && cachedFileExists(cacheItem.fileName);

									if (targetExists)
									{
										cacheService.setDownloaded(uri, true);
									}
									else
									{
										// Couldn't find it - mark as no longer
										// being downloaded
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;

								// Queued remote, non-live items start downloading here when
								// downloads are allowed.
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
								{
									// Start downloading queued item
									if (item.isRemote() && !item.type.isLiveStream())
										cacheService.requestDownload(item.uri, false);
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
								{
									// Has playing finished?
									if (!currentPlaylist || !isCurrentItem)
									{
										// A row still marked PLAYING or STREAMING that is no
										// longer the service's current track is set to STOPPED.
										cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}

							// Mirror the player's state on the current track
							if (currentPlaylist && isCurrentItem)
							{
								// Playing sets STREAMING or PLAYING depending on the player, and
								// paused sets PAUSED. A stopped player leaves the status as it is.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									else
										cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);

									changed = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run; queued downloads are
					// not started and player state is not mirrored.
					int numTracks = playlist.size();

					for (int i = 0; i < numTracks && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							if (cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);

								if (cacheItem.downloaded)
								{
									boolean isFileAvailable = writeAccess && cachedFileExists(cacheItem.fileName);

									if (!isFileAvailable)
									{
										// Deleted
										cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean targetExists = writeAccess && cachedFileExists(cacheItem.fileName);

									if (targetExists)
									{
										cacheService.setDownloaded(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			return new Boolean(changed);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null)
		{
			boolean hasCurrentTrack = false;

			if (playlist != null && audioService != null)
			{
				// Hide menu if this file isn't in playlist
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				// The "go to current track" item is shown only when the service holds this
				// playlist and it has a current index.
				if (currentPlaylist && currentTrackIndex != -1)
					hasCurrentTrack = true;
			}

			item.setVisible(hasCurrentTrack);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the list screen's menu. Items it does not claim, including both shuffle items and
	 * stop when no service is bound, fall through to super. A collected activityIntent (share,
	 * preferences, or go to current track) is started only when this method claimed the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		Intent activityIntent = null;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshAdapter restores it
				// when the expanded list arrives.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.share:
			{
				String trackTitle = "";

				// Share text prefers the service's now-playing text, skipping it when it equals
				// the no_track placeholder, followed by the current item's uri. Without a current
				// service track it falls back to buildTrackTitle on the playlist's current item,
				// and finally to the activity name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String currentTitle = audioService.getNowPlayingText();

					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
						trackTitle = getString(R.string.listening_to, currentTitle);

					AudioItem item2 = audioService.getCurrentItem();
					boolean hasAudioItem = item2 != null;

					if (hasAudioItem)
					{
						if (trackTitle.length() > 0)
							trackTitle += " ";

						trackTitle += item2.uri;
					}
				}
				else if (playlist != null)
				{
					int currentTrackIndex = playlist.getCurrentIndex();

					if (currentTrackIndex != -1)
						trackTitle = buildTrackTitle(playlist.getCurrentItem());
				}

				if (trackTitle.length() == 0)
					trackTitle = getString(R.string.listening_to, ActivityHelper.getActivityName(this, accentColor));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				activityIntent = shareIntent;
				break;
			}

			case R.id.preferences:
				activityIntent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.shuffle_mode_on:
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;

				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;

				break;

			case R.id.goto_current_track:
			{
				int currentTrackIndex = -1;
				boolean hasCurrentTrack = false;

				if (playlist != null && audioService != null)
				{
					boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					currentTrackIndex = playlist.getCurrentIndex();

					if (currentPlaylist && currentTrackIndex != -1)
						hasCurrentTrack = true;
				}

				if (hasCurrentTrack)
				{
					Intent intent = new Intent(this, Podcast5628_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrackIndex);

					Podcast5628_PlaylistManager.setCurrentPlaylist(playlist);

					activityIntent = intent;
				}
				else
				{
					String msg = getString(R.string.no_current_track);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
				break;
			}

			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);

			if (handled)
				handled = true;
		}
		else if (activityIntent != null)
		{
			startActivity(activityIntent);
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is forced into the toolbar with a fixed icon when enabled, and removed
		// from the menu otherwise.
		if (shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Keeping a reference to the refresh item lets a deferred refresh animation start now that
		// the item exists.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The item id carries the track index and the group id carries the action. Group ids must
	 * match those added in onCreateEpisodeContextMenu. An index of -1 goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int groupId = item.getGroupId();
		int trackIndex = item.getItemId();

		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		switch (groupId)
		{
			// Ringtone, notification and alarm share one chain: the write-settings screen if
			// needed, then the storage permission, then setRingtone. The group number doubles as
			// the pending request code.
			case 1: // Set ringtone
				if (canSetRingtone)
				{
					if (!canWriteSettings())
					{
						requestWriteSettings(1, trackIndex);
					}
					else
					{
						checkStoragePermission(1, trackIndex);
					}
				}

				break;

			case 2: // Set notification
				if (canSetNotification)
				{
					if (!canWriteSettings())
					{
						requestWriteSettings(2, trackIndex);
					}
					else
					{
						checkStoragePermission(2, trackIndex);
					}
				}

				break;

			case 3: // Set alarm
				if (canSetAlarm)
				{
					if (!canWriteSettings())
					{
						requestWriteSettings(3, trackIndex);
					}
					else
					{
						checkStoragePermission(3, trackIndex);
					}
				}

				break;

			case 4: // Share
				if (shareEnabled)
				{
					Intent activityIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null)
						{
							String trackTitle = buildTrackTitle(audioItem);

							if (trackTitle.length() == 0)
								trackTitle = getString(R.string.listening_to, ActivityHelper.getActivityName(this, accentColor));

							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
							activityIntent = shareIntent;
						}
						else
						{
							int messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						int messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}

					if (activityIntent != null)
						startActivity(activityIntent);
				}

				break;

			// Only records the item and shows the progress dialog; onPrepareDialog chooses and
			// starts the fetch that ends in showTrackInfo.
			case 6: // View additional info

				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null)
					{
						boolean hasMetadataLink = trackItem.type.isLiveStream();

						pendingTrackItem = trackItem;
						showDialog(DIALOG_PROGRESS);
					}
				}

				break;

			// Downloads a remote, non-live item and gives the cache service a PendingIntent that
			// starts playback of this row afterwards. When the cache service is not bound, the
			// same request goes as a DOWNLOAD intent with AUTOPLAY set.
			case 11: // Download and play
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);

					if (item2 != null && item2.isRemote() && !item2.type.isLiveStream())
					{
						// A fresh id for each request keeps each track's play intent distinct.
						int requestCode = IdGenerator.next();
						PendingIntent sender = createPlayIntent(this, playlist, trackIndex, item2.title, requestCode);

						if (sender != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(item2.uri, false, true, sender);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY_INTENT", sender);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							int messageId = R.string.error_unable_to_start_audio_service;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}

				break;
			}

			case 12: // Download
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);

					if (item2 != null && item2.isRemote() && !item2.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.requestDownload(item2.uri, false);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", item2.uri);
							intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;
			}

			case 13: // Cancel download
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);

					if (item2 != null)
						audioCacheService.cancelDownload(item2.uri);
				}

				break;
			}

			// Stream and play both go through playTrack; the cache state determines how the
			// service fetches the audio.
			case 14: // Stream
			case 15: // Play
			{
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: // Pause
				if (audioService != null && playlist != null)
				{
					boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());

					// Pause and stop act only on the row that is the service's current track in
					// this playlist, so a stale menu opened on another row does nothing.
					if (currentPlaylist && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setPlayRequested(true);
						Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}

				break;

			case 17: // Stop
				if (audioService != null && playlist != null)
				{
					boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());

					if (currentPlaylist && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setPlayRequested(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}

				break;

			case 18: // Rewind to start
				if (audioService != null && playlist != null)
				{
					boolean handled = false;
					boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());

					// For the playing row the player seeks to 0 and the saved progress is reset.
					// For any other row only the saved progress is reset, so playTrack's SEEK_TO
					// becomes 0 the next time it plays.
					if (currentPlaylist && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setPlayRequested(true);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);

						handled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						handled = true;
					}

					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;

			// Deletes the cached file through the bound service, or with a DELETE intent that
			// starts the cache service when it is not bound.
			case 19: // Delete
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);

					if (item2 != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(item2.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", item2.uri);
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
	 * Builds the row menu; every entry uses the track index as its item id. Entries other than
	 * share need a bound cache service. A remote, non-local, uncached item gets download, cancel,
	 * stream and transport entries chosen by cache status. A cached or local item gets play,
	 * pause, stop, rewind and delete chosen by the playlist's playback state.
	 */
	@Override
	public void onCreateEpisodeContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem trackItem = playlist.getItem(trackIndex);

			if (trackItem != null)
				menu.setHeaderTitle(trackItem.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null)
			{
				boolean allow;
				// "Downloadable" means remote, not local and without a cached copy yet.
				boolean downloadableFile = trackItem != null && trackItem.isRemote() && !trackItem.isLocal() && !audioCacheService.hasCache(trackItem.uri);

				if (downloadableFile)
				{
					if (showDownloadOptions)
					{
						String trackUri = trackItem.uri;
						CacheItem.CacheStatus status;

						if (audioCacheService != null)
							status = audioCacheService.getStatus(trackUri);
						else
							status = CacheItem.CacheStatus.NONE;

						// Download entries are hidden while the item is queued, downloading,
						// downloaded or playing; "download and play" is also hidden while it
						// streams. For example, a DOWNLOADING item shows only "cancel download"
						// among the download entries.
						if (status == CacheItem.CacheStatus.QUEUED
							|| status == CacheItem.CacheStatus.DOWNLOADING
							|| status == CacheItem.CacheStatus.DOWNLOADED
							|| status == CacheItem.CacheStatus.PLAYING)
							allow = false;
						else
							allow = true;

						if (allow)
						{
							if (audioCacheService.getStatus(trackItem.uri) != CacheItem.CacheStatus.STREAMING)
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);

							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}

					String trackUri2 = trackItem.uri;
					boolean allow2;

					// Cancel is offered only while a download is actually running.
					if (audioCacheService != null)
						allow2 = audioCacheService.getStatus(trackUri2) == CacheItem.CacheStatus.DOWNLOADING;
					else
						allow2 = false;

					if (allow2)
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);

					String trackUri = trackItem.uri;
					CacheItem.CacheStatus status;

					if (audioCacheService != null)
						status = audioCacheService.getStatus(trackUri);
					else
						status = CacheItem.CacheStatus.NONE;

					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					if (status == CacheItem.CacheStatus.STREAMING
						|| status == CacheItem.CacheStatus.DOWNLOADING
						|| status == CacheItem.CacheStatus.DOWNLOADED
						|| status == CacheItem.CacheStatus.PLAYING)
						allow = false;
					else
						allow = true;

					if (allow)
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);

					boolean isPlaylist = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
					boolean fromPlaylist = isPlaylist && playlist.isCurrentIndex(trackIndex);

					// Pause needs the service to be playing this very row. Stop also accepts a
					// paused row, and rewind appears when the player position is past 0. For other
					// rows, rewind appears when a saved cache progress exists.
					if (fromPlaylist && audioService.isPlaying())
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);

					if (fromPlaylist && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

						if (audioService != null)
						{
							if (audioService.getPosition() > 0)
								menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(trackItem.uri) > 0)
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					// This branch reads playlist.state rather than the service, relying on
					// syncServicePlaylist having copied the service's state into the playlist.
					boolean currentPlaylist2 = audioService != null && playlist.isSameAs(audioService.getPlaylist());
					boolean fromPlaylist = currentPlaylist2 && playlist.isCurrentIndex(trackIndex);
					AudioService.PlaybackState state = playlist.state;

					// Play is offered unless this row is the current one and the state is Playing.
					if (!fromPlaylist
						|| state != AudioService.PlaybackState.Playing)
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);

					if (fromPlaylist)
					{
						// Preparing counts as playing for pause, and any state other than Stopped
						// allows stop.
						boolean showPause = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;

						if (showPause)
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);

						boolean showStop = state != AudioService.PlaybackState.Stopped;

						if (showStop)
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

						if (audioService != null)
						{
							if (audioService.getPosition() > 0)
								menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(trackItem.uri) > 0)
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);

					// Delete appears only when a cached copy exists.
					if (trackItem != null && audioCacheService.hasCache(trackItem.uri))
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}

			if (shareEnabled)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Sets up the list, restores the dialog and refresh state from the bundle, reads the
	 * AutoPlayTrack extra and then picks the playlist source. If the manager is not already busy,
	 * an expandable playlist is loaded through the manager and a fixed one is built from resources
	 * and shown at once. If the manager is mid-load, no second request is made and only the
	 * refresh flags and animation are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast5628_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = ActivityHelper.getActivityId(Podcast5628.this);

		// This local differs from the field: it also becomes true when a fetch was pending, and it
		// feeds the cache-age choice below.
		boolean showingTrackInfo = false;
		boolean hasSavedInstanceState = savedInstanceState != null;

		if (hasSavedInstanceState)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a fetch was running when the activity was destroyed; the
			// restored progress dialog restarts it in onPrepareDialog.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null)
				showingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setStatusText(statusText);

			// Restores whether a refresh animation should start once the menu item exists.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Podcast5628_PlaylistManager.isLoading(this))
		{
			// Recomputed for each fresh load because it depends on the track types and files
			// arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5628_track_types, R.array.Podcast5628_track_files);

			if (playlistExpandable)
			{
				long maxPlaylistAgeMillis;

				refreshNeeded = true;

				// While track info is shown, a maximum age of 0 is used; otherwise a saved
				// playlist may be up to one day old (24 × 60 × 60 × 1000 = 86,400,000 ms).
				if (this.showingTrackInfo || showingTrackInfo)
					maxPlaylistAgeMillis = 0;
				else
					maxPlaylistAgeMillis = 24 * 60 * 60 * 1000;

				loadPlaylist(maxPlaylistAgeMillis);
			}
			else
			{
				Playlist.PlaylistBuilder factory = new Playlist.PlaylistBuilder(this);
				factory.id = "Podcast5628/podcast_playlist_273762_22397_5628";
				// A fixed playlist is built directly from the four resource arrays; refreshAdapter
				// then shows it without any manager round trip.
				factory = factory.fromResources(this, R.array.Podcast5628_track_files, R.array.Podcast5628_track_titles, R.array.Podcast5628_track_descriptions, R.array.Podcast5628_track_types);
				factory.origin = Playlist.PlaylistOrigin.MANUAL;
				factory.shuffleMode = getPlaybackOrder();
				factory.repeatMode = Playlist.RepeatMode.OFF;
				factory.detailActivityClassName = "com.mivorio.dev22397.app273762.Podcast5628_Episode";

				playlist = factory.build();
				refreshAdapter();
			}
		}
		else
		{
			// After recreation the saved flags are kept; only a fresh start recomputes them while
			// the manager is busy.
			if (!hasSavedInstanceState)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5628_track_types, R.array.Podcast5628_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Expanding from refresh?
			if (Podcast5628_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	/**
	 * Applies only to manager-backed playlists. An EXPANDED status triggers a fresh expand and a
	 * SAVED status reloads with a one-day maximum age; other statuses leave the current list as it
	 * is.
	 */
	@Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus playlistStatus = Podcast5628_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(1 * 24 * 60 * 60 * 1000);
        }
    }

	/**
	 * Binds the audio service, starts and binds the cache service, and registers the four local
	 * receivers. Each receiver is guarded by a null check so it is registered once until onStop
	 * unregisters it and nulls the field.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The START intent is only bound, not started, so the binding lasts until onStop unbinds
		// it.
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;

			Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound. BIND_IMPORTANT raises the service's
		// priority while bound.
		if (!audioCacheBound && !audioCacheStarted)
		{
			audioCacheStarted = true;

			Intent cacheIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound)
		{
			// When the cache service is still bound, only its cache files are reselected.
			if (audioCacheService != null)
			{
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.preloadCache("Podcast5628_cache.dat");
			}
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE");
			receiverFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE");
			receiverFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED");
			receiverFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED");
			receiverFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED");
			receiverFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, receiverFilter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter serviceReceiverFilter = new IntentFilter("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED");
			serviceReceiverFilter.addAction("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceReceiverFilter.addAction("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED");
			serviceReceiverFilter.addAction("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED");
			serviceReceiverFilter.addAction("com.mivorio.dev22397.app273762.broadcast.ERROR");
			serviceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, serviceReceiverFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev22397.app273762.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev22397.app273762.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev22397.app273762.Podcast5628.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev22397.app273762.Podcast5628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev22397.app273762.Podcast5628.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev22397.app273762.Podcast5628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev22397.app273762.Podcast5628.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
	}

	/**
	 * Order matters. The playlist is saved unless a save is already running, the sync task is
	 * cancelled, the audio service is unbound, and the adapter is detached from the cache service
	 * before the cache is saved and unbound. The receivers are then unregistered and the view
	 * references dropped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Podcast5628_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		// The adapter stops reading the cache index before the service reference is dropped below.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
			adapter.setCacheIndex(null);

		// The save is requested even when the cache service never connected; the static call
		// receives that null reference.
		AudioCacheService.requestCacheSave(this, audioCacheService);

		if (audioCacheBound)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Release controls associated with this activity
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// After the system screen returns, the permission is checked again; if writing is now
			// allowed, the chain continues to the storage step with the stored request.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					checkStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				// Cancel
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service is reached through the binder's reference.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty playlist that is the same as this one,
				// its object is adopted, so cursor and state changes affect what the service
				// plays. A service with an empty or null playlist receives this one. A different
				// non-empty playlist is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Use the service's playlist - we should now be able to control it
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setPlayRequested(true);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlayRequested(true);
				}

				// A reconciliation pass runs after every connection, now that player state can be
				// mirrored.
				cacheSyncTask = new CacheSyncTask();

				if (cacheSyncTask != null)
					cacheSyncTask.execute();

				// Unlike refreshAdapter, this path plays without checking whether the service is
				// stopped or paused.
				if (autoPlayTrack >= 0)
				{
					// Auto-start
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;

					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Start from beginning
					playTrack(0);
					autoPlayPending = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioBound = false;
		}
	};

	/**
	 * On connection it selects the shared cache file and preloads this screen's cache file, gives
	 * the service to the adapter for row status, and starts a reconciliation pass. On
	 * disconnection the adapter loses its cache index.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			audioCacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.preloadCache("Podcast5628_cache.dat");

			if (audioService != null)
			{
				if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
				{
					audioService.setPlayRequested(true);
				}
			}

			// Refresh current list
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setCacheIndex(audioCacheService);
			}

			cacheSyncTask = new CacheSyncTask();

			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			cacheStatus = null;

			// Refresh current list
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setCacheIndex(null);
		}
	};


	/**
	 * Each run flips the time label between visible and invisible; BlinkController decides when it
	 * runs.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the player position into the seek bar and time label and reposts itself on the seek
	 * bar every 1000 ms while the service is playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int audioTime = audioService.getPosition();

					// A position of -1 means the player has none; the label then shows "0:00".
					if (audioTime != -1)
					{
						seekBar.setProgress(audioTime);

						if (currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);

						if (currentTimeView != null)
						{
							String timeText = TimeFormatter.formatTime(audioTime);
							currentTimeView.setText(timeText);
						}
					}
					else
					{
						seekBar.setProgress(audioTime);

						if (currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);

						if (currentTimeView != null)
							currentTimeView.setText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Accepts both outcomes of SetRingtoneService without updating the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev22397.app273762.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev22397.app273762.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Puts this playlist in the manager's current slot before sending SAVE, so the manager writes
	 * this list to the same file name that loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5628.PlaylistManager.action.SAVE", null, this, Podcast5628_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", "Podcast5628_playlist.json");
		Podcast5628_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the new playlist to the audio service, keeping the position of the track it is playing
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();

				// Both callers assign playlist = newPlaylist before calling, so this compares the
				// service's list with the new one. When it isn't an identical copy and the lists
				// aren't the same playlist either, the service keeps playing its own list and
				// nothing is handed over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// Use currently-playing position, or simply
					// find position of current track
					int targetIndex = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if the item at that index is still the
					// service's current track. Otherwise the new list is searched first for an
					// identical item and then for one with the same uri. For example, if the track
					// moved from index 3 to index 5 in the new list, index 5 becomes current.
					if (targetIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(targetIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();

						if (serviceItem != null)
						{
							// First find exact correspondence, then an equivalent track
							targetIndex = newPlaylist.indexOf(serviceItem);

							if (targetIndex == -1)
								targetIndex = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else
							targetIndex = -1;
					}

					// A target of -1 leaves the new playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(targetIndex))
						newPlaylist.setCurrentIndex(targetIndex);
				}

				// The playback state is copied even when the ids match, so the list and the
				// context menu, which reads state, agree with the service.
				newPlaylist.state = audioService.getState();
			}

			// The new list goes to the service even when the service had no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Installs the playlists the manager produces. LOADED and EXPANDED both take the manager's
	 * current playlist, reset repeat to OFF and the shuffle order, sync it with the service,
	 * redraw and refresh the menu. LOADED also saves, and EXPANDED stops the refresh animation.
	 * NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev22397.app273762.Podcast5628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the old playlist before it is replaced. A service with no
				// playlist counts as running, so it is handed the new list below.
				boolean isRunning = false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
						isRunning = true;
				}

				Playlist startPlaylist = Podcast5628_PlaylistManager.getCurrentPlaylist();
				boolean loadedOK = startPlaylist != null;

				if (loadedOK)
				{
					playlist = startPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					// Saved right away so the loaded list becomes the file's current contents.
					savePlaylist();

					if (isRunning)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev22397.app273762.Podcast5628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev22397.app273762.Podcast5628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isRunning = false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
						isRunning = true;
				}

				Playlist startPlaylist = Podcast5628_PlaylistManager.getCurrentPlaylist();
				boolean loadedOK = startPlaylist != null;

				if (loadedOK)
				{
					playlist = startPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					if (isRunning)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The animation stops whether or not a playlist arrived.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev22397.app273762.Podcast5628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do really
			}
			else if ("com.mivorio.dev22397.app273762.Podcast5628.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives as an enum name. Only an expanding error needs cleanup, and
				// that is stopping the refresh animation started by expandPlaylist.
				String statusCode = intent.getStringExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.STATUS");

				if (statusCode != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Saves the dialog, refresh and status state that onCreate reads back. A pending item is saved
	 * so the recreated progress dialog restarts its fetch, because the framework recreates managed
	 * dialogs and calls onPrepareDialog again.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is captured only while the info dialog is showing and its scroll
		// view exists; otherwise no value is written, and onCreate falls back to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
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
	 * The list position is saved on every pause so it survives the process being killed.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Ids for the managed dialogs used with showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACKINFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};

				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, posListener).setOnCancelListener(cancelListener).create();

			case DIALOG_PROGRESS:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface progressDialog)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog builds a fresh one instead of reusing this
						// instance.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return progress;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * For the info dialog it fills the title, falling back to track_has_no_title, and shows or
	 * hides each of the five sections by whether its text is non-empty. For the progress dialog it
	 * starts the fetch for pendingTrackItem; all fetch paths end in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACKINFO)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (title != null)
					{
						String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						title.setText(text);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (artist != null)
							artist.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (album != null)
							album.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (year != null)
						{
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (year != null)
							year.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcast != null)
						{
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (shoutcast != null)
							shoutcast.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (description != null)
						{
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							// Restore the previous scroll position once laid out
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
							descriptionHeading.setVisibility(View.GONE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (description != null)
							description.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS)
		{
			AudioItem trackItem = pendingTrackItem;

			if (trackItem != null)
			{
				final AudioItem trackCopy = trackItem;

				// Live streams fetch stream info only for a uri that differs from lastBadHtml;
				// otherwise the dialog opens at once with empty stream info.
				if (trackItem.type.isLiveStream())
				{
					if (isNewHtml(trackItem.uri))
					{
						pendingTrackItem = trackItem;
						Downloader.DownloadListener2 callback = new Downloader.DownloadListener2()
						{
							@Override
							public void onStreamInfo(StreamInfo streamInfo)
							{
								showTrackInfo(trackCopy, streamInfo);
							}
						};

						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { trackItem.uri });
					}
					else
					{
						showTrackInfo(trackItem, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = trackItem;
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo metadata)
						{
							showTrackInfo(trackCopy, StreamInfo.empty());
						}
					};

					// Bundled assets are read through an AssetFileDescriptor, and other items are
					// fetched by uri with MetadataTask. Both callbacks pass StreamInfo.empty(), so
					// the dialog shows the item's title and description.
					if (trackItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;

						try
						{
							String filename = trackItem.uri;
							String folder = playlist.folder;

							// An asset path is prefixed with the playlist folder when one is set.
							// For example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;

							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the info dialog still appears, with
							// the title repeated as the description.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_PROGRESS);

										trackInfoTitle = trackCopy.title;
										trackInfoShoutcast = "";
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoDescription = trackInfoTitle;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACKINFO);
									}
								});
							}
						}
					}
					else
					{
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { trackItem.uri });
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// Without a pending item there is nothing to fetch. The dialog is removed
					// through a posted runnable, so the removal happens after this preparation
					// call returns.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Podcast5628.this.removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}
}
