/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloading and ringtone
 * setting for its episodes through bound services. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers; onStop saves state, cancels the
 * cache sync task, unbinds both services and unregisters the receivers, so the service references
 * are only usable between those two calls. The playlist is either built directly from resource
 * arrays or, when expandable, loaded or expanded by the Podcast5629_PlaylistManager service, whose
 * broadcasts replace the playlist field and push it to the adapter and to the audio service.
 * Per-episode context menus are built from cache status and playback state and dispatched by menu
 * group, while a background CacheSyncTask reconciles cache records with files and the player.
 * Track details use two managed dialogs: a progress dialog that starts a metadata fetch, and an
 * info dialog filled from fields that survive recreation.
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
 * updateAdapter passes this activity to the PlaylistAdapter constructor three times, so the
 * adapter can reach onEpisodeClick and onCreateEpisodeContextMenu; onClick serves the transport
 * control buttons.
 */
public class Podcast5629 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener
{

    // Context menu groups
    private static final int SET_RINGTONE_CONTEXT_MENU_GROUP = 1;
    /**
     * Each context menu item is added with one of these values as its group and the episode's
     * playlist position as its item id; onContextItemSelected reads the group to choose the action
     * and the id to find the episode, so no two groups may share a value.
     */
    private static final int SET_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP = 2;
    private static final int SET_ALARM_SOUND_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    /**
     * The details group is tested before the switch in onContextItemSelected and has no case of
     * its own; any other group without a case falls to the default and reaches the superclass.
     */
    private static final int DETAILS_CONTEXT_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP = 11;
    private static final int DOWNLOAD_CONTEXT_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP = 13;
    private static final int STREAM_CONTEXT_MENU_GROUP = 14;
    private static final int PLAY_CONTEXT_MENU_GROUP = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
    private static final int STOP_CONTEXT_MENU_GROUP = 17;
    private static final int REWIND_CONTEXT_MENU_GROUP = 18;
    private static final int DELETE_CONTEXT_MENU_GROUP = 19;

    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action for the given track,
     * tagged with player type 2 as everywhere in this class. The playlist id is added only when a
     * playlist is given, and the title only when it is non-empty. A second PendingIntent, wrapping
     * the playlist manager's load intent for Podcast5629_playlist.json, rides along as an extra.
     * The download-and-play menu action hands the result to the cache service as its autoplay
     * intent.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
    {
        Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_MANAGER_PREFIX", Podcast5629_PlaylistManager.getPackagePrefix());
        if ((trackTitle != null) && (!trackTitle.isEmpty()))
            intent.putExtra("com.mivorio.dev22397.app273762.extra.TITLE", trackTitle);

        final Intent loadIntent = Podcast5629_PlaylistManager.createLoadIntent(context,
                "Podcast5629_playlist.json");
        // Each load PendingIntent gets a fresh request code from IdGenerator. PendingIntents made
        // with the same request code and an equal intent (extras are ignored in that comparison)
        // resolve to one shared token, so fresh codes keep separate creations apart.
        final PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.next(),
                loadIntent, 0);
        intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        // The caller supplies requestCode; onContextItemSelected passes a new IdGenerator value
        // each time, so each play request gets its own PendingIntent with its own track extras
        // rather than an earlier one with stale extras.
        return PendingIntent.getService(context, requestCode,
                intent, 0);
    }

    /**
     * Static, so it is shared by every instance; onCreateEpisodeContextMenu adds the download and
     * download-and-play entries only while it is true.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Shared helper consulted only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Content view of the track info dialog (id 2); created in onCreateDialog, then read by
     * onPrepareDialog to fill its fields and by onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Most recent sync started by startCacheSync; onStop cancels it and clears the field.
     */
    private
    Podcast5629.CacheSyncTask cacheSyncTask;

    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures
     * it, onCreate restores it, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for
     * newly fetched info.
     */
    int scrollY;
    /**
     * Texts shown in the track info dialog. updateTrackInfo writes them, onPrepareDialog reads
     * them, and they are saved and restored with the instance state so a recreated dialog shows
     * the same content; a null or empty value hides its whole section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Background fetch behind the progress dialog (id 3); kept so the dialog's cancel listener and
     * onDestroy can cancel it, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Episode whose details are being fetched. It must be set before showDialog(3), because
     * onPrepareDialog reads it to choose the fetch; it is saved as a parcelable so a recreated
     * activity knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared with an episode uri by isDifferentHtml; a live stream whose uri equals this value
     * skips the stream query. Restored from saved state under the key LastBad7Html.
     */
    volatile
    String lastBadHtml;
    /**
     * True while the track info dialog is meant to be open; onPrepareDialog fills the dialog only
     * when it is set, and both the OK button and cancelling clear it.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate fills it from ActivityHelper.getActivityId; it is passed to
     * ActivityHelper.getActivityName to produce fallback share text.
     */
    int swatchIndex = -1;
    private int toolbarColor;

    private int uiFlagsA = -536870913;
    private int uiFlagsB = -536870913;

    private boolean retaining;

    /**
     * Both are created in onCreate; layoutManager also serves savePreferences and updateAdapter,
     * which store and restore the first fully visible row under listIndex.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the resource arrays describe a playlist that must be loaded or expanded through
     * Podcast5629_PlaylistManager rather than built in place. It decides whether onStop saves the
     * playlist and whether onRestart reloads it, and it survives recreation under the
     * PlaylistIsExpandable key.
     */
    private boolean playlistExpandable;
    /**
     * Refresh action state. needRefresh keeps the refresh item in the options menu; refreshing
     * records that the indicator was requested before the item existed, so onCreateOptionsMenu can
     * start it once the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshing;
    private boolean needRefresh;

    /**
     * One-shot request to start the first track; updateAdapter and the audio service connection
     * set it back to false once they act on it or on autoPlayTrack.
     */
    private boolean startPlayback;

    /**
     * Playlist shown by this screen. It may be replaced by the audio service's instance when both
     * describe the same playlist, or by the one a playlist manager broadcast delivers.
     */
    private Playlist playlist;

    private CacheIndex cacheIndex;

    /**
     * audioBinding marks a bind that was requested and audioBound one that has connected; onStart
     * binds only when both are false, so repeated starts do not stack bindings, and onStop clears
     * both after unbinding.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /**
     * Same pattern for the cache service. audioCacheService is set on connection and nulled in
     * onStop, so callers check it for null before use.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Found in onStart and dropped in onStop; the receivers and the seek runnable skip their
     * updates while it is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime and then kept.
     */
    private TextView currentTimeView;
    /**
     * Each gates one of the set-as-sound context menu actions; while false the matching action
     * does nothing, and the menu selection is still reported as handled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Each receiver is created and registered with broadcastManager in onStart only when its field
     * is null, and unregistered and nulled in onStop, so a non-null field means the receiver is
     * registered.
     */
    private
    Podcast5629.AudioCacheServiceReceiver cacheReceiver;
    private
    Podcast5629.AudioServiceReceiver audioServiceReceiver;
    private
    Podcast5629.SetRingtoneReceiver ringtoneReceiver;
    private
    Podcast5629.PlaylistManagerReceiver playlistReceiver;
    /**
     * LocalBroadcastManager for this process; the receivers see only broadcasts sent through the
     * same local manager, not system-wide ones.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * allowShare adds the Share entry to episode context menus and enables its action;
     * showShareOption keeps the Share action in the toolbar menu.
     */
    private boolean allowShare = true;
    private boolean showShareOption = true;
    /**
     * Visibility state flipped by the blink controller on each run.
     */
    private boolean blinkOn = false;
    /**
     * Last status line shown, saved and restored so a recreated activity shows the same text.
     */
    private String statusText;
    /**
     * Cached track title view; playTrack and onStop set it to null so the next setStatusText looks
     * it up again.
     */
    private TextView trackTitleView;
    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables run
     * on the UI thread; used to defer dialog changes out of dialog callbacks and fetch results.
     */
    private final Handler handler = new Handler();

    /**
     * Ringtone request kept across a permission prompt or a trip to the system settings screen; -1
     * in either field means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Default play mode, replaced in onStart by PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Reused by setRepeatMode so that quick repeated changes update one toast instead of queueing
     * several.
     */
    private Toast toast = null;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast5629_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Lowercases the literal, giving "podcast_event".
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the previous toolbar color in place.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int swatchIndex)
    {
        if (swatch != -1)
            toolbarColor = swatch;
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
     * Builds the two managed dialogs: id 2 shows track details in an inflated view, and id 3 is an
     * indeterminate progress dialog shown while those details are fetched. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        if (id == 2)
        {
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field because onPrepareDialog fills this view each time the dialog is
            // shown; inflated without a parent since the dialog hosts it.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i)
                    {
                        // Both dismissal paths clear the flag, which is saved with the instance
                        // state and, after recreation, changes the max age onCreate passes to
                        // startPlaylistLoad.
                        showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).
                create();
        } else
        if (id == 3)
        {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(final DialogInterface dialog)
                {
                    // Cancelling the progress dialog cancels the fetch and drops the pending
                    // episode; removeDialog discards the dialog so the next showDialog(3) builds
                    // and prepares a fresh one.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing of a managed dialog. For id 2 it copies the track fields into the
     * view; for id 3 it starts the fetch that matches the pending episode's kind, so a fetch
     * begins only when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Skips filling when the dialog was not opened through showTrackInfo or the view has
            // not been inflated.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackTitle == null) || (trackTitle.length() <= 0) ?
                            getString(R.string.track_has_no_title) : trackTitle);
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream details, description) hides
                // its heading, divider and text together when the value is empty. updateTrackInfo
                // sets artist, album and year to empty strings, so after it those three sections
                // stay hidden.
                if ((trackArtist == null) || (trackArtist.length() <= 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                } else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum == null) || (trackAlbum.length() <= 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                } else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear == null) || (trackYear.length() <= 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                } else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast == null) || (trackShoutcast.length() <= 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                } else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription == null) || (trackDescription.length() <= 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the
                        // description; scrolling earlier would be clamped because the content has
                        // no height yet.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else
        {
            if (id == 3)
            {
                // Captured in a final local so the listeners below show the episode that started
                // the fetch.
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    // Live streams query stream information; other episodes read track metadata,
                    // from an asset file descriptor for bundled items or by uri otherwise.
                    if (item.type.isLiveStream())
                    {
                        // When the stream's uri matches lastBadHtml, the info dialog opens
                        // straight away with StreamInfo.empty(), which updateTrackInfo treats like
                        // no stream data, so only title and description appear.
                        if (!isDifferentHtml(item.uri))
                        {
                            showTrackInfo(item, StreamInfo.empty());
                            return;
                        }
                        pendingTrackItem = item;
                        Downloader.DownloadListener2 listener =
                                new Downloader.DownloadListener2()
                        {
                            @Override
                            public void onStreamInfo(final StreamInfo streamInfo)
                            {
                                if (streamInfo != null)
                                    showTrackInfo(item, streamInfo);
                            }
                        };
                        // Stored before execute so the progress dialog's cancel listener can stop
                        // it.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else
                    {
                        pendingTrackItem = item;
                        TrackInfoListener listener =
                                new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo metadata)
                            {
                                // Only a non-null result opens the dialog, and the metadata itself
                                // is not passed on: showTrackInfo gets null stream info, so the
                                // dialog shows the episode's title and description.
                                if (metadata != null)
                                    showTrackInfo(item, null);
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String audioUri = item.uri;
                                String audioFolder = playlist.folder;
                                // The asset path is the playlist folder joined to the episode uri.
                                // For folder "audio" and uri "ep1.mp3" it opens "audio/ep1.mp3";
                                // with a null or empty folder it opens "ep1.mp3".
                                String assetPath = (audioFolder == null) || ("".equals(audioFolder)) ?
                                        audioUri : audioFolder + "/" + audioUri;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                return;
                            }
                        } else
                        {
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else
                {
                    // With no pending episode, for example after recreation without a saved fetch,
                    // the progress dialog is removed on a later pass of the main loop instead of
                    // staying up.
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Podcast5629.this.removeDialog(3);
                            }
                        });
                }
            }
        }
    }

    /**
     * Ends a fetch: clears the task and pending episode at once, then on the main thread removes
     * the progress dialog, fills the track fields, resets the scroll and shows the info dialog.
     * showingTrackInfo is set before showDialog(2) because onPrepareDialog fills the view only
     * when the flag is true.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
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
                    Podcast5629.this.removeDialog(3);
                    updateTrackInfo(item, streamInfo);
                    scrollY = 0;
                    showingTrackInfo = true;
                    Podcast5629.this.showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Derives the dialog fields from the episode and optional stream data. Stream data other than
     * the empty sentinel appends the current song, when there is one, to the title after two line
     * separators, and fills the stream section with status, current and unique listeners, peak,
     * maximum and bitrate on separate lines; a status of 0 reads as offline. Without stream data
     * the title alone is used and the stream section is emptied, which hides it.
     */
    private void updateTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        String shoutcastText;
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = streamInfo.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                    .toString();
        } else
        {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Builds share text for an episode. With a title, any artist, album and formatted publish date
     * go in parentheses after it, followed by the uri: title "Ep 1", album "Show" and uri
     * "ep1.mp3" give "Ep 1 (Show) ep1.mp3"; with only a date the parentheses hold just the date.
     * Without a title the text is the uri alone, or empty. Every path wraps the result in the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.pubDate;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
                if (hasArtist || hasAlbum || hasDate)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        // Publish dates are parsed by DateParser and formatted by DateUtils as an
                        // abbreviated date without a time.
                        if (hasDate)
                        {
                            Date date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else
                    if (!hasAlbum)
                    {
                        if (hasDate)
                        {
                            Date date = DateParser.parse(pubDate);
                            details = details + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else
                    {
                        details = details + album;
                        if (hasDate)
                        {
                            Date date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches a context menu choice. The item id is the playlist position given by
     * onCreateEpisodeContextMenu and the group selects the action; an id of -1 and unknown groups
     * go to the superclass. Every handled group returns true, including those whose action did
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == DETAILS_CONTEXT_MENU_GROUP)
        {
            if (playlist != null)
            {
                AudioItem ai = playlist.getItem(itemId);
                if (ai != null)
                {
                    ai.type.isLiveStream();
                    // Must be set before showDialog(3): onPrepareDialog reads it to decide which
                    // fetch to start.
                    pendingTrackItem = ai;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case SET_RINGTONE_CONTEXT_MENU_GROUP:
            {
                // Setting a sound needs the system write-settings grant first; when it is missing,
                // requestWriteSettings stores the request and onActivityResult resumes it. The
                // codes 1, 2 and 3 stand for ringtone, notification and alarm in
                // setRingtoneOrSound.
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneOrSound(1, itemId);
                    } else
                    {
                        requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            }

            case SET_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
            {
                if (canSetNotification)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneOrSound(2, itemId);
                    } else
                    {
                        requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            }

            case SET_ALARM_SOUND_CONTEXT_MENU_GROUP:
            {
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneOrSound(3, itemId);
                    } else
                    {
                        requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            }

            case SHARE_CONTEXT_MENU_GROUP:
            {
                Intent intent = null;

                // With sharing disabled no intent is built, and the choice is still reported as
                // handled.
                if (allowShare)
                {
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null)
                        {
                            String nowPlayingText = buildNowPlayingText(ai);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to,
                                        ActivityHelper.getActivityName(this, swatchIndex));
                            // Plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
                break;
            }

            case DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(itemId);
                    // Only remote, non-live episodes can be downloaded; local files and live
                    // streams fall through without action.
                    if ((ai != null) && ai.isRemote() && !ai.type.isLiveStream())
                    {
                        // A fresh request code gives this play request its own PendingIntent,
                        // which the cache service receives as its autoplay intent.
                        int requestCode = IdGenerator.next();
                        PendingIntent playIntent = createPlayIntent(this, playlist, itemId, ai.title, requestCode);
                        if (playIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent that starts the service, with AUTOPLAY
                            // and the play intent as extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(ai.uri, false, true, playIntent);
                            } else
                            {
                                Intent downloadAndPlay = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadAndPlay.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", ai.uri);
                                downloadAndPlay.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", true);
                                downloadAndPlay.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadAndPlay);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(Podcast5629.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case DOWNLOAD_CONTEXT_MENU_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(itemId);
                    if ((ai != null) && ai.isRemote() && !ai.type.isLiveStream())
                    {
                        // Same routing as download-and-play, but with no autoplay intent and
                        // AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(ai.uri, false);
                        } else
                        {
                            final Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP:
            {
                // Cancelling has no intent fallback, so it needs the cache service to be bound.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null)
                        audioCacheService.cancelDownload(ai.uri);
                }
                break;
            }

            case STREAM_CONTEXT_MENU_GROUP:
            case PLAY_CONTEXT_MENU_GROUP:
            {
                // Stream and play share playTrack, which resumes from the saved progress when the
                // cache service is bound.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case PAUSE_CONTEXT_MENU_GROUP:
            {
                // Pause and stop act only when this playlist is the one the service is playing and
                // the chosen row is its current track; the action goes to the service as an intent
                // rather than a direct call.
                boolean playlistIsActive =
                    (audioService != null) && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist());
                boolean isCurrentTrack = playlistIsActive && playlist.isCurrentIndex(itemId);
                if (isCurrentTrack)
                {
                    audioService.playerType = 2;
                    audioService.setPlayRequested(true);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case STOP_CONTEXT_MENU_GROUP:
            {
                boolean playlistIsActive =
                    (audioService != null) && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist());
                boolean isCurrentTrack = playlistIsActive && playlist.isCurrentIndex(itemId);
                if (isCurrentTrack)
                {
                    audioService.playerType = 2;
                    audioService.setPlayRequested(true);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case REWIND_CONTEXT_MENU_GROUP:
            {
                if ((audioService != null) && (playlist != null))
                {
                    // For the playing track the player seeks to 0 and the saved progress is reset;
                    // for any other track only the saved progress is reset, which needs the cache
                    // service. Rows are refreshed only when something was rewound, so their
                    // progress display updates.
                    boolean rewound = false;
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack)
                    {
                        audioService.playerType = 2;
                        audioService.setPlayRequested(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    } else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case DELETE_CONTEXT_MENU_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null)
                    {
                        if (audioCacheService != null)
                        {
                            // A direct call when bound, otherwise a DELETE intent to the cache
                            // service; the DELETED broadcast later produces a toast when the uri
                            // belongs to this playlist.
                            audioCacheService.deleteCache(ai.uri);
                        } else
                        {
                            final Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Last step before setting a sound: external storage write permission. The request is stored
     * first so a permission round trip can resume it. Without the permission, a rationale dialog
     * or a direct request follows, using the code 1, 2 or 3 as the request code so
     * onRequestPermissionsResult knows which sound to set. With it, the code is mapped to a
     * RingtoneManager type, setSound runs and the pending fields are cleared.
     */
    private void setRingtoneOrSound(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Podcast5629.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    // Declining clears the pending request so a later return from
                                    // settings does not act on it.
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else
            {
                ActivityCompat.requestPermissions(this , new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else
        {
            // The request type 3 maps to the alarm sound type 4
            switch (ringtoneType)
            {
                case 1:
                {
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen for this package
     * with request code 50, whose return onActivityResult handles; declining or cancelling clears
     * the stored request.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev22397.app273762"));

                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * From API 23 writing system settings needs the user's special grant, checked with
     * Settings.System.canWrite; earlier versions return true without checking.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Returning from the write-settings screen
        if (requestCode == 50)
        {
            // With the grant in place the stored request resumes through setRingtoneOrSound, which
            // may still ask for storage permission; without it the request is dropped.
            if (canWriteSettings())
            {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                    setRingtoneOrSound(pendingRingtoneType, pendingTrackIndex);
            } else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the per-episode context menu. Nothing is added for an invalid position, and while the
     * cache service is unbound only Share can appear. Otherwise local, non-remote or already
     * cached episodes get playback entries (play, pause, stop, rewind, delete), and remote
     * uncached ones get download and streaming entries plus pause, stop and rewind for the current
     * track.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || (!playlist.isValidIndex(position)))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null)
        {
            boolean playlistIsActive =
                (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
            if ((item == null) || (!item.isRemote()) || item.isLocal() ||
                    audioCacheService.hasCache(item.uri))
            {
                boolean isCurrentTrack = playlistIsActive && playlist.isCurrentIndex(position);
                AudioService.PlaybackState playbackState = playlist.state;
                // Play is offered unless this row is the current track and the playlist state is
                // Playing.
                if (!isCurrentTrack || (playbackState != AudioService.PlaybackState.Playing))
                    menu.add(PLAY_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_play);
                if (isCurrentTrack)
                {
                    // Pause while playing or preparing, stop unless stopped, and rewind once the
                    // player's position is past 0.
                    if ((playbackState == AudioService.PlaybackState.Playing) ||
                        (playbackState == AudioService.PlaybackState.Preparing))
                        menu.add(PAUSE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);
                    if (playbackState != AudioService.PlaybackState.Stopped)
                        menu.add(STOP_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);
                    if ((audioService != null) &&
                            audioService.getPosition() > 0)
                        menu.add(REWIND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
                } else
                {
                    // For other rows, rewind is offered when the cache service holds saved
                    // progress above 0.
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0)
                        menu.add(REWIND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
                }
                if (item != null && (audioCacheService.hasCache(item.uri)))
                    menu.add(DELETE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_delete);
            } else
            {
                if (showDownloadOptions)
                {
                    String uri = item.uri;
                    CacheItem.CacheStatus status;
                    // Download entries appear only when the status is none of QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING; download-and-play is also withheld while STREAMING. A
                    // status of NONE gets both entries, STREAMING gets only Download.
                    boolean notStarted = (audioCacheService != null) &&
                            ((status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED) &&
                            (status != CacheItem.CacheStatus.DOWNLOADING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADED) &&
                            (status != CacheItem.CacheStatus.PLAYING);
                    if (notStarted)
                    {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            menu.add(DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(DOWNLOAD_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_download);
                    }
                }
                {
                    // Cancel appears only while the episode is DOWNLOADING.
                    String uri = item.uri;
                    boolean isDownloading = (audioCacheService != null) &&
                            (audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (isDownloading)
                        menu.add(CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                }
                {
                    String uri = item.uri;
                    CacheItem.CacheStatus status;
                    // Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING, so a QUEUED episode can still be streamed.
                    boolean notStarted = (audioCacheService != null) &&
                            ((status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADED) &&
                            (status != CacheItem.CacheStatus.PLAYING);
                    if (notStarted)
                        menu.add(STREAM_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_stream);
                }
                // Here pause and stop follow the service's playing and paused flags rather than
                // the playlist state; isCurrentTrack is true only with a bound service, so
                // audioService is non-null below.
                boolean isCurrentTrack = playlistIsActive && playlist.isCurrentIndex(position);
                if (isCurrentTrack && audioService.isPlaying())
                    menu.add(PAUSE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(STOP_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);
                    if ((audioService != null) &&
                            audioService.getPosition() > 0)
                        menu.add(REWIND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
                } else
                {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0)
                        menu.add(REWIND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
                }
            }
        }

        // Share is added last for every valid position, whether or not the cache service is bound.
        if (allowShare)
            menu.add(SHARE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String soundName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:     resId = R.string.ringtone;           break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:        resId = R.string.alarm_sound;        break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);

    }
    /**
     * Validates and hands off setting a sound. It checks in turn that external storage is mounted,
     * that a playlist exists, that the position gives an episode and that it is not a live stream,
     * and refuses a ringtone on a device without telephony; each failure shows a toast and stops.
     * SetRingtoneService then receives the episode, the playlist folder and the type.
     */
    private void setSound(final int trackIndex, final int ringtoneType)
    {
        final String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            String soundName = soundName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            String soundName = soundName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName),
                Toast.LENGTH_LONG).show();
            return;
        }

        {
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager counts as having a phone, so only a reported
            // PHONE_TYPE_NONE blocks ringtones; notification and alarm sounds are allowed either
            // way.
            boolean hasPhone = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
            if (!hasPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev22397.app273762.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev22397.app273762.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev22397.app273762.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * True only when the service is bound and its playlist isSameAs this screen's; the transport
     * buttons and AudioServiceReceiver use it to decide whether to talk to the service.
     */
    private boolean isPlaylistActive()
    {
        boolean playlistIsActive =
                (audioService != null) && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist());
        return playlistIsActive;
    }

    /**
     * Starts playback of a row. The playlist's current index is set first, the episode is read
     * from the adapter, and nothing more happens without both an episode and a bound service. The
     * service gets this playlist and a PLAY intent with the track index and, when the cache is
     * bound, a seek position: saved progress 0 sends SEEK_TO 0, a negative value sends none.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayRequested(true);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null)
            {
                // Resume from the saved position, if any
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0)
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekTo);
            }
            startService(intent);
            // Dropped so the next setStatusText looks the view up again.
            trackTitleView = null;
            // Binds with the same intent when not yet bound, so the connection callback runs once
            // the service is available.
            if (!audioBound)
            {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Supplies the shuffle mode for newly built or loaded playlists; the local starts as
     * SEQUENTIAL, so that is the value returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
     * a private preferences file with a synchronous commit, and shows verb as a toast when it is
     * non-empty. The options menu passes null, so only the repeat indicator button produces a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String verb)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev22397.app273762.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if ((verb != null) && (verb.length() > 0))
        {
            if ((verb != null) && (verb.length() > 0))
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(verb);
                    toast.show();
                }
            }
        }
    }

    /**
     * Sets up the list, restores dialog and refresh state from a saved bundle, reads an auto-play
     * request from the launch intent, then gets a playlist: built from resource arrays at once, or
     * requested from the playlist manager when expandable. Service binding waits for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast5629_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its items, so item changes need no
        // relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (swatchIndex == -1)
            swatchIndex = ActivityHelper.getActivityId(this);

        // The local also turns true when a fetch was pending, while the field keeps only the saved
        // flag; either one makes the playlist load below use a max age of 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the intent carries no AutoPlayTrack; a track given here is played later by
            // updateAdapter or by the audio service connection, whichever finds both playlist and
            // service first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayback = false;
        // A load or expand already under way in the manager is not started again; its result
        // arrives through PlaylistManagerReceiver.
        if (!Podcast5629_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast5629_track_types,
                    R.array.Podcast5629_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                long maxAge = this.showingTrackInfo || showingTrackInfo ?
                        0L : 86400000L; // 24 hrs
                startPlaylistLoad(maxAge);
            } else
            {
                // Non-expandable playlists are built directly from the four resource arrays with a
                // fixed id, manual origin, repeat off and the episode activity as detail class,
                // and shown immediately.
                Playlist.PlaylistBuilder builder;
                builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast5629/podcast_playlist_273762_22397_5629";

                builder = builder.fromResources(this,
                    R.array.Podcast5629_track_files,
                    R.array.Podcast5629_track_titles,
                    R.array.Podcast5629_track_descriptions,
                    R.array.Podcast5629_track_types);
                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev22397.app273762.Podcast5629_Episode";
                playlist = builder.build();
                updateAdapter();
            }
        } else
        {
            // With no saved state the expandable flag is computed here; after recreation it and
            // needRefresh come from the bundle. An expand in progress shows the refresh indicator.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast5629_track_types,
                        R.array.Podcast5629_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast5629_PlaylistManager.isExpanding(this))
                startRefresh();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        final Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }


    /**
     * Inflates the options menu; Share is pinned as an action with an icon or removed, and Refresh
     * is kept only when needRefresh is set. A refresh requested before the menu existed is started
     * here, now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        boolean menuInflated = false;

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        final boolean useShareAction = showShareOption;
        if (useShareAction)
        {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing)
                startRefresh();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        menuInflated = super.onCreateOptionsMenu(inflater, menu, true);

        return menuInflated;
    }

    /**
     * Track to play automatically, from the launch intent; -1 means none. Consumed once by
     * updateAdapter or the audio connection.
     */
    private
    int autoPlayTrack = -1;

    /**
     * Handles toolbar items; anything not handled here goes to the superclass, and the result is
     * false only when neither handled it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Going to the current track needs this playlist to be the service's and to have a
                // current index; the episode screen receives the index, and the playlist through
                // Podcast5629_PlaylistManager.setLoadedPlaylist.
                boolean playlistIsActive =
                        (playlist != null) && (audioService != null) &&
                        playlist.isSameAs(audioService.getPlaylist());
                int currentIndex =
                    (playlist != null) && (audioService != null) ? playlist.getCurrentIndex() : -1;

                if ((!playlistIsActive) || (currentIndex == -1))
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                else
                {
                    final Intent intent = new Intent(this, Podcast5629_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast5629_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                }
                handled = true;
                break;
            }

            case R.id.refresh:
                // The list position is saved before expanding so updateAdapter can restore it when
                // the expanded playlist arrives.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.preferences:
            {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.share:
            {
                String nowPlayingText = "";

                // Share text prefers the service's now-playing text, ignoring the no_track
                // placeholder, followed by the current episode uri; without a current service
                // track it falls back to the playlist's current episode, and finally to the
                // activity name.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0) &&
                        !text.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, text);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to,
                            ActivityHelper.getActivityName(this, swatchIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists; otherwise they reach
                // the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if ((!handled) && (!super.onOptionsItemSelected(item) ))
            return false;

        return true;
    }

    /**
     * Expands the refresh item's action view when the item exists. refreshing ends up true only
     * when it does not, for example when onCreate starts an expand before the menu is built, so
     * onCreateOptionsMenu can start the indicator later.
     */
    private
    void startRefresh()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshing = refreshMenuItem == null;
    }

    /**
     * Collapses the refresh action view and clears any pending request for it.
     */
    private
    void stopRefresh()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshing = false;
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save the
     * result to Podcast5629_playlist.json. An empty playlist carrying the id and settings is
     * handed over through setLoadedPlaylist before the service starts; the expanded list comes
     * back with the PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast5629_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast5629/podcast_playlist_273762_22397_5629";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev22397.app273762.Podcast5629_Episode";

        Podcast5629_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5629_track_files);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5629_track_titles);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast5629_track_descriptions);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5629_track_types);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", "Podcast5629_playlist.json");
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the largest acceptable
     * age in milliseconds. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED,
     * which makes the receiver start an expand.
     */
    private
    void startPlaylistLoad(long maxAge)
    {
        final Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.action.LOAD", null,
            this, Podcast5629_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", "Podcast5629_playlist.json");
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Each call starts a new task; the field keeps the latest, which onStop cancels.
     */
    private
    void startCacheSync()
    {
        cacheSyncTask = new Podcast5629.CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    /**
     * Returns false for a null uri, otherwise true unless it equals lastBadHtml. With lastBadHtml
     * null, "ep1.mp3" gives true.
     */
    private boolean isDifferentHtml(String html)
    {
        if (html == null)
            return false;
        return !html.equals(lastBadHtml);
    }

    /**
     * Reconciles cache records with the files on storage and with the player's state on a
     * background thread, returning whether anything changed so onPostExecute can refresh the rows
     * once. It reads the activity's playlist and audioService fields directly, and its loops stop
     * early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
    {
        // Taken on the main thread when the task is created, so onStop clearing the activity's
        // field does not affect a pass already under way.
        private final AudioCacheService audioCacheService = Podcast5629.this.audioCacheService;

        /**
         * Checks the cached file on disk for a cache file name; a null or empty name counts as
         * missing.
         */
        private boolean cacheFileExists(String uri)
        {
            if ((audioCacheService == null) || (uri == null) || (uri.length() <= 0))
                return false;
            return new File(audioCacheService.getFilePath(uri)).exists();
        }

        public CacheSyncTask()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... ignored)
        {
            boolean changed = false;

            if ((playlist == null) || (audioCacheService == null))
                return changed;

            // When storage is reported unavailable, downloadExists is false everywhere, so every
            // downloaded record is unflagged or reset to NONE.
            boolean autoRedownloadEnabled = StorageUtils.isStorageAvailable();
            boolean autoDownloadOnResumeEnabled = StorageUtils.isDownloadAllowed();
            if (audioService != null)
            {
                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
                // When this playlist is not active, AudioItem.empty() is the comparison value for
                // finding the current track.
                AudioItem currentItem = playlistIsActive ?
                    audioService.getCurrentItem() : AudioItem.empty();
                int nTracks = playlist.size();
                for (int index = 0; (index < nTracks) && (!isCancelled()); ++index)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        // Two mismatches are repaired: a record flagged downloaded whose file is
                        // gone is unflagged, and a DOWNLOADED status without the flag is flagged
                        // when the file exists or reset to NONE when it does not.
                        if (audioCacheService.isDownloaded(uri))
                        {
                            final CacheItem ci = audioCacheService.getCacheItem(uri);
                            if (ci.downloaded)
                            {
                                boolean downloadExists = autoRedownloadEnabled && cacheFileExists(ci.fileName);
                                if (!downloadExists)
                                {
                                    audioCacheService.setDownloaded(uri, false);
                                    // UI will be refreshed in onPostExecute(), unless task was canceled
                                    changed = true;
                                }
                            } else
                            {
                                if (ci.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean downloadExists =
                                        autoRedownloadEnabled && cacheFileExists(ci.fileName);
                                    if (downloadExists)
                                        audioCacheService.setDownloaded(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    // UI will be refreshed in onPostExecute(), unless task was canceled
                                    changed = true;
                                }
                            }
                            CacheItem.CacheStatus status = ci.status;
                            // Queued remote, non-live episodes are requested again when downloads
                            // are allowed. A PLAYING or STREAMING status left on any track other
                            // than the active current one becomes STOPPED.
                            if (autoDownloadOnResumeEnabled && (status == CacheItem.CacheStatus.QUEUED))
                            {
                                if (item.isRemote() && !item.type.isLiveStream())
                                    audioCacheService.requestDownload(item.uri, false);
                            } else
                            if (
                                (status == CacheItem.CacheStatus.PLAYING) ||
                                (status == CacheItem.CacheStatus.STREAMING))
                            {
                                if ((!playlistIsActive) || (!isCurrentTrack))
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's status mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, left alone otherwise. This runs
                        // whether or not the episode is in the cache.
                        if (playlistIsActive && isCurrentTrack)
                        {
                            CacheItem.CacheStatus status;
                            if (audioService.isPlaying())
                            {
                                status = audioService.isStreaming() ?
                                    CacheItem.CacheStatus.STREAMING :
                                    CacheItem.CacheStatus.PLAYING;
                            } else
                            if (audioService.isPaused())
                                status = CacheItem.CacheStatus.PAUSED;
                            else
                                status = null;
                            if (status != null)
                            {
                                audioCacheService.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // Just check that downloads still exist
                int nTracks = playlist.size();
                for (int index = 0; (index < nTracks) && (!isCancelled()); ++index)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        String target = item.uri;
                        if (audioCacheService.isDownloaded(target))
                        {
                            CacheItem ci = audioCacheService.getCacheItem(target);
                            if (ci.downloaded)
                            {
                                boolean downloadExists = autoRedownloadEnabled && cacheFileExists(ci.fileName);
                                if (!downloadExists)
                                {
                                    audioCacheService.setDownloaded(target, false);
                                    changed = true;
                                }
                            } else
                            {
                                if (ci.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean downloadExists =
                                            autoRedownloadEnabled && cacheFileExists(ci.fileName);
                                    if (downloadExists)
                                        audioCacheService.setDownloaded(target, true);
                                    else
                                        audioCacheService.setStatus(target, CacheItem.CacheStatus.NONE);
                                    // UI will be refreshed in onPostExecute(), unless task was canceled
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Boolean changed)
        {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the list as
            // it is.
            if (!isCancelled() && changed && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Saves the list position, player state and current track whenever the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retaining = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service with a START intent, and starts and binds the cache service, each
     * only if no bind is done or pending. Starting the cache service as well as binding keeps it
     * running after onStop unbinds. If the cache service is already bound, its cache files are
     * selected again. Then the four receivers are registered.
     */
    @Override
    protected void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound  && !audioBinding )
        {
            audioBinding = true;
            final Intent startIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            final Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else
        if (cacheBound && audioCacheService != null)
        {
            // Selects the shared cache file and preloads this podcast's file; a LOADED broadcast
            // for either name triggers a cache sync.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast5629_cache.dat");
        }

        if (cacheReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast5629.AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev22397.app273762.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast5629.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev22397.app273762.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast5629.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast5629.PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * On connection the service takes this playlist if it has none or an empty one; if it already
     * holds the same playlist, this screen adopts the service's instance so index and state are
     * shared, and the adapter is repointed. A cache sync then runs, an auto-play request is
     * honoured, and the options menu is rebuilt so goto_current_track visibility is recomputed.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            audioBound = true;

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayRequested(true);
                } else
                if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setPlayRequested(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                startCacheSync();
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else
                if (startPlayback)
                {
                    playTrack(0);
                    startPlayback = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            // Only the bound flag is cleared here.
            audioBound = false;
        }
    };

    /**
     * On connection the cache files are selected, the service is marked play-requested if it
     * already plays this playlist, the adapter gets the cache as its index for row status, and a
     * sync starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast5629_cache.dat");
            if ((audioService != null) && (playlist != null))
            {
                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
                if (playlistIsActive)
                    audioService.setPlayRequested(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheIndex(audioCacheService);
            startCacheSync();
        }

        // Detaches the cache from the adapter so rows stop querying a service that is gone.
        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            cacheBound = false;
            cacheIndex = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheIndex(null);
        }
    };


    /**
     * Shows goto_current_track only when the service plays this playlist and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null)
        {
            boolean makeVisible = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playlistIsActive && (currentIndex != -1))
                    makeVisible = true;
            }
            gotoCurrentTrack.setVisible(makeVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved unless the manager is
     * already saving or expanding. The cache is detached from the adapter before the cache save is
     * requested and the service unbound, and the field is nulled so later code sees the cache as
     * unavailable; a running CacheSyncTask holds its own reference.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast5629_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistService();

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

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheIndex(null);
        AudioCacheService.requestCacheSave(this, audioCacheService);
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped and looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefresh();
    }

    /**
     * Stops any pending track info fetch and drops the service reference before the superclass
     * tears the activity down.
     */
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
     * Writes every value onCreate restores. The dialog's scroll offset is read from the live view
     * and written only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed from the manager's
     * status: EXPANDED triggers another expand, SAVED reloads the saved file, and other statuses
     * change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast5629_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L); // 24 hrs
        }
    }

    /**
     * Stores, in this activity's private preferences, the first fully visible row (0 when none is
     * fully visible) and, with a playlist, its state name and current index. updateAdapter reads
     * listIndex back.
     */
    private
    void savePreferences()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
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

    private void setCurrentTime(String currentTimeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        // Each run flips the elapsed-time view between visible and invisible; it does nothing
        // until currentTimeView has been looked up.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Keeps the text in statusText so it is saved with the instance state, then shows it in the
     * track title view.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Request codes are the sound codes 1, 2 and 3 that setRingtoneOrSound passed to
     * requestPermissions; a grant sets the matching sound for the stored track, and a denial does
     * nothing. The stored request is cleared afterwards, whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    // Updates the seek bar and elapsed time while playing
    private Runnable blinkRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Refreshes the seek bar and elapsed time from the service position, showing 0:00 when
            // the position is -1, and schedules itself again one second later for as long as the
            // service is playing.
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(blinkRunnable, 1000L);
        }
    };

    /**
     * Ignores every broadcast unless this playlist is the one the service is playing, so playback
     * from another list does not move this seek bar. STATE_CHANGED sets the bar's range once the
     * player is prepared and refreshes the rows; POSITION_CHANGED moves the bar and time; ERROR
     * shows the message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            boolean playlistIsActive = isPlaylistActive();
            if (!playlistIsActive)
                return;

            if ("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATE");
                intent.getIntExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 0);
                if (seekBar != null && audioService.isPrepared())
                    seekBar.setMax(audioService.getDuration());

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED".equals(action))
            {
                SeekBar seekBar = Podcast5629.this.seekBar;
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else
            if ("com.mivorio.dev22397.app273762.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                if (error != null)
                    setStatusText(error);
            }
        }
    }

    /**
     * Refreshes rows on status changes, resyncs when either cache file finishes loading, shows a
     * toast when a deleted file belongs to this playlist, and shows cache error messages as
     * toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
                    playlist.indexOfUri(fromUri);
            } else
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (playlist != null)
                    {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1)
                        {
                            Toast.makeText(Podcast5629.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED".equals(action))
            {
                String source = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILENAME");
                if ((source != null) && (source.equals("audio_cache.dat") ||
                    source.equals("Podcast5629_cache.dat")))
                {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                if ((error != null) && (error.length() > 0))
                    Toast.makeText(Podcast5629.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev22397.app273762.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev22397.app273762.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded playlist replaces the field
     * with repeat off and the current shuffle mode, inherits the service's current track and state
     * through applyPlaylist, and refreshes the adapter; a loaded one is also saved back.
     * NOT_LOADED starts an expand, and an expand error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced, since it compares the service's playlist
                // with the old one; when true the service is switched to the new list.
                boolean switching = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast5629_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updateAdapter();
                    savePlaylistService();
                    if (switching)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else
            if ("com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            } else
            if ("com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean switching = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast5629_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updateAdapter();
                    if (switching)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefresh();
            } else
            if ("com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the PlaylistAdapter on first use, or hands the existing one the new playlist and,
     * when bound, the cache. The saved list position is then restored and a pending auto-play or
     * start request is acted on.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast5629);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheIndex(audioCacheService);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
        if ((playlist != null) && (audioService != null))
        {
            // A requested track is played only when the service is stopped, or is paused on
            // another playlist. The request is consumed either way.
            if (autoPlayTrack >= 0)
            {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                if (!startPlayback)
                    return;
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
                    playTrack(0);
            }
            startPlayback = false;
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes to the manager through
     * setLoadedPlaylist before the service starts.
     */
    private void savePlaylistService()
    {
        Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.action.SAVE", null,
            this, Podcast5629_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", "Podcast5629_playlist.json");
        Podcast5629_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for a row, clearing activities above an existing instance of it;
     * negative indexes are ignored. The launch is wrapped in an ActivityLauncher and passed to
     * AdManager.showInterstitial.
     */
    @Override
    public final void onEpisodeClick(int index)
    {
        if (index < 0)
            return;

        Intent intent = new Intent(this, Podcast5629_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast5629_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(this,
            new ActivityLauncher(this, intent));
    }

    /**
     * Passes a newly loaded playlist to the service without losing its place. With no bound
     * service nothing happens, and when the service holds no playlist the new one is set directly.
     * Example: the service plays episode X at index 3 of its old list and X sits at index 5 in the
     * new one; indexOf finds 5 and the new list's current index becomes 5. The service's playback
     * state is copied whenever it held a playlist.
     */
    private void applyPlaylist(Playlist newPlaylist)
    {
        if ((audioService == null) || (newPlaylist == null))
            return;
        Playlist playlist = this.audioService.getPlaylist();
        if (playlist != null)
        {
            Playlist.isLoggingEnabled();
            // When the service's playlist is not an identical copy of this screen's, the new list
            // must be the same playlist or the method returns without changing anything. The
            // service's current index is kept if it still points at the playing item. Otherwise the playing item is
            // looked up in the new list, first as an item and then by uri, because it may have
            // moved.
            if (!playlist.matches(this.playlist))
            {
                if (!playlist.isSameAs(newPlaylist))
                    return;
                int index = playlist.getCurrentIndex();
                if ((index == -1) ||
                        !AudioItem.sameTrack(playlist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem existingTrack = audioService.getCurrentItem();
                    if (existingTrack != null)
                    {
                        // Find the current track in the new playlist, in case it has moved.
                        index = newPlaylist.indexOf(existingTrack);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(existingTrack.uri);
                    } else
                        index = -1;
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.state = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * Handles the transport buttons. Play, pause and stop go to the service as intents; previous
     * and next do too when this playlist is active, and otherwise only move the playlist's own
     * index and refresh the rows. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF, announcing each mode in a toast.
     */
    @Override
    public void onClick(final View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // The playlist's current index is sent as the track; 0 is used when there is
                    // no playlist.
                    final int trackIndex = playlist != null ?
                            playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause:
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev:
            {
                if (isPlaylistActive())
                {
                    final Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.next:
            {
                if (isPlaylistActive())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.indicator_shuffle:
            {
                String shuffleMessage = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleMessage = getString(R.string.audio_shuffle_is_on);
                } else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleMessage = getString(R.string.audio_shuffle_is_off);
                }
                break;
            }

            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

}
