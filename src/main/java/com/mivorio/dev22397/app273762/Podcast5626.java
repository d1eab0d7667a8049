/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, sharing,
 * track info and ringtone export for it. Playback is controlled through a bound AudioService and
 * downloads through a bound AudioCacheService, and both also report back through local broadcasts
 * handled by inner receivers. onCreate either builds the playlist straight from resource arrays or
 * asks Podcast5626_PlaylistManager to load or expand it, and the result arrives later as a
 * broadcast. onStart binds both services and registers the receivers, each service connection
 * hands its service to the adapter and starts a CacheSyncTask, and onStop saves, cancels, unbinds
 * and unregisters in that order. The fields playlist, audioService and cacheService are shared by
 * the receivers, the menus and the background sync task, so each reader checks them for null.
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

/**
 * Acts as its own click listener for the transport buttons and as PlaylistAdapter's episode-click
 * and context-menu listener, so the adapter calls back into onEpisodeClick and
 * onCreateEpisodeContextMenu with a row index.
 */
public class Podcast5626 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Created once in the static block below and shared by every instance; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker;


    /**
     * Gates the download entries of the episode context menu, on top of the per-item cache status
     * checks. No code in this class assigns it.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Index file that cacheConnection and onStart select as the active cache. A LOADED broadcast
     * naming this file starts a new cache sync.
     */
    static final String AUDIO_CACHE_INDEX_FILENAME = "audio_cache.dat";
    /**
     * Second index file, which is only preloaded after the first is selected. A LOADED broadcast
     * naming it is treated the same way as the first.
     */
    static final String AUDIO_CACHE_INDEX_FILENAME_2 = "Podcast5626_cache.dat";

    /**
     * Obtained in onCreate. All four receivers register through it in onStart and unregister in
     * onStop, so they only hear broadcasts sent through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the most recently started sync. Each service connection and each matching LOADED
     * broadcast stores a new instance here, and onStop cancels whichever instance is stored at
     * that point.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means not yet resolved. onCreate fills it from ActivityHelper.getActivityId, and the
     * share fallback passes it to ActivityHelper.getActivityName.
     */
    int themeColor = -1;

    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track-info text. It is saved with the instance state, restored in
     * onCreate, applied after layout in onPrepareDialog, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;

    /**
     * True while the track-info dialog is meant to be on screen. Its OK and cancel handlers clear
     * it. It is saved across recreation so the dialog's content can be rebuilt.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog(3) reads it. It is parcelled into the saved state, so a recreated activity
     * restarts the fetch.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch. The progress dialog's cancel handler and onDestroy cancel it, and
     * the fetch callbacks clear it when they finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri by isNewBadHtml. When they are equal, the stream-info fetch is
     * skipped and an empty StreamInfo is shown. It travels with the saved instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays mark the playlist as needing expansion by the playlist
     * manager. Loading in onCreate, reloading in onRestart and saving in onStop all depend on it.
     */
    private boolean playlistExpandable;

    /**
     * When set, track 0 plays as soon as both the player and the playlist are ready. Every path
     * that acts on it clears it, so it plays at most once.
     */
    private boolean autoPlayFirst;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action, found in onCreateOptionsMenu only while refreshNeeded is true, and null
     * otherwise. showRefreshProgress and hideRefreshProgress expand and collapse it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request that arrived before the menu existed. onCreateOptionsMenu replays
     * it once the refresh item is found, and it is kept across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and saved with the instance state.
     */
    private boolean refreshNeeded;


    /**
     * The activity's playlist. A service connection may replace it with the player's own instance,
     * and the manager's LOADED or EXPANDED broadcasts replace it with the manager's current
     * playlist.
     */
    private Playlist playlist;
    private CacheIndex cacheSource;
    /**
     * Found in onStart and cleared in onStop, so progress updates after onStop see null and do
     * nothing.
     */
    private SeekBar progressBar;
    /**
     * Looked up lazily by whichever code first needs to write the elapsed time, then kept for
     * reuse.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setStatusText. playTrack and onStop clear it, so the next status text
     * looks the view up again.
     */
    private TextView titleView;

    /**
     * Only updated by a swatch other than -1, so a missing swatch keeps the previous color.
     */
    private int toolbarSwatch;
    /**
     * Last status message shown in the title view. It is saved and restored so an error text
     * survives recreation.
     */
    private String statusText;

    static
    {
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Ringtone request in progress across the write-settings screen and the permission prompt: 1
     * is ringtone, 2 is notification, 3 is alarm, and -1 means none.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode. Both are reset to -1 together whenever the flow
     * ends or is cancelled.
     */
    private int pendingTrackIndex = -1;


    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * A single Toast is reused by setRepeatMode, so repeated taps replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int lastWidth = -0x20000001;
    private int lastHeight = -0x20000001;


    /**
     * Service instance taken from the binder's serviceRef in onServiceConnected, and cleared in
     * onDestroy.
     */
    private AudioService audioService;
    /**
     * playerBound is true after a connection. playerBinding marks a bind that is already under
     * way, so onStart and playTrack do not bind twice.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;

    /**
     * Flags for the ringtone, notification and alarm menu groups. While a flag is false,
     * onContextItemSelected ignores that group.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled adds and handles the per-row share entry. shareMenuEnabled keeps the toolbar
     * share action or removes it.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blink runnable applies on its next run, flipped after each run.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread. The fetch callbacks post through it so that
     * dialogs and fields are touched on that thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;


	/**
	 * Reacts to cache-service broadcasts: it redraws the list on status changes, reports deletions
	 * of items in this playlist, starts a new sync when one of this activity's index files
	 * finishes loading, and toasts error messages.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            final String action = intent.getAction();
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE carries no item, so the whole list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                // An absent or empty uri is ignored. A toast is shown only when the deleted uri is
                // found in this playlist, so deleting a file from another list makes no sound
                // here.
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        final int index = playlist.indexOfUri(fromUri);
                        if (index != -1)
                        {
                            Toast.makeText(Podcast5626.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILENAME");

                // Only the two index files this activity uses start a sync. For example, a LOADED
                // broadcast whose FILENAME equals the first index name starts a CacheSyncTask and
                // redraws the list, while any other name is ignored.
                if (filename != null && (filename.equals(AUDIO_CACHE_INDEX_FILENAME) || filename.equals(AUDIO_CACHE_INDEX_FILENAME_2)))
                {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR".equals(action))
            {
                final String msg = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                // A null or empty message shows nothing.
                if (msg != null && msg.length() > 0)
                {
                    Toast.makeText(Podcast5626.this, msg, Toast.LENGTH_LONG).show();
                }
            }
		}
	}

    /**
     * Builds a PendingIntent that later sends PLAY to AudioService with the track index, player
     * type, playlist id, playlist manager prefix and optional title. It also nests a second
     * PendingIntent that reloads PLAYLIST_FILENAME through the playlist manager, so the service
     * can recover the list. The download-and-play menu hands the result to the cache service to
     * fire once the download is done.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_MANAGER_PREFIX", Podcast5626_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev22397.app273762.extra.TITLE", title);
        }
        final Intent playlistLoadIntent = Podcast5626_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // PendingIntent matching ignores extras, so a fresh request code from IdGenerator keeps
        // this load intent from being merged with an earlier one.
        int id = IdGenerator.next();
        final PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context, id, playlistLoadIntent, 0);
        intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
        // The caller also passes a fresh request code. With flags 0, an existing PendingIntent
        // with the same code and action would be returned with its old extras, so a unique code
        // keeps this track's index and title.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Reacts to player broadcasts, but only while the player holds this activity's playlist. It
     * keeps the seek bar range and position, the list rows and the status text in step with the
     * service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            final String action = intent.getAction();
            // Returning early also guarantees that audioService is non-null in every branch below.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 0);
                // The maximum is set from getDuration only once the service reports the track as
                // prepared.
                if (progressBar != null && audioService.isPrepared())
                {
                    progressBar.setMax(audioService.getDuration());
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the progress bar.
                if (progressBar != null)
                {
                    // Position comes from the broadcast extra and defaults to 0 when absent, so
                    // the bar and the time text fall back to the start.
                    final int pos = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    final String time = TimeFormatter.formatTime(pos);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(time);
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
                final String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // setStatusText also stores the message in statusText, so it is restored after
                    // recreation.
                    setStatusText(errorMessage);
                }
            }
		}
	}

	/**
	 * False when the player is unbound or there is no playlist. Otherwise the answer comes from
	 * Playlist.isSameAs on the player's current list.
	 */
	private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
        {
            return true;
        }
        return false;
    }

    /**
     * Reads the cacheService field once into a local, so one service answers the whole check. A
     * null or empty file name returns false without touching the file system.
     */
    private boolean cacheFileExists(String fileName)
    {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }


	/**
	 * Reconciles the cache index with the files on storage and, when the player is bound, with
	 * playback state, on a background thread. It returns true if any entry changed, and only then
	 * does onPostExecute redraw the list. Without a player, only the downloaded flags and
	 * DOWNLOADED status are reconciled.
	 */
	private class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
    	@Override protected Boolean doInBackground(Void... unused)
    	{
            boolean success = false;
            // A local copy, so onStop clearing the field cannot affect a run in progress.
            final AudioCacheService cacheService = Podcast5626.this.cacheService;
    		if (playlist != null && cacheService != null)
            {
                // Storage availability and download permission are read once per run, so every
                // item in one pass is judged against the same values.
                final boolean externalCacheValid = StorageUtils.isStorageAvailable();
                final boolean autoQueue = StorageUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    final boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, a placeholder item is used as the
                    // now-playing item for the comparisons below.
                    final AudioItem nowPlaying = (playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty());
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Checked before each item, so the cancel(true) in onStop stops the loop
                        // between items instead of finishing the whole list.
                        if (isCancelled())
                        {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            final String fromUri = item.uri;
                            final boolean isNowPlaying = item.isSameAs(nowPlaying);
                            if (cacheService.isDownloaded(fromUri))
                            {
                                final CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                // Re-check cache.
                                if (cacheItem.downloaded)
                                {
                                    // A downloaded flag survives only if storage is available and
                                    // the cached file exists. For example, with storage unmounted
                                    // externalCacheValid is false, so the flag is cleared and the
                                    // pass reports a change.
                                    if (!(externalCacheValid && cacheFileExists(cacheItem.fileName)))
                                    {
                                        // cache item was removed
                                        cacheService.setDownloaded(fromUri, false);
                                        success = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (externalCacheValid && cacheFileExists(cacheItem.fileName))
                                    {
                                        cacheService.setDownloaded(fromUri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    success = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // A queued item is re-requested only while downloads are allowed,
                                // and only when it is remote and not a live stream.
                                if (autoQueue && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        // restart download
                                        cacheService.requestDownload(item.uri, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                {
                                    // PLAYING or STREAMING left on an item that the player is not
                                    // on is turned into STOPPED.
                                    if (!playlistIsPlaying || !isNowPlaying)
                                    {
                                        // Status is playing, but we have switched playlists or just not playing this file!
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        success = true;
                                    }
                                }
                            }
                            // The player's current item takes its status from the player:
                            // STREAMING or PLAYING while playing, depending on isStreaming, and
                            // PAUSED while paused. Any other player state leaves the status as it
                            // is.
                            if (playlistIsPlaying && isNowPlaying)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    success = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    success = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No player is bound, so only the download flags are reconciled and playback
                    // statuses are left untouched.
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            final String fromUri = item.uri;
                            if (cacheService.isDownloaded(fromUri))
                            {
                                final CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded)
                                {
                                    if (!(externalCacheValid && cacheFileExists(cacheItem.fileName)))
                                    {
                                        // cache item was removed
                                        cacheService.setDownloaded(fromUri, false);
                                        success = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (externalCacheValid && cacheFileExists(cacheItem.fileName))
                                    {
                                        // File is cached.
                                        cacheService.setDownloaded(fromUri, true);
                                    }
                                    else
                                    {
                                        // cache item was removed
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    success = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                if (cacheService == null)
                {
                }
            }
            return new Boolean(success);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A cancelled run, or a run that changed nothing, leaves the list as it is.
            if (!isCancelled() && result)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one item. The title is followed, in parentheses, by artist, album
     * and formatted pubDate, each only if non-empty, joined by a comma and a space, and then by a
     * space and the uri. For example, title T with only artist N gives "T (N) " followed by the
     * uri. An item with no title yields just its uri, and a null item yields an empty string, all
     * wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem i)
    {
        String t = "";
        if (i != null)
        {
            String b = i.title;
            if (b != null && b.length() > 0)
            {
                final String presentsName = i.artist;
                final String presentsUrl = i.album;
                final String airDate = i.pubDate;

                boolean hasPresentsName = (presentsName != null && presentsName.length() > 0);
                boolean hasPresentsUrl = (presentsUrl != null && presentsUrl.length() > 0);
                boolean hasAirDate = (airDate != null && airDate.length() > 0);
                if (hasPresentsName || hasPresentsUrl || hasAirDate)
                {
                    b += " (";
                    if (hasPresentsName)
                    {
                        b += presentsName;
                        if (hasPresentsUrl)
                        {
                            b += ", " + presentsUrl;
                        }
                        if (hasAirDate)
                        {
                            // The pubDate string goes through DateParser before DateUtils formats
                            // it with DATE_FORMAT.
                            Date d = DateParser.parse(airDate);
                            b += ", " + DateUtils.formatDateTime(this, d.getTime(), DATE_FORMAT);
                        }
                    }
                    else
                    {
                        if (hasPresentsUrl)
                        {
                            b += presentsUrl;
                            if (hasAirDate)
                            {
                                Date d = DateParser.parse(airDate);
                                b += ", " + DateUtils.formatDateTime(this, d.getTime(), DATE_FORMAT);
                            }
                        }
                        else
                        {
                            if (hasAirDate)
                            {
                                Date d = DateParser.parse(airDate);
                                b += DateUtils.formatDateTime(this, d.getTime(), DATE_FORMAT);
                            }
                        }
                    }
                    b += ")";
                }
                if (b.length() > 0)
                {
                    b += " ";
                }
                t = b + i.uri;
            }
            else
            {
                String f = i.uri;
                if (f != null && f.length() > 0)
                {
                    t = i.uri;
                }
            }
        }
        return getString(R.string.listening_to, t);
    }

    /**
     * Polls the player's position, writes it to the seek bar and the time text, and reposts itself
     * one second later only while the player is playing, so polling stops after a pause or stop. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        progressBar.setProgress(pos);
                        String time = TimeFormatter.formatTime(pos);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(time);
                        }
                    }
                    else
                    {
                        progressBar.setProgress(pos);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect it shares one playlist with the player. If the player holds the same playlist,
     * the activity adopts the player's instance. If the player has no list or an empty one, it is
     * given the activity's list. A different non-empty player list is left alone. A sync then runs
     * and any pending autoplay starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            playerBound = true;
            if (audioService != null) {
                if (playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p != null && p.size() != 0) {
                        if (playlist.isSameAs(p))
                        {
                            // Adopting the player's instance means both sides see the same current
                            // index and state, and the adapter is switched to it as well.
                            playlist = p;
                            audioService.playerType = 2;
                            audioService.setPlayRequested(true);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                PlaylistAdapter episodeAdapter = (PlaylistAdapter)adapter;
                                episodeAdapter.setPlaylist(p);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setPlayRequested(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }
                    // An explicit AutoPlayTrack index wins over autoPlayFirst. Both are cleared so
                    // the request plays only once.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    }
                    else if (autoPlayFirst)
                    {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // Rebuilds the options menu, so goto_current_track's visibility reflects the newly
            // bound player.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            playerBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * On connect it selects the primary index, preloads the secondary one, gives the adapter the
     * cache index and starts a sync. On disconnect the adapter loses the cache index, so rows stop
     * querying the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The primary index is selected before the secondary one is preloaded, matching the
            // order used again in onStart.
            cacheService.selectCache(AUDIO_CACHE_INDEX_FILENAME);
            cacheService.preloadCache(AUDIO_CACHE_INDEX_FILENAME_2);
            // Marks a play request on the player, but only when it is already playing this
            // activity's list.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            {
                audioService.setPlayRequested(true);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                PlaylistAdapter episodeAdapter = (PlaylistAdapter)adapter;
                episodeAdapter.setCacheIndex(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheSource = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                PlaylistAdapter episodeAdapter = (PlaylistAdapter)adapter;
                episodeAdapter.setCacheIndex(null);
            }
        }
    };

    /*
     * Toggles the visibility of the current time text.
     */
    private BlinkController refreshRunnable = new BlinkController(new Runnable() {
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each run flips the view between visible and invisible. Nothing happens until the
                // time view has been found.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev22397.app273762.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev22397.app273762.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist with repeat OFF and the activity's shuffle mode, attach it to the player and
     * refresh the list. LOADED also saves the list. EXPANDED and ERROR_EXPANDING stop the refresh
     * spinner. NOT_LOADED starts an expansion from resources.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean startPlaying = false;
                // Decided before the playlist field is replaced, so it compares the player's list
                // with the previous playlist. A player with no list, or with the same list, is
                // then given the new one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    startPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast5626_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToPlayer(playlist);

                    updateListAdapter();
                    savePlaylist();
                    if (startPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist.
                // Make sure track list is expanded.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean startPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    startPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast5626_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToPlayer(playlist);

                    updateListAdapter();
                    if (startPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusStr = intent.getStringExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Always OFF. Every loaded, expanded or built playlist starts with repeat turned off.
     */
    private static Playlist.RepeatMode getRepeatModeOff()
    {
        return Playlist.RepeatMode.OFF;
    }

    /*
     * Hands a newly loaded playlist to the player, keeping the player's current track and state.
     */
    private void attachPlaylistToPlayer(Playlist newPlaylist)
    {
        // Nothing happens without a bound player or a new playlist. A player without a playlist
        // skips the index search and simply receives the new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null)
            {
                // When the player's playlist is an identical copy of the activity's one (the
                // callers have already set it to the new list), the index is not searched again.
                // Only the player state is copied across.
                if (!playerPlaylist.matches(playlist))
                {
                    // A player list that is neither a copy of the activity's list nor the same
                    // playlist as the new one is not replaced.
                    if (!playerPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int currentIndex = playerPlaylist.getCurrentIndex();
                    // The player's index is kept while its entry still matches the player's
                    // current item. Otherwise it is searched again in the new list, by item first
                    // and then by uri. For example, with the player on index 3 and entry 3
                    // matching its current item, index 3 is carried over.
                    if (currentIndex == -1 || !AudioItem.sameTrack(playerPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                // If the same track appears more than once in the playlist, matching by
                                // file name does not always give the right entry.
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // A search that finds nothing (-1), or an out-of-range index, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so that the context menu's Playing, Preparing and
                // Stopped checks on playlist.state reflect the service.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast5626_activity_title);
    }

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
    protected void onToolbarSwatchReady(int swatch, int brightness)
    {
        // A swatch of -1 is ignored, so the last valid toolbar color is kept.
        if (swatch != -1)
        {
            this.toolbarSwatch = swatch;
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sets up the list, restores dialog, status and refresh state from the bundle, and reads the
     * AutoPlayTrack extra. Unless the playlist manager is already loading, it then either asks the
     * manager to load a stored expandable list or builds the playlist directly from resource
     * arrays. While the manager is busy it only recomputes the flags and shows the spinner during
     * an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast5626_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
        {
            themeColor = ActivityHelper.getActivityId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Track info is being restored when the dialog was showing or a fetch was pending. In
            // that case the stored playlist is loaded with a maximum age of 0 instead of a day.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts any restored error text back into the title view.
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. A valid index plays once both the player and the
            // playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        if (!Podcast5626_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5626_track_types, R.array.Podcast5626_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A stored playlist may be up to one day old, unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays with
                // a fixed id, repeat OFF and the detail activity class used for episode rows.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast5626/podcast_playlist_273762_22397_5626";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Podcast5626_track_files,
                        R.array.Podcast5626_track_titles, R.array.Podcast5626_track_descriptions,
                        R.array.Podcast5626_track_types);
                tracksBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev22397.app273762.Podcast5626_Episode";
                playlist = tracksBuilder.build();
                updateListAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these. A recreated activity already restored them
                // from the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5626_track_types, R.array.Podcast5626_track_files);
            }
            // An expansion already in progress gets the spinner, which is deferred until the menu
            // exists if needed.
            if (Podcast5626_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private static String eventName()
    {
        return ("Podcast".toLowerCase() + "_event");
    }

    /**
     * Asks the playlist manager to expand the track list from the resource arrays and to save it
     * afterwards, then shows the spinner. The manager's current playlist is first set to a list
     * carrying only the id, origin, modes and detail class. The result arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast5626_PlaylistManager.class);
        String filePath = "Podcast5626/podcast_playlist_273762_22397_5626";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = filePath;
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev22397.app273762.Podcast5626_Episode";
        Playlist externalPlaylist = builder.build();
        Podcast5626_PlaylistManager.setCurrentPlaylist(externalPlaylist);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5626_track_files);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5626_track_titles);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast5626_track_descriptions);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5626_track_types);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asks the playlist manager to read PLAYLIST_FILENAME, accepting a stored copy no older than
     * maxAgeMillis. The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.action.LOAD", null, this, Podcast5626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private int autoPlayTrack = -1;

    /**
     * Creates the adapter once and afterwards only swaps in the current playlist, plus the cache
     * index when bound. It then scrolls to the saved list position and runs any pending autoplay.
     * Autoplay starts only when the player is stopped, or paused on another playlist, so it never
     * interrupts this list's playback.
     */
    private void updateListAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // cacheService may still be null here. cacheConnection supplies it once the cache
            // service binds.
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast5626);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                {
                    adapter.setCacheIndex(cacheService);
                }
            }
        }
        // Mode 0 is MODE_PRIVATE, the same activity preferences that savePreferences writes
        // listIndex into.
        SharedPreferences pref = getPreferences(0);
        if (pref != null)
        {
            int savedListIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when playback was not started, so a busy player
                // cancels the request instead of deferring it.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Marks index as current, then plays it only when the adapter has an item there and the player
     * is bound. It hands the playlist to the player, sends a play intent with the index and any
     * saved resume position, and binds if not yet bound. With a null item or no player, only the
     * current index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(index);
        }
        else
        {
            item = null;
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayRequested(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", index);
            if (cacheService != null)
            {
                // Resume from the saved position of this track.
                int position = cacheService.getProgress(item.uri);
                // A negative value means no saved position, so no seek is requested. A position of
                // 0 is still sent.
                if (position >= 0)
                {
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            titleView = null;
            // Binding with the same intent lets onServiceConnected adopt the playlist once the
            // service is up.
            if (!playerBound)
            {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Negative indexes are ignored. The playlist is published through the manager's static current
     * playlist, so the episode screen reads the same list. Launching waits for the interstitial
     * through ActivityLauncher, and CLEAR_TOP reuses an existing episode screen.
     */
    @Override
    public final void onEpisodeClick(int i)
    {
        if (i < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast5626_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", i);
        Podcast5626_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Fills the row's context menu. Every entry uses the row index as its item id and an action
     * group id, which onContextItemSelected reads back. Without a bound cache service only the
     * header and share are added. A remote item that is not cached gets download, cancel, stream
     * and playback entries. Any other item gets play, pause, stop, rewind and delete.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int i)
    {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null)
            {
                // Only remote, non-local items that the cache does not yet hold take this
                // download-oriented branch.
                if (item != null && item.isRemote() && !item.isLocal() && !cacheService.hasCache(item.uri))
                {
                    if (downloadOptionsEnabled)
                    {
                        final String text = item.uri;
                        boolean downloadStatusAllowsQueueing = false;
                        if (cacheService != null)
                        {
                            final CacheItem.CacheStatus status = cacheService.getStatus(text);
                            downloadStatusAllowsQueueing = status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (downloadStatusAllowsQueueing)
                        {
                            boolean trackIsStreaming = false;
                            if (cacheService != null)
                            {
                                final CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                                if (status == CacheItem.CacheStatus.STREAMING)
                                {
                                    trackIsStreaming = true;
                                }
                            }
                            if (!trackIsStreaming)
                            {
                                menu.add(AUDIO_CACHE_DOWNLOAD_AND_PLAY_GROUP, i, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(AUDIO_CACHE_DOWNLOAD_GROUP, i, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean trackIsQueued = false;
                    {
                        final String text = item.uri;
                        if(cacheService != null)
                        {
                            if (cacheService.getStatus(text) == CacheItem.CacheStatus.DOWNLOADING)
                            {
                                trackIsQueued = true;
                            }
                        }
                    }
                    // Cancel is offered only while the status is DOWNLOADING.
                    if (trackIsQueued)
                    {
                        menu.add(AUDIO_CACHE_CANCEL_DOWNLOAD_GROUP, i, 0, R.string.audio_context_menu_cancel_download);
                    }

                    {
                        final String text = item.uri;
                        if(cacheService != null)
                        {
                            final CacheItem.CacheStatus status = cacheService.getStatus(text);
                            boolean downloadStatusAllowsStreaming = status != CacheItem.CacheStatus.STREAMING
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                            // Streaming is offered unless the item is already streaming,
                            // downloading, downloaded or playing.
                            if (downloadStatusAllowsStreaming)
                            {
                                menu.add(AUDIO_CACHE_STREAM_GROUP, i, 0, R.string.audio_context_menu_stream);
                            }
                        }
                    }

                    boolean showPlaybackOptions = false;
                    // Playback entries appear only for the current index of the playlist the
                    // player holds.
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        showPlaybackOptions = true;
                    }

                    if (showPlaybackOptions && audioService.isPlaying()) {
                        menu.add(AUDIO_CACHE_PAUSE_GROUP, i, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs an active or paused track, and rewind needs a position past 0.
                    // Otherwise rewind appears only when the cache has saved progress above 0 for
                    // the uri.
                    if (showPlaybackOptions && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(AUDIO_CACHE_STOP_GROUP, i, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(AUDIO_CACHE_REW_GROUP, i, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean trackIsCached = false;
                        if(cacheService.getProgress(item.uri) > 0) {
                            trackIsCached = true;
                        }
                        if (trackIsCached) {
                            menu.add(AUDIO_CACHE_REW_GROUP, i, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    boolean showPlaybackOptions = false;
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        showPlaybackOptions = true;
                    }
                    // If not playable, or if not playing this track.
                    AudioService.PlaybackState playerState = playlist.state;
                    // Play is offered for every row except the current track while it is playing.
                    if (!showPlaybackOptions || playerState != AudioService.PlaybackState.Playing)
                    {
                        menu.add(AUDIO_CACHE_PLAY_GROUP, i, 0, R.string.audio_context_menu_play);
                    }

                    if (showPlaybackOptions) {
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(AUDIO_CACHE_PAUSE_GROUP, i, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(AUDIO_CACHE_STOP_GROUP, i, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(AUDIO_CACHE_REW_GROUP, i, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean trackIsCached = false;
                        if(cacheService.getProgress(item.uri) > 0) {
                            trackIsCached = true;
                        }
                        if (trackIsCached) {
                            menu.add(AUDIO_CACHE_REW_GROUP, i, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only when the cache holds a file for this uri.
                    if (item != null && cacheService.hasCache(item.uri)) {
                        menu.add(AUDIO_CACHE_DELETE_FROM_CACHE_GROUP, i, 0, R.string.audio_context_menu_delete);
                    }

                }
            }
            if (shareEnabled) {
                menu.add(AUDIO_SHARE_GROUP, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies the mode to the player and the playlist, then persists its enum name under
     * REPEAT_MODE in a named preferences file with a synchronous commit. The toast text is shown
     * only when it is non-empty, and the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev22397.app273762.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Dialog 2 wraps trackInfoView, and both OK and cancel clear showingTrackInfo so the dialog is
     * not rebuilt after recreation. Dialog 3 is an indeterminate progress dialog. Cancelling it
     * cancels the running fetch, clears pendingTrack and removes the dialog, so the next
     * showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Date only, with abbreviated names, used for pubDate in share texts.
     */
    private static final int DATE_FORMAT =
            DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_ALL;

    /**
     * Dialog 2 is filled from the track fields, each section hidden when its text is empty. Dialog
     * 3 starts the fetch for pendingTrack: StreamInfoTask for live streams, AssetInfoTask on an
     * asset file descriptor for assets, and MetadataTask on the uri otherwise. Without a pending
     * track, dialog 3 removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Filling is skipped when the dialog is not meant to show or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title falls back to the no-title string, so the title line is never
                    // blank.
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text of a section are shown or hidden together. GONE
                // collapses them so no empty space remains.
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                        {
                            // Restore the saved scroll position after the layout pass.
                            sv.post(new Runnable() {
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                if (pendingTrack != null)
                {
                    final AudioItem item = pendingTrack;

                    // Handle Internet stream info.
                    if (item.type.isLiveStream())
                    {
                        // A stream whose uri equals lastBadHtml is not fetched again and is shown
                        // with empty stream info.
                        if (isNewBadHtml(item.uri))
                        {
                            pendingTrack = item;
                            Downloader.DownloadListener2 callback = new Downloader.DownloadListener2() {
                                public void onStreamInfo(final StreamInfo info) {
                                    // The stream callback posts to the main thread before calling
                                    // showTrackInfo.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, info);
                                        }
                                    });
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    }

                    pendingTrack = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        public void onTagCancelled() {
                            pendingTrack = null;
                        }

                        // Clears the task and the pending item, then on the main thread removes
                        // the progress dialog and fills the fields. A non-empty tag title is
                        // appended after a blank line, so item title Ep and tag title Intro give
                        // Ep, two line separators, Intro. A null info only removes the progress
                        // dialog.
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrack = null;
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    if (info != null)
                                    {
                                        String newline = System.getProperty("line.separator");
                                        if (info.title.length() > 0)
                                        {
                                            trackTitle = item.title + newline + newline + info.title;
                                        }
                                        else
                                        {
                                            trackTitle = item.title;
                                        }
                                        trackArtist = info.artist;
                                        trackAlbum = info.album;
                                        trackYear = info.year;
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                }
                            });
                        }
                    };
                    // Assets are read through a file descriptor from the AssetManager, not by uri.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        AssetFileDescriptor fd;
                        try
                        {
                            String filePath = item.uri;
                            String prefix = playlist.folder;
                            // A non-empty playlist folder is prefixed, so folder audio and uri
                            // a.mp3 open audio/a.mp3.
                            if (prefix != null && !"".equals(prefix))
                            {
                                filePath = prefix + "/" + filePath;
                            }
                            fd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the fetch state and removes the progress
                            // dialog, so no spinner is left behind.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    MetadataTask task = new MetadataTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                    break;
                }
                if (handler != null)
                {
                    // Posted, so the removal runs after onPrepareDialog returns instead of during
                    // dialog preparation.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml, and true otherwise.
     */
    private boolean isNewBadHtml(String html)
    {
        if (html == null || html.equals(lastBadHtml))
        {
            return false;
        }
        return true;
    }

    /**
     * Clears the fetch state, then on the main thread removes the progress dialog and fills dialog
     * 2 from stream info. Non-empty info adds the song title and a block of status, listener,
     * peak, maximum and bitrate lines. Empty info leaves only the item title. Artist, album and
     * year are always blanked.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // Compared by reference with StreamInfo.empty(), so only that instance counts
                    // as no info.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast = getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm. An empty result array,
     * which a cancelled request produces, does nothing. The pending request is reset afterwards
     * for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
     * and a plain ringtone is refused on a device whose phone type is NONE. Otherwise the item,
     * the playlist folder and the type go to SetRingtoneService, and its results come back as
     * SetRingtoneService broadcasts.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony cannot use a ringtone.
                    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    // A null TelephonyManager counts as having telephony, so only an explicit
                    // PHONE_TYPE_NONE blocks the ringtone.
                    boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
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

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the result is true.
     * From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there. Negative or cancel reset the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev22397.app273762"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User cancelled the dialog.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                // User cancelled the dialog.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Second step of a ringtone request. If storage write permission is missing, it shows a
     * rationale dialog or asks directly, with requestCode, so onRequestPermissionsResult maps the
     * answer back to a ringtone type. If permission is already granted, the sound is set at once
     * and the pending request is reset.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is read from the field when the button is clicked,
                                // which is the value stored on entry.
                                ActivityCompat.requestPermissions(Podcast5626.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // User cancelled the dialog.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen continues to the storage permission step only
        // when access is now granted and a request is still pending. Otherwise the pending request
        // is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the player and plays its current index, or index 0 when there is
     * no playlist. Pause and stop are forwarded to the service. Previous and next go to the
     * service while it plays this list, and otherwise only move the playlist's index and redraw.
     * The repeat indicator cycles the mode.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Sends the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves on from the playlist's current mode: off, one track, all tracks, off.
            switch (playlist != null ? playlist.repeatMode : getRepeatModeOff())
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
                default:
                    break;
            }
        }
    }

    /**
     * The menu item's id is the row index that the context menu stored, and the group id selects
     * the action. Groups that break out of the switch still reach the final return true, so the
     * event counts as consumed even when nothing was done. Only an id of -1 or an unknown group
     * goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemIndex = item.getItemId();
        if (itemIndex != -1)
        {
            switch (item.getGroupId())
            {
                case AUDIO_SAVE_AS_GROUP:
                    if (ringtoneEnabled)
                    {
                        // Ringtone export first needs write-settings access, then storage
                        // permission. The request code carries the sound type through both steps.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, itemIndex);
                        }
                        else
                        {
                            requestWriteSettings(1, itemIndex);
                        }
                        return true;
                    }
                    break;
                case AUDIO_SAVE_AS_NOTIFICATION_GROUP:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, itemIndex);
                        }
                        else
                        {
                            requestWriteSettings(2, itemIndex);
                        }
                        return true;
                    }
                    break;
                case AUDIO_SAVE_AS_ALARM_GROUP:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, itemIndex);
                        }
                        else
                        {
                            requestWriteSettings(3, itemIndex);
                        }
                        return true;
                    }
                    break;
                case AUDIO_SHARE_GROUP:
                    if (shareEnabled)
                    {
                        Intent actionIntent = null;
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null)
                            {
                                String t = buildShareText(audioItem);
                                // An empty text falls back to listening_to with the activity's
                                // name.
                                if (t.length() == 0)
                                {
                                    t = getString(R.string.listening_to, ActivityHelper.getActivityName(this, themeColor));
                                }
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, t);
                                actionIntent = i;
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
                        if (actionIntent != null)
                        {
                            startActivity(actionIntent);
                            return true;
                        }
                    }
                    break;
                case AUDIO_TRACK_INFO_GROUP:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            final boolean isInternetFile = audioItem.type.isLiveStream();
                            // pendingTrack must be set before showDialog(3), because
                            // onPrepareDialog(3) reads it to start the fetch.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case AUDIO_CACHE_DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // The PendingIntent starts playback of this item once the download is done.
                            int requestCode = IdGenerator.next();
                            final PendingIntent playPendingIntent = createPlayIntent(this, playlist, itemIndex, audioItem.title, requestCode);
                            // Only remote, non-live items are downloaded. Live streams are
                            // ignored.
                            if (playPendingIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    // maybe activity hasn't bound to the service yet here.
                                    final String fileUri = audioItem.uri;
                                    // Without a bound cache service, the same download-and-play
                                    // request goes out as a started-service intent carrying the
                                    // play PendingIntent.
                                    Intent serviceIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", fileUri);
                                    serviceIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(serviceIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    return true;
                case AUDIO_CACHE_PLAY_GROUP: // fall through
                case AUDIO_CACHE_STREAM_GROUP:
                    // Play and stream both go through playTrack, which passes any saved resume
                    // position.
                    playTrack(itemIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
                case AUDIO_CACHE_DOWNLOAD_GROUP:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        // Download, but do not play.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(audioItem.uri, false);
                            }
                            else
                            {
                                // maybe activity hasn't bound to the service yet here.
                                final String fileUri = audioItem.uri;
                                final boolean autoPlay = false;
                                Intent serviceIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", fileUri);
                                serviceIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", autoPlay);
                                startService(serviceIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case AUDIO_CACHE_CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && cacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                            return true;
                        }
                    }
                    break;
                case AUDIO_CACHE_PAUSE_GROUP:
                    // Pause applies only to the current index of the playlist the player holds.
                    // Other rows fall through to the final return true.
                    boolean showPlaybackOptions = false;
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        showPlaybackOptions = true;
                    }
                    if (showPlaybackOptions)
                    {
                        audioService.playerType = 2;
                        audioService.setPlayRequested(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast5626.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case AUDIO_CACHE_STOP_GROUP:
                    showPlaybackOptions = false;
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        showPlaybackOptions = true;
                    }
                    if (showPlaybackOptions)
                    {
                        audioService.playerType = 2;
                        audioService.setPlayRequested(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast5626.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case AUDIO_CACHE_REW_GROUP:
                    // On the player's current track, rewinding seeks to 0 and clears the saved
                    // progress. On other rows it only clears the saved progress, which needs the
                    // cache service. Either way the list is redrawn to show the reset.
                    showPlaybackOptions = false;
                    boolean changedPosition = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            // player is using the same playlist.
                            showPlaybackOptions = true;
                        }
                        if (showPlaybackOptions)
                        {
                            audioService.playerType = 2;
                            audioService.setPlayRequested(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            changedPosition = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            changedPosition = true;
                        }
                        if (changedPosition)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                case AUDIO_CACHE_DELETE_FROM_CACHE_GROUP:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                // Without a bound cache service the delete is sent as a
                                // started-service intent, and the DELETED broadcast later shows
                                // the toast.
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                // maybe activity hasn't bound to the service yet here.
                                Intent serviceIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Keeps the share action always visible, or removes it. Keeps the refresh item only while
     * refreshNeeded is true, and replays a spinner request that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            // Always show the share item in the action bar.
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
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The item is visible only while the player holds this playlist and the playlist has a
        // current index.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playlistIsPlaying && currentIndex != -1)
                {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Without a menu item, the request is stored in progressPending and onCreateOptionsMenu
     * replays it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // Set the sync icon to be spinning
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        // Reset the icon back to normal.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Repeat items change the mode silently. Go-to-current opens the episode screen for the
     * playing track or toasts that there is none. Refresh saves the list position and expands
     * again. Share builds text from the player or the playlist. Preferences opens its screen. Any
     * Intent set here is started after the switch, and unhandled items go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    break;
                }
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    break;
                }
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null &&
                    playlist.isSameAs(audioService.getPlaylist()))
                {
                    final int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        // Handle as click on track.
                        intent = new Intent(this, Podcast5626_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast5626_PlaylistManager.setCurrentPlaylist(playlist);
                        handled = true;
                        // Breaking here skips the no-current-track toast, and the intent is
                        // started after the switch.
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Stop playing.
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePreferences();
                refreshPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String t = "";
                // With a current track, the text is listening_to with the now-playing text, unless
                // that text equals the no-track string, followed by a space and the item's uri.
                // Otherwise the playlist's current item goes through buildShareText.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        t = getString(R.string.listening_to, title);
                    }
                    AudioItem sharedItem = audioService.getCurrentItem();
                    if (sharedItem != null) {
                        if (t.length() > 0)
                        {
                            t += " ";
                        }
                        t += sharedItem.uri;
                    }
                }
                else
                {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem shareItem = playlist.getCurrentItem();
                            t = buildShareText(shareItem);
                        }
                    }
                }
                if (t.length() == 0)
                {
                    t = getString(R.string.listening_to, ActivityHelper.getActivityName(this, themeColor));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, t);
                startActivity(i);
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (! handled) {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }
        if (intent != null)
        {
            startActivity(intent);
            handled = true;
        }
        return(handled);
    }

    /**
     * Shared by load, save and expand requests, and by the reload PendingIntent nested in
     * createPlayIntent.
     */
    protected static final String PLAYLIST_FILENAME = "Podcast5626_playlist.json";

    /**
     * Group ids passed to menu.add in the context menu and matched again in onContextItemSelected.
     * Every group must keep a distinct value across both sets.
     */
    protected static final int AUDIO_CACHE_DOWNLOAD_AND_PLAY_GROUP = 11;
    protected static final int AUDIO_CACHE_PLAY_GROUP = 15;
    protected static final int AUDIO_CACHE_DOWNLOAD_GROUP = 12;
    protected static final int AUDIO_CACHE_CANCEL_DOWNLOAD_GROUP = 13;
    protected static final int AUDIO_CACHE_STREAM_GROUP = 14;
    protected static final int AUDIO_CACHE_PAUSE_GROUP = 16;
    protected static final int AUDIO_CACHE_STOP_GROUP = 17;
    protected static final int AUDIO_CACHE_REW_GROUP = 18;
    protected static final int AUDIO_CACHE_DELETE_FROM_CACHE_GROUP = 19;

    protected static final int AUDIO_SAVE_AS_GROUP = 1;
    protected static final int AUDIO_SAVE_AS_NOTIFICATION_GROUP = 2;
    protected static final int AUDIO_SAVE_AS_ALARM_GROUP = 3;
    protected static final int AUDIO_SHARE_GROUP = 4;

    protected static final int AUDIO_TRACK_INFO_GROUP = 6;



    /**
     * Binds the player and the cache service unless a bind is already done or under way. Each
     * receiver is registered once, with a null field meaning not registered. An already bound
     * cache only has its index files selected again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
          if(cacheService != null) {
            cacheService.selectCache(AUDIO_CACHE_INDEX_FILENAME);
            cacheService.preloadCache(AUDIO_CACHE_INDEX_FILENAME_2);
          }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }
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
			{
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev22397.app273762.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status starts another
        // expansion, and a SAVED status reloads a stored copy up to a day old.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast5626_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, as listIndex for
     * updateListAdapter. Also stores the playlist's state name and current index.
     */
    private void savePreferences()
    {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        int playlistTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", playlistTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable) {
            // An expandable list is saved unless the manager is already saving or expanding.
            if (!Podcast5626_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancelling here stops the sync between items, before cacheService is cleared below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playerBound)
        {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
            // service not stopped
        }

        // The adapter drops the cache index before unbinding, so rows stop querying the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter episodeAdapter = (PlaylistAdapter) adapter;
            episodeAdapter.setCacheIndex(null);
        }

        // Runs before cacheService is set to null below, so the save request receives the live
        // instance.
        AudioCacheService.requestCacheSave(this, cacheService);
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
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
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so that late broadcasts or runnables write nothing while
        // stopped.
        titleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause keeps the list position current for updateListAdapter.
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Stores the text in statusText for saving, and writes it to the title view, looking the view
     * up lazily when needed.
     */
    private void setStatusText(String s)
    {
        statusText = s;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(s);
        }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the ones onCreate reads, and a renamed key here must be renamed there too. The
     * scroll position is refreshed only while the dialog is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // The key must match the string onCreate passes to getString.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled and the item and player references are dropped before
        // the activity goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    private void savePlaylist()
    {
        // Ask the PlaylistManager to save the current playlist.
        Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.action.SAVE", null, this, Podcast5626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager's static current playlist must be set before the SAVE intent starts, because
        // that is the list the manager writes.
        Podcast5626_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
