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
 * Activity displays the little audio player.
 */
public class Podcast5629_Episode extends MivorioActivity
{
    /**
     * Static, so every instance of this activity shares one checker; only isParentReachable uses
     * it, always with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet looked up; onCreate fills it once from the activity helper, and showTrack
     * uses it to build the analytics category.
     */
    int sourceId = -1;
    /**
     * Obtained in onCreate. onStart registers all three receivers on it, so it must be set before
     * onStart runs, which the activity lifecycle ensures.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Index into playlist of the episode on screen; -1 means none is shown. showTrack changes it
     * only when the playlist really has an item at the new index, and onSaveInstanceState saves it
     * under "Track".
     */
    private int trackIndex = -1;
    /**
     * May be replaced by the service's own Playlist object when both describe the same playlist
     * (see audioConnection), or reloaded from Podcast5629_PlaylistManager in onStart and
     * onNewIntent.
     */
    private Playlist playlist;

    // References to services used to communicate with the Audio Service and AudioCacheService
    private AudioService audioService;
    /**
     * True only after onServiceConnected has received a non-null AudioService; onStop and
     * onServiceDisconnected clear it.
     */
    private boolean audioBound;
    /**
     * Set when bindService is requested and cleared only in onStop, so onStart does not ask for a
     * second binding while the first one is still pending.
     */
    private boolean audioBinding;
    /**
     * Null until cacheConnection connects and again after onStop; every use below checks it first.
     */
    private AudioCacheService cacheService;
    /**
     * Set in the connection callback even when the unwrapped service reference is null, so onStop
     * still unbinds.
     */
    private boolean cacheBound;
    /**
     * Plays the same role for the cache binding as audioBinding does for the audio binding.
     */
    private boolean cacheBinding;

    /**
     * Each receiver field is non-null only while it is registered: onStart creates and registers
     * it when null, and onStop unregisters it and sets it back to null, so registrations and
     * unregistrations stay paired.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    // Handlers
    private final Handler handler = new Handler();

    // Menu items
    private boolean showShareItem = true;
    /**
     * Menu item handles captured in onCreateOptionsMenu; they stay null until the options menu is
     * first created, so every visibility update checks them for null.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Buttons
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Cached view lookups filled lazily by updatePlayPauseButtons and onCreate; they stay null if
     * the inflated layout lacks those ids.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    // Views
    private SeekBar seekBar;
    /**
     * Cached lookups for the strip's text views and progress bar. onStop clears statusView (and
     * seekBar) so they are looked up again after a restart.
     */
    private TextView statusView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ProgressBar downloadProgress;

    // timeCurrentView blinker
    private boolean blinkVisible;
    /**
     * Each tick applies the blinkVisible state and then flips it, so successive ticks alternate
     * the elapsed-time text between visible and invisible. Nothing happens until setCurrentTime
     * has found timeCurrentView.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Toggle the visibility of the elapsed time text
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Holds the last toolbar swatch color; it is only set when onToolbarSwatchReady gets a color
     * other than -1.
     */
    private int toolbarColor;
    /**
     * Tint used for the controls until applyColors replaces it with a theme color or a title
     * color.
     */
    private int controlColor = 0xdFfFfFFF;

