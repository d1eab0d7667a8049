/*
 * Shows one podcast episode from a shared playlist and lets the user play, stream, download,
 * delete or share it. onStart binds a playback service and a cache service and registers receivers
 * for their local broadcasts and for downloader broadcasts; onStop saves the cache, then unbinds
 * and unregisters everything. The playlist and trackIndex fields are the shared state: loadTrack
 * fills the views for one index, and most checks compare them with the service's playlist and
 * currentIndex to decide whether the service is playing the episode on screen. The seek position
 * is in milliseconds and is mirrored into the cache service as per-URL progress, so the next play
 * or visit resumes from it.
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
 * Lifecycle order matters here: onCreate sets localBroadcastManager, which onStart needs to
 * register receivers; onStart binds both services; onStop releases them and drops the cached
 * statusText and seekBar references, so later lookups find the views again.
 */
public class Podcast5627_Episode extends MivorioActivity {

    /**
     * Static, so it is shared by every instance of this screen; when false, onPrepareOptionsMenu
     * hides all download items and the context menu leaves out both download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item is forced into
     * the action bar with a share icon.
     */
    private boolean showShareItem = true;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The next blink tick applies this value to the current-time text and then flips it, so the
     * text alternates between visible and invisible on each tick.
     */
    private boolean blinkVisible;
    /**
     * -1 means not resolved yet; onCreate looks the id up once through ActivityHelper, and
     * loadTrack passes it to getActivityName.
     */
    int podcastId = -1;
    private int toolbarColor;

    /**
     * Comes from Podcast5627_PlaylistManager, or is replaced by the service's own instance when
     * the two lists match, so that this screen and the player share one object and its current
     * index.
     */
    private Playlist playlist;
    /**
     * -1 means no episode is loaded. loadTrack sets it only for an index whose item exists, and
     * onCreate restores it from saved state under the key "Track".
     */
    private int trackIndex = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgressBar;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each pair of flags works the same way: a "requested" flag blocks a second bindService call
     * while the connection callback is still pending, and the "connected" flag is set by that
     * callback. onStop clears both flags of a pair only when that pair's connected flag is true.
     */
    private boolean serviceConnected;
    private boolean serviceBindRequested;
    private boolean cacheConnected;
    private boolean cacheBindRequested;

    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Starts as STREAM and is replaced in onStart by the user's preference; the play button and
     * the context "play" entry both pass this mode to playEpisode.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Created while the activity is constructed, so its callbacks run on that thread's looper; it
     * is used only to restore the status text some time after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Tint for the play and pause icons and color for five text views. applyThemeColor replaces
     * it, but it keeps its current value when given -1 and no toolbar theme attribute resolves.
     */
    private int accentColorValue = 0xDFFFFFFF;

    /**
     * A single static checker is created once in the class initializer and is shared by all
     * instances for the parent-reachability test.
     */
    private static MivorioActivity.ParentChecker activityHelper;
    static {
        activityHelper = new MivorioActivity.ParentChecker();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from the string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The view is looked up lazily because onStop sets seekBar to null; this returns null if the
     * layout has no view with that id.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Runs once the playback service is bound. It reconciles this screen's playlist with the
     * player's playlist and then refreshes the controls.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; if that reference yields null, the
            // callback returns early and serviceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if(audioService == null) {
                return;
            }

            serviceConnected = true;
            // Now that the service is known, this sets the seek bar's max and position and the
            // play/pause buttons from the live player.
            refreshProgress();

