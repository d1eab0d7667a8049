package com.mivorio.dev22397.app273762;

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
 * Acts as the click listener for the transport buttons and as both callbacks of PlaylistAdapter,
 * so a row tap lands in onEpisodeClick and a long press lands in onCreateEpisodeContextMenu.
 */
public class Podcast5631 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Context-menu group ids: the group picks the action and the menu item id carries the playlist
   * index. Values 1 to 3 also serve as runtime-permission request codes in setSoundWithPermission
   * and onRequestPermissionsResult, so they must stay distinct from REQUEST_WRITE_SETTINGS (50).
   */
  private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
  private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_STREAM = 14;
  private static final int CONTEXT_MENU_PLAY = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_REWIND = 18;
  private static final int CONTEXT_MENU_DELETE = 19;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  /**
   * Managed-dialog ids for showDialog; they are a separate id space from the menu groups, so
   * DIALOG_TRACK_INFO sharing the value 2 with a menu group does not clash.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Extra keys put on the play intents sent to AudioService, both from buildPlayPendingIntent and
   * from playTrackAt and onClick.
   */
  private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev22397.app273762.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev22397.app273762.extra.PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev22397.app273762.extra.PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev22397.app273762.extra.PLAYLIST_MANAGER_PREFIX";
  private static final String EXTRA_TITLE = "com.mivorio.dev22397.app273762.extra.TITLE";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev22397.app273762.extra.PLAYLIST_LOAD_INTENT";
  /**
   * Gates the two download entries in onCreateEpisodeContextMenu; it is static, so it is shared by
   * every instance of this screen.
   */
  private static boolean downloadEnabled = true;
  private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
  /**
   * Created when the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread; showTrackInfo relies on this to be callable from lookup task callbacks.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Each of these three flags gates one set-as-sound context action; while a flag is false,
   * picking that action does nothing.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareEnabled = true;
  private boolean showShareItem = true;
  private boolean blinkVisible = false;
  private int displayRotation = -1;
  /**
   * Track index taken from the launching intent's AutoPlayTrack extra, -1 meaning none.
   * onServiceConnected or updateListAdapter plays it once and resets it to -1.
   */
  private int autoPlayTrack = -1;
  int appNameId = -1;
  private int toolbarColor;
  /**
   * Hold a set-as-sound request across the permission dialog, the system permission prompt and the
   * write-settings screen; -1 in both means nothing is pending, and every exit path resets them.
   */
  private int permissionRequest = -1;
  private int permissionItemId = -1;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private Playlist playlist;
  private PlayMode playMode = PlayMode.STREAM;
  /**
   * When true, the next service connection or adapter update starts track 0; onCreate sets it
   * false.
   */
  private boolean startPending;
  private Toast toast = null;
  private int savedPosition = -536870913;
  private int savedDuration = -536870913;
  private AudioService audioService;
  /**
   * playbackBinding is set before bindService so onStart does not bind twice while a bind is in
   * flight; playbackBound is set once the connection arrives. onStop resets both after unbinding.
   */
  private boolean playbackBound = false;
  private boolean playbackBinding = false;
  /**
   * Receives the playback service once bound and decides which playlist object both sides share.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is expected to be the app's ServiceBinder; the reference's result is checked
      // for null below before use.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      playbackBound = true;
      if (playlist != null && audioService != null) {
        Playlist previousPlaylist = audioService.getPlaylist();
        // If the service already holds a non-empty list, this screen adopts it only when it is the
        // same list and otherwise leaves the service playing its own list; a missing or empty list
        // in the service is replaced by this screen's list.
        if (previousPlaylist != null && previousPlaylist.size() != 0) {
          if (playlist.isSameAs(previousPlaylist)) {
            // Adopting the service's instance means index and state changes made by the service
            // show up here without copying.
            playlist = previousPlaylist;
            audioService.playerType = 2;
            audioService.setPlayRequested(true);
            // However, we will need to replace the adapter's playlist since this object will be
            // different.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(previousPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setPlayRequested(true);
        }
        // A cache sync is started here because the sync needs audioService to mark the playing
        // item's status.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute();
        }
        // An explicit auto-play index wins over startPending; both are cleared so the start
        // happens only once per launch.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          startPending = false;
        } else if (startPending) {
          playTrackAt(0);
          startPending = false;
        }
      }
      // The goto-current-track item depends on audioService, so the options menu is rebuilt now
      // that it is known.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its value until onDestroy sets it to null.
      playbackBound = false;
    }
  };
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private boolean cacheBinding;
  private CacheIndex cacheSource;
  private CacheSyncTask cacheSyncTask;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Receives the cache service once bound, points it at this screen's cache files and hands it to
   * the list adapter.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // Selects the shared cache file and preloads this screen's own file; onStart repeats both
      // calls when the service is already bound, and a LOADED broadcast for either name starts
      // another sync.
      cacheService.selectCache("audio_cache.dat");
      cacheService.preloadCache("Podcast5631_cache.dat");
      if (audioService != null && playlist != null) {
        if (playlist.isSameAs(audioService.getPlaylist())) {
          audioService.setPlayRequested(true);
        }
      }
      // The adapter may not exist yet while the playlist is still loading; updateListAdapter
      // passes cacheService in when it creates one.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheIndex(cacheService);
      }
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null) {
        cacheSyncTask.execute();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The cache index is detached from the adapter so rows stop reading a disconnected service.
      cacheSource = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheIndex(null);
      }
    }
  };
  /**
   * Each run flips blinkVisible, so the elapsed-time text alternates between visible and
   * invisible.
   */
  private BlinkController blinkTask = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Pushes the player's position into the seek bar and the elapsed-time text, then schedules
   * itself again after 1000 ms only while the service reports playing, so the loop ends once
   * playback pauses or stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int pos = audioService.getPosition();
        // A position of -1 means the service has none; the text then reads 0:00.
        if (pos != -1) {
          seekBar.setProgress(pos);
          if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
          }
          if (timeCurrentView != null) {
            timeCurrentView.setText(TimeFormatter.formatTime(pos));
          }
        } else {
          // ProgressBar clamps the value to its range, so -1 shows as an empty bar.
          seekBar.setProgress(pos);
          if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
          }
          if (timeCurrentView != null) {
            timeCurrentView.setText("0:00");
          }
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000L);
        }
      }
    }
  };
  /**
   * Exists only while the options menu keeps the refresh item; startRefreshAnimation and
   * stopRefreshAnimation act on it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation requested before the menu existed; onCreateOptionsMenu replays it,
   * and it is saved as StartProgressWhenActionReady.
   */
  private boolean refreshInProgress;
  /**
   * Whether the options menu keeps the refresh item; true for lists that the manager expands.
   */
  private boolean needRefreshAction;
  /**
   * True when the playlist is produced by the playlist manager rather than built directly from
   * resources; onRestart and onStop act only on such lists.
   */
  private boolean playlistExpandable;
  private boolean retainingConfig;
  /**
   * Last status or error message, saved and put back into the title view after recreation.
   */
  private String statusText;
  /**
   * State of the track info dialog, saved in onSaveInstanceState and read back in onCreate so the
   * dialog can be rebuilt after recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Episode whose info is being fetched; non-null tells onPrepareDialog to start a lookup and is
   * saved as GettingTrackInfo so a lookup restarts after recreation.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * Volatile so that a value written on another thread is seen by the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * Inflated in onCreateDialog and read by refreshTrackInfoFields and onSaveInstanceState.
   */
  private View trackInfoView;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Local broadcasts stay inside this process; the four receivers are registered through it in
   * onStart and unregistered in onStop.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Builds the PendingIntent that the cache service fires to play an item after a download. With
   * flags 0, an existing PendingIntent with an equal intent and the same request code is returned
   * with its old extras. Callers therefore pass a fresh request code, as the download-and-play
   * path does with IdGenerator.next().
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist currentPlaylist,
                                              int currentItemIndex, String title, int requestCode) {
    Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null,
            context, AudioService.class);
    // Player type 2 is the same value this screen writes to audioService.playerType everywhere
    // else.
    intent.putExtra(EXTRA_TRACK_INDEX, currentItemIndex);
    intent.putExtra(EXTRA_PLAYER_TYPE, 2);
    if (currentPlaylist != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
    }
    intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast5631_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty()) {
      intent.putExtra(EXTRA_TITLE, title);
    }
    // The play intent carries a second PendingIntent that starts the manager's LOAD of the saved
    // playlist file; it gets its own IdGenerator code so it is not matched to an earlier load
    // PendingIntent.
    Intent loadPlaylist = Podcast5631_PlaylistManager.buildLoadIntent(context,
            "Podcast5631_playlist.json");
    intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
            PendingIntent.getService(context, IdGenerator.next(), loadPlaylist, 0));
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  private static String getAnalyticsEventName() {
    // Yields "podcast_event".
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Builds the share text for one episode: title, then an optional parenthesis of artist, album
   * and abbreviated publication date joined by ", ", then a space and the uri. For example, title
   * "Ep 1", album "Show", no artist and no date gives "Ep 1 (Show) <uri>"; with no title the label
   * is just the uri, and a null item gives an empty label.
   */
  private String formatTrackLabel(AudioItem item) {
    String trackLabel = "";
    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String when = item.pubDate;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasWhen = (when != null && when.length() > 0);
        trackLabel = trackTitle;
        // The parenthesis appears only when at least one of artist, album or date is present, and
        // the first part present opens it without a leading comma.
        if (hasArtist || hasAlbum || hasWhen) {
          trackLabel = trackTitle + " (";
          if (hasArtist) {
            trackLabel += artist;
            if (hasAlbum) {
              trackLabel += ", " + album;
            }
            if (hasWhen) {
              // The publication date is parsed and shown as a date only, with abbreviated names
              // and no time.
              Date date = DateParser.parse(when);
              trackLabel += ", " + DateUtils.formatDateTime(this, date.getTime(),
                      DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          } else if (hasAlbum) {
            trackLabel += album;
            if (hasWhen) {
              Date date = DateParser.parse(when);
              trackLabel += ", " + DateUtils.formatDateTime(this, date.getTime(),
                      DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          } else if (hasWhen) {
            Date date = DateParser.parse(when);
            trackLabel += DateUtils.formatDateTime(this, date.getTime(),
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
          }
          trackLabel += ")";
        }
        // The title is non-empty on this branch, so the label is never empty here and a space
        // always separates it from the uri.
        if (trackLabel.length() > 0) {
          trackLabel += " ";
        }
        trackLabel += item.uri;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          trackLabel = item.uri;
        }
      }
    }
    // The label is inserted into the listening_to format string, so even an empty label yields
    // that string's own text.
    return getString(R.string.listening_to, trackLabel);
  }

  /**
   * Stores the request, then checks write-external-storage permission. Without it, the system
   * prompt is shown, after a rationale dialog if needed, and its answer reaches
   * onRequestPermissionsResult under the same request code. With it, the sound is set at once and
   * the pending request is cleared.
   */
  private void setSoundWithPermission(int requestCode, int itemId) {
    permissionRequest = requestCode;
    permissionItemId = itemId;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dlgInterface, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Podcast5631.this,
                                new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequest);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        // A refusal or any other button drops the pending request so a later
                        // result cannot act on it.
                        permissionRequest = -1;
                        permissionItemId = -1;
                        break;
                    }
                  }
                }, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    permissionRequest = -1;
                    permissionItemId = -1;
                  }
                });
      } else {
        ActivityCompat.requestPermissions(this,
                new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    } else {
      // Maps each request code to its RingtoneManager type; any other code sets nothing, but the
      // pending request is still cleared.
      switch (requestCode) {
        case CONTEXT_MENU_SET_AS_RINGTONE:
          setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
          break;

        case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
          setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case CONTEXT_MENU_SET_AS_ALARM:
          setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequest = -1;
      permissionItemId = -1;
    }
  }

  /**
   * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; onCreate
   * passes 0 when track info is showing or being fetched, and 24 * 60 * 60 * 1000 = 86,400,000
   * otherwise. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
   * expansion.
   */
  private void loadPlaylistFromFile(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5631.PlaylistManager.action.LOAD", null,
            this, Podcast5631_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME",
            "Podcast5631_playlist.json");
    intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * May be called from a lookup task's listener, so the dialog work is posted to the UI thread;
   * the lookup is cleared first so cancelling the progress dialog can no longer cancel a finished
   * task.
   */
  void showTrackInfo(final AudioItem item,
                     final StreamInfo streamInfo) {
    clearTrackInfoDialog();
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed rather than dismissed so onCreateDialog builds a fresh
          // one for the next lookup.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // The empty StreamInfo is compared by identity; onPrepareDialog passes it when a
          // stream's uri is the one remembered as giving bad HTML.
          if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String crlf = System.getProperty("line.separator");
            // A song title is appended after a blank line: title "Radio" with song "Tune" gives
            // "Radio", two line separators, "Tune"; an empty song title leaves just the episode
            // title.
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                    item.title + crlf + crlf + streamInfo.getSongTitle() : item.title;
            // Any non-zero status reads as online.
            String status = getString(streamInfo.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            trackInfoShoutcast =
                    status + crlf +
                            getString(R.string.metadata_current_listeners,
                                    streamInfo.currentListeners, streamInfo.uniqueListeners) + crlf +
                            getString(R.string.metadata_peak_listeners,
                                    streamInfo.peakListeners) + crlf +
                            getString(R.string.metadata_max_listeners,
                                    streamInfo.maxListeners) + crlf +
                            getString(R.string.metadata_bitrate,
                                    streamInfo.bitrate);
          }
          // Empty strings make refreshTrackInfoFields hide the artist, album and year rows, so
          // this path shows only title, stream details and description.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          prepareTrackInfoDialog();
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * The lookup has ended: there is no task left to cancel and no request for onSaveInstanceState
   * to keep.
   */
  void clearTrackInfoDialog() {
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  /**
   * A new track's info opens scrolled to the top; only a restored dialog keeps its scroll offset.
   */
  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  /**
   * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and shows
   * modeText in a reused toast so quick taps replace the text instead of queueing toasts; null or
   * empty text, as the options menu passes, shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String modeText) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    // The preferences file is named after a different activity, so this mode is stored in that
    // shared file.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev22397.app273762.SoundBoardActivity",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        // commit writes synchronously on the UI thread; its success result is not checked.
        editor.commit();
      }
    }
    if (modeText != null && modeText.length() > 0) {
      if (modeText != null && modeText.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(modeText);
          toast.show();
        }
      }
    }
  }

  /**
   * The same click listener serves both buttons and tells them apart by which, while back or
   * outside taps go to cancelListener.
   */
  private void showPermissionDialog(String rationale,
                                    DialogInterface.OnClickListener okListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(rationale)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener);
    android.support.v7.app.AlertDialog dlg = builder.create();
    dlg.show();
  }

  /**
   * True when the uri is non-null and differs from lastBadHtml, which tells onPrepareDialog to
   * fetch stream info; with lastBadHtml null and uri "x" it returns true, and with both equal it
   * returns false.
   */
  private boolean hasNewBadHtml(String html) {
    boolean isBad = false;
    if (html != null && !html.equals(lastBadHtml)) {
      isBad = true;
    }
    return isBad;
  }

  /**
   * The field is read once into a local because CacheSyncTask calls this off the UI thread while
   * onStop may set cacheService to null; a null service, null or empty name, or missing file gives
   * false.
   */
  private boolean cachedFileExists(String filename) {
    AudioCacheService service = cacheService;
    return service != null && filename != null && filename.length() > 0
            && new File(service.getFilePath(filename)).exists();
  }

  /**
   * Explains and then opens the system write-settings screen for this package; the return arrives
   * in onActivityResult under REQUEST_WRITE_SETTINGS, which continues with the stored request and
   * item.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemId) {
    permissionRequest = requestCode;
    permissionItemId = itemId;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dlgInterface, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri opens the write-settings page for this app.
                    intent.setData(Uri.parse("package:com.mivorio.dev22397.app273762"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequest = -1;
                    permissionItemId = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionItemId = -1;
              }
            });
  }

  /**
   * Hands a reloaded playlist to the service without losing its place. If the service holds a
   * different playlist altogether, it is left alone so that list keeps playing. If it holds an
   * older copy of this list whose content differs, the current item is located again in the new
   * copy. The service's current index is kept only while it still points at the service's current
   * item; otherwise the item is matched first by identity and then by uri. For example, if the
   * service is on index 3 and a refresh adds one episode at the top, index 3 no longer matches,
   * indexOf finds 4, and 4 becomes current.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist playingPlaylist = audioService.getPlaylist();
      if (playingPlaylist != null) {
        Playlist.isLoggingEnabled();
        // The comparison is against the playlist field, which the callers have already set to
        // newPlaylist; when contents match, the index lookup is skipped and only the state is
        // copied.
        if (!playingPlaylist.matches(playlist)) {
          if (!playingPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only if it still names the service's current item.
          int index = playingPlaylist.getCurrentIndex();
          if (index == -1
                  || !AudioItem.sameTrack(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                // Falls back to matching by uri when the item object itself is not in the new
                // list.
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that is -1 or out of range leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied onto the list because onCreateEpisodeContextMenu
        // reads playlist.state for cached and local items.
        newPlaylist.state = audioService.getState();
      }
      // Reached also when the service held no list, so the new list becomes the service's list.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Keeps the message so onSaveInstanceState can save it; the view is looked up again when
   * playTrackAt or onStop has cleared the cached reference.
   */
  private void setStatusText(String message) {
    statusText = message;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(message);
    }
  }

  /**
   * Sets the current index, takes the item from the adapter, hands the playlist to the service and
   * starts it with a play intent carrying the index. Without an adapter, an item or the service,
   * only the index changes.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(position);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setPlayRequested(true);
      Intent intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
      intent.putExtra(EXTRA_TRACK_INDEX, position);
      if (cacheService != null) {
        // A saved position of 0 or more from the cache is sent as SEEK_TO so playback resumes
        // there; a negative value adds no seek.
        int savedPosition = cacheService.getProgress(item.uri);
        if (savedPosition >= 0) {
          intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", savedPosition);
        }
      }
      startService(intent);
      // Dropping the cached view makes the next setStatusText look it up again.
      trackTitleView = null;
      if (!playbackBound) {
        playbackBinding = true;
        // If this screen is not bound yet, it binds with the same play intent so the connection
        // callback can sync playlists.
        bindService(intent, playbackConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks external storage, the playlist, the index and the item type, then hands the item, its
   * folder and the sound type to SetRingtoneService; each failed check shows a toast instead.
   */
  private void setAsRingtone(final int itemId, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(itemId)) {
          item = playlist.getItem(itemId);
        }
        if (item != null) {
          // Live streams have no file to copy, so they are refused for every sound type.
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
          } else {
            TelephonyManager tm =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // A null TelephonyManager counts as having telephony; only a known PHONE_TYPE_NONE
            // blocks the ringtone type, while notification and alarm sounds proceed.
            boolean hasTelephony = tm == null ||
                    tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            boolean noTelephonyConnection = !hasTelephony;
            if (noTelephonyConnection && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this,
                      R.string.unable_to_set_ringtone_on_wifi,
                      Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev22397.app273762.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev22397.app273762.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev22397.app273762.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * True only when the service is bound and holds this screen's list; the audio receiver and the
   * prev and next buttons use it as their gate.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before API 23 write-settings access is granted at install time, so the check returns true
   * there.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Expands the refresh item's action view; without the item yet, it records the request for
   * onCreateOptionsMenu to replay.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshInProgress = false;
    } else {
      // Start once the refresh action exists.
      refreshInProgress = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshInProgress = false;
  }

  /**
   * The playlist is handed to the manager through its static setter rather than as an intent
   * extra, then the SAVE request is sent with the file name.
   */
  private void savePlaylistToFile() {
    Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5631.PlaylistManager.action.SAVE", null,
            this, Podcast5631_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME",
            "Podcast5631_playlist.json");
    Podcast5631_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev22397.app273762.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev22397.app273762.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  } // class SetRingtoneReceiver

  /**
   * Handles the playlist manager's results: a loaded or expanded list replaces this screen's list,
   * a failed load falls back to expansion, and an expansion error ends the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev22397.app273762.Podcast5631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the list is replaced: the service is repointed at the new object only if
        // it held no list or this screen's list, so a service playing another list keeps it.
        boolean mustPlay = false;
        if (audioService != null) {
          Playlist playbackList = audioService.getPlaylist();
          if (playbackList == null || playbackList.isSameAs(playlist)) {
            mustPlay = true;
          }
        }
        // A reloaded list starts with repeat off and the shuffle mode from getShuffleMode.
        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode newShuffleMode = getShuffleMode();
        Playlist newPlaylist = Podcast5631_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = newRepeatMode;
          playlist.shuffleMode = newShuffleMode;
          // The service is synced before the adapter update, since updateListAdapter may start
          // auto-play on the service.
          syncServicePlaylist(playlist);
          updateListAdapter();
          // The loaded list is written back to the file; the expanded branch below skips this
          // because expandPlaylist asks the manager to save after expanding.
          savePlaylistToFile();
          if (mustPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev22397.app273762.Podcast5631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        // With no saved list to load, the list is rebuilt from resources by expansion.
        expandPlaylist();
      } else if ("com.mivorio.dev22397.app273762.Podcast5631.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        boolean mustPlay = false;
        if (audioService != null) {
          Playlist playbackList = audioService.getPlaylist();
          if (playbackList == null || playbackList.isSameAs(playlist)) {
            mustPlay = true;
          }
        }
        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode newShuffleMode = getShuffleMode();
        Playlist newPlaylist = Podcast5631_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = newRepeatMode;
          playlist.shuffleMode = newShuffleMode;
          syncServicePlaylist(playlist);
          updateListAdapter();
          if (mustPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        // The animation ends once expansion answers, even if the manager had no list to give.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev22397.app273762.Podcast5631.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {
      } else if ("com.mivorio.dev22397.app273762.Podcast5631.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // The status text must name a PlaylistStatus constant, since valueOf throws
          // IllegalArgumentException for any other name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            // Only an expansion error ends the animation, matching the start in expandPlaylist.
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  } // class PlaylistManagerReceiver

  /**
   * Background pass over the playlist that reconciles each cache entry with the files on storage
   * and, when the player is bound, with playback state. It returns whether anything changed, and
   * onPostExecute then redraws the list; onStop cancels it and the loops stop early once
   * cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] unused) {
      boolean changed = false;
      AudioCacheService cacheService = Podcast5631.this.cacheService;
      if (playlist != null && cacheService != null) {
        // Storage and download availability are read once per pass, not per item.
        boolean sdCardMounted = StorageUtils.isStorageAvailable();
        boolean addPending = StorageUtils.isDownloadAllowed();
        if (audioService != null) {
          boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
          // When the service plays another list, playingThis is false, which on its own skips the
          // current-item updates below.
          AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String address = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              // Only entries the cache reports as downloaded are examined.
              if (cacheService.isDownloaded(address)) {
                CacheItem cacheItem = cacheService.getCacheItem(address);
                // A flagged entry whose file is gone or whose storage is unmounted loses its flag;
                // an unflagged entry with status DOWNLOADED gains the flag if its file exists, and
                // otherwise drops to NONE.
                if (cacheItem.downloaded) {
                  if (!(sdCardMounted && cachedFileExists(cacheItem.fileName))) {
                    cacheService.setDownloaded(address, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if (sdCardMounted && cachedFileExists(cacheItem.fileName)) {
                    cacheService.setDownloaded(address, true);
                  } else {
                    cacheService.setStatus(address, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                // Queued remote, non-live items are requested again when downloading is allowed.
                if (addPending && status == CacheItem.CacheStatus.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    cacheService.requestDownload(item.uri, false);
                  }
                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                        && (!playingThis || !isCurrent)) {
                  cacheService.setStatus(address, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // The current item's status mirrors the player: STREAMING or PLAYING while playing,
              // PAUSED while paused; a player that is neither leaves the status as it is.
              if (playingThis && isCurrent) {
                CacheItem.CacheStatus status;
                if (audioService.isPlaying()) {
                  status = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                } else {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  status = CacheItem.CacheStatus.PAUSED;
                }
                cacheService.setStatus(address, status);
                changed = true;
              }
            }
          }
        } else {
          // Without the playback service only the file reconciliation runs, so no playing or
          // paused marks change.
          int itemCount = playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String address = item.uri;
              if (cacheService.isDownloaded(address)) {
                CacheItem cacheItem = cacheService.getCacheItem(address);
                if (cacheItem.downloaded) {
                  if (sdCardMounted && cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  cacheService.setDownloaded(address, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if (sdCardMounted && cachedFileExists(cacheItem.fileName)) {
                    cacheService.setDownloaded(address, true);
                  } else {
                    cacheService.setStatus(address, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService service = cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Object param) {
      // Runs on the UI thread; a cancelled pass makes no redraw even if it changed entries.
      boolean changed = (Boolean) param;
      if (!isCancelled()) {
        if (changed) {
          if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  } // class CacheSyncTask

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast5631_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
   * any other type.
   */
  private String getRingtoneTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * The grant is judged by canWriteSettings rather than resultCode; if granted and a request is
   * pending, it continues to the storage-permission step, otherwise the pending request is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (permissionRequest != -1 && permissionItemId != -1) {
            setSoundWithPermission(permissionRequest, permissionItemId);
          }
        } else {
          permissionRequest = -1;
          permissionItemId = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play, pause and stop go to the service. Previous and next go to the service only when it plays
   * this list; otherwise they move this list's own cursor and redraw the rows.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent intent = new Intent(audioService.getPlayAction(), null,
                  this, audioService.getClass());
          // Without a playlist the service is given null and the index defaults to 0.
          intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra(EXTRA_PLAYER_TYPE, 2);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null,
                  this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null,
                  this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        boolean willShuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
        String state;
        Playlist.ShuffleMode newMode = willShuffle ?
                Playlist.ShuffleMode.SHUFFLE :
                Playlist.ShuffleMode.SEQUENTIAL;
        state = getString(willShuffle ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
      } else if (id == R.id.indicator_repeat) {
        String state;
        // Each tap moves on from the playlist's current mode: off, one track, all tracks, off.
        Playlist.RepeatMode newMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (newMode) {
          case OFF:
            newMode = Playlist.RepeatMode.ONE_TRACK;
            state = getString(R.string.repeating_current_song);
            setRepeatMode(newMode, state);
            break;

          case ONE_TRACK:
            newMode = Playlist.RepeatMode.ALL_TRACKS;
            state = getString(R.string.repeating_all_songs);
            setRepeatMode(newMode, state);
            break;

          case ALL_TRACKS:
            newMode = Playlist.RepeatMode.OFF;
            state = getString(R.string.repeat_is_off);
            setRepeatMode(newMode, state);
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * The group id selects the action (CONTEXT_MENU_*), and the item id is the playlist index set in
   * onCreateEpisodeContextMenu. Item id -1 belongs to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    int id = item.getItemId();
    if (id == -1) {
      handled = super.onContextItemSelected(item);
    } else {
      int group = item.getGroupId();
      boolean checked;
      switch (group) {
        // Only records the item and opens the progress dialog; the lookup itself starts in
        // onPrepareDialog.
        case CONTEXT_MENU_TRACK_INFO:
          if (playlist != null) {
            AudioItem itemToInspect = playlist.getItem(id);
            if (itemToInspect != null) {
              itemToInspect.type.isLiveStream();
              pendingTrackItem = itemToInspect;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        // The chain runs write-settings access first, then storage permission, then setAsRingtone,
        // each step able to pause for the user.
        case CONTEXT_MENU_SET_AS_RINGTONE:
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              setSoundWithPermission(CONTEXT_MENU_SET_AS_RINGTONE, id);
            } else {
              requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_RINGTONE, id);
            }
          }
          break;

        case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              setSoundWithPermission(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, id);
            } else {
              requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, id);
            }
          }
          break;

        case CONTEXT_MENU_SET_AS_ALARM:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              setSoundWithPermission(CONTEXT_MENU_SET_AS_ALARM, id);
            } else {
              requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_ALARM, id);
            }
          }
          break;

        case CONTEXT_MENU_SHARE:
          if (shareEnabled) {
            Intent intent = null;
            AudioItem selectedAudioItem = null;
            if (playlist != null) {
              selectedAudioItem = playlist.getItem(id);
              if (selectedAudioItem != null) {
                String text = formatTrackLabel(selectedAudioItem);
                // Falls back to the app's name when the episode label is empty.
                if (text == null || text.length() == 0) {
                  text = getString(R.string.listening_to, ActivityHelper.getActivityName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              // A fresh request code keeps PendingIntent from returning an earlier intent with
              // another episode's extras.
              int fromListRequestCode = IdGenerator.next();
              PendingIntent pi = buildPlayPendingIntent(this, playlist, id,
                      audioItem.title, fromListRequestCode);
              if (pi != null) {
                // With the cache service bound the download starts directly; otherwise a DOWNLOAD
                // intent with AUTOPLAY true and the PendingIntent asks the cache service to play
                // when done.
                if (cacheService != null) {
                  cacheService.startDownload(audioItem.uri, false, true, pi);
                } else {
                  Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY_INTENT", pi);
                  startService(intent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(Podcast5631.this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        case CONTEXT_MENU_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              // Same as download-and-play but without auto-play, so no PendingIntent is built.
              if (cacheService != null) {
                cacheService.requestDownload(audioItem.uri, false);
              } else {
                Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;

        case CONTEXT_MENU_CANCEL_DOWNLOAD:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        // Streaming and playing share playTrackAt.
        case CONTEXT_MENU_STREAM:
        case CONTEXT_MENU_PLAY:
          playTrackAt(id);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;

        case CONTEXT_MENU_PAUSE:
          // Pause and stop act only when the row is the current item of this list in the service.
          checked = audioService != null &&
                  playlist != null && (playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrentIndex(id));
          if (checked) {
            audioService.playerType = 2;
            audioService.setPlayRequested(true);
            startService(new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass()));
          }
          break;

        case CONTEXT_MENU_STOP:
          checked = audioService != null &&
                  playlist != null && (playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrentIndex(id));
          if (checked) {
            audioService.playerType = 2;
            audioService.setPlayRequested(true);
            startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
          }
          break;

        case CONTEXT_MENU_REWIND:
          if (audioService != null && playlist != null) {
            boolean rewound = false;
            // For the playing item, the player seeks to 0 and the saved position resets; for any
            // other item only the saved position resets, so playTrackAt later sends SEEK_TO 0.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.playerType = 2;
              audioService.setPlayRequested(true);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(id), 0);
              }
              rewound = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(id), 0);
              rewound = true;
            }
            if (rewound) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case CONTEXT_MENU_DELETE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              // With the cache service bound the entry is deleted directly; otherwise a DELETE
              // intent is sent, and the DELETED broadcast shows a toast either way.
              if (cacheService != null) {
                cacheService.deleteCache(audioItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;

        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    }
    return handled;
  }

  @Override
  public final void onEpisodeClick(int index) {
    if (index < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast5631_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", index);
    Podcast5631_PlaylistManager.setCurrentPlaylist(playlist);
    AdManager.showInterstitial(this,
            new ActivityLauncher(this, intent));
  }

  @Override
  public final void onCreateEpisodeContextMenu(final ContextMenu menu, int itemId) {
    if (playlist == null || !playlist.isValidIndex(itemId)) {
      return;
    }
    AudioItem audioItem = playlist.getItem(itemId);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (cacheService != null) {
      // Remote items not yet cached get download and stream choices; local or cached items get
      // play and delete choices.
      if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() &&
              !cacheService.hasCache(audioItem.uri)) {
        if (downloadEnabled) {
          CacheItem.CacheStatus status;
          // For example, status NONE gives both download entries; STREAMING drops
          // download-and-play but keeps download; QUEUED, DOWNLOADING, DOWNLOADED or PLAYING give
          // neither.
          boolean canDownload = cacheService != null
                  && (status = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
                  && status != CacheItem.CacheStatus.DOWNLOADING
                  && status != CacheItem.CacheStatus.DOWNLOADED
                  && status != CacheItem.CacheStatus.PLAYING;
          if (canDownload) {
            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
              menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, itemId, 0, R.string.audio_context_menu_download_and_play);
            }
            menu.add(CONTEXT_MENU_DOWNLOAD, itemId, 0, R.string.audio_context_menu_download);
          }
        }
        boolean isDownloading = cacheService != null
                && cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
        if (isDownloading) {
          menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, itemId, 0, R.string.audio_context_menu_cancel_download);
        }
        CacheItem.CacheStatus streamStatus;
        // Streaming is offered unless the item is already streaming, downloading, downloaded or
        // playing.
        boolean canStream = cacheService != null
                && (streamStatus = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                && streamStatus != CacheItem.CacheStatus.PLAYING;
        if (canStream) {
          menu.add(CONTEXT_MENU_STREAM, itemId, 0, R.string.audio_context_menu_stream);
        }
        boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(itemId);
        if (isCurrent && audioService.isPlaying()) {
          menu.add(CONTEXT_MENU_PAUSE, itemId, 0, R.string.audio_context_menu_pause);
        }
        // For the service's current item, rewind needs a positive player position; for any other
        // item, a positive saved position in the cache.
        if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
          menu.add(CONTEXT_MENU_STOP, itemId, 0, R.string.audio_context_menu_stop);
          if (audioService != null && audioService.getPosition() > 0) {
            menu.add(CONTEXT_MENU_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          int didPlay = cacheService.getProgress(audioItem.uri);
          if (didPlay > 0) {
            menu.add(CONTEXT_MENU_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
          }
        }
      } else {
        boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(itemId);
        // The state comes from the copy made in syncServicePlaylist, not from the service
        // directly.
        AudioService.PlaybackState playState = playlist.state;
        // Play is hidden only while this row is the current item and Playing.
        if (!isCurrent || playState != AudioService.PlaybackState.Playing) {
          menu.add(CONTEXT_MENU_PLAY, itemId, 0, R.string.audio_context_menu_play);
        }
        if (isCurrent) {
          if (playState == AudioService.PlaybackState.Playing ||
                  playState == AudioService.PlaybackState.Preparing) {
            menu.add(CONTEXT_MENU_PAUSE, itemId, 0, R.string.audio_context_menu_pause);
          }
          if (playState != AudioService.PlaybackState.Stopped) {
            menu.add(CONTEXT_MENU_STOP, itemId, 0, R.string.audio_context_menu_stop);
          }
          if (audioService != null && audioService.getPosition() > 0) {
            menu.add(CONTEXT_MENU_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          int didPlay = cacheService.getProgress(audioItem.uri);
          if (didPlay > 0) {
            menu.add(CONTEXT_MENU_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
          }
        }
        if (audioItem != null && cacheService.hasCache(audioItem.uri)) {
          menu.add(CONTEXT_MENU_DELETE, itemId, 0, R.string.audio_context_menu_delete);
        }
      }
    }
    if (shareEnabled) {
      menu.add(CONTEXT_MENU_SHARE, itemId, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast5631_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameId == -1) {
      appNameId = ActivityHelper.getActivityId(this);
    }
    boolean initTrackInfo = false;
    // Restores the track info state; a restored pendingTrackItem marks an interrupted lookup, and
    // either case forces a fresh playlist load with maxAge 0 below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      initTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        initTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    startPending = false;
    // If the manager is already loading or expanding, no new request is sent; its result arrives
    // through the receiver registered in onStart. The expandable flags are recomputed only on a
    // fresh launch, since recreation restored them.
    if (Podcast5631_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast5631_track_types, R.array.Podcast5631_track_files);
      }
      if (Podcast5631_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Podcast5631_track_types, R.array.Podcast5631_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylistFromFile(showingTrackInfo || initTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
      } else {
        // A non-expandable list is built at once from the resource arrays with the same id,
        // origin, modes and episode activity that expandPlaylist uses, so isSameAs matches between
        // both paths.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast5631/podcast_playlist_273762_22397_5631";
        Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                R.array.Podcast5631_track_files,
                R.array.Podcast5631_track_titles,
                R.array.Podcast5631_track_descriptions,
                R.array.Podcast5631_track_types);
        tracksBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
        tracksBuilder.detailActivityClassName = "com.mivorio.dev22397.app273762.Podcast5631_Episode";
        playlist = tracksBuilder.build();
        updateListAdapter();
      }
    }
    // Hardware volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    findViewById(R.id.contentAdLayout);
    AdManager.loadAds();
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dlg = null;
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO:
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the lookup and forgets the item, so
            // onSaveInstanceState will not save it.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dlg = dialog;
        break;

      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in a field because refreshTrackInfoFields fills it and
        // onSaveInstanceState reads its scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Both closing paths clear the flag so a later recreation does not reopen the
                    // dialog.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                });
        dlg = builder.create();
        break;
    }
    if (dlg == null) {
      dlg = super.onCreateDialog(id);
    }
    return dlg;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (showShareItem) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Hands the inflated menu to the superclass overload that also takes the inflater and a flag.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    findViewById(R.id.contentAdLayout);
    AdManager.loadAds();
  }

  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }

      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
        break;
      }

      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
          // A null text applies the mode silently, without the toast the repeat button shows.
          setRepeatMode(newMode, null);
          handled = true;
          break;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(newMode, null);
          handled = true;
          break;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(newMode, null);
          handled = true;
          break;
        }
        break;

      case R.id.preferences: {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.refresh:
        // The scroll position is saved first so updateListAdapter can scroll back to it when the
        // expanded list arrives.
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.goto_current_track: {
        // Opens the episode screen for the current index when the service holds this list;
        // otherwise a toast explains, and the item counts as handled either way.
        if (playlist != null && audioService != null) {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          int trackIndex = playlist.getCurrentIndex();
          if (samePlaylist && trackIndex != -1) {
            Intent intent = new Intent(this, Podcast5631_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast5631_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);
            handled = true;
          }
        }
        if (!handled) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
        }
        break;
      }

      case R.id.share: {
        // Prefers the service's now-playing text plus the current uri, excluding the no_track
        // placeholder; without a current track it uses the playlist's current episode, and as a
        // last resort the app's name.
        String text = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (text.length() > 0) {
              text += " ";
            }
            text += currentItem.uri;
          }
        } else {
          if (playlist != null) {
            int trackIndex = playlist.getCurrentIndex();
            if (trackIndex != -1) {
              text = formatTrackLabel(playlist.getCurrentItem());
            }
          }
        }
        if (text == null || text.length() == 0) {
          text = getString(R.string.listening_to, ActivityHelper.getActivityName(this, appNameId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass()));
        }
        handled = true;
        break;
    }
    // Ids not handled above go to the superclass.
    if (handled) {
    } else {
      if (super.onOptionsItemSelected(item)) {
        handled = true;
      }
    }
    return handled;
  }

  @Override
  protected void onPause() {
    // Saves scroll position, playback state and current index before the screen may be stopped.
    super.onPause();
    saveListPosition();
    retainingConfig = false;
  }

  /**
   * Fills the track info view from the track info fields. TrackInfoReceiver calls it once the
   * fields are set, and onPrepareDialog before the dialog shows.
   */
  void refreshTrackInfoFields() {
    // Does nothing unless the dialog is showing and its view exists.
    if (showingTrackInfo && trackInfoView != null) {
      TextView titleTextView =
              (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleTextView != null) {
        titleTextView.setText(trackInfoTitle != null &&
                trackInfoTitle.length() > 0 ?
                trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      TextView textView =
              (TextView) trackInfoView.findViewById(R.id.artist_text);
      // Each optional row's heading, divider and text are shown together when the value is
      // non-empty and removed with GONE otherwise; the artist, album, year, stream and description
      // rows all follow this pattern.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      textView =
              (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      textView =
              (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      textView =
              (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      textView =
              (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView)
                  trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted so it applies after layout; the offset is 0 for a new track and
            // the saved value after recreation.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dlg) {
    super.onPrepareDialog(id, dlg);
    if (id == DIALOG_TRACK_INFO) {
      refreshTrackInfoFields();
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      if (pendingTrackItem != null) {
        final AudioItem item = pendingTrackItem;
        // A live stream's info is fetched unless its uri is the one remembered as giving bad HTML,
        // in which case the dialog opens at once with empty stream info.
        if (item.type.isLiveStream()) {
          if (hasNewBadHtml(item.uri)) {
            pendingTrackItem = item;
            // TrackStreamListener shows the stream info and remembers a stream that answered with
            // bad HTML, so that reopening track info on it does not repeat the failing request.
            trackInfoTask = new StreamInfoTask(new TrackStreamListener(this, item));
            trackInfoTask.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, StreamInfo.empty());
          }
        } else {
          pendingTrackItem = item;
          // TrackInfoReceiver shows the tags read from the file in dialog 2.
          final TrackInfoReceiver listener = new TrackInfoReceiver(this, item);
          if (item.isAsset()) {
            final AssetInfoTask infoTask =
                    new AssetInfoTask(listener);
            trackInfoTask = infoTask;
            try {
              // Asset paths are prefixed with the playlist folder: folder "audio" and uri
              // "ep1.mp3" open "audio/ep1.mp3".
              String assetPath = item.uri;
              String originPath = playlist.folder;
              if (originPath != null && !"".equals(originPath)) {
                assetPath = originPath + "/" + assetPath;
              }
              AssetFileDescriptor fd = getAssets().openFd(assetPath);
              infoTask.execute(new AssetFileDescriptor[]{fd});
            } catch (IOException e1) {
              e1.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                });
              }
            }
          } else {
            // Other items have their metadata fetched by uri.
            final MetadataTask fetchTask =
                    new MetadataTask(listener);
            trackInfoTask = fetchTask;
            fetchTask.execute(new String[]{item.uri});
          }
        }
      } else {
        // With no item to look up, as after a recreation without one, the progress dialog is
        // removed.
        if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    if (gotoCurrentTrackItem != null) {
      boolean enableGotoCurrentTrack = false;
      if (playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        int trackIndex = playlist.getCurrentIndex();
        if (samePlaylist && trackIndex != -1) {
          enableGotoCurrentTrack = true;
        }
      }
      gotoCurrentTrackItem.setVisible(enableGotoCurrentTrack);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case CONTEXT_MENU_SET_AS_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case CONTEXT_MENU_SET_AS_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    permissionRequest = -1;
    permissionItemId = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Podcast5631_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFromFile(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the framework retains state for a configuration change; onPause resets it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoScrollView != null) {
        trackInfoScrollY = trackInfoScrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The seek bar is looked up on each start because onStop clears it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    playMode = PodcastPreferences.getDefaultPlayMode(this);
    // Binds the playback service with a START intent unless a bind is already in flight or done.
    if (!playbackBound && !playbackBinding) {
      playbackBinding = true;
      Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.START", null,
              this, AudioService.class);
      intent.putExtra(EXTRA_PLAYER_TYPE, 2);
      bindService(intent, playbackConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBinding) {
      cacheBinding = true;
      Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.START", null,
              getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds;
      // BIND_IMPORTANT raises its priority while bound.
      startService(intent);
      bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    } else if (cacheBound) {
      if (cacheService != null) {
        cacheService.selectCache("audio_cache.dat");
        cacheService.preloadCache("Podcast5631_cache.dat");
      }
    }
    // Each receiver is created and registered only if its field is null, and onStop unregisters it
    // and sets the field back to null, so no receiver is registered twice.
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }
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
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev22397.app273762.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
              "com.mivorio.dev22397.app273762.Podcast5631.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev22397.app273762.Podcast5631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev22397.app273762.Podcast5631.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev22397.app273762.Podcast5631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev22397.app273762.Podcast5631.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved unless the manager is already saving or expanding.
    if (playlistExpandable) {
      if (!Podcast5631_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistToFile();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (playbackBound) {
      unbindService(playbackConnection);
      playbackBound = false;
      playbackBinding = false;
    }
    // The adapter loses the cache index before the cache service is unbound, so rows do not read
    // an unbound service.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheIndex(null);
    }
    // Asks for the cache to be saved using the service reference, which may be null if the
    // connection never arrived.
    AudioCacheService.requestCacheSave(this, cacheService);
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
      cacheService = null;
    }
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Views are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int vibrantColor,
                                      int mutedColor) {
    // A vibrant color of -1 leaves the previous toolbar color.
    if (vibrantColor != -1) {
      toolbarColor = vibrantColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Creates the adapter or gives it the new playlist, scrolls to the saved row, then handles a
   * pending start. With no playlist or service nothing starts, so onServiceConnected handles it
   * later.
   */
  private void updateListAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
              playlist, cacheService, R.layout.podcast_list_row_podcast5631));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (cacheService != null) {
          adapter.setCacheIndex(cacheService);
        }
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listPosition);
      }
    }
    if (playlist == null || audioService == null) {
    } else {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // A start happens only if the service is stopped, or paused on another list; for example
        // autoPlayTrack 3 with a stopped service plays track 3, while a playing service keeps
        // playing and the index is still cleared.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (startPending) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
      } else {
        return;
      }
      startPending = false;
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Returns SEQUENTIAL, the value set on the first line, since that value is not null.
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // The first fully visible row is saved, with -1 (no fully visible row) stored as 0.
      int topItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topItemPosition == -1) {
        topItemPosition = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", topItemPosition);
          if (playlist != null) {
            // The playback state name and current index are stored alongside the scroll position
            // in this activity's private preferences.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Reacts to player broadcasts only while the service plays this list: state changes set the seek
   * bar maximum once prepared and redraw rows, position changes move the bar and time text, and
   * errors go to the title view.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATE");
        intent.getIntExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 0);
        if (seekBar != null && audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
          }
          if (timeCurrentView != null) {
            timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
          }
        }
      } else if ("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev22397.app273762.broadcast.ERROR".equals(action)) {
        String errorMessage =
                intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  } // class AudioServiceReceiver

  /**
   * Reacts to cache broadcasts: status changes redraw rows, a deleted file in this list shows a
   * toast, a loaded cache file of this screen starts a sync, and errors show their message.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED".equals(action) ||
              "com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String address = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
        if (address != null && address.length() > 0) {
          if (playlist != null) {
            playlist.indexOfUri(address);
          }
        }
      } else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED".equals(action)) {
        String address = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
        if (address != null && address.length() > 0) {
          if (playlist != null) {
            int index = playlist.indexOfUri(address);
            if (index != -1) {
              Toast.makeText(Podcast5631.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
          }
        }
      } else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILENAME");
        if (filename != null) {
          if (filename.equals("audio_cache.dat") ||
                  filename.equals("Podcast5631_cache.dat")) {
            // The new sync is stored in the field so onStop can cancel it.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
              cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage =
                intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast5631.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * The manager's playlist is seeded with the same id, origin, modes and episode activity used in
   * onCreate, so isSameAs still matches after expansion. The result arrives as
   * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5631.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Podcast5631_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Podcast5631/podcast_playlist_273762_22397_5631";
    builder.origin = Playlist.PlaylistOrigin.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClassName = "com.mivorio.dev22397.app273762.Podcast5631_Episode";
    // The seed list is set before the request is sent so the manager has it when the EXPAND intent
    // arrives.
    Podcast5631_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast5631_track_files);
    intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast5631_track_titles);
    intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast5631_track_descriptions);
    intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast5631_track_types);
    intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME",
            "Podcast5631_playlist.json");
    // The manager saves the expanded list, which is why the PLAYLIST_EXPANDED branch does not call
    // savePlaylistToFile.
    intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The animation ends on PLAYLIST_EXPANDED or on an ERROR broadcast carrying ERROR_EXPANDING.
    startRefreshAnimation();
  }
}
