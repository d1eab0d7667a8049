/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * cancel or delete it. onCreate inflates the control row and wires the buttons. onStart takes the
 * playlist from Podcast5631_PlaylistManager, shows the track through showTrack, binds AudioService
 * and AudioCacheService and registers three local broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers. User actions either call the bound services
 * directly or, when the cache service is not bound, send start-service intents. Most receiver
 * branches compare the event's file URI or track index with the shown episode before updating the
 * status text, seek bar, download bar or menu items.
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
 * Screen for one episode built on MivorioActivity; it overrides that base's hooks for the layout,
 * toolbar, parent lookup and analytics labels, and keeps its own state about which track is shown
 * and which services are bound.
 */
public class Podcast5631_Episode extends MivorioActivity {

    // Context menu item ids
    private static final int CONTEXT_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_ITEM_STREAM = 14;
    private static final int CONTEXT_ITEM_PLAY = 15;
    private static final int CONTEXT_ITEM_PAUSE = 16;
    private static final int CONTEXT_ITEM_STOP = 17;
    private static final int CONTEXT_ITEM_REWIND = 18;
    /**
     * These ids are added to the context menu by addMenuItemIfMissing and dispatched in
     * onContextItemSelected; any other id falls through to super.onContextItemSelected.
     */
    private static final int CONTEXT_ITEM_DELETE = 19;

    /**
     * Static, so one checker is shared by every instance of this screen; it is read only by
     * isParentReachable with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Looked up lazily by hideDownloadProgress and setDownloadProgress, so it stays null until the
     * first download update or track display.
     */
    private ProgressBar downloadProgress;
    /**
     * Progress is kept in milliseconds: showTrack sets the maximum to duration * 1000 and
     * updateSeekBar sets it to the service's getDuration(). onStop clears this field, and
     * getSeekBar or updateSeekBar finds the view again on the next start.
     */
    private SeekBar seekBar;

    /**
     * Flipped on each run of blinkStart; its value tells the next run whether to show or hide the
     * current-time text.
     */
    private boolean blinkVisible;
    /**
     * These four menu items are captured in onCreateOptionsMenu and stay null until the options
     * menu exists, which is why every updater checks them for null first.
     */
    private MenuItem gotoTrackMenuItem;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusTextView;

    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    /**
     * -1 means not yet looked up; onCreate fills it from ActivityHelper for the Podcast5631
     * activity.
     */
    int podcastId = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
     * receives a live service; together they stop onStart and startAudioIntent from binding twice.
     * onStop clears both.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Same pairing for the cache service: cacheBindRequested is set before bindService, cacheBound
     * in cacheConnection.onServiceConnected, and onStop resets both.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private int toolbarColor;
    /**
     * Runs the delayed status restore after a cache DELETED broadcast; it is created on the thread
     * that builds the activity.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means no episode is shown. showTrack changes it only when the playlist has an item at the
     * new index, and onCreate may restore it from the saved "Track" value.
     */
    private int trackIndex = -1;
    /**
     * Static and initialised to true; when false, onPrepareOptionsMenu hides the download items
     * and the context menu leaves out the download entries.
     */
    private static boolean downloadEnabled = true;
    private boolean showShareItem = true;
    private View buttonsView;
    /**
     * Tint for the play and pause icons and the control texts, used until applyControlColor
     * replaces it with the theme or toolbar colour.
     */
    private int controlColor = 0xDFFFFFFF;

