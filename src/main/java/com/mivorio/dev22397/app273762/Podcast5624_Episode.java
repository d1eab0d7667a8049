/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar,
 * status text, and menus to stream, download, cancel, delete and share it. onStart binds to
 * AudioService for playback and to AudioCacheService for the download cache, and registers three
 * local broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers. loadTrack fills the views for trackIndex. Most updates first check that the service
 * holds this screen's playlist with currentIndex equal to trackIndex, and only then treat the
 * shown episode as the one playing. Either service may be absent at any moment, so most methods
 * check for null and fall back to sending intents or hiding menu items, and player type 2 marks
 * this screen's playback in intents and broadcasts.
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

import java.util.Date;

/**
 * Detail screen for a single episode. The overrides near the end answer the base activity's hooks
 * for toolbar, parent navigation, content view and analytics, and the Android lifecycle methods
 * drive binding and receiver registration.
 */
public class Podcast5624_Episode extends MivorioActivity {
    /**
     * -1 until onCreate looks up this podcast's index in ActivityHelper.
     */
    int podcastId = -1;

    /**
     * Static, so one instance is shared by every instance of this activity; it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
    /**
     * Index into playlist of the episode on screen; -1 means none is loaded yet. It is compared
     * with audioService.currentIndex to decide whether the service is playing this episode, and it
     * is saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true in onServiceConnected only when the binder yields a service, and reset in onStop
     * after unbinding.
     */
    private boolean audioServiceBound;
    /**
     * Set before bindService is called, so a second onStart or startAndBind does not bind again
     * while the first connection is still pending; onStop clears it together with
     * audioServiceBound.
     */
    private boolean audioServiceBinding;

    /**
     * A non-null receiver field means it is registered with localBroadcastManager; onStop
     * unregisters and nulls each one so that the next onStart registers a fresh one.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The view fields below are looked up lazily on first use; statusText and seekBar are also
     * nulled in onStop, which forces a fresh lookup after the activity returns.
     */
    private TextView statusText;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoTrackItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;

    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Flipped on every blink tick. It starts false, so the first tick hides the current time, the
     * next shows it, and so on while paused.
     */
    private boolean statusVisible;
    // Toggles the current time text on and off while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeText is only set once setCurrentTime or stopStatusBlink has run, so ticks
            // that arrive before that are ignored.
            if (currentTimeText != null) {
                if (statusVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });
    /**
     * The episode list this screen browses. It comes from Podcast5624_PlaylistManager, or it is
     * adopted from the service when the two describe the same list; a null playlist makes most UI
     * updates do nothing.
     */
    private Playlist playlist;

    /**
     * Default used by the play button; onStart replaces it with the user's preference from
     * PodcastPreferences each time the screen starts.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Static switch shared by all instances; when false, the download entries are left out of the
     * context menu and hidden in the options menu.
     */
    private static boolean downloadEnabled = true;

    private int toolbarColor;
    private boolean showShareItem = true;