            if(playlist != null) {
                Playlist audioLists = audioService.getPlaylist();
                if(audioLists == null || audioLists.size() == 0) {
                    // If player doesn't have our playlist, give it to player (and set player type to episodes)
                    audioService.setPlaylist(playlist);
                    // Player type 2 marks the player as running episodes; the state receiver
                    // ignores updates whose type is not 2, and the adoption check below requires
                    // it.
                    audioService.playerType = 2;
                }
                else if(playlist.isSameAs(audioLists)) {
                    // Player playlist is same as the current one: use the player's instance
                    playlist = audioLists;
                }
                else if(audioLists.state != AudioService.PlaybackState.Preparing
                        && audioLists.state != AudioService.PlaybackState.Playing
                        && audioLists.state != AudioService.PlaybackState.Paused) {
                    // Player has a different playlist than the current one, but it is not active
                    // Give our playlist to the player
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The go-to-track and cache menu items depend on the service, so the menu is
                // rebuilt now that the service is bound.
                supportInvalidateOptionsMenu();

                // If the player is paused on exactly the item shown here, blinking stops so the
                // paused time stays visible.
                if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem ai1 = playlist.getCurrentItem();
                    if(ai1 != null && ai1.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // This activity may be opened while another track is playing
                // Take over the player's playlist if it belongs to this activity
                Playlist audioLists = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the player's playlist only if the
                // player is type 2. Ownership must also match, either by the full class name or by
                // the class name containing ownerName. The track shown is then the
                // player's current index.
                if(audioLists != null && audioLists.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast5627_Episode.this.getClass().getName();
                    if(className.equals(audioLists.ownerClassName) || className.contains(audioLists.ownerName)) {
                        // The current service belongs to this activity
                        playlist = audioLists;

                        // Shows the episode the player is currently on, which also sets trackIndex
                        // to that index.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // serviceBindRequested is left as it is here, so onStart does not issue a new bind
            // while it is still true.
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // cacheConnected is set true even when the reference is null; the cache-dependent work
            // below runs only when a service was obtained.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheConnected = true;
            if(audioCacheService != null) {
                // Select main audio cache
                audioCacheService.selectCache("audio_cache.dat");

                // Preload the podcast cache
                audioCacheService.preloadCache("Podcast5627_cache.dat");

                // Shows the cached status of the displayed episode; for example, DOWNLOADED or
                // PAUSED becomes the status text.
                if(playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if(ai != null) {
                        refreshStatusFor(ai.uri);

                        // When the player is already on this exact track, the live position set by
                        // refreshProgress is kept; otherwise the stored per-URL progress is put on
                        // the seek bar.
                        boolean isSamePlaylist = audioService != null
                                                 && playlist.isSameAs(audioService.getPlaylist())
                                                 && audioService.currentIndex == trackIndex;

                        if(!isSamePlaylist) {
                            restoreProgress(ai.uri);
                        }
                    }

                    // Download, cancel and delete visibility depend on cache status, which becomes
                    // readable only now.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible, which makes the time
     * blink while playback is stopped or preparing; startBlinking and stopBlinking drive it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar in step with the player. It reposts itself every 1000 ms while the
     * service is playing, and stops when playback pauses or stops, when the service is unbound, or
     * when onStop clears seekBar.
     */
    final private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    //noinspection ConstantConditions
                    boolean sameItem = playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && audioService.currentIndex == trackIndex;

                    // The bar is moved only when the player is on this screen's track; if another
                    // episode plays, the loop keeps running but leaves this bar alone.
                    if (sameItem) {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.formatTime(currentPosition));
                        } else {
                            // A position of 0 or less shows the start, for example right after a
                            // track begins preparing.
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Only a playing state reschedules, so a pause ends the loop; refreshProgress
                    // starts it again when playback resumes.
                    if(audioService.isPlaying()) {
                        // 1 second interval
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Both listeners are single instances, so updatePlayPauseButtons can swap the buttons area's
     * click handler between them without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the preferred play mode, so a remote episode that is not cached either streams
            // or is queued for download.
            playEpisode(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Pending means QUEUED or DOWNLOADING. Without a bound cache service nothing is reported as
     * pending.
     */
    private boolean isDownloadPending(String fileUrl) {
        if(audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
        return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * A file may be downloaded only when it is not already queued, downloading, downloaded or
     * playing; without a bound cache service the answer is false, so download entries stay hidden
     * until it connects.
     */
    private boolean canDownload(String fileUrl) {
        if(audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
        return status != CacheItem.CacheStatus.QUEUED
            && status != CacheItem.CacheStatus.DOWNLOADING
            && status != CacheItem.CacheStatus.DOWNLOADED
            && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Adds the item in group 0, order 0, only if that id is not already in the menu, so adding the
     * same id twice leaves a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResource) {
        MenuItem mi = menu.findItem(id);
        if(mi == null) {
            //noinspection ResourceType
            menu.add(0, id, 0, titleResource);
        }
    }

    /**
     * Returns an empty string when there is no playlist or trackIndex is not a valid index;
     * isCurrentUrl never matches that empty value.
     */
    private String getCurrentUrl() {
        AudioItem ai;
        if(playlist != null && (ai = playlist.getItem(trackIndex)) != null) {
            return ai.uri;
        }

        return "";
    }

    /**
     * NONE counts as "no status". For example, with the cache service unbound, getCacheStatus(url,
     * PLAYING) returns PLAYING.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileUrl, CacheItem.CacheStatus defaultValue) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if(audioCacheService != null) {
            status = audioCacheService.getStatus(fileUrl);
        }

        if(status != CacheItem.CacheStatus.NONE) {
            return status;
        }

        // No cache status: fall back to the given one
        return defaultValue;
    }

    /**
     * startService comes first so the player keeps running after this screen unbinds. When already
     * bound, no connection callback will follow, so the progress is refreshed directly.
     */
    private void startAudioService(Intent svcIntent) {
        startService(svcIntent);

        if(!serviceConnected) {
            serviceBindRequested = true;
            bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshProgress();
        }
    }

    /**
     * True only when the service holds this playlist and sits on this screen's index; the playback
     * state is not checked.
     */
    private boolean isCurrentPlaybackActive() {
        return audioService != null
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist())
        && audioService.currentIndex == trackIndex;
    }

    /**
     * Acts only when the player is on this exact track. It marks the cache entry PAUSED before
     * sending the PAUSE intent, so the stored status is already correct when the service reacts.
     */
    private void pausePlayback() {
        if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
        {
            if(audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Hands the playlist to the player, then takes one of four paths: a local or asset item plays
     * directly; a remote, non-live item that is cached plays from the cache; in STREAM mode it
     * streams; otherwise it is queued for download. A live stream sends no play intent.
     */
    private void playEpisode(PlayMode mode) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            if(audioService != null){
                // The playlist is set before the PLAY intent is sent, so the TRACK_INDEX extra
                // refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayRequested(true);
            }

            AudioItem ai = playlist.getItem(trackIndex);
            if(ai != null) {
                if(ai.isLocal() || ai.isAsset()){
                    // Local or directly playable item
                    Intent svcIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
                    svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);

                    // The seek bar works in milliseconds, because its max is set from
                    // getDuration() or duration * 1000. A bar at 90000 therefore starts
                    // playback at 1:30. The same value is stored in the cache before playing, so
                    // it survives even if playback never starts.
                    int startPosition = getSeekPosition();
                    svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", startPosition);

                    if(audioCacheService != null) {
                        audioCacheService.setProgress(ai.uri, startPosition);
                    }

                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                    startAudioService(svcIntent);
                }
                else if(!ai.isLiveStream() && ai.isRemote()) {
                    // Remote playback needs the cache service for its status and progress, so
                    // without it a toast is shown and nothing starts.
                    if(audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(audioCacheService.hasCache(ai.uri)) {
                        // File is in cache already
                        Intent svcIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
                        svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);

                        int startPosition = getSeekPosition();
                        svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", startPosition);

                        audioCacheService.setProgress(ai.uri, startPosition);

                        // For a cached file the label is STREAMING only when the player is already
                        // streaming this same URL; otherwise it is PLAYING.
                        CacheItem.CacheStatus status = (audioService != null && isCurrentUrl(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                        showCacheStatus(status);
                        startAudioService(svcIntent);
                    }
                    else if(mode == PlayMode.STREAM) {
                        Intent svcIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
                        svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);

                        int startPosition = getSeekPosition();
                        svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", startPosition);

                        audioCacheService.setProgress(ai.uri, startPosition);

                        // The reverse of the cached case: the label is PLAYING only when the
                        // player is already playing this URL from its cache; otherwise it is
                        // STREAMING.
                        CacheItem.CacheStatus status = (audioService != null && isCurrentUrl(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                        showCacheStatus(status);
                        startAudioService(svcIntent);
                    }
                    else {
                        // Download mode: the current seek position is stored first, so that
                        // playback started after the download resumes there; a failed request or
                        // missing external storage shows a toast.
                        if(canDownload(ai.uri)) {
                            // The cache and downloader are keyed by the item's URI, so the URI
                            // itself serves as the download name.
                            String fileName = ai.uri;
                            if(fileName != null && fileName.length() > 0) {
                                if(StorageUtils.isStorageAvailable()) {
                                    audioCacheService.setProgress(ai.uri, getSeekPosition());

                                    boolean success = audioCacheService.requestDownload(fileName, true);
                                    if(!success) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause ends up visible, and a tap on the whole buttons area does the
     * opposite of the current state: it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if(playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Matches the playlist only and ignores the index; stop, rewind and track-change handling use
     * this looser check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null or empty URL never matches, even though getCurrentUrl returns an empty string when no
     * track is loaded.
     */
    private boolean isCurrentUrl(String fileUrl) {
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl());
    }

    /**
     * Returns the bar position in milliseconds, or 0 when the layout has no seek bar; for example,
     * 90000 becomes the SEEK_TO extra.
     */
    private int getSeekPosition() {
        if(getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast5627_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * -1 means the color is taken from the toolbar theme's text color. If that theme attribute
     * does not resolve (id 0), the previous accentColorValue is applied again. The color goes to
     * the play and pause icons and to five text views.
     */
    private void applyThemeColor(int newColor) {
        if(newColor == -1) {
            // Take the text color from the toolbar theme
            int themeResource = com.mivorio.dev22397.app273762.ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(themeResource != 0) {
                newColor = com.mivorio.dev22397.app273762.ThemeUtils.getTextColor(com.mivorio.dev22397.app273762.ThemeUtils.obtainAttributes(this, themeResource));
                accentColorValue = newColor;
            }
        }
        else {
            accentColorValue = newColor;
        }

        ImageView btn = (ImageView)findViewById(R.id.play);
        if(btn != null) {
            // SRC_IN keeps the icon's shape and replaces all of its colors with the accent color.
            btn.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.pause);
        if(btn != null) {
            btn.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.time_current);
        if(text != null) {
            text.setTextColor(accentColorValue);
        }

        text = (TextView)findViewById(R.id.status_text);
        if(text != null) {
            text.setTextColor(accentColorValue);
        }

        text = (TextView)findViewById(R.id.time_total);
        if(text != null) {
            text.setTextColor(accentColorValue);
        }

        text = (TextView)findViewById(R.id.track_text);
        if(text != null) {
            text.setTextColor(accentColorValue);
        }

        text = (TextView)findViewById(R.id.date_text);
        if(text != null) {
            text.setTextColor(accentColorValue);
        }
    }

    /**
     * Re-finds the seek bar, then fills it from one of two sources: the live player when it is
     * prepared and on this track, or otherwise the progress stored for this URL. It does nothing
     * until the service is bound. Each call installs a fresh listener and updates the play/pause
     * buttons.
     */
    private void refreshProgress() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        AudioItem ai = null;
        if(seekBar != null && audioService != null) {

            //noinspection ConstantConditions
            boolean sameItem = (playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()))
                    && audioService.currentIndex == trackIndex;

            boolean prepared = audioService.isPrepared();

            if(prepared && sameItem) {
                // The player's duration sets the bar's range, so the bar's units are the player's
                // milliseconds.
                seekBar.setMax(audioService.getDuration());

                int currentPosition = audioService.getPosition();
                if(currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatTime(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                if(audioService.isPlaying()) {
                    // Starts the once-per-second updater loop only while playing.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
            else {
                if(this.playlist != null) {
                    ai = this.playlist.getItem(trackIndex);
                }

                if(audioCacheService != null && ai != null) {
                    int progress = audioCacheService.getProgress(ai.uri);
                    if(progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // With no cache service or no item, the bar resets to 0 but the time text
                    // keeps its previous value.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act; the updater's own setProgress calls arrive with
                    // fromUser false, so they never seek the player.
                    if (fromUser && audioService != null) {
                        boolean sameItem = (playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()))
                                && audioService.currentIndex == trackIndex;

                        if (sameItem) {
                            // The player is moved only when it is on this track. Either way the
                            // new position is stored for this URL, so a later play starts there
                            // through getSeekPosition.
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if(audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Unused
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Unused
                }
            });

            // Uses the outer sameItem, so the pause button shows only while the player is playing
            // this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && sameItem);
        }
    }

    /**
     * Only a positive stored value moves the bar; 0 or less leaves the bar and time text as they
     * were.
     */
    private void restoreProgress(String fileUrl) {
        if(audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileUrl);
            if(progress > 0) {
                if(getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Does nothing until the cache service is bound.
     */
    private void refreshStatusFor(String fileUrl) {
        if(audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
            showCacheStatus(status);
        }
    }

    private void setCurrentTime(String msg) {
        if(currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeText != null) {
            currentTimeText.setText(msg);
        }
    }

    private void setTotalTime(String msg) {
        if(totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeText != null) {
            totalTimeText.setText(msg);
        }
    }

    private void setStatusMessage(String msg) {
        if(statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if(statusText != null) {
            statusText.setText(msg);
        }
    }

    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if(seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its label, for example
     * PAUSED shows the paused label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if(statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if(statusText != null) {
            if(status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * The item is visible when the player runs this playlist but on a different index; for
     * example, the player on index 3 while this screen shows index 5. The menu is rebuilt only
     * when the visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if(goToTrackItem != null) {
            boolean goToIsVisible = goToTrackItem.isVisible();
            boolean newVisibility = trackIndex != -1 && audioService != null && isPlayingCurrentPlaylist() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if(goToIsVisible != newVisibility) {
                goToTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete visibility and rebuilds the menu only if at least
     * one item changed. Without the cache service or a playlist, all three are hidden.
     */
    private void updateCacheMenuItems() {
        boolean refresh = false;
        if(audioCacheService != null && playlist != null) {
            // URI of the current file
            String currentUrl = getCurrentUrl();

            AudioItem playListItem = playlist.getItem(trackIndex);

            // Download actions apply only to remote items that are not cached yet; a cached file
            // offers delete instead.
            boolean canDownload = playListItem != null && playListItem.isRemote() && !audioCacheService.hasCache(currentUrl);

            if(downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean newVisible = canDownload && canDownload(currentUrl);
                if(isVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    refresh = true;
                }
            }

            if(cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Cancel is offered here only while the status is exactly DOWNLOADING.
                boolean newVisible = canDownload && audioCacheService != null && audioCacheService.getStatus(currentUrl) == CacheItem.CacheStatus.DOWNLOADING;
                if(isVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    refresh = true;
                }
            }

            if(deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                // Delete follows cache presence alone, so it can be visible for a local item too
                // if its URL is cached.
                boolean newVisible = audioCacheService.hasCache(getCurrentUrl());
                if(isVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    refresh = true;
                }
            }
        }
        else {
            // Cache service or playlist are not available: hide all download-related menu items
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refresh = true;
            }

            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }

            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refresh = true;
            }
        }

        if(refresh) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the bar up lazily and hides it; this is a no-op if the layout has no download bar.
     */
    private void hideDownloadProgress() {
        if(downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }

        if(downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setContentView() {
        // Loads the episode layout, which includes the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this key back to reload the same episode after the activity is
        // re-created.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Built on a long press of the play button, the pause button or the buttons area. Ids 11 to 19
     * are handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(audioCacheService != null && playlist != null) {
            AudioItem playListItem = playlist.getItem(trackIndex);
            // Remote, uncached items get download, cancel, stream, pause and stop entries; every
            // other item gets play, pause and stop.
            if(playListItem != null && playListItem.isRemote() && !audioCacheService.hasCache(getCurrentUrl())) {
                if(downloadEnabled && canDownload(getCurrentUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if(isDownloadPending(getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus status;
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean canStream = audioCacheService != null
                    && (((status = audioCacheService.getStatus(getCurrentUrl())) != CacheItem.CacheStatus.STREAMING)
                    && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED
                    && status != CacheItem.CacheStatus.PLAYING
                    && status != CacheItem.CacheStatus.PAUSED);
                if(canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if(isCurrentPlaybackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if(isCurrentPlaybackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // With the service null, isCurrentPlaybackActive is false, so the negated check
                // short-circuits to true, play is offered and audioService is never dereferenced.
                if(audioService == null) {
                    if(!isCurrentPlaybackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if(!isCurrentPlaybackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if(isCurrentPlaybackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if(isCurrentPlaybackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears only when the bar has moved past 0.
            if((seekBar != null && seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if(audioCacheService.hasCache(getCurrentUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Dispatches the context-menu ids added in onCreateContextMenu; any other id goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PendingIntent pendingIntent;
        switch(item.getItemId()) {
            case 11:
                if(playlist == null) {
                    return true;
                }

                AudioItem ai = playlist.getItem(trackIndex);
                if(ai == null) {
                    return true;
                }

                // A fresh request code keeps each play PendingIntent distinct, so the intent built
                // for one download does not replace the intent of another.
                int requestCode = com.mivorio.dev22397.app273762.IdGenerator.next();
                pendingIntent = Podcast5627.createPlayIntent(this, playlist, trackIndex, ai.title, requestCode);

                // With the service bound, the download is started directly with the play
                // PendingIntent. Otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                // PendingIntent starts the service, so it can begin playback once the file
                // arrives.
                if(audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false, true, pendingIntent);
                }
                else {
                    Intent downloadIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY_INTENT", pendingIntent);

                    startService(downloadIntent);
                }
                getActivityTitleForAnalytics();
                return true;

            case 12:
                if(audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentUrl(), false);
                }
                else {
                    Intent downloadIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }

                return true;

            case 13:
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }

                return true;

            case 19:
                if(audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUrl());
                }
                else {
                    Intent delIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUrl());

                    startService(delIntent);
                }

                return true;

            case 14:
                playEpisode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case 15:
                playEpisode(playerMode);
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause acts only when the player is on this exact track, which pausePlayback
                // checks again.
                if(isCurrentPlaybackActive()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop requires only a matching playlist, so it stops the player even when it is
                // on a different episode of this list.
                if(isPlayingCurrentPlaylist()) {
                    Intent svcIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(svcIntent);
                }

                return true;

            case 18:
                // Seeks the player to 0 and zeroes the stored progress of the playlist's current
                // item, which is the player's track. The bar is reset only when that track is the
                // one shown here.
                if(isPlayingCurrentPlaylist()) {
                    audioService.seekTo(0);

                    if(audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if(getSeekBar() != null && isCurrentPlaybackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Keeps references to the four items so updateGoToTrackItem and updateCacheMenuItems can
     * toggle them later without a menu lookup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // For example, with the player on index 2 of this list and index 4 shown, go-to-track is
        // visible; index -1 or index 4 hides it.
        if(goToTrackItem != null) {
            if(playlist != null && audioService != null){
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                goToTrackItem.setVisible(sameList && index != -1 && index != trackIndex);
            }
            else {
                goToTrackItem.setVisible(false);
            }
        }

        // Download items are also hidden when downloads are turned off for this screen, even with
        // the cache service bound.
        if(!downloadEnabled || audioCacheService == null || playlist == null) {
            // Cache service or playlist are not available: hide all download-related menu items
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }

        }
        else {
            // URI of the current file
            String currentUrl = getCurrentUrl();

            AudioItem playListItem = playlist.getItem(trackIndex);
            boolean canDownload = (playListItem != null && playListItem.isRemote() && !audioCacheService.hasCache(currentUrl));

            if(downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(currentUrl));
            }
            if(cancelDownloadItem != null) {
                // Cancel is visible while the download is queued or downloading.
                cancelDownloadItem.setVisible(canDownload && isDownloadPending(currentUrl));
            }

            if(deleteItem != null) {
                deleteItem.setVisible(audioCacheService.hasCache(getCurrentUrl()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar items; the rewind, stop, download, cancel and delete actions follow the
     * same rules as their context-menu counterparts.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent settingsActivity;
        Intent shareIntent;

        switch (item.getItemId()) {
            case R.id.preferences:
                settingsActivity = new Intent(this, PodcastPreferences.class);
                startActivity(settingsActivity);
                return true;

            case R.id.goto_current_track:
                if(playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if(index != -1) {
                        loadTrack(index);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;

            // Builds the shared text as title, then author, category and date in parentheses, then
            // the URI. For example, title "Ep", author "A" and category "C" with no date give "Ep
            // (A, C) " followed by the URI; when the list is null the activity title is shared
            // instead.
            case R.id.share:
                String trackName = "";
                String title = getTitle().toString();
                if(playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if(ai != null) {
                        trackName = ai.title;

                        String author = ai.artist;
                        String category = ai.album;
                        String dateStr = ai.pubDate;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasCategory = category != null && category.length() > 0;
                        boolean hasDate = dateStr != null && dateStr.length() > 0;

                        if(hasAuthor || hasCategory || hasDate) {
                            trackName += " (";
                            Date date;
                            if(hasAuthor) {
                                trackName += author;

                                if(hasCategory) {
                                    trackName += ", " + category;
                                }

                                // The date is added only when it parses; it is formatted as an
                                // abbreviated date without time.
                                if(hasDate && (date = DateParser.parse(dateStr)) != null) {
                                    trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if(hasCategory) {
                                trackName += category;

                                if(hasDate && (date = DateParser.parse(dateStr)) != null) {
                                    trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if(hasDate && (date = DateParser.parse(dateStr)) != null) {
                                trackName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            trackName += ")";
                        }

                        trackName += " ";
                        trackName += ai.uri;
                    }
                    title = trackName;
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The composed text fills the listening_to string resource and is sent as plain
                // text to any app that accepts ACTION_SEND.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;

            case R.id.rewind:
                if(isPlayingCurrentPlaylist()) {
                    // Same behaviour as the context rewind entry: the player seeks to 0, the
                    // stored progress is cleared and the bar resets only for the shown track.
                    audioService.seekTo(0);

                    if(audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if(getSeekBar() != null && isCurrentPlaybackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;

            case R.id.stop:
                if(isPlayingCurrentPlaylist()) {
                    Intent svcIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(svcIntent);
                }

                return true;

            case R.id.download:
                if(audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentUrl(), false);
                }
                else {
                    Intent downloadIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                return true;

            case R.id.cancel_download:
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }

                return true;

            case R.id.delete:
                if(audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUrl());
                }
                else {
                    Intent delIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUrl());
                    startService(delIntent);
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads the item at index and fills every view for it. An index with no item changes nothing,
     * including trackIndex. Afterwards the status, duration, stored progress and menus are
     * refreshed, and blinking and buttons follow the player's state.
     */
    private void loadTrack(int index) {
        if(playlist != null) {
            AudioItem ai = playlist.getItem(index);

            if (ai != null) {
                trackIndex = index;

                String currentTitle = ai.title;
                String description = ai.description;
                String dateText, dateStr = ai.pubDate;
                if (dateStr != null && dateStr.length() > 0 ) {
                    Date date = DateParser.parse(dateStr);
                    Date today = new Date(System.currentTimeMillis());

                    if(date != null) {
                        // The date is shown relative to now, with minute resolution and
                        // abbreviated month and relative words; a string that fails to parse is
                        // shown as it is.
                        CharSequence relative = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                        dateText = relative.toString();
                    } else {
                        dateText = dateStr;
                    }
                } else {
                    dateText = "";
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(currentTitle);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                String trackIndexString;
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based; for example, index 0 in a list of 12 passes 1 and 12 to the
                    // x_of_y string.
                    trackIndexString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackIndexString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    trackIndexString = "";
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description == null) {
                        descriptionText.setText(getString(R.string.no_description));
                    } else {
                        descriptionText.setText(description);
                    }
                }

                String artistName = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = (View) findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artistName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                refreshStatusFor(ai.uri);

                // The download bar stays only while this URL is DOWNLOADING; any other status, or
                // an unbound cache, hides it.
                CacheItem.CacheStatus status2 = getCacheStatus(ai.uri, CacheItem.CacheStatus.NONE);
                if (status2 != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The item's duration is in seconds while the bar works in milliseconds; for
                // example, 1800 s gives a max of 1800000. At 0 the previous max is kept.
                if (ai.duration > 0) {
                    String duration = TimeFormatter.formatSeconds(ai.duration);
                    setTotalTime(duration);
                    if (getSeekBar() != null) {
                        seekBar.setMax(ai.duration * 1000);
                    }
                }

                // Runs after the max is set, because SeekBar clamps progress to its max; a stored
                // 600000 ms fits only once the 1800000 max is in place.
                restoreProgress(ai.uri);

                updateGoToTrackItem();
                updateCacheMenuItems();

                // This branch reads the player's overall state without checking that it is on this
                // track.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState playerStatus = audioService.getState();
                    if (playerStatus == AudioService.PlaybackState.Playing) {
                        refreshProgress();
                        startBlinking();
                        showCacheStatus(getCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
                    } else if (playerStatus == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (playerStatus == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        showCacheStatus(getCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
                    } else if (playerStatus == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // The buffering message appears only for remote items that are not
                            // cached, because only those wait for the network.
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasCache(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(com.mivorio.dev22397.app273762.ActivityHelper.getActivityName(this, podcastId)).append(")");
            }
        }
    }

    private void stopBlinking() {
        // Ends the blink loop; the text keeps whatever visibility the last tick gave it.
        if(blinkController != null) {
            blinkController.stop();
        }
    }

    private void startBlinking() {
        // Blinking starts only after currentTimeText has been looked up; the text is made visible
        // right away, so the loop starts from a shown state.
        if(blinkController != null) {
            if(currentTimeText != null) {
                blinkController.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A new intent for this already-running screen. The playlist is replaced only when the manager
     * has one, and the track is reloaded only when TRACK_INDEX is present; otherwise the shown
     * episode stays.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if(intent != null) {
            setIntent(intent);
            Playlist list = Podcast5627_PlaylistManager.getCurrentPlaylist();
            if (list != null) {
                playlist = list;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Reacts to the player's local broadcasts for state, position, track changes and errors; the
     * now-playing text broadcast is ignored here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED".equals(action)) {
                String newStatus = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 0);
                AudioItem ai = intent.getParcelableExtra("com.mivorio.dev22397.app273762.extra.CURRENT_ITEM");

                // Updates from any other player type, or for an item other than the one shown,
                // reset this screen to its idle look; for example, a type-1 player starting music
                // clears this bar and shows play.
                if(playerType != 2
                || playlist == null
                || ai == null
                || playlist.getCurrentIndex() != trackIndex
                || !ai.isSameAs(playlist.getCurrentItem())) {
                    // Not the episode player or not the episode shown here
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();

                    return;
                }

                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws on null or on an unknown name.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(newStatus);
                updatePlayPauseButtons(status == AudioService.PlaybackState.Playing);

                if(status == AudioService.PlaybackState.Playing) {
                    refreshProgress();
                    startBlinking();

                    String currentUrl = getCurrentUrl();
                    CacheItem.CacheStatus cs = getCacheStatus(currentUrl, CacheItem.CacheStatus.PLAYING);
                    showCacheStatus(cs);
                }
                else if(status == AudioService.PlaybackState.Paused) {
                    stopBlinking();
                    showCacheStatus(CacheItem.CacheStatus.PAUSED);
                }
                else if(status == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlinking();

                    String currentUrl = getCurrentUrl();
                    CacheItem.CacheStatus cs = getCacheStatus(currentUrl, CacheItem.CacheStatus.STOPPED);
                    showCacheStatus(cs);
                }
                else if(status == AudioService.PlaybackState.Preparing) {
                    startBlinking();

                    if(playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if(item != null && item.isRemote()) {
                            if(audioCacheService == null || !audioCacheService.hasCache(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // Go-to-track is rechecked only when playback starts, because that is when the
                // player's index can first differ from the shown one.
                if(AudioService.PlaybackState.valueOf(newStatus) == AudioService.PlaybackState.Playing) {
                    updateGoToTrackItem();
                }
            }
            else if("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED".equals(action)) {
                String itemFile = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
                // Only positions for the shown URL are applied; the same value is stored as
                // progress, so it survives onStop.
                if(isCurrentUrl(itemFile)) {
                    int position = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if(audioCacheService != null) {
                        audioCacheService.setProgress(itemFile, position);
                    }
                }
            }
            else if("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not shown on this screen
            }
            else if("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", -1);

                // The screen follows the player to its new episode only when the player runs this
                // playlist.
                if(newIndex != trackIndex && isPlayingCurrentPlaylist()) {
                    loadTrack(newIndex);
                }
            }
            else if ("com.mivorio.dev22397.app273762.broadcast.ERROR".equals(action) && audioService != null) {
                showCacheStatus(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Each branch handles one cache broadcast and returns; most of them act only when the URL in
     * the broadcast is the shown episode's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILENAME");
                // Only loads of the two cache files that the connection selects and preloads
                // trigger a menu refresh.
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast5627_cache.dat"))) {
                    updateCacheMenuItems();
                }
                return;
            }

            if("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if(fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    updateCacheMenuItems();
                }

                return;
            }

            if("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if(fileUrl != null && fileUrl.length() > 0) {
                    if(fileUrl.equals(getCurrentUrl())) {
                        hideDownloadProgress();
                        updateCacheMenuItems();

                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                        if(audioCacheService != null && playlist != null) {
                            // If the player is on this track, its live position is saved together
                            // with DOWNLOADED; -1 means no live position, so only the status
                            // changes.
                            int position = isCurrentPlaybackActive() ? audioService.getPosition() : -1;
                            if(position != -1) {
                                audioCacheService.setProgressAndStatus(fileUrl, position, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setStatus(fileUrl, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }

                return;
            }

            if("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if(fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    // The "deleted" message stays for 4500 ms, then the status returns to PLAYING,
                    // PAUSED or the cache status, and the menu refreshes so delete disappears.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if(handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(audioService != null) {
                                    if(audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if(audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else if(audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                }
                                else if(audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                }

                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast5627_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

                return;
            }

            if("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if(fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }

                return;
            }

            if("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if(fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    String errMsg = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                    // A non-empty message from the service is shown inside the error_message
                    // string; otherwise the generic ERROR label is used.
                    if(errMsg != null && errMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errMsg));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }

                    updateCacheMenuItems();
                }

                return;
            }

            if("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
                if(fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    String newStatus = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATUS");
                    if(newStatus != null) {
                        // Same rule as the player state: the STATUS extra must name a CacheStatus
                        // constant, or Enum.valueOf throws.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(newStatus);
                        showCacheStatus(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows byte progress for the shown episode's download and handles its cancellation and
     * errors; the DOWNLOADED action in this receiver's filter has no branch here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if(fileUrl != null && fileUrl.length() > 0) {
                    if(fileUrl.equals(getCurrentUrl())) {
                        long current = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.TOTAL_BYTES", 0);

                        String msg;
                        // With a known total, a progress message and bar are shown; with total 0
                        // the size is unknown, so only the downloaded byte count is shown.
                        if(total > 0) {
                            msg = TimeFormatter.formatProgress(context, current, total, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(msg);

                            // Both byte counts go through the same conversion, so their ratio is
                            // kept on the int-based ProgressBar; the bar hides once progress
                            // reaches max.
                            int progress = TimeFormatter.toProgressUnits(current);
                            int maxProgress = TimeFormatter.toProgressUnits(total);

                            if(downloadProgressBar == null) {
                                downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                            }

                            if(downloadProgressBar != null) {
                                downloadProgressBar.setMax(maxProgress);
                                downloadProgressBar.setProgress(progress);
                                downloadProgressBar.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            msg = TimeFormatter.formatByteCount(context, current, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(msg);
                        }

                        updateCacheMenuItems();
                    }
                }

                return;
            }

            if("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if(fileUrl != null && fileUrl.length() > 0) {
                    if(fileUrl.equals(getCurrentUrl())) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }

                return;
            }

            if("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if(fileUrl != null && fileUrl.length() > 0) {
                    if(fileUrl.equals(getCurrentUrl())) {
                        String errMsg = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                        if(errMsg != null && errMsg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errMsg));
                        }
                        else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Recovers the playlist and shown track, reads the play mode, binds both services and
     * registers the three receivers, then refreshes the progress.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the playlist, in case this activity has been re-created
        if(playlist == null) {
            playlist = Podcast5627_PlaylistManager.getCurrentPlaylist();
        }

        if(playlist != null) {
            int index;
            // A value other than -1 came from saved state in onCreate; otherwise the track comes
            // from the launching intent's TRACK_INDEX.
            if(trackIndex != -1) {
                // Activity has been re-created, index restored from state
                index = trackIndex;
                loadTrack(index);
            }
            else {
                // Activity is freshly opened, get track to show from intent
                Intent intent = getIntent();
                if(intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if(index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to audio service
        if (!serviceConnected && !serviceBindRequested) {
            // The player is only bound here, not started; BIND_AUTO_CREATE creates it if needed,
            // and startService happens later in startAudioService when playback is requested.
            serviceBindRequested = true;
            Intent svcIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.START", null, getApplicationContext(), AudioService.class);
            svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
            bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to cache service
        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent svcIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so downloads continue after this
            // screen unbinds in onStop.
            startService(svcIntent);
            bindService(svcIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheConnected && audioCacheService != null) {
            // If we resume and reference to cache service exists, make sure it selects the caches
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast5627_cache.dat");
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field to null, so each onStart registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if(audioCacheServiceReceiver == null) {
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
            if(audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Before the player connects this only looks up the seek bar; the connection callback
        // calls it again with the service available.
        refreshProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving runs before unbinding, while audioCacheService still holds the service reference.
        AudioCacheService.requestCacheSave(this, audioCacheService);

        if(serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if(cacheConnected) {
            unbindService(audioCacheServiceConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing seekBar also stops the updater loop, which checks seekBar before each tick.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 means no swatch, so the backgrounds keep their current color; the text color
     * still goes to applyThemeColor, where -1 selects the theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != -1) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if(ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }

            ll = (LinearLayout)findViewById(R.id.episode_header);
            if(ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Sets up the broadcast manager, inflates the controls, wires the click listeners and context
     * menus, resolves podcastId and restores the shown track from saved state when possible.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast5627_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View stub = viewStub.inflate();
            if(stub == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // All three controls open the same context menu, built by onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if(podcastId == -1) {
            podcastId = com.mivorio.dev22397.app273762.ActivityHelper.getActivityId(this, "com.mivorio.dev22397.app273762.Podcast5627");
        }

        // Restore local state
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing.
            trackIndex = savedInstanceState.getInt("Track");

            // Load the track, if other bits of data are ready
            if(playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // No data passed from bundle or bundle is empty: activity is freshly opened
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast5627_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        findViewById(R.id.contentAdLayout);

        AdManager.loadAds();

        // Volume keys on this screen change the music stream, which the player uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes the accent color follow the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColor(-1);
    }
}