    /**
     * Finds the seek bar only when the field is null, so repeated calls reuse one view reference.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Used by the play button and the context PLAY entry; onStart replaces this default with
     * PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Each receiver is null while unregistered: onStart creates and registers one only when its
     * field is null, and onStop unregisters it and sets the field back to null, so none is
     * registered twice.
     */
    private Podcast5631_Episode.AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    private Podcast5631_Episode.FileDownloaderReceiver fileDownloaderReceiver;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast5631_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * finish() is called before the base handling so the screen closes even if the base back
     * handling would navigate elsewhere.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * The playlist shown here; onServiceConnected may replace it with the service's own instance
     * when both are the same playlist, so other code must not hold on to an older reference.
     */
    private Playlist playlist;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Cases that return answer directly; PLAY, STREAM and DOWNLOAD_AND_PLAY with an item use break
     * and end at the common return true after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case CONTEXT_ITEM_PLAY:
                playWithMode(playMode);
                break;
            case CONTEXT_ITEM_PAUSE:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                    return true;
                }
                return true;
            case CONTEXT_ITEM_STREAM:
                playWithMode(PlayMode.STREAM);
                break;
            // Rewind acts only when the service holds this playlist. It seeks the service to 0 and
            // clears the saved position of the playlist's current item, which can differ from the
            // shown track, but resets the seek bar only when the shown track is the one playing.
            case CONTEXT_ITEM_REWIND:
                if (isPlaybackOfPlaylist()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            this.cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        getSeekBar().setProgress(0);
                        setCurrentTimeText("0:00");
                        return true;
                    }
                }
                return true;
            // With the cache service bound the download is requested directly; otherwise a
            // DOWNLOAD intent with the URI and AUTOPLAY false starts the service, which then
            // handles the request.
            case CONTEXT_ITEM_DOWNLOAD: {
                if (this.cacheService != null) {
                    this.cacheService.requestDownload(getCurrentFileUri(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }
            // Cancel needs the bound cache service; when it is not bound the item is consumed
            // without effect.
            case CONTEXT_ITEM_CANCEL_DOWNLOAD: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentFileUri());
                    return true;
                }
                return true;
            }
            // Download-and-play builds a PendingIntent that plays this track from the playlist,
            // and hands it to the cache service directly or through the AUTOPLAY_INTENT extra, so
            // playback can start once the download completes.
            case CONTEXT_ITEM_DOWNLOAD_AND_PLAY:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        // A new request code is taken for each PendingIntent; Android treats
                        // PendingIntents with the same request code and matching intent as one and
                        // the same.
                        int requestCode = IdGenerator.next();
                        PendingIntent playIntent = Podcast5631.buildPlayPendingIntent(this, this.playlist,
                                this.trackIndex, audioItem.title, requestCode);
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(getCurrentFileUri(), false, true, playIntent);
                        } else {
                            Intent svcIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFileUri());
                            svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", true);
                            svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY_INTENT", playIntent);
                            startService(svcIntent);
                        }
                        break;
                    }
                }
                return true;
            // Delete mirrors download: direct call when bound, otherwise a DELETE intent carrying
            // the file URI.
            case CONTEXT_ITEM_DELETE:
                if (this.cacheService != null) {
                    this.cacheService.deleteCache(getCurrentFileUri());
                    return true;
                }
                intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
                return true;
            // STOP is sent to the audio service only when it holds this playlist, so stopping from
            // here never affects another screen's playback.
            case CONTEXT_ITEM_STOP:
                if (isPlaybackOfPlaylist()) {
                    intent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Adds the item in group 0 with order 0 only when no item with that id is present yet, so
     * asking twice for one id leaves a single entry.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleId) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Inner receiver, so it reads and writes the activity's fields directly; onStart registers it
     * with LocalBroadcastManager for the five playback actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change applies to this screen only when it comes from player type 2, the
            // playlist's current index equals the shown trackIndex, and the broadcast item matches
            // the playlist's current item.
            if ("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 0);
                AudioItem current = intent.getParcelableExtra("com.mivorio.dev22397.app273762.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && current != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        current.isSameAs(playlist.getCurrentItem())) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant and NullPointerException when the STATE extra is
                    // missing.
                    setupControlsFromServiceStatus(AudioService.PlaybackState.valueOf(stateString));

                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // For any other track the controls fall back to the idle look: seek bar and
                    // time at zero, play button shown, and startBlinking leaves the time text
                    // visible.
                    resetProgress();
                    updateControlButtons(false);
                    startBlinking();
                }
                return;
            }
            // Position updates carry the file URI, so they are checked against the shown episode;
            // the position goes to the seek bar and time text and is also saved to the cache so it
            // survives leaving the screen.
            if ("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int position = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        getSeekBar().setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fileUri, position);
                    }
                }
                return;
            }
            if ("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
                return;
            }
            // The local trackIndex shadows the field, hence the qualified
            // Podcast5631_Episode.this.trackIndex. Example: the screen shows track 3 and the
            // service moves to 4 within this playlist, so showTrack(4) follows it; a change within
            // another playlist is ignored.
            if ("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast5631_Episode.this.trackIndex && isPlaybackOfPlaylist()) {
                    showTrack(trackIndex);
                }
                return;
            }
            // Playback errors carry no file URI here and are shown whenever the audio service is
            // bound.
            if ("com.mivorio.dev22397.app273762.broadcast.ERROR".equals(action) && audioService != null) {
                setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Receiver for the cache service's eight actions; apart from LOADED, each branch acts only
     * when the broadcast URI equals getCurrentFileUri().
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED matters only for the two cache files this screen selects and preloads,
            // because only then can hasCache and getStatus give new answers for the menu.
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILENAME");
                if (cacheName != null) {
                    if (cacheName.equals("audio_cache.dat") ||
                            cacheName.equals("Podcast5631_cache.dat")) {
                        updateMenuItems();
                    }
                }
                return;
            }
            // The start of a download only changes which menu items apply; the byte counts come
            // through FileDownloaderReceiver.
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (fileUri.equals(currentFileUri)) {
                        updateMenuItems();
                    }
                }
                return;
            }
            // A finished download and a file already in the cache are handled alike: the bar is
            // hidden, the menus are refreshed and the status shows DOWNLOADED.
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // Also records DOWNLOADED in the cache, together with the live position
                        // when the shown track is the one playing.
                        Podcast5631_Episode.this.setProgressAndStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
                return;
            }

            // After a delete the status line first shows the deleted message and a toast, then is
            // restored 4500 ms later.
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // The restore picks PLAYING if the service plays, PAUSED if it is paused,
                        // and otherwise the cache's status for the file; with no audio service it
                        // uses the cache status alone.
                        if (handler != null) {
                            // Restore the status text after 4.5 seconds
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // This runs 4.5 seconds later, when onStop may already have
                                    // unbound either service, so both references are checked again
                                    // here instead of relying on the earlier state.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else {
                                            if (audioService.isPaused()) {
                                                setStatusText(CacheItem.CacheStatus.PAUSED);
                                            } else {
                                                if (cacheService != null) {
                                                    setStatusText(cacheService.getStatus(getCurrentFileUri()));
                                                }
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast5631_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            // A cancellation reported by the cache service updates the status and menus but leaves
            // the download bar to FileDownloaderReceiver.
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
                return;
            }
            // A non-empty ERROR_MESSAGE is shown through the error_message format string; without
            // one the generic ERROR label is used.
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
                return;
            }
            // Unlike the other branches this one reads the URI from the FILE extra. valueOf throws
            // if STATUS is not a CacheStatus name, and a missing STATUS leaves the screen
            // unchanged.
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                CacheItem.CacheStatus status;

                String fileUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String statusValue = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATUS");
                        if (statusValue != null) {
                            status = CacheItem.CacheStatus.valueOf(statusValue);
                            Podcast5631_Episode.this.setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives byte-level progress from the downloader; onStart registers it for four
     * FileDownloader actions, and each branch below checks the URI against the shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        long currentBytes = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.TOTAL_BYTES", 0L);
                        // With a known total the text shows x of y and the bar is sized to it;
                        // with total 0 only the byte count so far is shown and the bar is left as
                        // it was.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, currentBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Byte counts are passed as long values through
                            // TimeFormatter.toProgressUnits before reaching the int-based
                            // ProgressBar.
                            setDownloadProgress(TimeFormatter.toProgressUnits(currentBytes), TimeFormatter.toProgressUnits(totalBytes));
                        } else {
                            setStatusMessage(TimeFormatter.formatByteCount(context, currentBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
                return;
            }
            if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
                return;
            }
            if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
                return;
            }
        }
    }

    /**
     * Finds the download bar on first use and hides it; does nothing if the layout has no such
     * view.
     */
    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The go-to item should show only when the service holds this playlist and plays a different
     * track than the one on screen. Example: showing track 2 while the service plays track 5 makes
     * it visible; it hides again once showTrack(5) runs.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackMenuItem == null) {
            return;
        }
        boolean visible = gotoTrackMenuItem.isVisible();
        // A null playlist counts as a different track here, while onPrepareOptionsMenu, which runs
        // after the invalidate, applies its own rule and has the final say.
        boolean should_be_visible = audioService != null && this.trackIndex != -1 &&
                isPlaybackOfPlaylist() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
        if (visible != should_be_visible) {
            gotoTrackMenuItem.setVisible(should_be_visible);
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Example: progress 40 with max 100 shows the bar; 100 with 100 hides it, so the last progress
     * update also removes the bar.
     */
    private void setDownloadProgress(int progress, int max) {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            // The maximum is set before the progress because ProgressBar clamps progress to the
            // current maximum.
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Needs a URI, the cache service and a playlist. When the shown track is the one playing it
     * stores the live position together with the status; otherwise progress stays -1 and only the
     * status is stored.
     */
    private void setProgressAndStatus(String uri, CacheItem.CacheStatus status) {
        int progress;

        if (uri != null) {
            if (this.cacheService != null) {
                if (this.playlist != null) {
                    if (isCurrentTrackActive()) {
                        progress = this.audioService.getPosition();
                    } else {
                        progress = -1;
                    }
                    if (progress != -1) {
                        this.cacheService.setProgressAndStatus(uri, progress, status);
                        return;
                    }
                    this.cacheService.setStatus(uri, status);
                }
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items and calls supportInvalidateOptionsMenu only
     * if some visibility actually changed. When the cache service or playlist is missing, all
     * three are hidden.
     */
    private void updateMenuItems() {
        boolean needsUpdate = false;

        if (this.cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();

            boolean canDownload = false;
            // Downloading applies only to a remote item not yet in the cache; a local file or
            // cached copy never shows download or cancel.
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !this.cacheService.hasCache(fileUri)) {
                canDownload = true;
            }

            // Normal download
            if (this.downloadMenuItem != null) {
                boolean visible = this.downloadMenuItem.isVisible();
                boolean canBeVisible = canDownload && canDownload(fileUri);
                if (visible != canBeVisible) {
                    this.downloadMenuItem.setVisible(canBeVisible);
                    needsUpdate = true;
                }
            }

            // Cancel download
            if (this.cancelDownloadMenuItem != null) {
                boolean visible = this.cancelDownloadMenuItem.isVisible();
                // Here cancel shows only while DOWNLOADING, whereas onPrepareOptionsMenu also
                // shows it for QUEUED.
                boolean canBeVisible = canDownload && this.cacheService != null &&
                        this.cacheService.getStatus(fileUri) == CacheItem.CacheStatus.DOWNLOADING;
                if (visible != canBeVisible) {
                    this.cancelDownloadMenuItem.setVisible(canBeVisible);
                    needsUpdate = true;
                }
            }

            // Delete download
            if (this.deleteMenuItem != null) {
                boolean visible = this.deleteMenuItem.isVisible();
                boolean canBeVisible = this.cacheService.hasCache(getCurrentFileUri());
                if (visible != canBeVisible) {
                    this.deleteMenuItem.setVisible(canBeVisible);
                    needsUpdate = true;
                }
            }
        } else {
            if (this.downloadMenuItem != null) {
                if (this.downloadMenuItem.isVisible()) {
                    this.downloadMenuItem.setVisible(false);
                    needsUpdate = true;
                }
            }
            if (this.cancelDownloadMenuItem != null) {
                if (this.cancelDownloadMenuItem.isVisible()) {
                    this.cancelDownloadMenuItem.setVisible(false);
                    needsUpdate = true;
                }
            }
            if (this.deleteMenuItem != null) {
                if (this.deleteMenuItem.isVisible()) {
                    this.deleteMenuItem.setVisible(false);
                    needsUpdate = true;
                }
            }
        }

        if (needsUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * False while the cache service is unbound. Otherwise any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download, so NONE, CANCELLED, ERROR, STREAMING and PAUSED
     * all return true.
     */
    private boolean canDownload(String fileUri) {
        boolean result = false;
        if (this.cacheService != null) {
            CacheItem.CacheStatus status = this.cacheService.getStatus(fileUri);
            result = status != CacheItem.CacheStatus.QUEUED &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING;
        }
        return result;
    }

    /**
     * getSeekBar() fills the field first, which is why the next line can use the field directly.
     */
    private void resetProgress() {
        if (getSeekBar() != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other status is shown through its own
     * getLabel text.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (this.statusTextView == null) {
            this.statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusTextView != null) {
            if (status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY) {
                this.statusTextView.setText("");
            } else {
                this.statusTextView.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (this.statusTextView == null) {
            this.statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusTextView != null) {
            this.statusTextView.setText(message);
        }
    }

    /**
     * Each run flips the current-time text between visible and invisible. It does nothing while
     * timeCurrentView is null, and that field is filled only by setCurrentTimeText.
     */
    private Runnable blinkStart = new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Field initialisers run in source order, so blinkStart is already assigned when it is passed
     * to the controller here.
     */
    private BlinkController blinkController = new BlinkController(blinkStart);

    /**
     * Starts the controller that runs blinkStart; this is called for the Paused state, so the
     * current-time text toggles while playback is paused.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops the controller and forces the time text visible, for the Playing, Stopped and
     * Preparing states; nothing happens before timeCurrentView has been found.
     */
    private void startBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Keeps references to the four items the update methods toggle later, then lets the base class
     * finish the menu with its three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        this.downloadMenuItem = menu.findItem(R.id.download);
        this.cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        this.deleteMenuItem = menu.findItem(R.id.delete);

        // Share is pinned to the action bar with its icon; when showShareItem is false it is
        // removed from the menu entirely.
        if (this.showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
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

    /**
     * The same menu is offered for the play button, pause button and button row that onCreate
     * registers. Only the header title is set until the cache service and playlist are both
     * available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The rest of this method asks the cache service for the file's status and cache state, so
        // it returns early when the service is not bound.
        if (this.cacheService == null || this.playlist == null) {
            // Wait until we're bound to the cache service
            return;
        }

        // isNotPlayable is true for a missing item, a non-remote item or an already cached file;
        // those get playback entries, while remote uncached files get download entries.
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        boolean isNotPlayable = audioItem == null || !audioItem.isRemote() || this.cacheService.hasCache(getCurrentFileUri());
        if (isNotPlayable) {
            // With no audio service isCurrentTrackActive() is false, so the condition
            // short-circuits before audioService is used and PLAY is always offered.
            if (this.audioService == null) {
                if (!isCurrentTrackActive() || !this.audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackActive() || !this.audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && this.audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfMissing(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the seek bar has moved from zero, which covers a saved
            // position as well as live playback.
            if (seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, CONTEXT_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }
            if (this.cacheService.hasCache(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, CONTEXT_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        } else {
            // Download-and-play and plain download appear together, and only when downloads are
            // enabled and the current status allows a new download.
            if (downloadEnabled && canDownload(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, CONTEXT_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, CONTEXT_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, CONTEXT_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            // Streaming is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused; with the cache service unbound showStream stays false.
            boolean showStream = false;
            CacheItem.CacheStatus status;
            if (this.cacheService != null) {
                status = this.cacheService.getStatus(getCurrentFileUri());
                showStream = (status != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING &&
                        status != CacheItem.CacheStatus.PAUSED);
            }
            if (showStream) {
                addMenuItemIfMissing(menu, CONTEXT_ITEM_STREAM, R.string.audio_context_menu_stream);
            }

            // isCurrentTrackActive() is true only with a bound audio service, so the following
            // isPlaying and isPaused calls have a service to call.
            if (isCurrentTrackActive() && this.audioService.isPlaying()) {
                addMenuItemIfMissing(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                addMenuItemIfMissing(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
            }
            if (seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, CONTEXT_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }
            if (this.cacheService != null && this.cacheService.hasCache(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, CONTEXT_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The play and pause buttons are swapped by visibility, and the whole button row takes the
     * matching listener so a tap anywhere on it toggles playback.
     */
    private void updateControlButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        // Example: updateControlButtons(true) hides play, shows pause and makes the row call
        // pausePlayback.
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the service holds this same playlist and its current index equals the shown
     * trackIndex; example: the service playing track 4 of this playlist while track 4 is shown.
     */
    private boolean isCurrentTrackActive() {
        return (this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                this.audioService.currentIndex == this.trackIndex);
    }

    /**
     * Empty or null URIs never match, and getCurrentFileUri returns "" when nothing is shown, so
     * events cannot be applied before a track is displayed.
     */
    private boolean isCurrentFile(String fileUri) {
        return (fileUri != null && fileUri.length() > 0 &&
                fileUri.equals(getCurrentFileUri()));
    }

    /**
     * Looser than isCurrentTrackActive: true when the service holds this playlist, whatever track
     * it is on.
     */
    private boolean isPlaybackOfPlaylist() {
        return (this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist()));

    }

    private boolean isQueuedOrDownloading(String fileUri) {
        boolean result = false;
        if (this.cacheService != null) {
            CacheItem.CacheStatus status = this.cacheService.getStatus(fileUri);
            result = status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING;
        }
        return result;
    }

    /**
     * Returns "" rather than null when no playlist is set or trackIndex has no item, so callers
     * can use equals and length checks without null tests.
     */
    private String getCurrentFileUri() {
        String uri = "";
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null) {
                uri = audioItem.uri;
            }
        }
        return uri;
    }

    /**
     * An index with no item is ignored and the previous track stays on screen. The field is set
     * before the views are filled because getCurrentFileUri, updateMenuItems and the status
     * helpers all read it.
     */
    private void showTrack(int trackIndex) {
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;
                String title = audioItem.title;
                String description = audioItem.description;

                // An empty pubDate leaves dateTime empty, which hides the date view further down.
                String dateTime = "";
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                    Date date = DateParser.parse(audioItem.pubDate);
                    Date now = new Date();
                    if (date != null) {
                        // Shows a relative span rounded to minutes with abbreviated units and
                        // month; a pubDate that DateParser cannot read is shown as the raw string
                        // instead.
                        dateTime = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateTime = audioItem.pubDate;
                    }
                }

                TextView textView;
                textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // The track text is 1-based: trackIndex 0 in a playlist of 12 gives the x_of_y
                    // string with 1 and 12.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (dateTime != null && dateTime.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateTime);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                if (description == null) {
                    description = getString(R.string.no_description);
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(description);
                }

                // artistText is left empty, so the else branch hides the artist heading, line and
                // text view.
                String artistText = "";

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = (View) findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if (artistText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artistText);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Shows the cache status first; the playback-state block below may then replace it
                // with PLAYING, PAUSED or a buffering message.
                refreshCacheStatus(audioItem.uri);

                // Hide the download progress unless the file is downloading, then position
                // the seek bar at the saved progress

                String fileUri = audioItem.uri;
                // The bar stays visible only while the file is DOWNLOADING; with the cache service
                // unbound the status is NONE and the bar is hidden.
                CacheItem.CacheStatus status = this.cacheService != null ?
                        this.cacheService.getStatus(fileUri) : CacheItem.CacheStatus.NONE;
                if (status != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration is in seconds while the seek bar works in milliseconds: 125 seconds
                // gives a total text from formatSeconds(125) and a maximum of 125000.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                restoreSavedProgress(audioItem.uri);

                updateGotoMenuItem();
                updateMenuItems();

                // Mirrors setupControlsFromServiceStatus so that a track opened during playback
                // looks the same as one updated by a state broadcast; a change to one mapping
                // should be made in both.
                if (this.audioService != null) {
                    updateControlButtons(this.audioService.isPlaying());
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(this.trackIndex);
                            if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasCache(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityHelper.getActivityName(this, this.podcastId)).append(")");

            }
        }
    }

    /**
     * The cache status wins unless it is NONE or the cache service is unbound. Example: a
     * DOWNLOADED file that is playing shows DOWNLOADED, while a file the cache does not track
     * shows the fallback PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String fileUri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus result = this.cacheService != null ? this.cacheService.getStatus(fileUri) :
                CacheItem.CacheStatus.NONE;
        if (result == CacheItem.CacheStatus.NONE) {
            result = fallback;
        }
        return result;
    }

    private void refreshCacheStatus(String fileUri) {
        if (this.cacheService != null) {
            setStatusText(this.cacheService.getStatus(fileUri));
        }
    }

    /**
     * Maps a playback state to the buttons, seek bar, blinking and status line; Preparing shows
     * buffering only for remote files without a cached copy.
     */
    private void setupControlsFromServiceStatus(AudioService.PlaybackState playbackState) {
        updateControlButtons(playbackState == AudioService.PlaybackState.Playing);
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                if (audioItem != null && audioItem.isRemote() && (this.cacheService == null || !this.cacheService.hasCache(audioItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Only a positive saved position moves the seek bar, so a track never played keeps whatever
     * value the bar already holds.
     */
    private void restoreSavedProgress(String fileUri) {
        if (this.cacheService != null) {
            int progress = this.cacheService.getProgress(fileUri);
            if (progress > 0) {
                if (this.getSeekBar() != null) {
                    this.seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Plays the shown track. Local and asset files play directly; remote files play from the cache
     * if present, stream in STREAM mode, or are downloaded with autoplay otherwise. Live streams
     * and other non-remote items do nothing.
     */
    private void playWithMode(PlayMode playMode) {
        if (this.playlist == null || !this.playlist.isValidIndex(this.trackIndex)) {
            return;
        }

        // The playlist is handed to the audio service and the play request flagged before any PLAY
        // intent is sent, so the service resolves TRACK_INDEX against this playlist.
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setPlayRequested(true);
        }
        AudioItem audioItem = this.playlist.getItem(this.trackIndex);
        if (audioItem == null) {
            return;
        }

        // Every PLAY intent carries the track index, player type 2 and the seek bar position,
        // which is also saved to the cache so the resume point survives.
        if (audioItem.isLocal() || audioItem.isAsset()) {
            // Local files play directly
            Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", this.trackIndex);
            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
            // The seek position is in the same millisecond units as the seek bar, so playback
            // resumes where the bar was left, including after a user seek made while another track
            // played.
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPosition);
            if (this.cacheService != null) {
                this.cacheService.setProgress(audioItem.uri, seekPosition);
            }
            setStatusText(CacheItem.CacheStatus.PLAYING);
            startAudioIntent(intent);
            return;
        }

        // Remaining playback paths need a remote file and the cache service, which decides between
        // cached play, streaming and download.
        if (audioItem.isLiveStream() || !audioItem.isRemote()) {
            return;
        }

        if (this.cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // A cached copy is played; the status reads STREAMING only if the service already streams
        // this very file, otherwise PLAYING.
        if (this.cacheService.hasCache(audioItem.uri)) {
            // Play the cached copy
            Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", this.trackIndex);
            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPosition);
            this.cacheService.setProgress(audioItem.uri, seekPosition);
            setStatusText(this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri)
                    && this.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAudioIntent(intent);
            return;
        }

        // In stream mode the remote file plays without downloading; the status reads PLAYING only
        // if the service already plays this file from the cache.
        if (playMode == PlayMode.STREAM) {
            Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", this.trackIndex);
            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPosition);
            this.cacheService.setProgress(audioItem.uri, seekPosition);
            setStatusText(this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri)
                    && this.audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
            startAudioIntent(intent);
            return;
        }

        // Download first, playback follows from the cache
        if (canDownload(audioItem.uri)) {
            // The download path runs only when canDownload allows it; a file already queued or
            // downloading is left alone. The seek position is saved first so autoplay after the
            // download resumes there.
            String fileUri = audioItem.uri;
            if (fileUri != null && fileUri.length() > 0) {
                if (StorageUtils.isStorageAvailable()) {
                    this.cacheService.setProgress(audioItem.uri, getSeekPosition());
                    // requestDownload with true asks for playback once the download completes; a
                    // false result means the request was not accepted, and the user is told so.
                    if (!this.cacheService.requestDownload(fileUri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Pause acts only when the shown track is the one playing, so pausing here never pauses
     * another episode.
     */
    private void pausePlayback() {
        if (this.audioService == null || this.playlist == null || !isCurrentTrackActive()) {
            return;
        }
        // The PAUSED status goes into the cache before the PAUSE intent is sent, so the status
        // line and menus can read it before the service reports back.
        if (this.cacheService != null) {
            this.cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
        }
        Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "Track" key is read back in onCreate when a saved state exists.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Switches to the playlist currently held by the manager, keeping the old one if the manager
     * returns null, and shows TRACK_INDEX when the new intent carries one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        setIntent(intent);

        Playlist newPlaylist = Podcast5631_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
            this.playlist = newPlaylist;
        }

        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            showTrack(trackIndex);
        }
    }

    /**
     * Recomputes every toggled item each time the menu is prepared, so it overrides whatever
     * updateMenuItems or updateGotoMenuItem set before.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoTrackMenuItem != null) {
            boolean visible = false;
            if (this.playlist != null && audioService != null) {
                boolean playlistInstalled = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentTrackIndex = this.playlist.getCurrentIndex();
                // Example: this playlist is installed and its current index is 4 while track 2 is
                // shown, so go-to is visible; an index of -1 or 2 hides it.
                visible = playlistInstalled && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex;
            }
            this.gotoTrackMenuItem.setVisible(visible);
        }

        // Download items need downloads enabled, a bound cache service and a playlist; otherwise
        // all three are hidden.
        if (downloadEnabled && this.cacheService != null && this.playlist != null) {
            String fileUri = getCurrentFileUri();

            boolean canDownload = false;
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !this.cacheService.hasCache(fileUri)) {
                canDownload = true;
            }

            if (this.downloadMenuItem != null) {
                this.downloadMenuItem.setVisible(canDownload && canDownload(fileUri));
            }
            if (this.cancelDownloadMenuItem != null) {
                // Cancel appears for QUEUED as well as DOWNLOADING here, so a queued download can
                // be cancelled from the options menu.
                this.cancelDownloadMenuItem.setVisible(canDownload && isQueuedOrDownloading(fileUri));
            }
            if (this.deleteMenuItem != null) {
                this.deleteMenuItem.setVisible(this.cacheService.hasCache(getCurrentFileUri()));
            }
        } else {
            if (this.downloadMenuItem != null) {
                this.downloadMenuItem.setVisible(false);
            }

            if (this.cancelDownloadMenuItem != null) {
                this.cancelDownloadMenuItem.setVisible(false);
            }

            if (this.deleteMenuItem != null) {
                this.deleteMenuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps to the playlist's current track; a missing playlist and a current index of -1
            // each get their own toast.
            case R.id.goto_current_track:
                int currentTrackIndex = -1;
                if (this.playlist != null) {
                    currentTrackIndex = this.playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // The share text is built as title, then an optional parenthesis with artist, album
            // and a formatted date, then the episode URI. Without a playlist the activity title is
            // shared; with a playlist but no item the text is empty.
            case R.id.share:
                String linkUri = getTitle().toString();
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        linkUri = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.pubDate;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (pubDate != null && pubDate.length() > 0);

                        // Example: title "Episode", artist "Host", no album and a parsable date
                        // gives "Episode (Host, <date>) <uri>"; without artist, album or date the
                        // parenthesis is left out.
                        if (hasArtist || hasAlbum || hasDate) {
                            linkUri += " (";
                            if (hasArtist) {
                                linkUri += artist;
                                if (hasAlbum) {
                                    linkUri += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        linkUri += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                linkUri += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        linkUri += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    linkUri += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            linkUri += ")";
                        }
                        // The URI is separated from the title part by one space and is always the
                        // last part of the shared text.
                        linkUri += " ";
                        linkUri += audioItem.uri;
                    } else {
                        linkUri = "";
                    }
                }

                // Uses a plain-text ACTION_SEND intent so the system chooser offers any app that
                // accepts shared text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, linkUri));
                startActivity(intent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Same rewind logic as the context menu: seek the service to 0, clear the saved
            // position of the playlist's current item, and reset the bar only for the active
            // track.
            case R.id.rewind:
                if (isPlaybackOfPlaylist()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            this.cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Stop is sent only when the service holds this playlist.
            case R.id.stop:
                if (isPlaybackOfPlaylist()) {
                    intent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.download: {
                if (this.cacheService != null) {
                    this.cacheService.requestDownload(getCurrentFileUri(), false);
                    return true;
                }
                Intent svcIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFileUri());
                svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
                startService(svcIntent);
                return true;
            }
            // Cancel from the options menu does nothing when the cache service is not bound.
            case R.id.cancel_download: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            case R.id.delete: {
                if (this.cacheService != null) {
                    this.cacheService.deleteCache(getCurrentFileUri());
                    return true;
                }
                Intent svcIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                svcIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFileUri());
                startService(svcIntent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * startService runs first so the service keeps running after this screen unbinds; a bind
     * follows only if none exists yet, and its onServiceConnected then calls updateSeekBar,
     * otherwise updateSeekBar runs right away.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);
        // serviceBinding is set here too, so onStart will not start a second bind while this one
        // is pending.
        if (!this.serviceBound) {
            this.serviceBinding = true;
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Order matters: the playlist and track come first so the service callbacks find a track to
     * match; play mode, bindings and receivers follow, and updateSeekBar runs last with whatever
     * services are already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // An existing playlist is kept across stop and start; only a null one is fetched from the
        // manager.
        if (this.playlist == null) {
            this.playlist = Podcast5631_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            int trackIndex;
            // trackIndex is not reset in onStop, so after a restart the same track is shown; a
            // first start uses the intent's TRACK_INDEX instead.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Re-read on every start so a preference change made on another screen applies on return.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding is skipped while bound or while a bind is pending; onStop clears both flags so
        // the next start binds again.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound with BIND_IMPORTANT; if it is still bound
        // from before, the two cache files are selected and preloaded again instead.
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.selectCache("audio_cache.dat");
            this.cacheService.preloadCache("Podcast5631_cache.dat");

        }

        // broadcastManager is set in onCreate, which always runs before onStart, so registering
        // here has a manager to use.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Filters include CATEGORY_DEFAULT, so only broadcasts whose categories match the filter
        // reach these receivers.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // With a bound service this syncs the seek bar at once; otherwise the service connection
        // calls it again.
        updateSeekBar();
    }

    /**
     * Looks up the seek bar again and does nothing until the audio service is bound. With the
     * shown track active and prepared it shows the live position and duration; otherwise it shows
     * the position saved in the cache.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && audioService != null) {
            boolean thisPlaylistActive = (this.playlist != null &&
                    this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                    this.audioService.currentIndex == this.trackIndex);
            // Example: this track is active and prepared with duration 300000 and position 45000,
            // so the maximum becomes 300000, the bar moves to 45000 and both times are formatted.
            if (this.audioService.isPrepared() && thisPlaylistActive) {
                // Here the maximum comes from the service's duration, replacing the duration *
                // 1000 value that showTrack set from the item.
                this.seekBar.setMax(this.audioService.getDuration());
                String timeValue;
                int seekPosition = this.audioService.getPosition();
                if (seekPosition > 0) {
                    this.seekBar.setProgress(seekPosition);
                    timeValue = TimeFormatter.formatTime(seekPosition);
                } else {
                    this.seekBar.setProgress(0);
                    timeValue = "0:00";
                }
                setCurrentTimeText(timeValue);
                int totalTime = this.audioService.getDuration();
                if (totalTime > 0) {
                    timeValue = TimeFormatter.formatTime(totalTime);
                } else {
                    timeValue = "0:00";
                }
                setTotalTimeText(timeValue);
                if (this.audioService.isPlaying()) {
                    // Keep the seek bar updated while playing
                    this.seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Show the position saved in the cache, if any
                AudioItem track = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
                // Without a saved position or the cache service the bar goes to zero, so an
                // inactive track never shows another track's live position.
                if (this.cacheService != null && track != null) {
                    int savedPosition = this.cacheService.getProgress(track.uri);
                    String timeValue;
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        timeValue = TimeFormatter.formatTime(savedPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeValue = "0:00";
                    }
                    setCurrentTimeText(timeValue);
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // A new listener is attached on every call, replacing the previous one, so only one
            // listener handles user drags.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count. The service seeks only when this track is
                    // active, but the time text and saved cache position always update, so a later
                    // play starts from the chosen point.
                    if (fromUser && audioService != null) {
                        boolean thisPlaylistActive = (playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                audioService.currentIndex == trackIndex);
                        if (thisPlaylistActive) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }
            });

            // The buttons show pause only when the service is playing this exact track.
            boolean playing = audioService.isPlaying() && thisPlaylistActive;
            updateControlButtons(playing);
        }
    }

    /**
     * The cache save runs before unbinding because it needs the current cacheService reference,
     * which is set to null just below.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AudioCacheService.requestCacheSave(this, this.cacheService);
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
            this.audioService = null;
        }

        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached view references are dropped so the next start finds them again in the current
        // layout.
        this.statusTextView = null;
        this.seekBar = null;
    }

    /**
     * Plays in the mode read from preferences in onStart.
     */
    private ImageView.OnClickListener playClickListener = new ImageView.OnClickListener() {

        @Override
        public void onClick(View v) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    };

    private ImageView.OnClickListener pauseClickListener = new ImageView.OnClickListener() {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the local broadcast manager and toolbar, inflates the control row, wires the buttons
     * and context menus, restores the saved track, loads ads, and binds the volume keys to the
     * music stream.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast5631_activity_title);

        // The control row is inflated into the music_controls stub; if inflation returns nothing
        // the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != viewStub) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the stub does not rename the inflated view, which keeps the id from
            // episode_controls.
            viewStub.setInflatedId(View.NO_ID);
            View vw = viewStub.inflate();
            if (null == vw) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the button row are registered for the context menu, so a long press on
        // any of them opens onCreateContextMenu.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(playClickListener);
            registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }

        // Looked up only while still -1, so a value already set is kept.
        if (podcastId == -1) {
            podcastId = ActivityHelper.getActivityId(this, "com.mivorio.dev22397.app273762.Podcast5631");
        }

        // showTrack runs here only when a playlist is already set; otherwise onStart shows the
        // restored trackIndex once it has fetched the playlist.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Reached only with a playlist and no restored track; the intent's TRACK_INDEX is shown,
        // and an index of -1 leaves the screen empty because showTrack finds no item.
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast5631_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // even when nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.applyControlColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * n == -1 means take the text colour of the theme's toolbar_theme; if that attribute resolves
     * to 0, the previous controlColor is kept. The colour tints the play and pause icons with
     * SRC_IN and colours five text views.
     */
    private void applyControlColor(int n) {
        if (n == -1) {
            int tt = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the attribute is not set in the theme, so no attributes are
            // read.
            if (tt != 0) {
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, tt));
                n = this.controlColor;
            }
        } else {
            this.controlColor = n;
        }
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView) this.findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView) this.findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView) this.findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
    }

    /**
     * A colour of -1 leaves the header and control backgrounds untouched; n is passed on
     * unchanged, so -1 there falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int n) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout music_header = (LinearLayout) findViewById(R.id.episode_header);
            if (music_header != null) {
                music_header.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyControlColor(n);
    }


    /**
     * Connection for AudioService. If the binder yields no service, nothing changes and
     * serviceBound stays false. Otherwise it syncs the seek bar and reconciles the screen's
     * playlist with the one the service holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder keeps a reference to the service and get() reads it; a null result leaves
            // every field as it was.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            updateSeekBar();

            // With a playlist on screen there are three cases: the service has none or an empty
            // one, so it takes this one; it has the same playlist, so this screen adopts the
            // service's copy; or it has a different one, which is replaced only when idle.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // isSameAs decides whether two Playlist objects describe the same list, so the
                    // screen can adopt the service's instance without changing tracks.
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Switch to latest refresh of the same playlist
                        playlist = currentPlaylist;
                    } else {
                        // A different playlist is loaded; take it over unless it is in use
                        if (!(currentPlaylist.state == AudioService.PlaybackState.Preparing ||
                                currentPlaylist.state == AudioService.PlaybackState.Playing ||
                                currentPlaylist.state == AudioService.PlaybackState.Paused)) {
                            // A different playlist that is Preparing, Playing or Paused stays in
                            // the service, so opening this screen does not interrupt other
                            // playback.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                supportInvalidateOptionsMenu();
                // If the service is paused on the shown track, stopBlinking starts the toggle on
                // the time text to match the Paused state.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // With no playlist on screen, the service's playlist is adopted only if it is
                // non-empty, belongs to player type 2, and its owner matches this class; the
                // screen then shows the service's current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String contextClassName = getClass().getName();
                    // The owner matches either by exact class name or when this class name
                    // contains ownerName.
                    if (contextClassName.equals(currentPlaylist.ownerClassName) || contextClassName.contains(currentPlaylist.ownerName)) {
                        playlist = currentPlaylist;
                        // Force a refresh of the information
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the service process goes away unexpectedly; serviceBinding is left set, so
        // onStart does not bind again until onStop has cleared it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Polls the service once a second while it plays; the chain ends when playback stops or
     * pauses, the service is unbound, or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                // While paused the position is still copied once, but no new poll is scheduled.
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // Only follow the service position when it plays this episode
                    boolean owns_service = playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            audioService.currentIndex == trackIndex;
                    // Example: position 61000 moves the bar to 61000 and formats the time; a
                    // position of 0 or less shows "0:00".
                    if (owns_service) {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Poll again while playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Connection for AudioCacheService. It selects and preloads the two cache files, refreshes the
     * shown track's status and menus, and restores the saved position only when the audio service
     * is not playing this track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            if (cacheService != null) {
                // Selecting and preloading the caches leads to LOADED broadcasts that update the
                // menus once the data is in memory.
                cacheService.selectCache("audio_cache.dat");
                cacheService.preloadCache("Podcast5631_cache.dat");

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        refreshCacheStatus(track.uri);

                        // updateDescribed marks the case where the service plays this track; the
                        // live position from updateSeekBar is then kept instead of the saved one.
                        boolean updateDescribed = false;
                        if (audioService != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    audioService.currentIndex == trackIndex) {
                                updateDescribed = true;
                            }
                        }
                        if (!updateDescribed) {
                            restoreSavedProgress(track.uri);
                        }
                    }

                    // Runs for any playlist, even when the shown index has no item, so the menus
                    // reflect the newly bound cache service.
                    updateMenuItems();
                }
            }
        }

        // Clearing the reference makes every cache-dependent path fall back to its unbound
        // behaviour, such as start-service intents for download and delete.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

}
