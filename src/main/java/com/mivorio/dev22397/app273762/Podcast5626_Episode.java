/*
 * Shows one episode of the current podcast playlist with play/pause buttons, a seek bar, status
 * text and options to download, cancel a download or delete a cached copy. In onStart it binds to
 * the audio playback service and the audio cache service and registers three local broadcast
 * receivers, and onStop undoes all of this. Both service references stay null until their
 * connection callbacks run, so nearly every method checks them first. The shared state is
 * trackIndex into playlist: showTrack sets it, getCurrentUri turns it into the cache key, and each
 * incoming broadcast is matched against that URI or the service's current index before the screen
 * changes. Playback starts in startPlayback, which plays a local or cached file, streams, or
 * requests a download, and sends each command to the service as an intent.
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

import com.mivorio.dev22397.app273762.AudioService.PlaybackState;
import com.mivorio.dev22397.app273762.CacheItem.CacheStatus;

import java.util.Date;

//
// Screen for playing a podcast episode with playback and download controls.
//
public class Podcast5626_Episode extends MivorioActivity {
    /**
     * Context menu ids. Only addMenuItem adds them and only onContextItemSelected handles them, so
     * each value must stay distinct from the others in that menu and from any item the base class
     * puts in it.
     */
    private static final int DOWNLOAD_AND_PLAY_ID = 11; // "Download and Play"
    private static final int DOWNLOAD_ID = 12;          // "Download"
    private static final int CANCEL_DOWNLOAD_ID = 13;   // "Cancel Download"
    private static final int STREAM_ID = 14;            // "Stream"
    private static final int PLAY_AGAIN_ID = 15;        // "Play"
    private static final int PAUSE_ID = 16;             // "Pause"
    private static final int STOP_ID = 17;              // "Stop"
    private static final int REWIND_ID = 18;            // "Rewind"
    private static final int DELETE_ID = 19;            // "Delete"

    // Player type passed to the audio service for podcast episodes
    private static final int PODCAST_PLAYER_TYPE = 2;

    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Each time the cache service is bound, and on each restart while it is still bound, it is
     * told to select this file; a LOADED broadcast naming this file refreshes the download menu.
     */
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Preloaded after the default cache is selected; a LOADED broadcast naming either of these two
     * files refreshes the download menu, and any other filename is ignored.
     */
    private static final String PREFERRED_CACHE_FILENAME = "Podcast5626_cache.dat";

    /**
     * Static, so every instance shares it. This class only reads it: when false,
     * onPrepareOptionsMenu hides download, cancel and delete, and the context menu leaves out both
     * download entries.
     */
    private static boolean downloadsEnabled = true;

    /**
     * -1 means the id has not been looked up yet; onCreate resolves it once through ActivityHelper
     * and keeps it for the lifetime of the instance.
     */
    int activityId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The "Binding" flags are set when bindService is called and the "Bound" flags once the
     * connection callback has stored the service; onStart calls bindService only when both of a
     * pair are false, so a bind still in flight is not repeated.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private boolean cacheBinding;
    private boolean cacheBound;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and sets the field back to
     * null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Flipped by the blink runnable on each tick, so the elapsed-time text alternates between
     * visible and invisible.
     */
    private boolean blinkOn;
    /**
     * Background color from the toolbar swatch; onToolbarSwatchReady paints the controls area and
     * the episode header with it.
     */
    private int toolbarColor;
    /**
     * Index into playlist of the episode on screen; -1 until showTrack accepts an index for which
     * the playlist returns an item. It is saved as "Track" in onSaveInstanceState and read back in
     * onCreate.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes
     * that item from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the context menu's Play entry; onStart replaces it with the
     * preference default on each start.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The area holding both buttons; updateControls points its click listener at pause or play to
     * match whichever button is shown.
     */
    private View buttonsView;
    /**
     * Looked up lazily by getPositionText; the blink runnable does nothing until this has been
     * set.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared in onStop and looked up again on the next showStatus or showStatusMessage call.
     */
    private TextView statusText;
    /**
     * Cleared in onStop; seekUpdater returns early when it is null, so a pending position update
     * stops rescheduling itself after the screen stops.
     */
    private SeekBar seekBar;
    /**
     * The four menu items are cached by onCreateOptionsMenu and stay null until the menu exists,
     * so every method that toggles them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Download progress bar, looked up lazily by the downloader receiver and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;
    /**
     * Set by serviceConnection and cleared in onStop and on disconnect; anything that calls into
     * the service must check it or go through isPlaylistLoaded or isCurrentTrack, which both check
     * it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Playlist shown on screen. When the service already holds the same list, the connection
     * callback swaps in the service's own instance, so getCurrentIndex here reflects what the
     * service is playing.
     */
    private Playlist playlist;

    // Default tint color for the playback controls
    private int tintColor = 0xDFFFFFFF;

    // Playback control layout

    private final Handler handler = new Handler();
    /**
     * Created in onCreate around a runnable that toggles the elapsed-time view; startBlink and
     * stopBlink only start and stop it.
     */
    private BlinkController blinkController;

    /**
     * Single instances, so updateControls can swap the button area's listener between the two
     * without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    //
    // Listener for handling the click of the play button in the playback control.
    //
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Uses the stored playMode, so a tap follows the default read from preferences in
            // onStart; only the context menu's Stream entry forces streaming.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    //
    // Listener for pausing playback from the play back control
    //
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // pausePlayback sends PAUSE only when the service is on this track, so a tap while
            // another episode plays changes nothing.
            pausePlayback();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates audio_episode_main. Views looked up later by id may be absent from it; every
        // lookup result is checked for null before use.
        setContentView(R.layout.audio_episode_main);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three receivers go through this local manager, so they only see broadcasts sent with
        // LocalBroadcastManager inside this process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast5626_activity_title);

        // The runnable checks currentTimeView, which starts null and is filled by getPositionText,
        // so blinking has no effect until the elapsed-time view has been looked up once.
        blinkController = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

        // The music_controls stub is replaced by the episode_controls layout when the stub is
        // present.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID (-1) leaves the inflated root with the id set in its own layout instead
            // of overriding it.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            // A null result hides the stub rather than leaving an empty placeholder.
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached; updateControls repeats the same lazy
        // lookup, so either method may run first.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the button area opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // Only resolved while still -1, so a value already present on this instance is kept.
        if (activityId == -1) {
            // Look up the id of this activity
            activityId = ActivityHelper.getActivityId(this, "com.mivorio.dev22397.app273762.Podcast5626");
        }

        // On recreation the saved index is restored. playlist is still null on a new instance at
        // this point, so it is onStart that actually displays the restored track.
        if (savedInstanceState != null) {
            // Get the saved track index.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // If we have a playlist but no track index, take the track index
        // from the intent that launched this activity.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast5626_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        findViewById(R.id.contentAdLayout);

        // onDelayedAdLoad repeats this same ad load later.
        AdManager.loadAds();

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only trackIndex is saved; the playlist is picked up again in onStart from the playlist
        // manager or later from the service.
        super.onSaveInstanceState(outState);

        // Save the state we want to restore if our activity is terminated to save resources
        // and later re-started.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate options menu items
        MenuInflater menuInflater = getMenuInflater();
        // The items found here are cached so onPrepareOptionsMenu, updateGotoVisibility and
        // updateDownloadMenu can toggle them without searching the menu.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save references to menu items
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is always shown as an action with the share icon; with
        // sharing off it is removed so the share case in onOptionsItemSelected cannot be reached
        // from this menu.
        if (shareEnabled) {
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

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is shown only when the service holds this same playlist and its
        // current index is set and differs from the screen's. Example: service on index 3, screen
        // on 1, so the item shows; screen on 3, or current index -1, so it hides.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    // Only show "Go to current track" if it's different from
                    // the one on screen.
                    boolean showGotoCurrent = true;
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex == -1 || currentTrackIndex == trackIndex) {
                        showGotoCurrent = false;
                    }
                    gotoTrackItem.setVisible(showGotoCurrent);
                } else {
                    gotoTrackItem.setVisible(false);
                }
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The download items are computed only when downloads are enabled, the cache service is
        // bound and a playlist exists; otherwise all three are hidden.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            boolean showDownload = false;
            boolean showCancelDownload = false;
            boolean showDelete = false;
            // getCurrentUri returns an empty string when there is no item at trackIndex; such an
            // item also leaves cacheable false below.
            String currentFile = getCurrentUri();
            boolean cacheable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Cacheable means remote and not yet in the cache. For such an item, Download
                // shows when canDownload allows a new download, and Cancel shows while the file is
                // queued or downloading.
                cacheable = item.isRemote() && !cacheService.hasCache(currentFile);
            }
            if (cacheable) {
                showDownload = canDownload(currentFile);
                showCancelDownload = isQueuedOrDownloading(currentFile);
            }
            // Delete depends only on whether the cache holds the file, so it can show for a local
            // item as well.
            showDelete = cacheService.hasCache(getCurrentUri());

            if (downloadItem != null) {
                downloadItem.setVisible(showDownload);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showCancelDownload);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(showDelete);
            }
        } else {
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
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means the swatch supplied no background; the controls and header then keep their
        // current color, but the text tint is still applied below.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeaderLayout =
                (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }

        // A textColor of -1 makes applyToolbarColor fall back to the toolbar theme's text color.
        applyToolbarColor(textColor);
    }

    /**
     * Sets tintColor and applies it to both button icons and five text views, looking each up on
     * every call and skipping any that are missing. A textColor other than -1 is used as is.
     */
    private void applyToolbarColor(int textColor) {
        // With -1, the color is read from the toolbar_theme attribute's theme; when that attribute
        // resolves to 0, tintColor keeps its previous value, which starts at the field's default.
        if (textColor == -1) {
            // Take the color from the toolbar theme, if one is set
            int schemeThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (schemeThemeId != 0) {
                textColor = ThemeUtils.getTextColor(
                    ThemeUtils.obtainAttributes(this, schemeThemeId));
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its colors with the tint.
            playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tintColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        // The options menu and the context menu share the rewind, stop and delete logic; the same
        // rules are repeated in onContextItemSelected.
        switch (item.getItemId()) {
            // Cancel has no intent fallback, so without a bound cache service this item does
            // nothing.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            // Without a bound cache service, the same request is sent as a DELETE intent with the
            // URI extra, starting AudioCacheService to handle it.
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                }
                else { // Fall back to slower method if we can't connect to the service
                    intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            // The false argument matches the AUTOPLAY false extra in the fallback intent, so
            // either path downloads without starting playback.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.requestDownload(getCurrentUri(), false);
                }
                else { // Fall back to slower method
                    intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Jumps to the playlist's current index. After the connection callback adopts the
            // service's instance, that index is the track the service is on. A toast explains when
            // there is no current track or no playlist.
            case R.id.goto_current_track:
                int message;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    }
                    else {
                        message = R.string.no_current_track;
                    }
                }
                else {
                    message = R.string.error_no_playlist;
                }

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;

            // isPlaylistLoaded guarantees audioService is non-null before seekTo. The service goes
            // to 0, and the saved progress of the playlist's current item, which is the one the
            // service is on and not necessarily the one on screen, is reset to 0.
            case R.id.rewind:
                if (isPlaylistLoaded()) {
                    // Seek to the beginning
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // Only update the screen if this is the current track. Don't change
                    // the seek bar position if another track is playing.
                    if (getSeekBar() != null && isCurrentTrack()) {
                        getSeekBar().setProgress(0);
                        setPositionText("0:00");
                    }
                }
                return true;

            // Stop is sent as a STOP intent to AudioService, and only while the service holds this
            // playlist.
            case R.id.stop:
                if (isPlaylistLoaded()) {
                    intent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // onStart rereads the default play mode, so a changed preference takes effect when
            // this screen starts again.
            case R.id.preferences:
                intent = new Intent(Podcast5626_Episode.this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // The shared text is the title, then any of artist, album and date in parentheses
            // joined by ", ", then the episode URI. Example: title "Ep 5", artist "Ann", no album,
            // no date gives "Ep 5 (Ann) <uri>". With a playlist but no item at trackIndex the text
            // stays empty.
            case R.id.share:
                String textToSend = "";
                String activityTitle = getTitle().toString();
                AudioItem item2 = null;

                // Without a playlist the screen title is shared instead of episode details.
                if (playlist != null) {
                    item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        String albumTitle = item2.title;
                        String artist = item2.artist;
                        String album = item2.album;
                        String dateStr = item2.pubDate;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateStr != null && dateStr.length() > 0;

                        // The parentheses are added only if at least one of artist, album or date
                        // is non-empty.
                        if (hasArtist || hasAlbum || hasDate) {
                            albumTitle += " (";
                            if (hasArtist) {
                                albumTitle += artist;

                                if (hasAlbum) {
                                    albumTitle += ", " + album;
                                }

                                if (hasDate) {
                                    // DateParser.parse can return null; then the date part is left
                                    // out but the other parts stay.
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        // FORMAT_ABBREV_ALL with FORMAT_SHOW_DATE formats an
                                        // abbreviated date without a time of day.
                                        albumTitle += ", " +
                                            DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }

                            } else if (hasAlbum) {
                                albumTitle += album;

                                if (hasDate) {
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        albumTitle += ", " +
                                            DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                // With neither artist nor album, the date follows the opening
                                // parenthesis directly, without a leading ", ".
                                Date date = DateParser.parse(dateStr);
                                if (date != null) {
                                    albumTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            albumTitle += ")";
                        }

                        // The URI is always appended when an item exists, after one space.
                        textToSend = albumTitle + " " + item2.uri;
                    }
                }
                else {
                    textToSend = activityTitle;
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text;
                // the listening_to string wraps the composed text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, textToSend));
                startActivity(sendIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is rebuilt on each long-press, so every entry reflects the current cache and
        // playback state.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Beyond the header, nothing is added unless both the cache service and a playlist are
        // present.
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            // First branch: a remote episode that is not cached yet, offering download, cancel,
            // stream, pause and stop as they apply.
            if (item != null && item.isRemote() && !cacheService.hasCache(getCurrentUri())) {
                // Download entries appear only when downloads are enabled and canDownload allows a
                // new download for this URI.
                if (downloadsEnabled) {
                    if (canDownload(getCurrentUri())) {
                        addMenuItem(menu, DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, DOWNLOAD_ID, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered while the download is queued or running, even when downloads
                // are disabled.
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered when the cache status is none of streaming, downloading,
                // downloaded, playing or paused; for example NONE or QUEUED still offer it.
                boolean streamable = false;

                String uri = getCurrentUri();
                if (cacheService != null) {
                    CacheStatus status = cacheService.getStatus(uri);
                    // getStatus is called with the URI fetched once above; cacheService was
                    // already checked non-null at the start of this block.
                    streamable = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
                        status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING &&
                        status != CacheStatus.PAUSED;
                }

                if (streamable) {
                    addMenuItem(menu, STREAM_ID, R.string.audio_context_menu_stream);
                }

                // isCurrentTrack returns false when audioService is null, so the isPlaying call is
                // reached only while bound.
                if (isCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
                }

                // Stop is offered for this track while playing or paused, not when stopped.
                if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // Not bound to the audio service
                if (!isCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, PLAY_AGAIN_ID, R.string.audio_context_menu_play);
                }
            } else {
                // For a local or cached episode with the service bound: Play unless this track is
                // playing, Pause while playing, Stop while playing or paused.
                if (!isCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, PLAY_AGAIN_ID, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered in every branch whenever the seek bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, REWIND_ID, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever the cache holds this episode's file.
            if (cacheService.hasCache(getCurrentUri())) {
                addMenuItem(menu, DELETE_ID, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * False when the cache service is unbound. Otherwise any status other than QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING allows a new download; for example NONE, CANCELLED,
     * ERROR, PAUSED and STREAMING all return true.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheStatus status = cacheService.getStatus(uri);
        return (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING &&
            status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
    }

    /**
     * False when unbound; true only for QUEUED or DOWNLOADING. onPrepareOptionsMenu and the
     * context menu use this to decide whether to offer Cancel.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheStatus status = cacheService.getStatus(uri);
        return (status == CacheStatus.QUEUED ||
            status == CacheStatus.DOWNLOADING);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        AudioItem audioItem;
        // Cases that return true skip the analytics call at the end; only an accepted
        // download-and-play, Stream and Play break out of the switch and reach it.
        switch (item.getItemId()) {
            // Needs a playlist item at trackIndex; without one the case returns at once and
            // nothing is requested.
            case DOWNLOAD_AND_PLAY_ID:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request id is taken for each request and passed with the playlist,
                        // index and title to build the PendingIntent that the cache service
                        // receives with autoplay set.
                        int requestId = IdGenerator.next();
                        PendingIntent playIntent = Podcast5626.createPlayIntent(
                            this,
                            playlist,
                            trackIndex,
                            audioItem.title,
                            requestId);
                        if (cacheService != null) {
                            // The fallback intent below carries AUTOPLAY true and the same
                            // PendingIntent as AUTOPLAY_INTENT, so both paths ask for playback
                            // with the same intent.
                            cacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        } else {
                            // Fall back to the slower method
                            intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                    } else {
                        // No item was available
                        return true;
                    }
                } else {
                    return true;
                }
                // Falls through to the analytics call after the switch.
                break;

            // Same as the options menu's Download: no autoplay, with an intent fallback when the
            // cache service is unbound.
            case DOWNLOAD_ID:
                if (cacheService != null) {
                    cacheService.requestDownload(getCurrentUri(), false);
                } else {
                    // Fall back to the slower method if we can't contact the service
                    intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancel needs the bound cache service; there is no intent fallback.
            case CANCEL_DOWNLOAD_ID:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            // Forces streaming regardless of the preferred play mode.
            case STREAM_ID:
                startPlayback(PlayMode.STREAM);
                break;

            // Uses the preferred play mode, as the play button does.
            case PLAY_AGAIN_ID:
                startPlayback(playMode);
                break;

            // pausePlayback repeats the same track check internally.
            case PAUSE_ID:
                if (isCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case STOP_ID:
                if (isPlaylistLoaded()) {
                    intent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Same as the options menu's Rewind: the service seeks to 0, the saved progress of its
            // current item is reset, and the screen changes only when that item is the one on
            // screen.
            case REWIND_ID:
                if (isPlaylistLoaded()) {
                    // Seek to the beginning
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    // Only update the screen if this is the current track. Don't change
                    // the seek bar position if another track is playing.
                    if (getSeekBar() != null && isCurrentTrack()) {
                        getSeekBar().setProgress(0);
                        setPositionText("0:00");
                    }
                }
                return true;


            // Same as the options menu's Delete, including the DELETE intent fallback.
            case DELETE_ID:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                }
                else { // Fall back to slower method
                    intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // The returned title is not used here.
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onBackPressed() {
        // The activity finishes before the default back handling runs.
        finish();

        super.onBackPressed();
    }


    @Override
    protected void onNewIntent(Intent newIntent) {
        // Set new intent first
        if (newIntent != null) {
            // Stores the new intent so later getIntent calls, such as the one in onStart, read its
            // TRACK_INDEX.
            setIntent(newIntent);

            // Update the playlist if a new one is available.
            Playlist newPlaylist = Podcast5626_PlaylistManager.getCurrentPlaylist();
            // The playlist is replaced only when the manager currently has one; otherwise the
            // screen keeps its list.
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // An intent without TRACK_INDEX yields -1 and leaves the current track on screen.
            int newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);

            // Show the track if we have one.
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);

        AdManager.loadAds();
    }

    @Override
    protected void onStart() {
        // Each start rereads the playlist and preference and rebinds both services; onStop
        // releases everything done here.
        super.onStart();

        // Get the playlist for this activity.
        if (playlist == null) {
            // The playlist is taken from the manager only when none is held, so one already
            // adopted from the service or set by onNewIntent survives a stop and start.
            playlist = Podcast5626_PlaylistManager.getCurrentPlaylist();
        }

        // Without a playlist no track is shown here; the audio connection callback may still adopt
        // the service's playlist.
        if (playlist != null) {
            int playingTrackIndex = -1;

            // If we have an existing track index, use that index.
            if (trackIndex != -1) {
                // An existing trackIndex, from saved state or an earlier showTrack, takes priority
                // over the intent's TRACK_INDEX.
                playingTrackIndex = trackIndex;
                showTrack(trackIndex);
            } else {
                // No existing track index, let's get it from the intent
                // that started the activity.
                Intent intent = getIntent();
                // The launching intent's TRACK_INDEX is shown only when present; -1 leaves the
                // screen without a track.
                if (intent != null) {
                    playingTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (playingTrackIndex != -1) {
                        showTrack(playingTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in the preferences screen applies when this screen
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the service so we can display current info.
        if (!serviceBound && !serviceBinding) {
            // The intent carries START and the podcast player type; BIND_AUTO_CREATE creates the
            // service if it is not running.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            // Marked as binding before the call, so a second onStart before the callback does not
            // bind again.
            cacheBinding = true;

            // Start the service, then bind to it.
            Intent startIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so by standard service rules it keeps
            // running after onStop unbinds.
            startService(startIntent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client.
            bindService(startIntent, cacheConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Pick up changes from other activities
            cacheService.selectCache(DEFAULT_CACHE_FILENAME);
            // Already bound: the cache files are selected and preloaded again to pick up changes
            // made by other activities.
            cacheService.preloadCache(PREFERRED_CACHE_FILENAME);
        }

        // Each receiver is created and registered only when its field is null, so there is at most
        // one registration of each between onStart and onStop.
        AudioServiceReceiver receiver = audioServiceReceiver;
        if (receiver == null) {
            // Playback service broadcasts: state, now-playing text, position, track change and
            // error; AudioServiceReceiver handles them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new BroadcastReceiver.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Register the BroadcastReceiver with the intent
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        FileDownloaderReceiver downloadReceiver = fileDownloaderReceiver;
        if (downloadReceiver == null) {
            // Byte-level download progress, completion, cancellation and errors from the file
            // downloader.
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new BroadcastReceiver.
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                // Register the BroadcastReceiver with the intent
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null) {
            // Cache service events: download done, status change, already cached, deleted,
            // cancelled, error, cache loaded and downloading.
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new BroadcastReceiver.
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                // Register the BroadcastReceiver with the intent
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // On a first start the audio service is usually not connected yet, so this only looks up
        // the seek bar; the connection callback calls it again once bound.
        updateSeekBar();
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
    protected void onStop() {
        // Before unbinding, the cache service is asked to save its cache.
        super.onStop();

        // Ask the cache service to save the cache.
        AudioCacheService.requestCacheSave(this, cacheService);

        // Unbind from the audio service
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again; audioService is cleared so
            // every null check treats the service as unavailable.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        // Unbind from the cache service
        if (cacheBound) {
            // The cache service stays started after unbinding; only this screen's reference and
            // flags are cleared.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Unregister the audio service receiver.
        AudioServiceReceiver receiver = audioServiceReceiver;
        if (receiver != null) {
            // Unregistering and clearing the field lets onStart register a fresh receiver next
            // time.
            localBroadcastManager.unregisterReceiver(receiver);
            audioServiceReceiver = null;
        }

        // Unregister the file downloader receiver.
        FileDownloaderReceiver downloadReceiver = fileDownloaderReceiver;
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            fileDownloaderReceiver = null;
        }

        // Unregister the audio cache service receiver.
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Both views are looked up again on next use; clearing seekBar also stops a pending
        // seekUpdater chain.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //
    // Defines callbacks for service binding, passed to bindService().
    //
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service instance from the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The binder is cast to ServiceBinder and its serviceRef read; when that reference
            // yields null the callback returns before marking the service bound.
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // The seek bar and buttons are refreshed first, before the playlist handling below.
            updateSeekBar();

            // With a playlist of our own: an empty service takes ours; a service already on the
            // same list gives us its instance; a service on another list takes ours only if that
            // list is not preparing, playing or paused.
            if (playlist != null) {
                // Show which track is playing
                Playlist serviceList = audioService.getPlaylist();
                // The service counts as free when it has no playlist or an empty one.
                if (serviceList == null || serviceList.size() == 0) {
                    // No playlist is playing
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                }
                else { // There's an existing playlist
                    // isSameAs compares lists rather than instances; after this swap, positions
                    // and current index come from the object the service is using.
                    if (playlist.isSameAs(serviceList)) {
                        // The service is playing our playlist, use that one
                        // instead of our copy of the playlist.
                        playlist = serviceList;
                    }
                    else if (serviceList.state != PlaybackState.Preparing &&
                        serviceList.state != PlaybackState.Playing &&
                        serviceList.state != PlaybackState.Paused) {
                        // Nothing is playing, take it over
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }
                }

                // Update the options menu since the playlist may have changed.
                supportInvalidateOptionsMenu();

                // Update controls
                if (audioService != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == PlaybackState.Paused) {
                    // The service is paused
                    AudioItem currentItem = playlist.getCurrentItem();
                    // When the service is paused on the track on screen, the elapsed time stops
                    // blinking.
                    if (currentItem != null) {
                        if (currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            }
            else {
                // We don't have a playlist. Use the service's playlist
                // if it was started from this screen.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, this screen adopts the service's only under two
                // conditions: it came from the podcast player, and its className equals this class
                // name or contains its ownerName. The service's current index then becomes the
                // track on screen.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    // The service is playing something
                    if (audioService.getPlayerType() == PODCAST_PLAYER_TYPE) {
                        String className = getClass().getName();
                        if (className.equals(servicePlaylist.ownerClassName) ||
                            className.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and the reference are cleared here.
            serviceBound = false;
            audioService = null;
        }
    };

    //
    // Defines callbacks for cache service binding, passed to bindService().
    //
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, IBinder service) {
            // Get the service instance from the binder.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // cacheBound is set before the null check, so onStop will unbind even when serviceRef
            // yielded no service.
            cacheBound = true;
            if (cacheService != null) {
                // The default cache is selected and the preferred file preloaded on every new
                // binding; their LOADED broadcasts later refresh the download menu.
                cacheService.selectCache(DEFAULT_CACHE_FILENAME);
                cacheService.preloadCache(PREFERRED_CACHE_FILENAME);

                // Without a playlist the cache state is not shown yet; showTrack reads it when a
                // track is displayed.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Update the status.
                        updateStatusFor(item.uri);

                        // Saved progress is shown only when the audio service is not on this
                        // track, so the live position set by updateSeekBar is not replaced.
                        // Example: service on index 2 of this playlist and screen on 2, so it is
                        // skipped; screen on 5, so saved progress is shown.
                        boolean isProgressNeeded = true;
                        if (audioService != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                audioService.currentIndex == trackIndex) {
                                isProgressNeeded = false;
                            }
                        }

                        if (isProgressNeeded) {
                            // Show the saved position when this track isn't the one playing.
                            updateProgressFor(item.uri);
                        }
                    }

                    // Download, cancel and delete can now be computed because the cache is
                    // available.
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been
            // unexpectedly disconnected.
            cacheBound = false;
            cacheService = null;
        }
    };

    //
    // Keeps the app in sync with the playback service.
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is compared with the string literals registered in onStart; actions that
            // match none are ignored.
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATE");
                // A broadcast without PLAYER_TYPE reads as 0, which never matches the podcast
                // type, so it is treated as another track.
                int playerType = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev22397.app273762.extra.CURRENT_ITEM");

                // Controls follow the state only when the broadcast is from the podcast player,
                // the playlist's current index equals the screen's, and the sent item matches the
                // playlist's current item. Example: current index 4, screen 4, same item, so the
                // controls follow; screen 3, so the else branch resets them.
                boolean isThisTrack =
                    playerType == PODCAST_PLAYER_TYPE && // Our player type
                        playlist != null &&  // We have a playlist
                        currentItem != null && // The service sent its current item
                        playlist.getCurrentIndex() == trackIndex && // Playlist playing our track
                        currentItem.isSameAs(playlist.getCurrentItem()); // On this screen

                // valueOf requires the STATE extra to be an exact PlaybackState name; a null or
                // unknown string throws.
                if (isThisTrack) {
                    // Update controls
                    updateControls(PlaybackState.valueOf(stateString) == PlaybackState.Playing);

                    // Playing: resumes seek bar updates, starts blinking, and shows the cache
                    // status, or PLAYING when there is none.
                    if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                        // Make sure the seek bar is updating
                        updateSeekBar();
                        startBlink();
                        String uri = getCurrentUri();
                        // resolveStatus prefers the cache status, so a downloaded file keeps
                        // showing DOWNLOADED while it plays; NONE becomes PLAYING.
                        CacheStatus status = resolveStatus(uri, CacheStatus.PLAYING);
                        showStatus(status);
                    }
                    else if (PlaybackState.valueOf(stateString) == PlaybackState.Paused) {
                        // Paused: blinking stops, leaving the elapsed time still on screen.
                        stopBlink();
                        showStatus(CacheStatus.PAUSED);
                    }
                    else if (PlaybackState.valueOf(stateString) == PlaybackState.Stopped) {
                        // Reset the progress on stop
                        resetSeekBar();
                        startBlink();
                        String uri = getCurrentUri();
                        CacheStatus status = resolveStatus(uri, CacheStatus.STOPPED);
                        showStatus(status);
                    }
                    else if (PlaybackState.valueOf(stateString) == PlaybackState.Preparing) {
                        // Preparing shows Buffering only for a remote file that is not cached;
                        // local or cached files keep the previous status text.
                        startBlink();
                        if (playlist != null) {
                            // See if this item is available in the cache.
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    boolean cached = false;
                                    if (cacheService != null) {
                                        cached = cacheService.hasCache(item.uri);
                                    }
                                    if (!cached) {
                                        // Not cached, show "Buffering" text
                                        showStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // The goto item is refreshed only on Playing, when the service's current index
                    // may have moved.
                    if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                        updateGotoVisibility();
                    }


                } else {
                    // Reset the progress so it doesn't appear as if we didn't change tracks
                    resetSeekBar();
                    // Another track or player is active, so this screen shows the play button with
                    // its seek bar at 0 and the elapsed time blinking.
                    updateControls(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED".equals(action)) {
                // Matched by file URI rather than by index; the position is written to the seek
                // bar and saved as progress in the cache.
                String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
                if (isCurrentFile(uri)) {
                    // A missing SEEK_POSITION reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setPositionText(TimeFormatter.formatTime(position));
                    }

                    // Save the progress in the cache
                    if (cacheService != null) {
                        cacheService.setProgress(uri, position);
                    }
                }
            } else if ("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index reads as -1.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", -1);
                // The screen follows the service to a new track only while the service holds this
                // same playlist.
                if (newTrackIndex != trackIndex && isPlaylistLoaded()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev22397.app273762.broadcast.ERROR".equals(action)) {
                // Errors change the status text only while the audio service is bound.
                if (audioService != null) {
                    showStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    //
    // Keeps the app in sync with the audio cache service.
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Except for LOADED, every branch acts only when the URI extra is non-empty and equals
            // getCurrentUri, so events for other episodes are ignored.
            String action = intent.getAction();
            // Only loads of the two cache files this screen selects refresh the menu.
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(DEFAULT_CACHE_FILENAME) || filename.equals(PREFERRED_CACHE_FILENAME)) {
                        updateDownloadMenu();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Downloading: the menu is refreshed so Download hides and Cancel can appear.
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Update the buttons
                        updateDownloadMenu();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloaded or already cached: the progress bar hides, the menu updates, the
                // status reads Downloaded, and the status is also stored in the cache.
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // The progress bar is hidden because the download is complete.
                        hideDownloadProgress();

                        // Hide the download button
                        updateDownloadMenu();

                        // Update the status text
                        showStatus(CacheStatus.DOWNLOADED);

                        if (cacheService != null) {
                            if (playlist != null) {
                                // Store the downloaded status, with the player's position if it is on
                                // this track.
                                int position = -1;
                                // isCurrentTrack returns true only with audioService non-null, so
                                // getPosition is safe to call here.
                                if (isCurrentTrack()) {
                                    position = audioService.getPosition();
                                }

                                // -1 means the service is not on this track, so only the status is
                                // stored and any saved progress is kept.
                                if (position != -1) {
                                    cacheService.setProgressAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
                                } else {
                                    cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {

                        // Deleted: a temporary message is shown, then after 4.5 seconds the status
                        // is restored from the service state, PLAYING or PAUSED, or else from the
                        // cache, and the menu is updated.
                        showStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The handler belongs to the thread that created the activity, so the
                            // runnable touches views on that thread.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Reset the status text
                                    if (audioService != null) {
                                        // If both services are gone when the runnable runs, only
                                        // the menu update runs, which then hides all download
                                        // items.
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            showStatus(CacheStatus.PAUSED);
                                        }
                                        else if (cacheService != null) {
                                            showStatus(cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                    else if (cacheService != null) {
                                        showStatus(cacheService.getStatus(getCurrentUri()));
                                    }

                                    // Show the download button
                                    updateDownloadMenu();
                                }

                            }, 4500);
                        }

                        // The toast appears at once, alongside the temporary status message.
                        String message = context.getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast5626_Episode.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Cancelled: the status reads Cancelled and the menu updates so Download can
                // reappear.
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Change the status text
                        showStatus(CacheStatus.CANCELLED);

                        // Show the download button
                        updateDownloadMenu();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty ERROR_MESSAGE is shown inside the error_message string; otherwise
                // the generic ERROR label is used.
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {

                        // Without a message extra, the generic label below is used.
                        String message = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else {
                            showStatus(CacheStatus.ERROR);
                        }

                        // Show the download button
                        updateDownloadMenu();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Uses the FILE extra rather than FROM_URI; the STATUS extra must be an exact
                // CacheStatus name, or valueOf throws.
                String file = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentUri())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATUS");
                        if (statusString != null) {
                            // The status is shown as received and the menu updated to match it.
                            CacheStatus status = CacheStatus.valueOf(statusString);
                            showStatus(status);
                            // Update the menu(s)
                            updateDownloadMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the byte progress of the current episode's download; cancellation and errors are
     * handled here as well as in the cache receiver, and this receiver also hides the progress
     * bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {

                        // Missing extras read as 0; a total of 0 means the size is unknown.
                        long progress = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.TOTAL_BYTES", 0);
                        // With a known size, both the text and the bar show progress; with an
                        // unknown size only a byte count is shown and the bar is left as it is.
                        if (total > 0) {
                            showStatusMessage(TimeFormatter.formatProgress(
                                context,
                                progress,
                                total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                            // ProgressBar takes int values, so the long byte counts are converted
                            // by TimeFormatter.toProgressUnits before being used as max and progress.
                            int progressKb = TimeFormatter.toProgressUnits(progress);
                            int totalKb = TimeFormatter.toProgressUnits(total);

                            // The progress bar is looked up once and cached.
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKb);
                                downloadProgress.setProgress(progressKb);
                                // The bar hides once progress reaches the total. Example: 1000 of
                                // 1000 units hides it; 400 of 1000 shows it.
                                if (progressKb < totalKb) {
                                    downloadProgress.setVisibility(View.VISIBLE);
                                } else {
                                    downloadProgress.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // Size unknown: only the downloaded byte count is shown.
                            showStatusMessage(TimeFormatter.formatByteCount(
                                context,
                                progress,
                                context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Update the buttons
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancelled: the status reads Cancelled, the bar hides, and the menu updates.
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Change the status
                        showStatus(CacheStatus.CANCELLED);
                        hideDownloadProgress();

                        // Show the download button
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error: the message or generic label is shown, the bar hides, and the menu
                // updates.
                String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {

                        String message = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            showStatus(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();

                        // Show the download button
                        updateDownloadMenu();
                    }
                }
            }
        }
    }


    /**
     * True only when bound and the service holds a playlist that isSameAs ours; the callers that
     * use audioService after this check rely on it being non-null.
     */
    private boolean isPlaylistLoaded() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Narrower than isPlaylistLoaded: the service's current index must also equal trackIndex.
     */
    private boolean isCurrentTrack() {
        if (audioService == null) {
            return false;
        }
        return playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) &&
            audioService.currentIndex == trackIndex;
    }

    /**
     * Null or empty never matches, so an empty getCurrentUri cannot match an empty extra.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Nothing starts until getPositionText has cached the elapsed-time view.
     */
    private void startBlink() {
        if (blinkController == null) {
            return;
        }

        // The view is made visible as blinking starts, so the first tick does not begin from a
        // hidden state.
        if (currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only stops the controller; visibility is left to the last tick.
     */
    private void stopBlink() {
        if (blinkController == null) {
            return;
        }

        blinkController.stop();
    }

    /**
     * Toggles the three items directly and invalidates the menu only when a visibility actually
     * changed, so repeated broadcasts with the same state do not rebuild it. Invalidation leads
     * the framework to call onPrepareOptionsMenu, which recomputes these items.
     */
    private void updateDownloadMenu() {
        // Without a cache service or playlist, all three items are hidden.
        if (cacheService == null || playlist == null) {
            boolean hadChanges = false;
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    hadChanges = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    hadChanges = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    hadChanges = true;
                }
            }

            if (hadChanges) {
                supportInvalidateOptionsMenu();
            }
        } else { // We have the required data to check visibility
            // Same cacheable rule as onPrepareOptionsMenu: remote and not yet cached.
            boolean hadChanges = false;
            String currentFile = getCurrentUri();
            boolean cacheable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                cacheable = item.isRemote() && !cacheService.hasCache(currentFile);
            }

            boolean showDownload = false;
            boolean showCancelDownload = false;
            boolean showDelete = false;
            if (cacheable) {
                showDownload = canDownload(currentFile);
                // Here Cancel shows only while DOWNLOADING, not while QUEUED; downloadsEnabled is
                // not consulted in this method.
                showCancelDownload = cacheService.getStatus(currentFile) == CacheStatus.DOWNLOADING;
            }
            // Delete follows the cache alone.
            showDelete = cacheService.hasCache(getCurrentUri());

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                // Each item changes only when its visibility differs from the computed one.
                if (isVisible != showDownload) {
                    downloadItem.setVisible(showDownload);
                    hadChanges = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                if (isVisible != showCancelDownload) {
                    cancelDownloadItem.setVisible(showCancelDownload);
                    hadChanges = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                if (isVisible != showDelete) {
                    deleteItem.setVisible(showDelete);
                    hadChanges = true;
                }
            }

            // The rebuild happens only after a real change.
            if (hadChanges) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Refreshes the seek bar, time labels and buttons from the service. With the service on this
     * track and prepared, it shows the live position; otherwise it shows the saved progress from
     * the cache, or 0.
     */
    private void updateSeekBar() {
        // Looked up again on every call, so a view cleared in onStop is found again.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Without a bound service nothing else changes, not even the buttons.
        if (seekBar != null && audioService != null) {
            // Same track means the same playlist and the service's current index equal to
            // trackIndex.
            boolean trackTheSame =
                playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;

            // The live path needs a prepared player; an unprepared service falls back to saved
            // progress.
            if (audioService.isPrepared() && trackTheSame) {
                seekBar.setMax(audioService.getDuration());

                int playerProgress = audioService.getPosition();
                // A position of 0 or less shows as 0:00.
                if (playerProgress > 0) {
                    seekBar.setProgress(playerProgress);
                    setPositionText(TimeFormatter.formatTime(playerProgress));
                } else {
                    seekBar.setProgress(0);
                    setPositionText("0:00");
                }
                int playerDuration = audioService.getDuration();
                String durationString = "0:00";
                // A duration of 0 or less shows as 0:00.
                if (playerDuration > 0) {
                    durationString = TimeFormatter.formatTime(playerDuration);
                }
                setTotalTime(durationString);

                // The first update comes one second later; seekUpdater then reposts itself while
                // the service is playing.
                if (audioService.isPlaying()) {
                    // Start updating the seek bar.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                // Fallback: saved progress for the episode on screen, from the cache.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (cacheService != null) {
                    if (item != null) {
                        int progress = cacheService.getProgress(item.uri);
                        // Without saved progress the seek bar goes to 0 and the label shows 0:00.
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setPositionText(TimeFormatter.formatTime(progress));
                        } else {
                            seekBar.setProgress(0);
                            setPositionText("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each call; only changes made by the user are acted on.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A drag seeks the player only if it is on this track, but the label and the
                    // saved progress always update, so dragging on an episode that is not playing
                    // sets where startPlayback will begin, through getSeekPosition.
                    if (fromUser && audioService != null) {
                        // If the changing the seek bar belongs to this track,
                        // propagate it to the media player. Otherwise, just
                        // update the screen.
                        boolean trackTheSame =
                            playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            audioService.currentIndex == trackIndex;
                        // Another track may be playing; its position is left alone.
                        if (trackTheSame) {
                            audioService.seekTo(progress);
                        }

                        setPositionText(TimeFormatter.formatTime(progress));

                        // Progress is saved under the URI of the episode on screen.
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
            });

            // canPlay is true only while this track is playing, which shows the pause button.
            boolean canPlay = false;
            if (audioService.isPlaying() && trackTheSame) {
                canPlay = true;
            }

            updateControls(canPlay);
        }
    }

    /**
     * Runs on the seek bar's thread through postDelayed, once a second. The chain ends when
     * seekBar or audioService is null or the service is no longer playing; while paused it updates
     * once and stops.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // These are set to null by onStop or a disconnect, which ends the chain.
            if (seekBar == null || audioService == null) {
                return;
            }

            // Neither playing nor paused, so no update and no repost.
            if (audioService.isPlaying() || audioService.isPaused() ) {
                // Only follow the player's position if it is playing this track.
                boolean trackTheSame =
                    playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                    audioService.currentIndex == trackIndex;
                // The position is read only when the service is on this track; otherwise the bar
                // keeps the saved progress.
                if (trackTheSame) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setPositionText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setPositionText("0:00");
                    }
                }

                // Reposts only while playing, so a pause gives one final update.
                if (audioService.isPlaying()) {
                    // Keep updating the seekbar.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    //
    // Reset the seek bar and playback text to the start.
    //
    private void resetSeekBar() {
        // Used when playback stops or another track takes over: the seek bar goes to 0 and the
        // label shows 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setPositionText("0:00");
    }

    /**
     * Caches the elapsed-time view; the blink runnable and startBlink need this field to be set.
     */
    private TextView getPositionText() {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    private void setPositionText(String positionText) {
        TextView positionTextView = getPositionText();
        if (positionTextView != null) {
            positionTextView.setText(positionText);
        }
    }

    /**
     * Returns 0 when there is no seek bar; startPlayback sends this value as SEEK_TO and saves it
     * as progress.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Lazily caches the total-time view.
     */
    private TextView getTotalTimeView() {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        return totalTimeView;
    }

    private void setTotalTime(String timeText) {
        TextView positionTextView = getTotalTimeView();
        if (positionTextView != null) {
            positionTextView.setText(timeText);
        }
    }

    /**
     * Lazily caches the seek bar; onStop clears the field, so the next call finds it again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * canPlay true shows pause and hides play, and a tap on the button area pauses. False does the
     * reverse. Views are looked up lazily.
     */
    private void updateControls(boolean canPlay) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // The button area's click follows whichever button is visible.
        if (buttonsView != null) {
            buttonsView.setOnClickListener(canPlay ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(canPlay ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(canPlay ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same rule as onPrepareOptionsMenu, with an extra check for trackIndex -1; the menu is
     * invalidated only when the item's visibility changes.
     */
    private void updateGotoVisibility() {
        // Only show "Go to current track" if it's different from
        // the one on screen.
        if (gotoTrackItem != null) {
            boolean changed = false;
            boolean isVisible = gotoTrackItem.isVisible();
            boolean shouldShowGotoCurrent = true;
            // Each condition that hides the item is checked in turn; only the last branch reads
            // the current index.
            if (audioService == null) {
                shouldShowGotoCurrent = false;
            } else if (trackIndex == -1) {
                shouldShowGotoCurrent = false;
            } else if (!isPlaylistLoaded()) {
                shouldShowGotoCurrent = false;
            } else {
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex == trackIndex) {
                    shouldShowGotoCurrent = false;
                }
            }

            // The item is touched only when its visibility changes.
            if (isVisible != shouldShowGotoCurrent) {
                gotoTrackItem.setVisible(shouldShowGotoCurrent);
                changed = true;
            }

            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    //
    // Starts playing the selected track with the given play mode.
    //
    private void startPlayback(PlayMode playMode) {
        // Needs a playlist and a valid trackIndex. A local or asset item plays at once. A remote
        // item plays from the cache if cached, streams in STREAM mode, and otherwise requests a
        // download with autoplay.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // When unbound, the playlist is not handed over here; startAndBind binds, and the
            // connection callback passes our playlist only if the service is free.
            if (audioService != null) {
                // Hand our playlist to the service before playing.
                audioService.setPlaylist(playlist);
                audioService.playerType = PODCAST_PLAYER_TYPE;
                // The PLAY intents below carry only TRACK_INDEX, PLAYER_TYPE and SEEK_TO, not the
                // playlist, which is handed over here when bound.
                audioService.setPlayRequested(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local or asset: plays directly from the seek bar position, which is also saved
                // as progress.
                if (item.isLocal() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);

                    // Ask the player to start from the right position
                    int seekPosition = getSeekPosition();
                    // Example: the seek bar at 90000 sends SEEK_TO 90000 and saves 90000 as the
                    // progress for this URI.
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPosition);
                    }

                    // The status is shown as PLAYING before the service reports any state.
                    showStatus(CacheStatus.PLAYING);
                    startAndBind(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    // Remote playback needs the cache service to check for a cached copy; without
                    // it a toast explains and nothing starts.
                    if (cacheService == null) {
                        Toast.makeText(
                            this,
                            R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    // See if we have the item in the cache.
                    if (cacheService.hasCache(item.uri)) {
                        // Cached: plays from the seek bar position, which is saved as progress.
                        Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);

                        // Ask the player to start from the right position
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPosition);
                        cacheService.setProgress(item.uri, seekPosition);

                        // The status starts as PLAYING; the check below can change it to
                        // STREAMING.
                        CacheStatus status = CacheStatus.PLAYING;

                        // Show "streaming" if the service is streaming this file
                        if (audioService != null) {
                            // A cached item shows STREAMING instead when the service's current
                            // item is this file and it is streaming now. The stream branch below
                            // does the reverse with isPlayingFromCache().
                            if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                status = CacheStatus.STREAMING;
                            }
                        }

                        // Returns after sending, so the stream and download branches do not run.
                        showStatus(status);
                        startAndBind(intent);
                        return;
                    } else {
                        // Not cached. STREAM mode plays from the network; any other mode downloads
                        // first.
                        if (playMode == PlayMode.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);

                            // Ask the player to start from the right position
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition);

                            // Shows STREAMING unless the service is already playing this file from
                            // the cache.
                            CacheStatus status = CacheStatus.STREAMING;

                            // Show "playing" if the service is playing this file locally
                            if (audioService != null) {
                                // The reverse of the check in the cached branch.
                                if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                    status = CacheStatus.PLAYING;
                                }
                            }

                            showStatus(status);
                            startAndBind(intent);
                            return;
                        } else {
                            // When canDownload is false, for example already queued, downloading
                            // or downloaded, nothing is requested.
                            if (canDownload(item.uri)) {
                                String downloadUrl = item.uri;
                                if (downloadUrl != null && downloadUrl.length() > 0) {
                                    // Download the file
                                    boolean hasStorage = StorageUtils.isStorageAvailable();
                                    // Without available storage a toast explains and no download
                                    // is requested.
                                    if (hasStorage) {
                                        // The seek position is saved first, so the
                                        // download-and-play request has a starting point stored.
                                        cacheService.setProgress(item.uri, getSeekPosition());
                                        // true requests autoplay once downloaded; a false return
                                        // shows a toast.
                                        boolean started = cacheService.requestDownload(downloadUrl, true);
                                        if (!started) {
                                            Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG)
                                                .show();
                                        }
                                    } else {
                                        Toast.makeText(
                                            this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG)
                                            .show();
                                    }
                                }
                            }

                            // Download mode returns after requesting; playback starts later, not
                            // here.
                            return;
                        }
                    }
                }
            }
        }
    }

    //
    // Starts the audio service with the intent and binds to it if needed.
    //
    private void startAndBind(Intent intent) {
        // Sends the command with startService, then binds only if not bound yet; when already
        // bound, the seek bar is refreshed at once instead.
        startService(intent);
        // When a bind is requested, its connection callback calls updateSeekBar.
        if (serviceBound == false) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Pauses only when the service holds this playlist and is on this track; otherwise nothing
     * happens.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            // Same check as isCurrentTrack, with audioService and playlist already checked
            // non-null.
            boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;

            if (trackIsPlaying) {
                if (cacheService != null) {
                    // PAUSED is stored in the cache before the PAUSE intent is sent.
                    cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
                }

                Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    //
    // Returns the URI that we should reference in the cache when
    // we need to look up/change status.
    //
    private String getCurrentUri() {
        // Empty when there is no playlist or no item at trackIndex; the receivers reject empty
        // URIs, so then no broadcast matches.
        String currentUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentUri = item.uri;
            }
        }
        return currentUri;
    }

    //
    // Shows an appropriate status message for the given CacheStatus.
    //
    private void showStatus(CacheStatus status) {
        // STOPPED and READY clear the text; every other status shows its label.
        String message = "";

        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // These two states show nothing, leaving the text empty.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                message = status.getLabel(this);
                statusText.setText(message);
            }
        }
    }

    //
    // Displays a message in the screen.
    //
    private void showStatusMessage(String message) {
        // Free text; the next showStatus call replaces it.
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Lazily looks up the bar and hides it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Shows the saved playback position for the given URI
    // if AudioCacheService has one.
    private void updateProgressFor(String uri) {
        // Only positive progress is applied; 0 or a missing entry leaves the seek bar as it is.
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            // The label is formatted with TimeFormatter from the same value.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setPositionText(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Unbound means no change to the status text.
     */
    private void updateStatusFor(String uri) {
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(uri);
            showStatus(status);
        }
    }

    /**
     * Displays the item at the given index. An index with no item is ignored, and trackIndex keeps
     * its old value.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            // Set the track so we can access it later.
            AudioItem item = playlist.getItem(trackIndex);
            // trackIndex is set only after getItem returns an item.
            if (item != null) {
                // Assigned before anything else, so every helper called below, through
                // getCurrentUri, sees the new track.
                this.trackIndex = trackIndex;

                String albumTitle = item.title;
                String trackTitle = item.description;
                String trackDate = "";

                // An empty or missing pubDate leaves the date field hidden.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    // Get a date instance for the pubDate so we can work with it.
                    Date trackPubDate = null;
                    trackPubDate = DateParser.parse(item.pubDate);

                    Date currentDate = new Date();

                    if (trackPubDate != null) {
                        // Relative to now at minute resolution with abbreviations, for example "2
                        // days ago"-style text.
                        trackDate = DateUtils.getRelativeTimeSpanString(trackPubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // A pubDate that DateParser cannot parse is shown as the raw string.
                        trackDate = item.pubDate;
                    }
                }

                TextView descriptionText;

                TextView albumTitleText = (TextView) findViewById(R.id.title_text);
                if (albumTitleText != null) {
                    albumTitleText.setText(albumTitle);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                String trackPosition = "";
                // Shown 1-based; x_of_y gets trackIndex + 1 and the playlist size.
                if (trackIndex != -1 && playlist != null) {
                    // Example: index 0 in a list of 12 passes 1 and 12.
                    trackPosition = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackPosition);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                // The date view shows only when a date string exists.
                if (trackDate != null && trackDate.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(trackDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                descriptionText = (TextView) findViewById(R.id.description_text);

                // A null description shows the no_description string.
                if (descriptionText != null) {
                    if (trackTitle != null) {
                        descriptionText.setText(trackTitle);
                    } else {
                        descriptionText.setText(R.string.no_description);
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                CharSequence contributor = "";

                boolean validArtist = contributor.length() > 0;

                if (validArtist) {
                    // There's a valid artist name, show the field
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(contributor);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // There's no valid artist name, hide the fields.
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // Update the status for this track.
                updateStatusFor(item.uri);

                String trackUri = item.uri;

                // NONE when unbound, so the progress bar is hidden.
                CacheStatus status = CacheStatus.NONE;
                if (cacheService != null) {
                    status = cacheService.getStatus(trackUri);
                }

                // The progress bar stays only while this track is downloading.
                if (status != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // A duration of 0 or less leaves the total time and seek bar max unchanged.
                if (item.duration > 0) {
                    // item.duration is formatted as seconds.
                    String totalTime = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(totalTime);

                    if (getSeekBar() != null) {
                        // Example: a duration of 1800 sets the max to 1,800,000; it is set before
                        // the progress, which the max would otherwise clamp.
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Update the progress, after the max, which would otherwise clamp it.
                updateProgressFor(item.uri);

                // Set the visibility for the "Go to current track" item.
                updateGotoVisibility();

                // Update the visibility of the "Download" option.
                updateDownloadMenu();

                // Without the service only the static details are shown; with it, the buttons and
                // status follow its state.
                if (audioService != null) {
                    // The play/pause buttons follow whether the service is playing.
                    updateControls(audioService.isPlaying());

                    // Each state is handled as in the STATE_CHANGED broadcast, reading the state
                    // from the service directly.
                    PlaybackState state = audioService.getState();
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();

                        String uri = getCurrentUri();
                        status = resolveStatus(uri, CacheStatus.PLAYING);
                        showStatus(status);
                    }
                    else if (state == PlaybackState.Paused) {
                        stopBlink();
                        showStatus(CacheStatus.PAUSED);
                    }
                    else if (state == PlaybackState.Stopped) {
                        // Reset the progress on stop
                        resetSeekBar();

                        startBlink();

                        String uri = getCurrentUri();
                        status = resolveStatus(uri, CacheStatus.STOPPED);
                        showStatus(status);
                    }
                    else if (state == PlaybackState.Preparing) {
                        // Preparing: Buffering only for a remote file that is not cached.
                        startBlink();
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(this.trackIndex);
                            if (item2 != null) {
                                if (item2.isRemote()) {
                                    boolean cached = false;
                                    if (cacheService != null) {
                                        cached = cacheService.hasCache(item2.uri);
                                    }
                                    if (!cached) {
                                        // Item isn't cached
                                        showStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();

                String place = "Podcast (" + ActivityHelper.getActivityName(this, activityId) + ")";
            }
        }
    }



    /**
     * Returns the cache status for the URI, or defaultStatus when unbound or the status is NONE.
     * Example: DOWNLOADED returns DOWNLOADED; NONE with PLAYING returns PLAYING.
     */
    private CacheStatus resolveStatus(String uri, CacheStatus defaultStatus) {
        CacheStatus status = CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        }

        // Only NONE is replaced; any other cache status, including ERROR, is kept.
        if (status == CacheStatus.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Podcast5626_activity_title);
        return title;
    }

    /**
     * Adds the item only if an item with this id is not already there, so repeated calls cannot
     * duplicate entries; all items use group 0 and order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
        MenuItem item = menu.findItem(id);
        // findItem returns null when the id is absent, which triggers the add.
        if (item == null) {
            menu.add(0, id, 0, textId);
        }
    }
}
