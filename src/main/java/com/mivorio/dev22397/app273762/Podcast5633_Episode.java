/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * download, cancel or delete it. In onStart it takes the playlist from
 * Podcast5633_PlaylistManager, binds AudioService and AudioCacheService, and registers three local
 * broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers, so every service reference can be null between those calls. showTrack fills the
 * header, seek bar, status and menus for trackIndex, and the receivers refresh the same views when
 * playback state, position, download progress or cache status change. Playback requests go to
 * AudioService as start intents, while cache actions call the bound AudioCacheService directly or
 * fall back to a start intent when it is not bound.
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

import com.mivorio.dev22397.app273762.AudioService.PlaybackState;
import com.mivorio.dev22397.app273762.CacheItem.CacheStatus;

import java.util.Date;

//! Activity that displays a single podcast episode
public class Podcast5633_Episode
        extends MivorioActivity
{
    /**
     * Sentinel meaning onCreate has not yet resolved activityId through ActivityHelper.
     */
    private static final int ACTIVITY_ID_UNKNOWN = -1;

    /**
     * Context menu item ids. onCreateContextMenu adds them and onContextItemSelected switches on
     * them, so each must stay distinct, both from the others and from any id that should reach
     * super.onContextItemSelected.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_START_DOWNLOAD = 12;
    private static final int MENU_STOP_DOWNLOAD = 13;
    private static final int MENU_PLAY_STREAM = 14;
    private static final int MENU_PLAY_CACHED = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Views are looked up lazily and then cached. statusText and seekBar are cleared in onStop, so
     * they are looked up again after the activity restarts.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar downloadProgress;

    /**
     * Package-visible; resolved once in onCreate when still ACTIVITY_ID_UNKNOWN and later used to
     * build the analytics page name in showTrack.
     */
    int activityId = ACTIVITY_ID_UNKNOWN;

    /**
     * Index of the shown episode in playlist, or -1 when none is shown. showTrack changes it only
     * when playlist.getItem returns an item for the new index. onSaveInstanceState stores it under
     * "Track" and onCreate reads it back.
     */
    private int trackIndex = -1;
    private Playlist playlist;

    /**
     * When true, onCreateOptionsMenu forces the share item onto the toolbar with its icon; when
     * false it removes the share item from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Mode used by the play button and MENU_PLAY_CACHED. onStart reloads it from
     * PodcastPreferences every time, so STREAM only applies before the first onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private int toolbarColor;

    /**
     * Bound service references and their flags. A *BindRequested flag stops onStart and
     * startAudioService from issuing a second bind while one is pending; onStop clears it together
     * with the bound flag, so the next onStart binds again.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is first
     * created, so every update path checks them before use.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so it is registered at most once per start.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Current phase of the time-label blink; blinkRunner flips it after each visibility change.
     */
    private boolean blinkOn;


    /**
     * Tint for the controls, an ARGB value with a partly transparent alpha; applyIconColor
     * replaces it.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Tints the play and pause icons and colours the time, status, track and date texts. A white
     * font colour is treated as having no swatch colour: the toolbar theme's text colour is used
     * if the theme attribute resolves, and otherwise the previous iconColor is kept. Any other
     * colour is used as it is. Each view is optional and is skipped when the layout lacks it.
     */
    private void applyIconColor(int fontColor) {
        if (fontColor == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the attribute did not resolve; iconColor then keeps its
            // earlier value, for example the initial 0xdfffffff.
            if (toolbarThemeId != 0) {
                fontColor = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, toolbarThemeId));
                iconColor = fontColor;
            }
        } else {
            iconColor = fontColor;
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        TextView statusView = findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(iconColor);
        }
        timeView = findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        TextView labelView  = findViewById(R.id.track_text);
        if (labelView != null) {
            labelView.setTextColor(iconColor);
        }
        labelView  = findViewById(R.id.date_text);
        if (labelView != null) {
            labelView.setTextColor(iconColor);
        }
    }


    /**
     * Receives the toolbar palette colour. White leaves the controls and header with their layout
     * background, while the font colour is always passed on to applyIconColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int fontColour) {
        if (color != Color.WHITE) {
            toolbarColor = color;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
            controlLayout = findViewById(R.id.episode_header);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColor(fontColour);
    }

    /**
     * Lazy lookup that returns null when the layout has no seek bar. After a non-null result,
     * callers read the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Static flag that gates the download entries in onCreateContextMenu and onPrepareOptionsMenu;
     * every instance of the activity shares it.
     */
    private static boolean downloadEnabled = true;

    /**
     * Static, so every instance shares one checker. isParentReachable asks it about the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity classes come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    //! Analytics screen id
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }


    //! Analytics screen title
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast5633_activity_title);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // finish is requested before super handles the key, so the activity ends whatever the
        // superclass does with the press.
        finish();
        super.onBackPressed();
    }


    /**
     * Shows exactly one of the play and pause buttons. It also points the click listener of the
     * surrounding buttons container at the matching action, so a tap anywhere on the container
     * pauses while playing and plays otherwise. Each view is looked up once and cached; a missing
     * view is skipped.
     */
    private void setPlayingState(boolean isPlaying)
    {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Adds the item only when its id is absent, so repeated calls during one onCreateContextMenu
     * pass never produce duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int stringId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, stringId);
        }
    }


    /**
     * STOPPED and READY blank the status line; every other status shows the text from
     * CacheStatus.getLabel.
     */
    private void setStatusText(CacheStatus cacheStatus)
    {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheStatus != CacheStatus.STOPPED && cacheStatus != CacheStatus.READY) {
                statusText.setText(cacheStatus.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }


    /**
     * Does nothing unless a playlist is set and trackIndex is valid. Local, asset and
     * already-cached items play at once. Live streams and other non-remote items stop here. An
     * uncached remote item streams when the mode is STREAM; otherwise a download is requested if
     * canDownload allows it. Each play path sends a PLAY start intent carrying the track index,
     * player type 2 and the seek bar position, and stores that position as the cache progress so
     * it can be restored later.
     */
    private void playWithMode(PlayMode playerType)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // When the service is not bound yet, only the PLAY intent tells it which track to use;
            // otherwise the playlist is also handed over here, and onServiceConnected handles the
            // remaining case.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayRequested(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                if (item.isLocal() || item.isAsset())
                {
                    Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
                    // The start offset is read from the seek bar, in the bar's units: milliseconds
                    // once showTrack has set the max to item.duration * 1000. For example, a bar
                    // at 90000 on a 30-minute item starts playback at 1:30.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    setStatusText(CacheStatus.PLAYING);
                    startAudioService(intent);
                    return;
                }

                // Whatever remains after local and asset items: live streams and anything not
                // remote end here without playing.
                if (item.isLiveStream() || !item.isRemote())
                {
                    return;
                }

                // a downloadable file
                if (audioCacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }

                // check if it's in the cache
                if (audioCacheService.hasCache(item.uri))
                {
                    Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekTo);
                    audioCacheService.setProgress(item.uri, seekTo);
                    setStatusText(!(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ?
                            CacheStatus.PLAYING : CacheStatus.STREAMING);
                    startAudioService(intent);
                    return;
                }

                // Uncached file in stream mode. The status reads PLAYING only when the service is
                // already playing this file from the cache, and STREAMING otherwise.
                if (playerType == PlayMode.STREAM)
                {
                    // play stream
                    Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekTo);
                    audioCacheService.setProgress(item.uri, seekTo);
                    setStatusText(!(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ?
                            CacheStatus.STREAMING : CacheStatus.PLAYING);
                    startAudioService(intent);
                }
                else if (canDownload(item.uri))
                {
                    // download first
                    String fromFile = item.uri;
                    if (fromFile != null && fromFile.length() > 0)
                    {
                        if (StorageUtils.isStorageAvailable()) {
                            // The seek position is saved before the download is requested, so
                            // playback can later resume from where the bar stood. The true flag
                            // matches the autoplay variant; the menu's download-only path passes
                            // false.
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            if (!audioCacheService.requestDownload(fromFile, true)) {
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


    /**
     * Always starts the service, so it keeps running after the activity unbinds in onStop. It then
     * binds only when not already bound. If already bound, the seek bar is refreshed at once;
     * otherwise onServiceConnected refreshes it once the binding completes.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);

        if (!serviceBound) {
            // Bind to Service
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }


    /**
     * A null or empty uri never counts as current, so the empty string that getCurrentFile returns
     * when there is no item never matches.
     */
    private boolean isCurrentFile(String fromFile) {
        return fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile());
    }


    /**
     * True only for QUEUED or DOWNLOADING; false whenever the cache service is unbound.
     */
    private boolean isInProgress(String fromFile)
    {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(fromFile);
        return status == CacheStatus.DOWNLOADING || status == CacheStatus.QUEUED;
    }


    /**
     * False for QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and false when the cache service is
     * unbound. For example, an item that is PAUSED, CANCELLED or in ERROR may be downloaded again.
     */
    private boolean canDownload(String fromFile)
    {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(fromFile);
        return status != CacheStatus.QUEUED &&
                status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING;
    }


    private boolean isPlaylistActive()
    {
        // Compares playlists with isSameAs rather than by identity, so a separate but equivalent
        // Playlist object held by the service still counts as this activity's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    private boolean isCurrentTrackActive()
    {
        // Narrower than isPlaylistActive: the service's current index must also equal the shown
        // trackIndex.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

    /**
     * Runs on the seek bar's message queue. It returns without rescheduling when the bar or
     * service is missing, or when the service is neither playing nor paused. It moves the bar only
     * for the shown track, but reschedules itself every second while the service plays anything. A
     * paused service gets one update and then the loop stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) {
                return;
            }
            boolean isActiveItem = isPlaylistActive() && audioService.currentIndex == trackIndex;
            if (isActiveItem) {
                // set progress bar
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            if (audioService.isPlaying()) {
                //noinspection ConstantConditions
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    /**
     * Always looks the seek bar up again. If the service has prepared the shown track, the max,
     * position and total time come from the service, and the one-second updater starts when it is
     * playing. Otherwise the position comes from the progress the cache saved for the item's uri,
     * and the max stays as showTrack set it. The method then installs the seek listener and syncs
     * the play and pause buttons. Nothing happens without a bound AudioService.
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isActiveItem = isPlaylistActive() && audioService.currentIndex == trackIndex;
            // The duration is read only after isPrepared, so a player that is not ready never sets
            // the bar's max.
            if (audioService.isPrepared() && isActiveItem) {
                seekBar.setMax(audioService.getDuration());

                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int currentPosition = audioCacheService.getProgress(item.uri);
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no cache service or no item, the bar goes to 0 but the time text is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }

            // A user drag seeks live playback only when the shown track is active, but it always
            // updates the time label and the cache progress for the shown file. A drag on an idle
            // episode therefore sets where the next play starts, through getSeekPosition.
            // Programmatic setProgress calls have fromUser false and are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null){
                        boolean isActiveItem = isPlaylistActive() && audioService.currentIndex == trackIndex;
                        if (isActiveItem) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // The pause button appears only when the service is playing this very track; while
            // another track plays, this screen shows play.
            boolean isPlaying = audioService.isPlaying() && isActiveItem;
            setPlayingState(isPlaying);
        }
    }


    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }


    /**
     * Returns the uri of the shown item, or "" when there is no playlist or no item at trackIndex.
     * Receivers compare broadcast uris against this value with equals.
     */
    private String getCurrentFile()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                return item.uri;
            }
        }
        return "";
    }


    /**
     * An unbound cache and a NONE status both give the default. For example, with the cache
     * unbound and a default of PLAYING, the result is PLAYING.
     */
    private CacheStatus statusOrDefault(String fileName, CacheStatus defaultStatus) {
        CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheStatus.NONE;
        return status != CacheStatus.NONE ? status : defaultStatus;
    }


    /**
     * Leaves the status text untouched while the cache service is unbound.
     */
    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(fileName));
        }
    }


    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }


    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }


    /**
     * Returns without change when the playlist is null or the index has no item, so trackIndex
     * keeps its old value. Otherwise it fills the title, position, date and description, then the
     * cache status and download bar, the duration and bar max, the saved progress, the menu
     * visibility, and finally the playback state read from the service. Every view is optional.
     */
    private void showTrack(int index)
    {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item == null) {
                return;
            }
            trackIndex = index;

            String trackText = item.title;
            String descriptionText = item.description;
            String feedDateText = item.pubDate;
            String dateText = "";
            // The publication date becomes a relative span at minute resolution with abbreviated
            // units and month. When DateParser cannot parse it, the raw feed text is shown
            // instead.
            if (feedDateText != null && feedDateText.length() > 0)
            {
                Date displayDate = DateParser.parse(feedDateText);
                Date now = new Date();
                if (displayDate != null) {
                    dateText = DateUtils.getRelativeTimeSpanString(displayDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    dateText = feedDateText;
                }
            }

            // title
            TextView textView = findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackText);
            }

            textView = findViewById(R.id.track_text);
            // The position is shown 1-based: trackIndex 2 in a 10-item playlist passes 3 and 10 to
            // the x_of_y format.
            if (trackIndex != -1 && playlist != null) {
                String trackIndexText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (textView != null) {
                    textView.setText(trackIndexText);
                    textView.setVisibility(View.VISIBLE);
                }
            } else if (textView != null) {
                textView.setVisibility(View.GONE);
            }

            textView = findViewById(R.id.date_text);
            if (dateText != null && dateText.length() > 0) {
                if (textView != null) {
                    textView.setText(dateText);
                    textView.setVisibility(View.VISIBLE);
                }
            } else if (textView != null) {
                textView.setVisibility(View.GONE);
            }

            // description
            textView = findViewById(R.id.description_text);
            if (textView != null) {
                // A null description falls back to the no_description string; an empty one is
                // shown as it is.
                textView.setText(descriptionText != null ? descriptionText : getString(R.string.no_description));
            }

            // artist
            TextView headingView = findViewById(R.id.artist_heading);
            View dividerView = findViewById(R.id.artist_line);
            textView = findViewById(R.id.artist_text);
            String artistText = "";
            if (artistText.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(artistText);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // set cache status
            updateCacheStatus(item.uri);
            String file = item.uri;
            // The download bar stays only while the shown file is DOWNLOADING, so a bar left over
            // from a previously shown episode disappears.
            CacheStatus status = statusOrDefault(file, CacheStatus.NONE);
            if (status != CacheStatus.DOWNLOADING) {
                hideDownloadProgress();
            }

            // duration
            if (item.duration > 0) {
                setTotalTime(TimeFormatter.formatSeconds(item.duration));
                if (getSeekBar() != null) {
                    seekBar.setMax(item.duration * 1000);
                }
            }

            // restore saved progress, after the max, which would otherwise clamp it
            restoreCachedProgress(item.uri);

            updateGotoCurrentItem();
            updateCacheMenuItems();

            // The branch follows the service's overall state, not only this track's. The Playing
            // branch calls updateSeekBar, which itself checks whether the shown track is the
            // active one.
            if (audioService != null) {
                boolean playing = audioService.isPlaying();
                setPlayingState(playing);
                PlaybackState state = audioService.getState();
                if (state == PlaybackState.Playing) {
                    updateSeekBar();
                    startBlink();
                    setStatusText(statusOrDefault(getCurrentFile(), CacheStatus.PLAYING));
                } else if (state == PlaybackState.Paused) {
                    stopBlink();
                    setStatusText(CacheStatus.PAUSED);
                } else if (state == PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlink();
                    setStatusText(statusOrDefault(getCurrentFile(), CacheStatus.STOPPED));
                } else if (state == PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isRemote() &&
                                (audioCacheService == null || !audioCacheService.hasCache(currentItem.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }

            // analytics page title (result unused)
            getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(ActivityHelper.getActivityName(this, activityId)).append(")");
        }
    }


    /**
     * Resets only the progress and the time label; the bar's max stays, so the total length
     * remains valid.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    /**
     * A saved progress of 0 or less leaves the bar as it is. Nothing happens while the cache
     * service is unbound.
     */
    private void restoreCachedProgress(String fileName) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileName);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }


    /**
     * Compares each item's current visibility with the wanted one and invalidates the options menu
     * only when at least one changed, so frequent progress broadcasts do not rebuild the menu each
     * time. An item is downloadable when it is remote and has no cached copy. Without a cache
     * service or a playlist, all three items are hidden.
     */
    private void updateCacheMenuItems() {
        boolean refresh = false;
        if (audioCacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.hasCache(currentFile);

            boolean visible;
            if (downloadItem != null) {
                visible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && canDownload(currentFile);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    refresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                visible = cancelDownloadItem.isVisible();
                // Here cancel is shown only while the status is DOWNLOADING.
                boolean shouldBeVisible = isDownloadable && audioCacheService != null && audioCacheService.getStatus(currentFile) == CacheStatus.DOWNLOADING;
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    refresh = true;
                }
            }
            if (deleteItem != null) {
                visible = deleteItem.isVisible();
                // Delete depends only on a cached copy existing, not on whether the item is
                // remote.
                boolean shouldBeVisible = audioCacheService.hasCache(getCurrentFile());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    refresh = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refresh = true;
            }
        }
        if (refresh) {
            // Invalidating triggers onPrepareOptionsMenu, which computes the visibility again with
            // its own rules.
            supportInvalidateOptionsMenu();
        }
    }


    /**
     * Go-to-current is shown when the service uses this playlist and the playlist's current index
     * differs from the shown track. For example, it appears while track 4 plays and track 2 is
     * viewed. A trackIndex of -1 hides it.
     */
    private void updateGotoCurrentItem() {
        if (goToCurrentItem != null) {
            boolean visible = goToCurrentItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() &&
                    !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (visible != shouldBeVisible) {
                goToCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }


    private void stopBlink() {
        // Reads the field into a local before use; does nothing when no controller exists.
        final BlinkController blinkRunner = this.blinkRunner;
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
    }

    /**
     * Starts only once currentTimeView has been looked up, which setCurrentTime does. The label is
     * forced visible, so each blink cycle starts from a visible label.
     */
    private void startBlink() {
        final BlinkController blinkRunner = this.blinkRunner;
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Plays in the mode taken from preferences; the analytics title call's result is discarded.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playWithMode(playerType);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }


    /**
     * Handler tied to the thread that constructs the activity; used to restore the status text
     * after the delete message.
     */
    private final Handler handler = new Handler();

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Writes raw text, bypassing the CacheStatus labels; used for buffering, download-progress,
     * deleted and error messages.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Every handled id returns true; unknown ids go to super. Cache actions call the bound
     * AudioCacheService when it is available, and otherwise start it with a FROM_URI extra, so
     * they still work before the binding completes.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final Intent intent;
        switch (item.getItemId())
        {
            case MENU_PLAY_STREAM:
                playWithMode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case MENU_PLAY_CACHED:
                playWithMode(playerType);
                getActivityTitleForAnalytics();
                return true;
            // Pause acts only when the shown track is the one the service is playing, so it never
            // pauses a different episode.
            case MENU_PAUSE:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP:
                // Stop needs only this playlist to be active, not the shown track, so it also
                // stops a different episode of the same playlist.
                if (isPlaylistActive()) {
                    Intent broadcastIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(broadcastIntent);
                }
                return true;
            // Restart rewinds the service and clears the saved progress of the playlist's current
            // item, which may differ from the shown track. The bar itself resets only when the
            // shown track is active.
            case MENU_RESTART:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case MENU_START_DOWNLOAD:
                // start download with no autoplay
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Each request gets a fresh request code from IdGenerator, so the
                        // resulting PendingIntents stay distinct instead of Android merging them
                        // into one. The PendingIntent travels with the download request.
                        int requestCode = IdGenerator.next();
                        PendingIntent pendingIntent = Podcast5633.createPlayIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            // start download with autoplay
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case MENU_STOP_DOWNLOAD:
                // Cancel has no intent fallback; it needs a bound cache service.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Acts only when the service is on the shown track. It records PAUSED for the shown file in
     * the cache, then sends the PAUSE start intent. Nothing happens while either the audio service
     * or the playlist is missing.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            final boolean isActiveItem = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
            if (isActiveItem) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
                }
                Intent broadcastIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(broadcastIntent);
            }
        }
    }


    /**
     * Inflates the controls stub, wires the play, pause and container views for taps and
     * long-press context menus, resolves activityId, restores trackIndex, loads ads, routes the
     * volume keys to the music stream and applies the initial tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast5633_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID makes the inflated view keep the id set in its own layout instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                // If inflation returns null, the stub is hidden.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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

        if (activityId == ACTIVITY_ID_UNKNOWN) {
            activityId = ActivityHelper.getActivityId(this, "com.mivorio.dev22397.app273762.Podcast5633");
        }

        if (savedInstanceState != null) {
            // The value comes from onSaveInstanceState; Bundle.getInt would give 0 if the key were
            // absent.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // A missing TRACK_INDEX extra gives -1, for which showTrack finds no item and
                // changes nothing. onStart repeats this lookup with the same extra.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast5633_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // set up banner ad
        findViewById(R.id.contentAdLayout);

        AdManager.loadAds();

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White tells applyIconColor to use the toolbar theme's text colour until a palette swatch
        // arrives.
        applyIconColor(Color.WHITE);
    }

    /**
     * Registered on LocalBroadcastManager in onStart, so it receives only broadcasts sent inside
     * this app's process. A STATE_CHANGED broadcast updates the controls only when its player type
     * is 2, the playlist's current index is the shown track and the carried item matches the
     * playlist's current item. Any other state change resets the bar, shows play and starts the
     * blink.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATE");
                int apiPlayerType = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev22397.app273762.extra.CURRENT_ITEM");

                if (apiPlayerType == 2 && playlist != null &&
                        currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {

                    // stateName must be the exact name of a PlaybackState constant. Enum valueOf
                    // throws on any other string, and on null.
                    PlaybackState playerState = PlaybackState.valueOf(stateName);
                    // The same state mapping as in showTrack, plus the play and pause button
                    // state.
                    if (playerState == PlaybackState.Playing) {
                        setPlayingState(true);
                        updateSeekBar();
                        startBlink();
                        setStatusText(statusOrDefault(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (playerState == PlaybackState.Paused) {
                        setPlayingState(false);
                        stopBlink();
                        setStatusText(CacheStatus.PAUSED);
                    } else if (playerState == PlaybackState.Stopped) {
                        setPlayingState(false);
                        resetSeekBar();
                        startBlink();
                        setStatusText(statusOrDefault(getCurrentFile(), CacheStatus.STOPPED));
                    } else {
                        setPlayingState(false);
                        if (playerState == PlaybackState.Preparing) {
                            startBlink();
                            if (playlist != null) {
                                AudioItem currentItem2 = playlist.getItem(trackIndex);
                                if (currentItem2 != null && currentItem2.isRemote() &&
                                        (audioCacheService == null || !audioCacheService.hasCache(currentItem2.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The state name is parsed again; the go-to-current item is refreshed only
                    // when the state is Playing.
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    resetSeekBar();
                    setPlayingState(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED".equals(action))
            {
                // A position update for the shown file moves the bar and also saves the position
                // in the cache, so reopening the episode resumes from it. The position uses the
                // same units as the bar.
                String fromFile = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
                if (isCurrentFile(fromFile)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromFile, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // do nothing
            }
            else if ("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows track changes only while the service uses this playlist. An index of -1,
                // or one with no item, leaves showTrack doing nothing.
                final int newTrackIndex = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev22397.app273762.broadcast.ERROR".equals(action))
            {
                // The error status appears only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Gets the service through ServiceBinder.serviceRef; if that reference is null, nothing
     * happens. With a playlist of its own, the activity hands it to a service whose playlist is
     * empty, adopts the service's instance when the two match, leaves a different playlist alone
     * while it is preparing, playing or paused, and replaces it otherwise. Without a playlist, the
     * activity adopts the service's playlist when the player type is 2 and the owner matches this
     * class.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                // update seek bar now that the service is bound
                updateSeekBar();

                if (playlist != null)
                {
                    // check whether the service's playlist needs updating
                    Playlist incomingPlaylist = audioService.getPlaylist();
                    if (incomingPlaylist == null || incomingPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSameAs(incomingPlaylist)) {
                        // service has loaded our playlist
                        playlist = incomingPlaylist;
                    } else if (incomingPlaylist.state == PlaybackState.Preparing ||
                               incomingPlaylist.state == PlaybackState.Playing ||
                               incomingPlaylist.state == PlaybackState.Paused) {
                        // another playlist is active - leave it
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu now that the service and its playlist are known.
                    supportInvalidateOptionsMenu();
                    // When the shown track is the paused current item, the blink stops, so the
                    // paused time stays steady.
                    if (audioService != null &&
                            playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }

                    return;
                }

                Playlist incomingPlaylist = audioService.getPlaylist();
                // The braceless outer if takes the inner if as its body, so the playlist must be
                // non-empty and the player type 2 before the ownership check runs.
                if (incomingPlaylist != null && incomingPlaylist.size() > 0)
                    if (audioService.getPlayerType() == 2) {
                    // service has a playlist loaded so let's see if it's ours
                    String playlistActivityName = getClass().getName();
                    // The playlist counts as this activity's when its ownerClassName equals this
                    // class name, or when this class name contains its ownerName.
                    if (playlistActivityName.equals(incomingPlaylist.ownerClassName) ||
                            playlistActivityName.contains(incomingPlaylist.ownerName)) {
                        // yes, it's ours - let's use it
                        playlist = incomingPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Reacts only when FROM_URI equals the shown file. PROGRESS with a known total shows an "x of
     * y" message and fills the bar; without a total it shows the byte count only. CANCELLED and
     * ERROR hide the bar. Each handled case refreshes the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.TOTAL_BYTES", 0);
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context,
                                progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through TimeFormatter.toProgressUnits before
                        // reaching the int-valued ProgressBar, so progress and max share the same
                        // units.
                        setDownloadProgressBar(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // refresh menu items
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                    // A non-empty error text from the downloader is shown inside the error_message
                    // format; otherwise the ERROR status label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Hides the download bar, looking it up on first use; does nothing when the layout has none.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The bar is visible only while progress is below total. For example, 40 of 100 shows it, 100
     * of 100 hides it, and 0 of 0 hides it.
     */
    private void setDownloadProgressBar(int progress, int total) {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Every action except LOADED is matched against the shown file: most read the FROM_URI extra,
     * while STATUS_CHANGE reads the FILE extra. The cache status and menu items are updated from
     * each match.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files this activity selects and preloads trigger a menu
                    // refresh; LOADED broadcasts for other caches are ignored.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast5633_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    if (fromFile.equals(getCurrentFile())) {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    if (fromFile.equals(getCurrentFile())) {
                        // A finished or already-cached file hides the bar, refreshes the menus to
                        // show delete, and sets the DOWNLOADED status.
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        setStatusText(CacheStatus.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            // -1 stands for "audio service not on this track". The player position
                            // is then not recorded and only the status changes.
                            int progress = -1;
                            if (isCurrentTrackActive()) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                audioCacheService.setProgressAndStatus(fromFile, progress, CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromFile, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    if (fromFile.equals(getCurrentFile())) {
                        // The deleted message stays for 4500 ms. After that the status is
                        // restored: PLAYING or PAUSED from the service, otherwise the cache's own
                        // status, and the menus are refreshed. A toast is also shown at once.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        int statusTimeout = 4500;
                        if (handler != null) {
                            //noinspection ConstantConditions
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    updateCacheMenuItems();
                                }
                            }, statusTimeout);
                        }
                        Toast.makeText(Podcast5633_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    if (fromFile.equals(getCurrentFile())) {
                        setStatusText(CacheStatus.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    if (fromFile.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheStatus.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fromFile = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
                if (fromFile != null && fromFile.length() > 0) {
                    if (fromFile.equals(getCurrentFile())) {
                        String name = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATUS");
                        if (name != null) {
                            // The name must exactly match a CacheStatus constant: Enum.valueOf
                            // throws IllegalArgumentException for any other string.
                            CacheStatus status = CacheStatus.valueOf(name);
                            setStatusText(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets cacheBound even when the service reference is null, so onStart does not bind again
     * until onStop clears it. When the reference is valid, it selects audio_cache.dat and preloads
     * Podcast5633_cache.dat, as onStart does when already bound. It then shows the item's cache
     * status, restores saved progress unless the item is the one now playing, and refreshes the
     * menus.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.preloadCache("Podcast5633_cache.dat");
            } else {
                return;
            }
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    updateCacheStatus(item.uri);
                    boolean nowPlayingItem =
                            audioService != null &&
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                    audioService.currentIndex == trackIndex;
                    // For the now-playing item the live position comes from AudioService, and
                    // restoring the saved value would overwrite it.
                    if (!nowPlayingItem) {
                        restoreCachedProgress(item.uri);
                    }
                }
                updateCacheMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each run alternates the time label between visible and invisible; BlinkController decides
     * when runs happen. Nothing changes before currentTimeView has been looked up.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Built for the play, pause and container views registered in onCreate, and empty apart from
     * the header unless both the cache service and the playlist exist. An uncached remote item may
     * get download entries, cancel while queued or downloading, stream unless already streaming,
     * downloading, downloaded, playing or paused, and pause or stop when active. Other items get
     * play, pause or stop by playback state. Rewind needs a bar above 0, and delete needs a cached
     * copy.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        final String file = getCurrentFile();

        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null && currentItem.isRemote() && !audioCacheService.hasCache(file))
            {
                // a downloadable file
                if (downloadEnabled && canDownload(file)) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_START_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isInProgress(file)) {
                    addMenuItem(menu, MENU_STOP_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                CacheStatus status = statusOrDefault(file, CacheStatus.NONE);
                if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
                        status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING &&
                        status != CacheStatus.PAUSED) {
                    addMenuItem(menu, MENU_PLAY_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // not downloadable, or already cached
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY_CACHED, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY_CACHED, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_RESTART, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.hasCache(getCurrentFile())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are captured here for the later visibility updates; their visibility itself is
        // set in onPrepareOptionsMenu.
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Options menu actions; rewind, download, cancel, delete and stop mirror the matching context
     * menu actions. Unknown ids fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // The share text is the title, then the album, artist and date that are present,
            // joined by ", " inside parentheses, then the uri. For example, title "Ep 5" with
            // album "Show" and a parseable date gives "Ep 5 (Show, <date>) <uri>". Without a
            // playlist, the activity title is shared instead, and a playlist with no item at
            // trackIndex shares an empty text.
            case R.id.share:
                {
                    String trackText = getTitle().toString();
                    if (playlist != null) {
                        String shareText = "";
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            String itemText = currentItem.title;
                            String albumText = currentItem.album;
                            String artistText = currentItem.artist;
                            String feedDateText = currentItem.pubDate;
                            boolean hasAlbumText = albumText != null && albumText.length() > 0;
                            boolean hasArtistText = artistText != null && artistText.length() > 0;
                            boolean hasDateText = feedDateText != null && feedDateText.length() > 0;
                            if (hasAlbumText || hasArtistText || hasDateText) {
                                itemText += " (";
                                Date date;
                                if (hasAlbumText) {
                                    itemText += albumText;
                                    if (hasArtistText) {
                                        itemText += ", " + artistText;
                                    }
                                    if (hasDateText) {
                                        date = DateParser.parse(feedDateText);
                                        if (date != null) {
                                            itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasArtistText) {
                                    itemText += artistText;
                                    if (hasDateText) {
                                        date = DateParser.parse(feedDateText);
                                        if (date != null) {
                                            itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasDateText) {
                                    Date date2 = DateParser.parse(feedDateText);
                                    if (date2 != null) {
                                        itemText += DateUtils.formatDateTime(this, date2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                itemText += ")";
                            }
                            shareText = itemText + " " + currentItem.uri;
                        }
                        trackText = shareText;
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackText));
                    startActivity(shareIntent);
                    return true;
                }
            case R.id.rewind:
                // The same rewind as MENU_RESTART: the service and the current item's saved
                // progress go to 0, and the bar resets only when the shown track is active.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track:
                {
                    // Shows the playlist's current track. A null playlist toasts
                    // error_no_playlist, and a current index of -1 toasts no_current_track.
                    int messageId = R.string.no_current_track;
                    if (playlist != null) {
                        int current = playlist.getCurrentIndex();
                        if (current != -1) {
                            showTrack(current);
                            return true;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }
                    Toast.makeText(Podcast5633_Episode.this,
                            messageId,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
            case R.id.download:
                {
                    if (audioCacheService != null) {
                        audioCacheService.requestDownload(getCurrentFile(), false);
                    } else {
                        intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent broadcastIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(broadcastIntent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the menu is shown or invalidated. Go-to-current needs the service on this
     * playlist and a current index other than -1 and the shown track. Here cancel is shown for
     * QUEUED as well as DOWNLOADING, through isInProgress. Download entries also honour
     * downloadEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(isActive && current != -1 && current != trackIndex);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            final String file = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = currentItem != null &&
                    currentItem.isRemote() && !audioCacheService.hasCache(file);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isInProgress(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.hasCache(getCurrentFile()));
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
    protected void onPause()
    {
        super.onPause();
    }


    /**
     * trackIndex is saved so onCreate can restore the shown episode after the activity is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // set up banner ad
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Takes the manager's playlist if none is held, shows the saved or intent-supplied track,
     * reloads the play mode, binds each service once, registers the receivers and refreshes the
     * seek bar. Everything here is undone in onStop, and that is why it runs on every start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast5633_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index;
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

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            // Bind to Service
            Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            // Bind to Service
            Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            // AudioCacheService is started before binding, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises the service's process priority to that of this
            // client.
            startService(intent);
            bindService(intent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Already bound: the cache selection and preload are repeated, as in
            // audioCacheServiceConnection.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast5633_cache.dat");
        }

        // set up audio state receiver
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev22397.app273762.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }

        // set up file download receiver
        if (fileDownloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev22397.app273762.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, broadcastFilter);
            }
        }

        // set up audio cache receiver
        if (audioCacheReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR");
            broadcastFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED");
            broadcastFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, broadcastFilter);
            }
        }

        // Runs last, after the receivers are registered; while the service is not yet bound it
        // does nothing, and onServiceConnected calls it again.
        updateSeekBar();
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        // The cache is saved while audioCacheService still holds its reference; the unbind below
        // nulls it.
        AudioCacheService.requestCacheSave(this, audioCacheService);

        // unbind from the AudioService
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            audioService = null;
            serviceBindRequested = false;
        }

        // unbind from AudioCacheService
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
            cacheBindRequested = false;
        }

        // release audio, download and cache receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so the next onStart finds these views again.
        statusText = null;
        seekBar = null;
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * setIntent makes later getIntent calls, including the one in onStart, see the new
     * TRACK_INDEX. The manager's playlist replaces the held one only when it is non-null, and an
     * index of -1 keeps the current track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        setIntent(intent);

        // update the playlist from the PlaylistManager
        Playlist managerPlaylist = Podcast5633_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null) {
            playlist = managerPlaylist;
        }

        int index = intent.getIntExtra("TRACK_INDEX", -1);
        if (index != -1) {
            showTrack(index);
        }
    }

}