    /**
     * Colour for the control icons and texts until applyTint replaces it with a toolbar or theme
     * colour.
     */
    private int tintColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Created once and reused, so updatePlayPauseButtons can swap the buttons container's click
     * action between play and pause without allocating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Adds an entry only if its id is not already in the menu, so the context menu never lists the
     * same action twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, stringResId);
    }
    /**
     * Created with the no-argument constructor while the activity is built, so posted runnables
     * run on that thread's looper; it is used only to restore the status text some time after a
     * deletion.
     */
    private final Handler handler = new Handler();
    /**
     * Keeps the seek bar and current time in step with the service once per second. It reposts
     * itself only while the service is playing, so a pause or stop ends the loop on its own, and
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (!(seekBar == null || audioService == null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // The position applies only when the service holds the same playlist and is on
                    // this track; for another episode the bar is left alone, but the loop keeps
                    // running while the service plays.
                    boolean active = !(playlist == null ||
                                    !playlist.isSameAs(audioService.getPlaylist()) || audioService.currentIndex != trackIndex);
                    if (active)
                    {
                        int pos = audioService.getPosition();
                        // A position of zero or less, such as right after a start, is shown as
                        // "0:00" rather than formatted.
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatTime(pos));
                            }
                            else
                            {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            }
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                    }
            }
        }
    };
    /**
     * Returns the cached seek bar, looking it up once if needed; the result may still be null when
     * the layout lacks the view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }
    /**
     * Prefers the cache's own status and falls back to the given default when the cache service is
     * missing or reports NONE. For example, a track whose file is DOWNLOADED shows DOWNLOADED
     * while playing, while an uncached one shows the PLAYING default.
     */
    private CacheItem.CacheStatus resolveCacheState(String url, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
        if (status == CacheItem.CacheStatus.NONE)
            status = defaultStatus;
        return status;
    }
    /**
     * A tint of -1 means to take the text colour of the theme set as the toolbar_theme attribute;
     * if that attribute is not found, tintColor keeps its previous value. The result is then
     * applied to the play and pause icons and to the five text views that sit on the toolbar
     * colour.
     */
    private void applyTint(int tint) {
        if (tint != -1) {
            tintColor = tint;
        } else  {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tint = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, themeId));
                tintColor = tint;
            }
        }
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(tintColor);
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null)
            tv.setTextColor(tintColor);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(tintColor);
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null)
            tv.setTextColor(tintColor);
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null)
            tv.setTextColor(tintColor);
    }
    private AudioService audioService;
    /**
     * Starts playback in the preferred playMode; it is attached both to the play button and to the
     * buttons container while nothing is playing.
     */
    private final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }
    private final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * startService keeps the service running on its own, apart from any binding. The bind is made
     * only once; when already bound, onServiceConnected will not fire again, so the seek bar is
     * refreshed here instead.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else
            updateSeekBar();
    }
    /**
     * STOPPED and READY clear the text instead of showing a label, so an idle episode has an empty
     * status line.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }
    /**
     * Chooses among three ways to play. A local or asset item plays at once. A remote item plays
     * from the cache if it is cached, or streams in STREAM mode. Otherwise the remote item is
     * queued for download. Live streams, and items that are neither local, asset nor remote, fall
     * through with no action. Nothing happens without a playlist or with an out-of-range
     * trackIndex.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The service gets this playlist before the PLAY intent, so that the TRACK_INDEX extra
        // points into the same list the screen shows.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayRequested(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;
        if (item.isLocal() || item.isAsset())
        {
            Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
            // Playback resumes from where the seek bar stands, which is the saved cache progress
            // or a user drag, and the same position is stored back to the cache.
            final int progress = getSeekPosition();
            intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", progress);
            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, progress);
            setStatusText(CacheItem.CacheStatus.PLAYING);
            startAndBind(intent);
        }
        else if (!item.isLiveStream() && item.isRemote())
        {
            String url = item.uri;
            // Remote items need the cache service to tell cached from uncached, so without it the
            // user only gets an error toast.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioCacheService.hasCache(url))
            {
                Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
                final int progress = getSeekPosition();
                intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", progress);
                audioCacheService.setProgress(item.uri, progress);
                // Shows STREAMING only when the service is already on this file and reports
                // streaming; otherwise a cached file is labelled PLAYING.
                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                startAndBind(intent);
            }
            else if (mode == PlayMode.STREAM)
            {
                Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
                final int progress = getSeekPosition();
                intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", progress);
                audioCacheService.setProgress(item.uri, progress);
                // The reverse of the cached case: a stream request is labelled PLAYING if the
                // service is already on this file and reading it from the cache, and STREAMING
                // otherwise.
                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                startAndBind(intent);
            }
            else
            {
                // Download branch. It acts only when the file is not already queued, downloading,
                // downloaded or playing, and only when external storage is available; in the other
                // cases no request is made.
                if (isDownloadable(url)) {
                    if (url != null && url.length() > 0) {
                        if (StorageUtils.isStorageAvailable()) {
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            if (!audioCacheService.requestDownload(url, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                }
            }
        }
    }
    /**
     * Keeps exactly one of the play and pause buttons visible, and makes a tap on the surrounding
     * container do the opposite of the current state. For example, nowPlaying true shows pause and
     * routes container taps to pausePlayback.
     */
    private void updatePlayPauseButtons(boolean nowPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(nowPlaying ?
                    pauseClickListener : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(nowPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(nowPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * False whenever the cache service is not bound, so download actions stay hidden until it
     * connects.
     */
    private boolean isDownloadable(String url) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }
    /**
     * Fills every episode view for the given index and then syncs status, progress, menus and
     * buttons with both services. An index with no item leaves the previous trackIndex and views
     * unchanged.
     */
    private void loadTrack(int track) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                trackIndex = track;
                String title = item.title;
                String description = item.description;
                String date = "";
                String rawDate = item.pubDate;
                // A parsed publish date is shown relative to now, with abbreviated units and month
                // names; if DateParser cannot parse it, the raw string is shown instead.
                if (rawDate != null && rawDate.length() > 0) {
                    Date parsed = DateParser.parse(rawDate);
                    Date now = new Date();
                    date = parsed != null ?
                            DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(),
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                    .toString()
                            : rawDate;
                }
                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(title);
                tv = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // trackIndex is zero-based, so the first of twelve episodes passes 1 and 12 to
                    // the x_of_y string.
                    String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tv != null) {
                        tv.setText(trackString);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                tv = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (tv != null) {
                        tv.setText(date);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                tv = (TextView) findViewById(R.id.description_text);
                // A null description is replaced by the no_description string, so the view never
                // keeps the previous episode's text.
                if (tv != null)
                    tv.setText(description != null ? description : getString(R.string.no_description));
                TextView tv1 = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                tv = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (tv1 != null)
                        tv1.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(artist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tv1 != null)
                        tv1.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // The status text comes from the cache first. The download bar stays visible only
                // when this file is being downloaded, because FileDownloaderReceiver updates it
                // only for the current file.
                refreshCacheState(item.uri);
                String url = item.uri;
                CacheItem.CacheStatus status =
                        audioCacheService != null ? audioCacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
                if (status != CacheItem.CacheStatus.DOWNLOADING)
                    hideDownloadProgress();
                // item.duration is multiplied by 1000 for the seek bar, so a duration of 90 gives
                // a maximum of 90000, the same scale the seek bar uses for service positions and
                // saved progress.
                if (item.duration > 0) {
                    String timeStr = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(timeStr);
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }
                // The saved progress is restored only after the maximum is set, because a
                // ProgressBar clamps progress to its current maximum.
                restoreProgress(item.uri);
                updateGotoTrackItem();
                updateMenuItems();
                // The same state handling as the STATE_CHANGED broadcast, applied at once so that
                // a freshly loaded track reflects what the service is already doing.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopStatusBlink();
                        setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    }
                    else
                        if (state == AudioService.PlaybackState.Paused) {
                            startStatusBlink();
                            setStatusText(CacheItem.CacheStatus.PAUSED);
                        }
                                else
                                if (state == AudioService.PlaybackState.Stopped) {
                                    resetSeekBar();
                                    stopStatusBlink();
                                    setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                                }
                                        else
                                        if (state == AudioService.PlaybackState.Preparing) {
                                            stopStatusBlink();
                                            if (playlist != null) {
                                                AudioItem itmex = playlist.getItem(trackIndex);
                                                if (itmex != null && (itmex.isRemote() && (audioCacheService == null || !audioCacheService
                                                        .hasCache(itmex.uri))))
                                                    showStatus(getString(R.string.buffering));
                                            }
                                        }
                }
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityHelper.getActivityName(this, podcastId)).append(")");
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }
    /**
     * Narrower than isPlaylistActive: the service must also be positioned on the track shown here.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }
    /**
     * Null and empty strings never match, and getCurrentFile returns "" when no item exists, so
     * "no file" never counts as the current file.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }
    /**
     * Acts only when the service is on this very episode. The cache status is marked PAUSED first,
     * and then the PAUSE intent goes to the service.
     */
    private void pausePlayback() {
        if (audioService == null)
            return;
        boolean active = playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
        if (!active)
            return;
        String url = getCurrentFile();
        if (audioCacheService != null)
            audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
        Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }
    private void showStatus(String text) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }
    /**
     * Returns the seek bar position, which uses the same scale as the service position, or 0 when
     * the bar is absent.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }
    /**
     * Does nothing while the cache service is unbound, leaving the status text as it was.
     */
    private void refreshCacheState(String file) {
        if (audioCacheService != null)
        {
            CacheItem.CacheStatus status = audioCacheService.getStatus(file);
            setStatusText(status);
        }
    }
    /**
     * URI of the shown item, or "" when there is no playlist or trackIndex has no item; callers
     * compare it with broadcast URIs and use it as the cache key.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }
    /**
     * A saved position of zero or less leaves the bar untouched rather than resetting it.
     */
    private void restoreProgress(String item) {
        if (audioCacheService != null)
        {
            final int position = audioCacheService.getProgress(item);
            if (position > 0)
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
        }
    }
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }
    private void setTotalTime(String time) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }
    /**
     * Shows the menu item only when the service plays this playlist at an index other than the
     * shown track. The menu is invalidated only when visibility actually changes, to avoid
     * needless rebuilds.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean show = audioService != null && trackIndex != -1
                    && isPlaylistActive() && playlist != null &&
                    playlist.getCurrentIndex() != trackIndex;
            if (gotoTrackItem.isVisible() != show) {
                gotoTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }
    private void setCurrentTime(String time) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }
    /**
     * Recomputes download, cancel and delete visibility. Download and cancel need a remote item
     * that is not cached yet; cancel also needs the DOWNLOADING status; delete needs a cache
     * entry. Without the cache service or a playlist, all three are hidden. The menu is
     * invalidated only once, and only if something changed.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (!(audioCacheService == null ||
                playlist == null)) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean streamingOK = item != null && item.isRemote() && !audioCacheService.hasCache(file);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = streamingOK && isDownloadable(file);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible =
                        streamingOK
                            && audioCacheService != null && audioCacheService.getStatus(file) == CacheItem.CacheStatus.DOWNLOADING;
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = audioCacheService.hasCache(getCurrentFile());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem .isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed)
            supportInvalidateOptionsMenu();
    }
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
    /**
     * Looks up the seek bar again each time, since onStop clears the field. When the service is
     * prepared on this track, live duration and position are shown and the one-second updater is
     * scheduled; otherwise the cache's saved progress for the shown item is shown. A new change
     * listener is installed on every call, replacing the old one.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;
        boolean active = playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
        if (audioService.isPrepared() && active) {
            // Here the maximum comes from the service's duration, which replaces the value derived
            // from item.duration in loadTrack.
            seekBar.setMax(audioService.getDuration());
            int pos = audioService.getPosition();
            String position;
            if (pos > 0) {
                seekBar.setProgress(pos);
                position = TimeFormatter.formatTime(pos);
            }
            else
            {
                seekBar.setProgress(0);
                position = "0:00";
            }
            setCurrentTime(position);
            int duration = audioService.getDuration();
            String durationStr = duration > 0
                    ? TimeFormatter.formatTime(duration)
                    : "0:00";
            setTotalTime(durationStr);
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
                final int progress = audioCacheService.getProgress(item.uri);
                String position;
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    position = TimeFormatter.formatTime(progress);
                }
                else
                {
                    seekBar.setProgress(0);
                    position = "0:00";
                }
                setCurrentTime(position);
            }
                    else
                    seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags are acted on. The progress updater and restoreProgress
                        // also call setProgress, and those changes arrive with fromUser false.
                        if (fromUser && audioService != null)
                        {
                            boolean active = playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                    && audioService.currentIndex == trackIndex;
                            // The service seeks only when it is on this track, but the new
                            // position is always stored in the cache, so a later play starts from
                            // the dragged point.
                            if (active)
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            if (audioCacheService != null)
                                audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        // The pause button shows only when the service is playing this very track; playback of
        // another episode shows the play button.
        updatePlayPauseButtons(audioService.isPlaying() && active);
    }

    /**
     * Starts the periodic toggle of the current time text, used to signal a paused state.
     */
    private void startStatusBlink() {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Stops the blinking and forces the time visible again, so it is not left hidden mid-cycle;
     * nothing happens while currentTimeText is still null.
     */
    private void stopStatusBlink() {
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles this screen's playlist with the service's once the binding succeeds. If the
     * binder yields no service, the connection is not marked as bound.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null)
                return;
            audioServiceBound = true;
            updateSeekBar();
            // With the same list, the service's instance is adopted. With a different list, this
            // one is handed over only when the service is not preparing, playing or paused. An
            // empty or missing service list is always replaced.
            if (playlist != null) {
                Playlist naya = audioService.getPlaylist();
                if (naya != null && naya.size() != 0) {
                    if (playlist.isSameAs(naya))
                        playlist = naya;
                    else {
                        // Only take over the service when it is not busy with another playlist
                        if (!(naya.state == AudioService.PlaybackState.Preparing ||
                                naya.state == AudioService.PlaybackState.Playing ||
                                naya.state == AudioService.PlaybackState.Paused))
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                // Restarts the blink when the service is paused on this screen's item, since blink
                // state is not kept across unbinding.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem()))
                            startStatusBlink();
                    }
            } else {
                // Without a playlist of its own, the screen adopts the service's list only if it
                // was started with player type 2 and its owner names match this class, and then
                // shows the service's current track.
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() > 0)
                    if (audioService.getPlayerType() == 2) {
                        // Adopt the service's playlist only if it belongs to this activity
                        String className = getClass().getName();
                        if (className.equals(current.ownerClassName) || className.contains(current.ownerName))
                            {
                            playlist = current;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
            }
        }
        // Called when the service connection is lost unexpectedly; the reference is dropped so all
        // null checks fall back to the unbound paths.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };
    /**
     * Once the cache is reachable, it selects the shared cache file, preloads this podcast's own
     * file, and then refreshes status, progress and menus that could not be computed before.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.preloadCache("Podcast5624_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String url = item.uri;
                        refreshCacheState(url);
                        boolean nowPlaying = (audioService != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                audioService.currentIndex == trackIndex);
                        // While the service is playing this track, its live position wins, so
                        // saved progress is restored only when it is not.
                        if (!nowPlaying)
                            restoreProgress(item.uri);
                    }
                    updateMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // ================================================================
    //  AudioServiceReceiver
    // ================================================================

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Mirrors the playback service's broadcasts onto the controls; each branch ignores events
         * that do not concern the shown episode.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev22397.app273762.extra.CURRENT_ITEM");

                // Any state change from another player type, another playlist position or another
                // item resets the controls to idle. For example, a broadcast with player type 1
                // resets the seek bar and shows the play button.
                if (playerType != 2 || playlist == null ||
                        item == null || playlist.getCurrentIndex() != trackIndex ||
                        !item.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                    return;
                }

                // STATE must be the name of a PlaybackState constant; Enum.valueOf throws for any
                // other string, including null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                CacheItem.CacheStatus resolvedStatus = null;
                if (playbackState == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    stopStatusBlink();
                    resolvedStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                }
                else
                {
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                        resolvedStatus = CacheItem.CacheStatus.PAUSED;
                    }
                    else
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopStatusBlink();
                        resolvedStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                    }
                            else
                            if (playbackState == AudioService.PlaybackState.Preparing) {
                                stopStatusBlink();

                                if (playlist != null) {
                                    AudioItem itmex = playlist.getItem(trackIndex);
                                    if (itmex != null && (itmex.isRemote() && (audioCacheService == null || !audioCacheService
                                            .hasCache(itmex.uri))))
                                        showStatus(getString(R.string.buffering));
                                }
                            }
                }
                // Stays null for other states, so such a broadcast leaves the status text
                // unchanged.
                if (resolvedStatus != null)
                    setStatusText(resolvedStatus);
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                    updateGotoTrackItem();
                }
            } else
            if ("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only for the shown file, and they are also saved so that
                // the bar and the cache stay consistent.
                String url = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
                if (isCurrentFile(url)) {
                    final int position = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(url, position);
                }
            } else
            if ("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else
            if ("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when it is playing this screen's
                // playlist; a TRACK_CHANGED from elsewhere is ignored.
                int track = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", -1);
                if (track != trackIndex && isPlaylistActive())
                    loadTrack(track);
            } else
            if ("com.mivorio.dev22397.app273762.broadcast.ERROR".equals(action)) {
                // The error status is shown only while bound to the service.
                if (audioService != null)
                    setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    // ================================================================
    //  FileDownloaderReceiver
    // ================================================================

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Reports download progress, cancellation and errors from the file downloader, but only
         * for the file shown on this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                    uri.equals(getCurrentFile()))
                {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.TOTAL_BYTES", 0);
                    // When the total size is known, both a byte-count message and the progress bar
                    // are shown; otherwise only the downloaded amount is shown as text. The bar
                    // hides itself once progress reaches the maximum.
                    if (totalBytes > 0) {
                        showStatus(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                        context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Byte counts are converted by TimeFormatter.toProgressUnits before
                        // reaching the ProgressBar, whose maximum and progress are int values.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else
                        showStatus(TimeFormatter.formatByteCount(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    updateMenuItems();
                }
            } else
            if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                    uri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else
            if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                    uri.equals(getCurrentFile())) {
                    // A non-empty ERROR_MESSAGE is shown inside the error_message string;
                    // otherwise the generic ERROR label is shown.
                    String msg = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0)
                        showStatus(context.getString(R.string.error_message, msg));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    // ================================================================
    //  AudioCacheServiceReceiver
    // ================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only the two cache files selected in the connection callback trigger a menu refresh;
            // loads of other caches are ignored.
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILENAME");
                if (cacheFile != null &&
                    (cacheFile.equals("audio_cache.dat") ||
                     cacheFile.equals("Podcast5624_cache.dat")))
                    updateMenuItems();
            } else
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                    uri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                 if (uri != null && uri.length() > 0 &&
                    uri.equals(getCurrentFile())) {
                    // After a download finishes or turns out to be cached already, the progress
                    // bar is hidden and the menus switch from download to delete.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    if (uri != null && audioCacheService != null && playlist != null) {
                        // A position of -1 means the audio service is not on this track. In that
                        // case only the status is stored, and the saved position is left as it was.
                        int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
                        if (position != -1)
                            audioCacheService.setProgressAndStatus(uri, position,
                                CacheItem.CacheStatus.DOWNLOADED);
                        else
                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                    uri.equals(getCurrentFile())) {
                    // The "deleted" text is shown at once; after 4500 ms the status becomes the
                    // live playback state, or the cache's status for this file.
                    showStatus(context.getString(R.string.status_deleted));

                    // Show the "deleted" status briefly, then restore the real one
                    if (handler != null)
                        handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        if (audioService != null) {
                            if (audioService.isPlaying())
                                setStatusText(CacheItem.CacheStatus.PLAYING);
                            else
                            if (audioService.isPaused())
                                setStatusText(CacheItem.CacheStatus.PAUSED);
                            else if (audioCacheService != null)
                                setStatusText(audioCacheService.getStatus(getCurrentFile()));
                        } else {
                            if (audioCacheService != null)
                                setStatusText(audioCacheService.getStatus(getCurrentFile()));
                        }
                        updateMenuItems();
                    }
                }, 4500);

                    // A toast confirms the deletion even though the status line is reverted after
                    // the delay.
                    Toast.makeText(Podcast5624_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                    uri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else
                if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                    uri.equals(getCurrentFile())) {
                    String msg = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0)
                        showStatus(context.getString(R.string.error_message, msg));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    updateMenuItems();
                }
            } else
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
                if (uri != null && uri.length() > 0 &&
                    uri.equals(getCurrentFile())) {
                    String str = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATUS");
                    if (str != null) {
                        // STATUS must name a CacheStatus constant, or valueOf throws.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(str);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
    //
    // MivorioActivity implementation
    //

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screens for up navigation are read from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return navHelper.isReachable(this, "material");
    }
    //
    // Activity overrides
    //

    // ================================================================
    //  Context Menu
    // ================================================================

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the ids that onCreateContextMenu adds: 11 download and play, 12 download, 13
        // cancel, 14 stream, 15 play in the preferred mode, 16 pause, 17 stop, 18 rewind, 19
        // delete. Cases 14 and 15 break to the shared tail; the others return directly.
        switch (item.getItemId())
        {
            case 11:
                {
                    if (playlist != null) {
                        AudioItem itm = playlist.getItem(trackIndex);
                        if (itm != null) {
                            // Each download-and-play request gets a new request code from
                            // IdGenerator for its PendingIntent.
                            int requestCode = IdGenerator.next();
                            PendingIntent intent =
                                Podcast5624.createPlayIntent(this, playlist, trackIndex, itm.title, requestCode);
                            // With the cache bound, the download starts directly; otherwise the
                            // same request, with the autoplay extras, goes to AudioCacheService as
                            // a DOWNLOAD intent.
                            if (audioCacheService != null)
                                 audioCacheService.startDownload(getCurrentFile(), false, true, intent);
                                    else
                                {
                                Intent intentex = new Intent(
                                    "com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intentex.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFile());
                                intentex.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", true);
                                intentex.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY_INTENT", intent);
                                startService(intentex);
                                }
                            break;
                        }
                    }
                }
                return true;
            case 12:
                // Without a bound cache, the DOWNLOAD intent starts the service and passes the
                // URI, so the download does not depend on the binding.
                if (audioCacheService != null)
                    audioCacheService.requestDownload(getCurrentFile(), false);
                else
                {
                    Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case 14:
                startPlayback(PlayMode.STREAM);
                break;
            case 15:
                startPlayback(playMode);
                break;
            case 16:
                if (isCurrentTrackActive())
                    pausePlayback();
                return true;
            case 17:
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    // Rewinds the service and clears the saved progress of the playlist's current
                    // item. The visible bar is reset only when that item is the one shown here.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem pitem = playlist.getCurrentItem();
                        if (pitem != null)
                            audioCacheService.setProgress(pitem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null)
                    audioCacheService.deleteCache(getCurrentFile());
                else
                {
                    Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }
    /**
     * Builds the long-press menu for the play, pause and container views. A remote, uncached
     * episode gets download, cancel, stream, pause and stop actions as its status allows. Other
     * episodes get play, plus pause and stop when this track is active. Rewind and delete depend
     * on the bar position and the cache. Nothing beyond the header is added until both the cache
     * service and a playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, android.view.View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (!(audioCacheService == null ||
                playlist == null)) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean streamingOK = item != null && item.isRemote() && !audioCacheService.hasCache(getCurrentFile());
            if (streamingOK)
            {
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                String url = getCurrentFile();
                CacheItem.CacheStatus status =
                        audioCacheService != null ? audioCacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean canStream = audioCacheService != null &&
            status != CacheItem.CacheStatus.STREAMING &&
            status != CacheItem.CacheStatus.DOWNLOADING &&
            status != CacheItem.CacheStatus.DOWNLOADED &&
            status != CacheItem.CacheStatus.PLAYING &&
            status != CacheItem.CacheStatus.PAUSED;
                if (canStream)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                if (isCurrentTrackActive()) {
                    if (audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive())
                    if (audioService.isPlaying() ||
                            audioService.isPaused())
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
                    else
                    if (audioService == null)
                    {
                        if (!(isCurrentTrackActive() && audioService.isPlaying()))
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                        else
                    {
                        if (!(isCurrentTrackActive() && audioService.isPlaying()))
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        if (isCurrentTrackActive())
                            if (audioService.isPlaying())
                                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        if (isCurrentTrackActive())
                            if (audioService.isPlaying() ||
                                    audioService.isPaused())
                                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
            // Rewind is offered only when the bar is past the start.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.hasCache(getCurrentFile()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    // ================================================================
    //  Options Menu
    // ================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the go-to, download, cancel and delete items, so later state changes
        // can toggle them without searching the menu again. The share item is either pinned to the
        // action bar with its icon or removed, depending on showShareItem.
        boolean result;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        result = true;
        if (showShareItem) {
             MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The base class receives the inflater and the current result and decides the final return
        // value.
        result = super.onCreateOptionsMenu(inflater, menu, result);
        return result;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.stop:
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.requestDownload(getCurrentFile(), false);
                    else
                {
                    Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                break;
            case R.id.goto_current_track:
                {
                    // This local trackIndex is the service-side current index of the playlist, not
                    // the shown one; the go-to action loads that index into the screen.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (playlist != null && trackIndex != -1)
                        loadTrack(trackIndex);
                    else
                    {
                        // The toast explains the failure: error_no_playlist when there is no
                        // playlist, and no_current_track when the playlist has no current index.
                        int resId = playlist == null
                                    ? R.string.error_no_playlist
                                    : R.string.no_current_track;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        break;
                    }
                    break;
                }
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteCache(getCurrentFile());
                else
                {
                    Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem pitem = playlist.getCurrentItem();
                        if (pitem != null)
                            audioCacheService.setProgress(pitem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.share:
                {
                    // Builds "title (artist, album, date)" with the missing parts left out, and
                    // then appends a space and the item URI. A date that DateParser cannot parse
                    // is dropped. Without a playlist, the activity title is shared instead.
                    String message = getTitle().toString();
                    if (playlist != null) {
                        message = "";
                        AudioItem itm = playlist.getItem(trackIndex);
                        if (itm != null) {
                            message = itm.title;
                            String artist = itm.artist;
                            String album = itm.album;
                            String date = itm.pubDate;
                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasAlbum = album != null && album.length() > 0;
                            boolean hasDate = date != null && date.length() > 0;
                            if (hasArtist || hasAlbum || hasDate) {
                                message = message + " (";
                                if (hasArtist) {
                                    message = message + artist;
                                    if (hasAlbum)
                                        message = message + ", " + album;
                                    if (hasDate) {
                                        Date newDate = DateParser.parse(date);
                                        if (newDate != null)
                                            message += ", " + DateUtils.formatDateTime(this, newDate.getTime(),
                                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                } else
                                if (hasAlbum) {
                                    message = message + album;
                                    if (hasDate) {
                                        Date newDate = DateParser.parse(date);
                                        if (newDate != null)
                                            message += ", " + DateUtils.formatDateTime(this, newDate.getTime(),
                                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                } else
                                if (hasDate) {
                                    Date newDate = DateParser.parse(date);
                                    if (newDate != null)
                                        message += DateUtils.formatDateTime(this, newDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                                message = message + ")";
                            }
                            message = message + " ";
                            message += itm.uri;
                        }
                    }
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The message is wrapped in the listening_to string and sent as plain text
                    // through the system share chooser.
                    String postfix =
                        getString(R.string.listening_to, message);
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, postfix);
                    this.startActivity(shareIntent);
                    break;
                }
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            boolean visible;
            if (!(playlist == null ||
                    audioService == null)) {
                // The go-to item needs the service to hold this playlist at a valid current index
                // that differs from the shown track.
                visible = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (visible && currentTrack != -1 && currentTrack !=
                        trackIndex)
                    visible = true;
                else
                    visible = false;
            }
                    else
                visible = false;
            gotoTrackItem.setVisible(visible);
        }
        // Download items require downloadEnabled, the cache service and a playlist; if any is
        // missing, all three items are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean streamingOK = item != null && item.isRemote() && !audioCacheService
                    .hasCache(url);
            if (downloadItem != null) {
                boolean vis = streamingOK && isDownloadable(url);
                downloadItem.setVisible(vis);
            }
            if (cancelDownloadItem != null) {
                boolean vis = streamingOK && isQueuedOrDownloading(url);
                cancelDownloadItem.setVisible(vis);
            }
            if (deleteItem != null) {
                boolean vis = audioCacheService
                    .hasCache(getCurrentFile());
                deleteItem.setVisible(vis);
            }
        } else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    @Override
    protected void onRestoreInstanceState(Bundle sevedInstanceState) {
        super.onRestoreInstanceState(sevedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor) {
        // An rgb of -1 leaves the toolbar backgrounds as they are. textColor is still passed on,
        // where -1 makes applyTint fall back to the theme colour.
        int color = rgb;
        if (color != -1) {
            toolbarColor = color;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null)
                toolbar.setBackgroundColor(toolbarColor);
            toolbar = (LinearLayout) findViewById(R.id.episode_header);
            if (toolbar != null)
                toolbar.setBackgroundColor(toolbarColor);
        }
        applyTint(textColor);
    }
    @Override
    protected void setContentView() {
        // Supplies the layout that the base activity inflates; onCreate expects a music_controls
        // stub in it.
        setContentView(R.layout.audio_episode_main);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playList = Podcast5624_PlaylistManager.getCurrentPlaylist();
            if (playList != null) {
                playlist = playList;
                }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                loadTrack(index);
        }
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast5624_activity_title);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast5624_activity_title);
        ViewStub _v = (ViewStub) findViewById(R.id.music_controls);
        if (_v != null) {
            // setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the ids from
            // episode_controls that later findViewById calls rely on.
            _v.setLayoutResource(R.layout.episode_controls);
            _v.setInflatedId(-1);
            View view = _v.inflate();
            if (view == null)
                _v.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);
        if (podcastId == -1)
            podcastId = ActivityHelper.getActivityId(this, "com.mivorio.dev22397.app273762.Podcast5624");
        if (savedInstanceState != null) {
            // The restored index is used again in onStart, which reloads the track once a playlist
            // is available.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast5624_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyTint(-1);

    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null)
            playlist = Podcast5624_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1)
                        loadTrack(track);
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The playback service is bound without startService here, so merely viewing the screen
        // does not start it; only startAndBind starts it.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT. When it is still
        // bound, the cache files are selected again instead.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev22397.app273762.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast5624_cache.dat");
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Shows the saved or live position right away; onServiceConnected refreshes it again once
        // the service is reachable.
        updateSeekBar();
    }
    @Override
    protected void onStop() {
        super.onStop();
        AudioCacheService.requestCacheSave(this, audioCacheService);
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so that the next start looks these views up again instead of reusing stale
        // references.
        statusText = null;
        seekBar = null;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // trackIndex is stored under "Track" and read back in onCreate; -1 is saved when no track
        // was loaded.
        savedInstanceState.putInt("Track", trackIndex);
    }
}