    /**
     * Get the seek bar for the currently-visible media control strip.
     * @return A seek bar, or null if no media control strip is present.
     */
    private SeekBar getSeekBar() {
        // Lazy lookup that returns null when the current layout has no seek bar. Callers check the
        // return value and then use this.seekBar directly.
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * One instance of each listener is kept so updatePlayPauseButtons can swap them on
     * buttonsView, switching what a tap on the strip does.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Constant switch checked by onPrepareOptionsMenu and onCreateContextMenu before they offer
     * any download options.
     */
    private static final boolean downloadEnabled = true;

    /**
     * Set colors based on theme or control color
     */
    private void applyColors(int newControlColor) {
        // -1 means no explicit color was given: the text color of the toolbar theme is used. If
        // the theme attribute resolves to 0, controlColor keeps whatever value it already had.
        if(newControlColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // Use highlight color from toolbar theme
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, theme));
            }
        }
        else {
            this.controlColor = newControlColor;
        }

        // Button icons
        ImageView view = (ImageView) findViewById(R.id.play);
        if(view != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its pixels with the control color,
            // so the same drawable works on any toolbar swatch.
            view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Playing elapsed time
        TextView text = (TextView) findViewById(R.id.time_current);
        if(text != null) {
            text.setTextColor(this.controlColor);
        }

        // Download status
        text = (TextView) findViewById(R.id.status_text);
        if(text != null) {
            text.setTextColor(this.controlColor);
        }

        // Total time
        text = (TextView) findViewById(R.id.time_total);
        if(text != null) {
            text.setTextColor(this.controlColor);
        }

        // Track info
        text = (TextView) findViewById(R.id.track_text);
        if(text != null) {
            text.setTextColor(this.controlColor);
        }

        // Date
        text = (TextView) findViewById(R.id.date_text);
        if(text != null) {
            text.setTextColor(this.controlColor);
        }
    }

    /**
     * startService keeps AudioService running independently of this binding. A bind is only
     * requested when not yet bound, because onServiceConnected (which sets up the seek bar) will
     * not fire again for an existing binding, so in that case the seek bar is refreshed here
     * instead.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        if(!this.audioBound) {
            this.audioBinding = true;
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // Already bound.  Show seek bar
            setupSeekBar();
        }
    }

    /**
     * Adds an entry only when the id is not already in the menu, so rebuilding a context menu that
     * already has items cannot create duplicates.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int resId) {
        MenuItem menuItem = contextMenu.findItem(id);

        if(menuItem == null) {
            contextMenu.add(Menu.NONE, id, Menu.NONE, resId);
        }
    }

    /**
     * Set the status text view, depending on the state of the cache.
     * Stopped and ready states blank the status.
     *
     * @param status the CacheStatus
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if(this.statusView == null) {
            this.statusView = (TextView)findViewById(R.id.status_text);
        }

        if(this.statusView != null) {
            // STOPPED and READY show an empty status line; every other status shows its localized
            // label from CacheStatus.getLabel.
            if(status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                this.statusView.setText("");
            }
            else {
                this.statusView.setText(status.getLabel(this));
            }
        }
    }

    private void updateDownloadProgress(int progress, int size) {
        if(this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        // update the progress bar and message
        if (this.downloadProgress != null) {
            // The maximum is set before the progress so the new value is not clamped to an old,
            // smaller maximum. The bar stays visible only while progress is below size: for
            // example 500 of 1000 shows it, and 1000 of 1000 hides it.
            this.downloadProgress.setMax(size);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < size ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a service playback state onto the strip: buttons first, then blink and seek bar, then
     * status text. Playing and Stopped take the cache service's status for the file when it has
     * one, Paused always shows PAUSED, and Preparing returns early so the status text is left
     * alone.
     */
    private void handlePlaybackState(AudioService.PlaybackState state) {
        // Update play or pause button
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

        CacheItem.CacheStatus status = null;

        // Update status
        if(state == AudioService.PlaybackState.Playing) {
            // Start blink and show seek bar
            setupSeekBar();
            // Starts the blinking elapsed time and shows the current file's cache status, or
            // PLAYING when the cache has no status for it.
            startBlink();

            // Update status text
            String filename = getCurrentFile();
            CacheItem.CacheStatus defaultStatus = CacheItem.CacheStatus.PLAYING;
            status = resolveStatus(filename, defaultStatus);

        }
        else if(state == AudioService.PlaybackState.Paused) {
            stopBlink();

            status = CacheItem.CacheStatus.PAUSED;
        }
        else if(state == AudioService.PlaybackState.Stopped) {
            // Stopped resets the seek bar to zero but still blinks the elapsed time.
            resetSeekBar();
            startBlink();

            // Update status text
            String filename = getCurrentFile();
            CacheItem.CacheStatus defaultStatus = CacheItem.CacheStatus.STOPPED;
            status = resolveStatus(filename, defaultStatus);
        }
        else {
            // "Buffering" is shown only for a remote item that the cache does not hold (or when no
            // cache service is bound); a local or cached item keeps its current status.
            if(state == AudioService.PlaybackState.Preparing) {
                startBlink();

                // Update status text
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if(item != null && item.isRemote()
                            && (this.cacheService == null || !this.cacheService.hasCache(item.uri))) {
                        // Buffering
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return; // don't update CacheStatus
        }

        setStatusText(status);
    }

    /**
     * Resolves a status.  Returns the cache service's status for the file, or the supplied default
     * if the cache service is null or has no status for it.
     *
     * @param filename     the filename to get status from.
     * @param defaultValue the default CacheStatus to return if no status is known.
     * @return the CacheStatus
     */
    private CacheItem.CacheStatus resolveStatus(String filename, CacheItem.CacheStatus defaultValue) {
        // Starts from NONE so that a missing cache service and an unknown file are treated alike.
        // Example: getStatus returns DOWNLOADED while the service is playing, so DOWNLOADED is
        // shown; if it returns NONE, the default PLAYING is shown.
        CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;

        if(this.cacheService != null) {
            result = this.cacheService.getStatus(filename);
        }

        if(result == CacheItem.CacheStatus.NONE) {
            // use default
            result = defaultValue;
        }

        return result;
    }

    /**
     * Does nothing without a filename, cache service or playlist. The live position is stored with
     * the status only while the service is on this exact track; otherwise only the status changes,
     * so saved progress for other tracks is left as it is.
     */
    private void updateCacheStatus(String filename, CacheItem.CacheStatus status) {
        if(filename != null && this.cacheService != null && this.playlist != null) {
            // Get seek position
            int seekPosition = -1;
            if(isCurrentTrackActive()) {
                seekPosition = this.audioService.getPosition();
            }

            if(seekPosition != -1) {
                // Set status and progress
                this.cacheService.setProgressAndStatus(filename, seekPosition, status);
            }
            else {
                // Just set status
                this.cacheService.setStatus(filename, status);
            }
        }
    }

    /**
     * Chooses how to play the shown track. Local or asset items go straight to AudioService.
     * Remote items that are not live streams need the cache service: a cached copy or STREAM mode
     * sends a play intent, and any other mode queues a download with autoplay when canDownload
     * allows it. Nothing is sent without a valid track index, and the seek position comes from the
     * seek bar in every path.
     */
    private void startPlayback(PlayMode playMode) {
        // Start playing the current track
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            // We may need to create the AudioService.  Set playlist and player type
            if(this.audioService != null) {
                // Hands the playlist to an already bound service and marks the play request before
                // the intent arrives, so the service acts on this playlist and not on an older
                // one.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                audioService.setPlayRequested(true);
            }

            AudioItem item = this.playlist.getItem(this.trackIndex);
            if(item != null) {
                if (item.isLocal() || item.isAsset()) {
                    // Play local (e.g. raw resource or asset) or unplayable, just start playing via AudioService.
                    Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                    intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);

                    // Resumes from the seek bar's position (0 when there is no seek bar) and also
                    // stores it as the cache's saved progress for this uri.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPosition);
                    if (this.cacheService != null)
                        this.cacheService.setProgress(item.uri, seekPosition); // update progress in cache service

                    // Set status to Playing
                    this.setStatusText(CacheItem.CacheStatus.PLAYING);

                    // Start and bind to AudioService
                    startAndBind(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    // Streaming episode.
                    if (this.cacheService == null) {
                        // Without the cache service it cannot be known whether a copy exists, so
                        // the user gets a toast and no playback starts.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else {
                        // Only available in cache if already downloaded
                        boolean alreadyDownloaded = this.cacheService.hasCache(item.uri);

                        if (alreadyDownloaded) {
                            // Already downloaded.  Play from cache.
                            Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPosition);
                            this.cacheService.setProgress(item.uri, seekPosition); // update progress in cache service

                            // If the service is already on this file and reports isStreaming, the
                            // status shows STREAMING; otherwise it shows PLAYING.
                            boolean playingFromCache = this.audioService != null
                                    && isCurrentFile(this.audioService.getCurrentItem().uri)
                                    && this.audioService.isStreaming();

                            // Set status to Playing or Streaming, depending on audio service state.
                            setStatusText(playingFromCache ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                            // Start and bind to AudioService
                            startAndBind(intent);
                        } else {
                            // Not downloaded (still) just play audio stream
                            if (playMode == PlayMode.STREAM) {
                                // Start streaming.
                                Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                                intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);

                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPosition);
                                this.cacheService.setProgress(item.uri, seekPosition); // update progress in cache service

                                // If the service is already on this file and is playing from its
                                // cache, the status shows PLAYING; otherwise it shows STREAMING.
                                boolean playingFromStorage = this.audioService != null
                                        && this.isCurrentFile(this.audioService.getCurrentItem().uri)
                                        && this.audioService.isPlayingFromCache();

                                // Set status to Streaming or Playing, depending on audio service state.
                                setStatusText(playingFromStorage ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

                                // Start and bind to AudioService.
                                startAndBind(intent);
                            } else if (canDownload(item.uri)) {
                                String uri = item.uri;

                                // An empty or null uri queues nothing, and no message is shown.
                                if (uri != null && uri.length() > 0) {
                                    // check for external storage
                                    if (StorageUtils.isStorageAvailable()) {
                                        // Queue for download, then play from storage when downloaded.
                                        this.cacheService.setProgress(item.uri, getSeekPosition()); // update progress in cache service
                                        // The saved progress is written before the request so
                                        // playback after the download can start from the seek bar
                                        // position. A false return means the request was refused,
                                        // which the toast reports.
                                        boolean downloadQueued = this.cacheService.requestDownload(uri, true);

                                        if (!downloadQueued) {
                                            // Error occurred
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        // Service sets status to Queued or Downloading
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
    }

    /**
     * Makes exactly one of play and pause visible, and points a tap on the whole button area at
     * the matching listener: while playing, a tap pauses; otherwise, a tap plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(this.buttonsView == null)
        {
            this.buttonsView = findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Without a cache service nothing can be downloaded. A file that is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING is blocked; every other status, including NONE and ERROR, allows a
     * download.
     */
    private boolean canDownload(String file)
    {
        boolean canDownload = false;

        if (this.cacheService != null) {
            CacheItem.CacheStatus status = this.cacheService.getStatus(file);

            canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
        }

        return canDownload;
    }

    /**
     * Makes the given index the shown track, but only if the playlist has an item there; otherwise
     * trackIndex and the views stay unchanged. It fills the text views, then status, download
     * progress, duration, saved progress and menus, and finally mirrors the service's playback
     * state when the service is bound.
     */
    private void showTrack(int trackIndex) {
        if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(trackIndex);

            if (item != null) {
                this.trackIndex = trackIndex;

                String artist;
                String trackName = item.title;
                String desc = item.description;

                // Compute display date
                String dateStr = "";
                String itemPubDate = item.pubDate;

                // A parsable publish date is shown relative to now with minute resolution and
                // abbreviated units and months; text that cannot be parsed is shown as it stands;
                // an empty or missing date hides the date view.
                if(itemPubDate != null && itemPubDate.length() > 0) {
                    // Set display date
                    Date publishDate = DateParser.parse(itemPubDate);
                    Date now = new Date();

                    if (publishDate != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // Not parsed as a date, so display raw string
                        dateStr = itemPubDate;
                    }
                }

                // The artist stays empty, so the branch below always takes the path that hides the
                // artist heading, line and text.
                artist = "";

                // Set title
                TextView textView = (TextView)findViewById(R.id.title_text);
                if(textView != null) {
                    textView.setText(trackName);
                }

                // Set track text like x of y
                textView = (TextView)findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // The index is zero-based and the display is one-based: trackIndex 0 in a
                    // 12-item playlist passes 1 and 12 to the x_of_y string.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());

                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                // Set date
                textView = (TextView)findViewById(R.id.date_text);
                if(dateStr != null && dateStr.length() > 0) {
                    if(textView != null) {
                        textView.setText(dateStr);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                // Set description
                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(desc == null ? getString(R.string.no_description) : desc);
                }

                // Set artist.
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);

                if(artist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Show status or progress
                this.updateStatus(item.uri);

                String uri = item.uri;
                CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
                if(this.cacheService != null) {
                    cacheStatus = this.cacheService.getStatus(uri);
                }

                // The progress bar is kept only while this file is DOWNLOADING, so switching to a
                // track that is downloading leaves the bar for the next progress broadcast to
                // fill.
                if(cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
                    // Hide download progress only if not downloading
                    hideDownloadProgress();
                }

                // Set max and total time
                if(item.duration > 0) {
                    // item.duration is in seconds and the seek bar counts milliseconds: 1800 s
                    // becomes a maximum of 1,800,000.
                    this.setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000); // duration is in seconds
                    }
                }

                // Show saved progress from service's cache, after the max, which would otherwise
                // clamp it
                this.restoreProgress(item.uri);

                // Show / hide goto current item menu
                this.updateGotoCurrentVisibility();

                this.updateMenuItems();

                // Same state mapping as handlePlaybackState, but the buttons come from
                // isPlaying(), and Playing and Stopped use the shown track's file for the cache
                // status lookup.
                if(this.audioService != null) {
                    // Enable play button if service is not playing
                    updatePlayPauseButtons(this.audioService.isPlaying());

                    // Service may already be loading or playing. if so show seek bar and start blink.
                    AudioService.PlaybackState state = this.audioService.getState();
                    CacheItem.CacheStatus status = null;
                    String filename;
                    CacheItem.CacheStatus defaultStatus;

                    if(state == AudioService.PlaybackState.Playing) {
                        // Start blink and show seek bar
                        setupSeekBar();
                        startBlink();

                        // Update status text
                        filename = getCurrentFile();
                        defaultStatus = CacheItem.CacheStatus.PLAYING;
                        status = resolveStatus(filename, defaultStatus);

                        setStatusText(status);
                    }
                    else if(state == AudioService.PlaybackState.Paused) {
                        stopBlink();

                        status = CacheItem.CacheStatus.PAUSED;
                        setStatusText(status);
                    }
                    else if(state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();

                        // Update status text
                        filename = getCurrentFile();
                        defaultStatus = CacheItem.CacheStatus.STOPPED;
                        status = resolveStatus(filename, defaultStatus);

                        setStatusText(status);
                    }
                    else if(state == AudioService.PlaybackState.Preparing) {
                        startBlink();

                        // Update status text
                        if(this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                            if(audioItem != null && audioItem.isRemote()
                                    && (this.cacheService == null || !this.cacheService.hasCache(audioItem.uri))) {
                                // Buffering
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // Analytics
                String screen = getActivityTitleForAnalytics();
                // Analytics screen and category names are built from the activity title and the
                // source id looked up in onCreate.
                String category = "Podcast (" + ActivityHelper.getActivityName(this, this.sourceId) + ")";
            }
        }
    }

    /**
     * Returns true if this playlist is the one in the AudioService, whatever its track. Can be true whether playback
     * is in progress, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        // Compares playlists with isSameAs, so a different Playlist object that describes the same
        // playlist also counts.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Returns true if file is currently Queued or Downloading;
     *
     * @param filename the file to get status from
     */
    private boolean isQueued(String filename) {
        boolean result = false;

        if(this.cacheService != null) {
            CacheItem.CacheStatus status = this.cacheService.getStatus(filename);
            // Only QUEUED and DOWNLOADING count; a file with no status, or with no cache service
            // bound, is not queued.
            result = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        }

        return result;
    }

    /**
     * True if current track is the current track in the AudioService (which is playing the current Audio Playlist).
     */
    private boolean isCurrentTrackActive() {
        // Requires both the same playlist and the same index in the service's currentIndex field;
        // the service's playback state plays no part.
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                this.audioService.currentIndex == this.trackIndex;
    }

    private boolean isCurrentFile(String currentFile)
    {
        // Null or empty names never match, so broadcasts without a file are ignored even when no
        // track is shown and getCurrentFile returns an empty string.
        return currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile());
    }

    private void pausePlayback() {
        // Pause current track
        boolean pausing = this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                this.audioService.currentIndex == this.trackIndex;

        if (pausing) {
            // If this is the current track, just pause it
            // Set status to Paused
            if (this.cacheService != null) {
                // The cache status is set to PAUSED before the PAUSE intent is sent, so the status
                // reads PAUSED even before the service broadcasts its state change.
                this.cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

            startService(intent);
        }
    }

    /**
     * Writes free text into the status line, for example buffering, download sizes or errors. It
     * stays there until the next setStatusText or setStatusMessage call.
     */
    private void setStatusMessage(String message)
    {
        if(this.statusView == null) {
            this.statusView = (TextView)findViewById(R.id.status_text);
        }

        if(this.statusView != null) {
            this.statusView.setText(message);
        }
    }

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the play mode read from preferences in onStart, so a tap can stream or download
            // depending on that setting.
            startPlayback(playMode);

            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Does nothing unless this track is the one active in the service.
            pausePlayback();
        }
    }

    private int getSeekPosition()
    {
        // 0 when no seek bar exists, so playback then starts from the beginning.
        int result = 0;

        if(getSeekBar() != null) {
            result = this.seekBar.getProgress();
        }

        return result;
    }

    private void updateStatus(String filename)
    {
        // Without a cache service the status line keeps its current text.
        if(this.cacheService != null) {
            this.setStatusText(this.cacheService.getStatus(filename));
        }
    }

    private String getCurrentFile()
    {
        // Returns an empty string rather than null when there is no playlist or no item at
        // trackIndex; the uri comparisons in the receivers rely on this.
        String result = "";

        if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);

            if (item != null) {
                result = item.uri;
            }
        }

        return result;
    }

    /**
     * If passed a valid filename, restores progress in CacheService to seek bar
     * updates the time text. Doesn't store progress.
     *
     * @param filename the file to get progress from.
     */
    private void restoreProgress(String filename) {
        if(this.cacheService != null)
        {
            // Only positive saved progress is applied; 0 leaves the seek bar and time text as they
            // are. The seek bar's maximum must already be set, or the value would be clamped.
            int progress = this.cacheService.getProgress(filename);

            if(progress > 0) {
                if (getSeekBar() != null) {
                    // Set seek bar progress and time text
                    this.seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Hides the bar but keeps its max and progress for the next updateDownloadProgress call.
     */
    private void hideDownloadProgress() {
        if(this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if(this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTime(String text) {
        if(this.timeTotalView == null) {
            this.timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if(this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * Show/hide the goto current item menu depending on whether there is a current item and that track is not
     * currently displayed.
     */
    private void updateGotoCurrentVisibility() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            // Visible only when the service is bound, a track is shown, this playlist is loaded in
            // the service, and the playlist's current index is not the shown one. The menu is
            // rebuilt only when visibility actually changes.
            boolean shouldBeVisible = this.audioService != null &&
                    this.trackIndex != -1 &&
                    isPlayingPlaylist() &&
                    (this.playlist == null || this.playlist.getCurrentIndex() != this.trackIndex);

            if (visible != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title also serves as the analytics screen name in showTrack.
        return getString(R.string.Podcast5629_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	public void onBackPressed()
    {
    	finish();

    	super.onBackPressed();
    }

    /**
     * Receives AudioService broadcasts. STATE_CHANGED is applied only when it is for player type 2
     * and for this playlist's current item, and that item is the one shown; any other
     * STATE_CHANGED puts the strip into its idle, not-playing look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant: valueOf throws for
                // null or an unknown name.
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev22397.app273762.extra.CURRENT_ITEM");

                // Both index and item identity are checked so a state change for another track or
                // another playlist does not switch this page's buttons.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Update play and pause buttons
                    // Set values of SeekBar based on Playlist
                    handlePlaybackState(AudioService.PlaybackState.valueOf(state));

                    // Becoming Playing may make the playlist's current index differ from the shown
                    // track, which changes whether "go to current" should be offered.
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Update goto current menu visibility
                        updateGotoCurrentVisibility();
                    }
                }
                else {
                    // Reset seek bar and update play button
                    resetSeekBar();
                    updatePlayPauseButtons(false);

                    startBlink();
                }
            }
            else if("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");

                // Positions for other files are ignored. The position is written to the seek bar
                // and to the cache's saved progress, so leaving and returning keeps the place.
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        Podcast5629_Episode.this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    // Update saved progress as well.
                    if (cacheService != null) {
                        cacheService.setProgress(filename, position);
                    }
                }
            }
            else if("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", -1);

                // A different index from the service, while it plays this playlist, moves the page
                // to the new track; the same index is left alone.
                if (index != Podcast5629_Episode.this.trackIndex && isPlayingPlaylist()) {
                    Podcast5629_Episode.this.showTrack(index);
                }
            }
            else if("com.mivorio.dev22397.app273762.broadcast.ERROR".equals(action)) {
                // An error is shown only while bound; the broadcast's extras are not read.
                if (Podcast5629_Episode.this.audioService != null) {
                    Podcast5629_Episode.this.setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts. Every action except LOADED is filtered by comparing
     * its uri with the shown file, so only the episode on screen changes status, progress or
     * menus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILENAME");

                // Only the two cache files that cacheConnection selects and preloads matter; once
                // one loads, hasCache answers may change, so the menu is recomputed.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast5629_cache.dat")))
                {
                    Podcast5629_Episode.this.updateMenuItems();
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
                {
                    // Refresh menu items in case download menu item needs
                    // to change
                    Podcast5629_Episode.this.updateMenuItems();
                }
            }
            else if("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Hide progress
                String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");

                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    hideDownloadProgress();

                    // Refresh menu items in case download menu item needs to be hidden
                    updateMenuItems();
                    // DOWNLOADED is set both on screen and in the cache service, because
                    // ALREADY_IN_CACHE may arrive without the service having set that status
                    // itself.
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    // This would already have been set, but it may not in the case of "Already in cache" so set it now
                    updateCacheStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                }
            }
            else if("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED".equals(action)) {
                // Update status
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Show deleted status, then restore the playback status later
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The "deleted" message stays for 4500 ms (4.5 s). Then the status is
                        // rebuilt: PLAYING or PAUSED from the service if bound, otherwise the
                        // cache's status for whatever file is shown at that moment; menus are
                        // refreshed in every case.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        // Set status to playing
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        // Set status to paused
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentFile()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // Show toast
                    Toast.makeText(Podcast5629_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Set status to "Cancelled"
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    // Refresh menu items in case download menu item needs to be shown
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Set status to Error
                    String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");

                    // A non-empty error message from the service is shown through the
                    // error_message format; otherwise the generic ERROR label is used.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        // Fill in error message text
                        String message = context.getString(R.string.error_message, errorMessage);

                        setStatusMessage(message);
                    }
                    else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    // Refresh menu items
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Set status
                String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String statusText = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATUS");

                    if (statusText != null) {
                        // The STATUS extra must be the name of a CacheStatus constant: valueOf
                        // throws for an unknown name, and a null extra is skipped.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
                        setStatusText(status);

                        // Update menu item visibility
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears it. Nothing happens until
     * AudioService is bound. Values come from the service when it has prepared the shown track,
     * and otherwise from the cache's saved progress. The call then attaches the drag listener and
     * sets the buttons.
     */
    private void setupSeekBar() {
        // Find seek bar and set from either audio service or saved cache
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null && this.audioService != null) {
            boolean playingPlaylist = this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
            boolean playingTrack = playingPlaylist && this.audioService.currentIndex == this.trackIndex;
            String currentTime = "0:00";

            // Only a prepared service on this exact track has a duration and position that fit
            // this seek bar; any other track must not overwrite it.
            if(this.audioService.isPrepared() && playingTrack) {
                // Loaded and playing the current track. Use values from AudioService
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();

                if (position > 0) {
                    this.seekBar.setProgress(position);
                    // format position like min:sec
                    currentTime = TimeFormatter.formatTime(position);
                } else {
                    this.seekBar.setProgress(0);
                }

                // Shows the elapsed time as "0:00" when the position is not positive.
                setCurrentTime(currentTime);

                // Set total time
                int duration = this.audioService.getDuration();
                String totalTime = "0:00";

                if (duration > 0) {
                    totalTime = TimeFormatter.formatTime(duration);
                }

                setTotalTime(totalTime);

                // Is playing, start progress updater
                if (this.audioService.isPlaying()) {
                    // The first progress tick is scheduled 1 s later; progressUpdater then
                    // reschedules itself while playback lasts.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                // Restores from the cache only when a cache service and an item exist. Without
                // them the bar goes to zero and the time text keeps its previous value.
                AudioItem item = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;

                // No media or not loaded the audio track. Restore progress
                // from saved cache
                if (this.cacheService != null && item != null) {
                    int progress = this.cacheService.getProgress(item.uri);

                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        currentTime = TimeFormatter.formatTime(progress);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    setCurrentTime(currentTime);
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // Seek bar dragging listener
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user count; progress set by code (broadcasts, updater,
                    // restores) would otherwise seek the service in a loop. The service seeks only
                    // if it is on this track, but the cache's saved progress is always updated, so
                    // a later play starts from the dragged spot.
                    if (fromUser && audioService != null)
                    {
                        boolean playingCurrentTrack = isPlayingPlaylist() && audioService.currentIndex == trackIndex;

                        if (playingCurrentTrack)
                        {
                            // Playing current track. Seek only if same track.
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        // Update cache progress.
                        if (cacheService != null)
                        {
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });

            // Update play buttons
            updatePlayPauseButtons(this.audioService.isPlaying() && playingTrack);
        }
    }

    /**
     * Resets the seek bar and time labels to zero.
     */
    private void resetSeekBar() {
        // The time label is reset even without a seek bar.
        if(getSeekBar() != null) {
            this.seekBar.setProgress(0);
        }

        // Clear time displays
        setCurrentTime("0:00");
    }

    /**
     * Runs on the seek bar's message queue every 1000 ms while the service plays. It stops
     * rescheduling once playback pauses or stops, and it also stops after onStop clears seekBar
     * and audioService. Positions are applied only while the service is on the shown track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // Only update when the service is on this track
                boolean playingCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && audioService.currentIndex == trackIndex;

                if (playingCurrentTrack) {
                    int currentPosition = audioService.getPosition();

                    // Set seek bar and time elapsed
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Continue if playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Steps run in order: get the playlist and show the track, read the play mode, bind both
        // services, register receivers, then set up the seek bar. Parts that need a service are
        // skipped here and done again by the connection callbacks.
        super.onStart();

        // Get playlist if we don't have one
        if(this.playlist == null) {
            this.playlist = Podcast5629_PlaylistManager.getLoadedPlaylist();
        }

        // Update UI
        if (this.playlist != null)
        {
            // A track kept from an earlier start is shown again; otherwise the launch intent's
            // TRACK_INDEX extra is used, and -1 means there is nothing to show.
            if(this.trackIndex != -1)
            {
                showTrack(this.trackIndex);
            }
            else
            {
                // Restores track index from extras
                Intent intent = getIntent();

                if(intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if(trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start so a preference change made in PodcastPreferences applies on return.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);


        // Bind services and register broadcast listeners
        if(!audioBound && !audioBinding)
        {
            // AudioService is only bound here, with auto-create, not started; it is started later
            // by startAndBind when playback is requested.
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.START", null, getApplicationContext(), AudioService.class);

            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The cache service is both started and bound, so it keeps running after this activity
            // unbinds in onStop.
            Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(cacheBound && this.cacheService != null) {
            this.cacheService.selectCache("audio_cache.dat");
            this.cacheService.preloadCache("Podcast5629_cache.dat");
        }
        
        if (this.audioServiceReceiver == null)
        {
            // The actions listed here must match those checked in AudioServiceReceiver; an action
            // left off the filter is never delivered.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev22397.app273762.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
            {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        
        if (this.fileDownloaderReceiver == null)
        {
            // Progress, cancel and error updates for downloads come from the file downloader
            // directly, next to the cache service's own broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev22397.app273762.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.fileDownloaderReceiver = new FileDownloaderReceiver();

            if (this.fileDownloaderReceiver != null)
            {
                this.localBroadcast.registerReceiver(this.fileDownloaderReceiver, intentFilter);
            }
        }

        if (this.cacheReceiver == null) {
            // Covers every action AudioCacheServiceReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.cacheReceiver = new AudioCacheServiceReceiver();

            if (this.cacheReceiver != null) {
                this.localBroadcast.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }

        // Find and initialize views
        this.setupSeekBar();
    }

    @Override
    protected void onStop() {
        // Order matters: the cache is saved while cacheService still points at the bound service,
        // and only then are the services unbound and the references cleared.
        super.onStop();

        // Save cache
        AudioCacheService.requestCacheSave(this, cacheService);

        // Unbind and unregister receivers
        if(this.audioBound) {
            // Both flags are cleared so the next onStart binds again, and the service reference is
            // dropped so no code uses it while unbound.
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
            this.audioService = null;
        }

        if(this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.cacheService = null;
        }

        // Unregistering and nulling each receiver lets onStart register a new instance next time.
        if (this.audioServiceReceiver != null)
        {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null)
        {
            this.localBroadcast.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Clear view refs
        this.statusView = null;
        this.seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
     protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no swatch color: the backgrounds stay unchanged, but applyColors still runs
        // with the title color.
        if(color != -1) {
            toolbarColor = color;

            // The music controls strip and the episode header share the toolbar color.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null){
                layout.setBackgroundColor(toolbarColor);
            }

            LinearLayout second = (LinearLayout) findViewById(R.id.episode_header);
            if(second != null)
            {
                second.setBackgroundColor(toolbarColor);
            }
        }

        // A titleColor of -1 makes applyColors fall back to the toolbar theme's text color.
        applyColors(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The array of class names is read from the activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return Podcast5629_Episode.parentChecker.isReachable(this, "material");
    }

    @Override
	public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Looks up the ad container and then loads the ads.
        findViewById(R.id.contentAdLayout);

        // Load ad now.
        AdManager.loadAds();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // localBroadcast is set first because onStart registers receivers on it. The control strip
        // is then inflated from the stub before any control views are looked up, since those ids
        // only exist after inflation.
        super.onCreate(savedInstanceState);

        this.localBroadcast = LocalBroadcastManager.getInstance(this);

        // Set content using toolbar title text
        setToolbarTitle(R.string.Podcast5629_activity_title);

        // Inflate the episode controls into the music controls stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, which tells the stub to leave the inflated root's own id
            // unchanged.
            stub.setInflatedId(-1);  // Don't replace view id
            View inf = stub.inflate();

            if (inf == null) {
                // Hide empty stub
                stub.setVisibility(View.GONE);
            }
        }

        // Get buttons
        if(this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if(this.playButton != null) {
            // Set click listener and show context menu option
            this.playButton.setOnClickListener(playClickListener);
            // Registering the buttons makes a long press open the menu built by
            // onCreateContextMenu.
            registerForContextMenu(this.playButton);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }

        if(this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // Playing button context menu
            registerForContextMenu(buttonsView);
        }

        // Set sourceId for analytics
        if(this.sourceId == -1) {
            // Looked up once by the class name string and kept across configuration changes only
            // if the instance survives; otherwise it is looked up again.
            this.sourceId = ActivityHelper.getActivityId(this, "com.mivorio.dev22397.app273762.Podcast5629");
        }

        if (savedInstanceState != null) {
            // A saved index is kept even when no playlist is loaded yet; onStart shows it once the
            // playlist is available.
            this.trackIndex = savedInstanceState.getInt("Track");

            if(this.playlist != null && this.trackIndex != -1) {
                showTrack(this.trackIndex);
            }
        }

        // Without a saved index, the intent's TRACK_INDEX extra is used and the playlist is
        // reloaded from the manager; showTrack ignores the index when the playlist has no item
        // there.
        if(this.playlist != null && this.trackIndex == -1) {
            // Get track index from intent if none specified
            Intent intent = getIntent();

            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                this.playlist = Podcast5629_PlaylistManager.getLoadedPlaylist();

                showTrack(trackIndex);
            }
        }

        // Ad control
        findViewById(R.id.contentAdLayout);

        AdManager.loadAds();

        // Handle audio volume changes
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure colors (for use when not using toolbar theme)
        applyColors(-1);
    }

    /**
     * Takes the AudioService from the binder's reference and reconciles playlists. With a local
     * playlist, the service gets it unless the service is busy with another one, and the service's
     * copy replaces the local one when both are the same playlist. Without a local playlist, the
     * service's playlist is adopted if it was loaded for player type 2 by this activity class.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Cast to concrete type, then unwrap reference
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

            // A null reference leaves audioBound false, so onStop will not unbind this connection.
            if(audioService != null) {
                audioBound = true;
                setupSeekBar();

                // Restore playlist
                if(playlist != null) {
                    // Restore playlist in service from current playlist
                    Playlist currentPlaylist = audioService.getPlaylist();

                    // The service has no playlist, or an empty one, so this page's playlist
                    // becomes the service's, with player type 2.
                    if(currentPlaylist == null || currentPlaylist.size() == 0) {
                        // Service has no playlist. Set this one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else if(playlist.isSameAs(currentPlaylist)) {
                        // Audio service may refer to different object, but is same playlist.
                        // We need an up-to-date version
                        playlist = currentPlaylist;
                    }
                    else if(currentPlaylist.state == AudioService.PlaybackState.Preparing ||
                            currentPlaylist.state == AudioService.PlaybackState.Playing ||
                            currentPlaylist.state == AudioService.PlaybackState.Paused) {
                        // A different playlist is loaded into the service. DON'T set it
                    }
                    else {
                        // Different playlist, but not playing and not loaded. Set this one instead
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Update menus
                    supportInvalidateOptionsMenu();

                    // Stop blinking if the current track is paused in the service
                    if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if(item != null && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                } else {
                    // No current playlist. Restore it from the service if it belongs to this activity
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if(currentPlaylist != null && currentPlaylist.size() > 0) {
                        if(audioService.getPlayerType() == 2) {
                            String thisName = Podcast5629_Episode.this.getClass().getName();

                            // Ownership is matched either by exact class name or by the class name
                            // containing the playlist's ownerName.
                            if (thisName.equals(currentPlaylist.ownerClassName) || thisName.contains(currentPlaylist.ownerName)) {
                                // Audio service is loaded with this playlist, so restore it
                                playlist = currentPlaylist;

                                // The page jumps to the track that the adopted playlist marks as
                                // current.
                                Podcast5629_Episode.this.showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioBinding stays true, so onStart does not bind again; the system delivers
            // onServiceConnected again if the service restarts while the binding is held.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * On connect it selects the default cache and preloads the podcast cache (whose LOADED
     * broadcasts refresh the menu), then shows the shown track's status and saved progress.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Cast to concrete type, then unwrap reference
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            if(cacheService != null) {
                // Select default and preload the podcast cache.
                cacheService.selectCache("audio_cache.dat");
                cacheService.preloadCache("Podcast5629_cache.dat");

                // Update status
                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        // Update status
                        updateStatus(item.uri);

                        // Saved progress is restored only when the service is not on this track,
                        // so a stale saved value does not overwrite the live position that
                        // setupSeekBar took from the service.
                        boolean isPlayingCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;

                        if(!isPlayingCurrent) {
                            // Show saved progress if different track from the currently playing track.
                            // This is to prevent the updates from saved progress overwriting current progress
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Update download menus if the cache service is available
     */
    private void updateMenuItems() {
        // Compares each item's wanted visibility with its current one and rebuilds the menu only
        // if something changed. Download requires a remote item not yet cached that canDownload
        // allows, cancel requires DOWNLOADING, and delete requires a cached copy. Without a cache
        // service or playlist all three are hidden.
        boolean optionsChanged = false;

        if(cacheService != null && playlist != null) {
            // Show or hide menu items based on local file and service status
            String filePath = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            boolean isDownloadable = item != null && item.isRemote() && !this.cacheService.hasCache(filePath);
            
            if(downloadItem != null) {
                // Show item if download is possible and permitted
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && canDownload(filePath);

                if(visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    optionsChanged = true;
                }
            }

            if(cancelDownloadItem != null) {
                // Show download cancel item while downloading
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable &&
                        this.cacheService != null &&
                        this.cacheService.getStatus(filePath) == CacheItem.CacheStatus.DOWNLOADING;

                if(visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    optionsChanged = true;
                }
            }

            if(deleteItem != null) {
                // Enable delete option only if downloadable and a file exists
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = this.cacheService.hasCache(this.getCurrentFile());

                // If status does not match then toggle visibility
                if(visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    optionsChanged = true;
                }
            }
        }
        else {
            // No files. should hide menu items
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                optionsChanged = true;
            }

            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                optionsChanged = true;
            }

            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                optionsChanged = true;
            }
        }

        if(optionsChanged) {
            // Rebuild menu
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu items are captured as fields so broadcasts can toggle them later without the
        // menu object.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share is always shown as an action-bar icon, and is removed from the menu entirely when
        // showShareItem is false.
        if(showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                // Always show as icon on action bar
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The three-argument super call is the base activity's own variant, which receives the
        // inflater as well.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is recomputed each time the menu is prepared. "Go to current" needs this
        // playlist loaded in the service, a current index other than -1, and a current index
        // different from the shown track.
        if (gotoCurrentItem !=  null) {
            if(this.playlist != null && this.audioService != null) {
                // Enable track playing toggle item
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                gotoCurrentItem.setVisible(playingPlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            } else {
                // Disable track playing toggle item
                gotoCurrentItem.setVisible(false);
            }
        }

        if (downloadEnabled && this.cacheService != null && this.playlist != null) {
            String filePath = getCurrentFile();
            AudioItem item = this.playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !this.cacheService.hasCache(filePath);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(filePath));
            }

            if (cancelDownloadItem != null) {
                // Unlike updateMenuItems, this uses isQueued, so cancel also shows for a QUEUED
                // file, not only for a DOWNLOADING one.
                cancelDownloadItem.setVisible(isDownloadable && isQueued(filePath));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService != null && this.cacheService.hasCache(this.getCurrentFile()));
            }
        } else {
            if(downloadItem != null) {
                // Downloading disabled. Hide download option
                downloadItem.setVisible(false);
            }

            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent lets a later getIntent (for example in onStart) see the new TRACK_INDEX. The
        // playlist is replaced only when the manager has one, and an index of -1 keeps the current
        // track.
        if (intent != null) {
            // Re-set intent (so parent can get it later)
            setIntent(intent);

            // Get playlist from static reference
            Playlist playlist = Podcast5629_PlaylistManager.getLoadedPlaylist();

            if (playlist != null) {
                this.playlist = playlist;
            }

            // Get track index from intent
            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if (index != -1) {
                this.showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent startI;

        switch (item.getItemId()) {
            case R.id.download: {
                // Downloads without autoplay: directly through the bound service, or otherwise by
                // sending a DOWNLOAD intent carrying the same uri and autoplay=false.
                if (this.cacheService != null) {
                    this.cacheService.requestDownload(getCurrentFile(), false);
                } else {
                    // Request download via the cache service intent
                    Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);

                    startService(intent);
                }

                break;
            }
            case R.id.cancel_download: {
                // Cancel download of current track, via service, if available
                if (this.cacheService != null) {
                    // Cancel only works while the cache service is bound; there is no intent
                    // fallback.
                    this.cacheService.cancelDownload(getCurrentFile());
                }

                break;
            }
            case R.id.delete: {
                // Delete cache for current item
                if (this.cacheService != null) {
                    this.cacheService.deleteCache(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFile());

                    startService(intent);
                }

                break;
            }
            case R.id.preferences: {
                // Show preferences
                startI = new Intent(this, PodcastPreferences.class);
                startActivity(startI);
                break;
            }
            case R.id.rewind: {
                // Rewind: Reset seek bar and restart playback
                boolean playingCurrentPlaylist = this.isPlayingPlaylist();

                if (playingCurrentPlaylist) {
                    this.audioService.seekTo(0);

                    // Update cache
                    if(cacheService != null && playlist != null) {
                        AudioItem audioItem = this.playlist.getCurrentItem();

                        if(audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                break;
            }
            case R.id.stop: {
                // Stop currently-playing track, this method is the same as done in onContextItemSelected.
                boolean playingCurrentPlaylist = this.isPlayingPlaylist();

                // STOP is sent whenever this playlist is loaded in the service, whichever of its
                // tracks is active.
                if (playingCurrentPlaylist) {
                    Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                break;
            }
            case R.id.goto_current_track:
                // Goto current item: User wants to go to page where current Audio Playlist can be found.
                if (this.playlist != null) {
                    // -1 means the playlist has no current track; the user then gets a toast.
                    int currentIndex = this.playlist.getCurrentIndex();

                    if (currentIndex != -1) {
                        // Go to current index
                        this.showTrack(currentIndex);
                    } else {
                        // Unable to go to current item
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Can't locate playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.share:
                // Share the activity title or the current track
                String text = "";
                String app = getTitle().toString();

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);

                    if(audioItem != null) {
                        String title = audioItem.title;
                        String artistName = audioItem.artist;
                        String albumName = audioItem.album;
                        String pubDate = audioItem.pubDate;

                        boolean hasArtist = artistName != null && artistName.length() > 0;
                        boolean hasAlbum = albumName != null && albumName.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;

                        // Example: title "T", artist "A", album "B" and a parsable date give "T
                        // (A, B, <short date>) uri". With no artist, album or date the text is
                        // just "T uri". An unparsable date is left out.
                        if(hasArtist || hasAlbum || hasDate) {
                            String artistText = title + " (";
                            Date date;

                            if (hasArtist) {
                                artistText += artistName;

                                if (hasAlbum) {
                                    artistText += ", " + albumName;
                                }

                                if (hasDate) {
                                    date = DateParser.parse(pubDate);

                                    if (date != null) {
                                        artistText += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                artistText += albumName;

                                if (hasDate) {
                                    date = DateParser.parse(pubDate);

                                    if (date != null) {
                                        artistText += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(pubDate);

                                if (date != null) {
                                    artistText += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            artistText += ")";

                            title = artistText;
                        }
                        // else show just track title

                        // Add uri
                        title += " ";
                        title += audioItem.uri;
                        text = title;
                    }

                    // Once a playlist exists, the share text replaces the activity title, even
                    // when it stayed empty.
                    app = text;
                }

                Intent shareItent = new Intent(android.content.Intent.ACTION_SEND);
                shareItent.setType("text/plain");
                // The text is shared through listening_to as a plain-text ACTION_SEND, so the user
                // picks the target app.
                shareItent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, app));
                startActivity(shareItent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The numeric ids 11 to 19 added here are the same ones onContextItemSelected handles.
        // Without a cache service or playlist the menu has only its header.
        super.onCreateContextMenu(contextMenu, view, menuInfo);

        if(contextMenu == null) {
            return;
        }

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if(this.cacheService != null && this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);

            // A remote, uncached item gets download, cancel, stream, pause and stop choices; every
            // other item gets play, pause and stop.
            if (audioItem != null &&
                    audioItem.isRemote() &&
                    !this.cacheService.hasCache(getCurrentFile())) {
                // Offering options to download or play immediately. First option only if not already downloading
                // or downloaded.
                if(downloadEnabled && canDownload(getCurrentFile())) {
                    // Download and play
                    addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    // Download
                    addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                }

                if(isQueued(getCurrentFile())) {
                    // Cancel download
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }

                String filePath = getCurrentFile();

                CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

                if(this.cacheService != null) {
                    status = this.cacheService.getStatus(filePath);
                }

                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean showStreamOption = status != CacheItem.CacheStatus.STREAMING &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING &&
                    status != CacheItem.CacheStatus.PAUSED;

                // Hide stream option if already downloading, downloaded, playing or paused
                if(showStreamOption)
                {
                    // Stream
                    addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);}

                // isCurrentTrackActive is true only with a bound service, so audioService is
                // non-null whenever isPlaying is reached.
                if(this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                    // Pause
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }

                if(this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    // Stop
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Not downloadable, just one play option. Enable "play" if not this track or not playing at all.
                // If playing then disable.

                if(this.audioService == null) {
                    // Service not loaded yet.
                    if (!isCurrentTrackActive() || !this.audioService.isPlaying()) {
                        // Play
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    // Service loaded. Enable play/pause/stop as necessary
                    if (!isCurrentTrackActive() || !this.audioService.isPlaying()) {
                        // Play
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }

                    if(isCurrentTrackActive() && this.audioService.isPlaying()) {
                        // Pause
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }

                    if(isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        // Stop
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the seek bar is past 0.
            if(seekBar != null && seekBar.getProgress() > 0) {
                // Rewind
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered only when the cache holds a copy of the shown file.
            if(this.cacheService.hasCache(getCurrentFile())) {
                // Delete
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // Handles ids 11 to 19 from onCreateContextMenu; any other id goes to the superclass.
        // Download (12) and delete (19) use the bound service or fall back to a service intent.
        switch(item.getItemId()) {
            case 12: {
                // Download
                if (this.cacheService != null) {
                    this.cacheService.requestDownload(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);

                    startService(intent);
                }

                break;
            }

            case 19: {
                // Delete cache for current item
                if(this.cacheService != null) {
                    this.cacheService.deleteCache(getCurrentFile());
                } else {
                    // Use intent method instead
                    intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFile());

                    startService(intent);
                }

                break;
            }

            case 11:
                // Download and play immediately
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);

                    if(audioItem != null) {
                        // Create pending play intent
                        int requestCode = IdGenerator.next();
                        PendingIntent pendingIntent = Podcast5629.createPlayIntent(this, this.playlist, this.trackIndex, audioItem.title, requestCode);

                        // Get or initiate download.
                        if (this.cacheService != null) {
                            // Download using service and get notification when it's complete
                            this.cacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            // Download using service and play
                            intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }

                break;

            case 16:
                // Pause current track
                this.pausePlayback();

                break;

            case 17: {
                // Stop currently-playing track, this method is the same as done in onOptionsItemSelected.
                boolean playingCurrentPlaylist = this.isPlayingPlaylist();

                // Same stop rule as the options menu: STOP is sent whenever this playlist is
                // loaded in the service.
                if (playingCurrentPlaylist) {
                    intent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                break;
            }

            case 18: {
                // Rewind: Reset seek bar and restart playback
                boolean playingCurrentPlaylist = this.isPlayingPlaylist();

                // Same rewind rule as the options menu: it seeks to 0, clears the current item's
                // saved progress, and resets the bar only when the shown track is active.
                if (playingCurrentPlaylist) {
                    this.audioService.seekTo(0);

                    // Update cache progress
                    if(cacheService != null && playlist != null) {
                        AudioItem audioItem = this.playlist.getCurrentItem();

                        if(audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                break;
            }

            case 15:
                // Play. Start playing audio stream.
                startPlayback(this.playMode);

                getActivityTitleForAnalytics();

                break;

            case 13:
                // Cancel download
                if(this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentFile());
                }

                break;

            case 14:
                // Stream
                startPlayback(PlayMode.STREAM);

                getActivityTitleForAnalytics();

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
    
    /**
     * Handles PROGRESS, CANCELLED and ERROR from the file downloader, each only for the shown
     * file, updating the status line, progress bar and menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fromUri = null;

            if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Download progress. Update message and progress bar.
                fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    long progress = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.TOTAL_BYTES", 0);

                    // With a known total both byte counts go through toProgressUnits so the bar
                    // fits int ranges and hides once progress reaches total. With an unknown total
                    // only the downloaded size is shown and the bar is left unchanged.
                    if (total > 0)
                    {
                        // Show downloaded and total size
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
                    }
                    else
                    {
                        // Total size unknown, show downloaded size only
                        setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Menus are refreshed so cancel and download match the new DOWNLOADING status.
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Set status to "Cancelled"
                fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();

                    // Refresh menu items
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Update status message
                    String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");

                    if(errorMessage != null && errorMessage.length() > 0) {
                        String message = context.getString(R.string.error_message, errorMessage);

                        setStatusMessage(message);
                    }
                    else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    // Hide progress
                    hideDownloadProgress();

                    // Refresh menu items
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Starts the blink controller and shows the elapsed time text.
     */
    private void startBlink() {
        // Does nothing until setCurrentTime has looked up timeCurrentView. The text is made
        // visible at once, so blinking starts from a shown state.
        if (this.blinkController != null && this.timeCurrentView != null) {
            this.blinkController.start();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only stops the ticks; the elapsed-time text keeps whatever visibility the last tick gave it.
     */
    private void stopBlink() {
        if (this.blinkController != null) {
            this.blinkController.stop();
        }
    }

    /**
     * Updates the time elapsed text.
     */
    private void setCurrentTime(String text) {
        // This is the only place that looks up timeCurrentView, which both startBlink and the
        // blink runnable depend on.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }
}
