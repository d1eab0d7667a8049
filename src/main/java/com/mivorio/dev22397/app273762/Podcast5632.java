/*
 * Shows one podcast's episode list and lets the user play, download, share, inspect or set
 * episodes as phone sounds, acting only through services and local broadcasts. The list is either
 * built straight from resource arrays or obtained from Podcast5632_PlaylistManager, which loads a
 * saved JSON playlist or expands one from the same arrays and reports back by broadcast. onStart
 * binds AudioService and AudioCacheService and registers four local receivers; onStop saves,
 * cancels the sync task, unbinds and unregisters them, so every service field may be null whenever
 * a handler runs. CacheSyncTask reconciles each episode's cache entry with the files on disk and
 * with what the audio service is playing, then redraws the rows. Context menu choices carry the
 * list position as item id and the action as group id; the sound actions pass through a
 * write-settings check and a storage permission request before SetRingtoneService is started.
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

public class Podcast5632 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	// Context menu group ids.
	private final int
		TASK_DOWNLOAD_AND_PLAY = 11,
		TASK_DOWNLOAD_ONLY = 12,
		TASK_CANCEL_DOWNLOAD = 13,
		TASK_STREAM_ONLY = 14,
		TASK_PLAY_ONLY = 15,
		TASK_PAUSE = 16,
		TASK_STOP = 17,
		TASK_REWIND = 18,
		TASK_DELETE_DOWNLOAD = 19;
	
	/**
	 * Static, so it applies to every instance; when false, onCreateEpisodeContextMenu leaves out
	 * both download entries but still offers cancel, stream and the rest.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker appChecker = new MivorioActivity.ParentChecker();
	
	
    /**
     * Builds a PendingIntent that starts AudioService with the play action at trackNumber, player
     * type 2, the playlist id when a playlist is given, the manager prefix and the title when it
     * is not empty. A second PendingIntent that makes the manager load the playlist JSON is nested
     * inside, so the service can load the list without this activity. The download-and-play menu
     * action passes the result to the cache service to fire once the download finishes.
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackNumber, String contentTitle, int requestCode){
        
        Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackNumber);    // the track number
        intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
		if(playlist != null){
        	intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_MANAGER_PREFIX", Podcast5632_PlaylistManager.getPrefix());
        if(contentTitle != null && !contentTitle.isEmpty()){
        	intent.putExtra("com.mivorio.dev22397.app273762.extra.TITLE", contentTitle);
        }
        
		// Pass the service an intent that loads the playlist.
		Intent playlistIntent = Podcast5632_PlaylistManager.createLoadIntent(context, "Podcast5632_playlist.json");
    	// PendingIntents whose intents are equal and whose request codes match are one and the
    	// same PendingIntent, so the request code taken from IdGenerator.next() is what keeps each
    	// nested load intent apart.
    	PendingIntent playlistPendingIntent = PendingIntent.getService(context, IdGenerator.next(), playlistIntent,
    	    0);
    	
    	intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
        // With flags 0, an existing PendingIntent for an equal intent and the same requestCode is
        // returned unchanged, keeping its old extras, because intent equality ignores extras;
        // callers must pass a fresh requestCode when the track or title differ.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }
	
	/**
	 * Set in audioConnection.onServiceConnected and cleared only in onDestroy; binding is
	 * asynchronous, so each user of this field checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * True from onServiceConnected until onStop unbinds; onStart uses it to decide between binding
	 * and just reselecting the cache files.
	 */
	private boolean cacheBound;
	/**
	 * Set as soon as onStart starts and binds the cache service, so a second onStart before the
	 * connection arrives does not bind twice; onStop clears it together with cacheBound.
	 */
	private boolean cacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once in onCreateDialog(2); refreshTrackInfoView fills it and onSaveInstanceState
	 * reads the scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info scroll view, saved across recreation and applied after the
	 * description text is set; prepareTrackInfoDialog resets it to zero for each newly shown
	 * track.
	 */
	int trackInfoScrollY;
	/**
	 * The track fields feed dialog 2 and are saved in the instance state, so a dialog that was
	 * open before a rotation shows the same text afterwards.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose information dialog 3 is fetching; it is parcelled in onSaveInstanceState, and
	 * onCreate treats a restored value as an open track info lookup.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a stream uri in isNewHtml: when they are equal, onPrepareDialog shows the
	 * stream's info at once with empty stream data instead of starting a StreamInfoTask.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Decides where the list comes from: true means the playlist manager loads, expands and saves
	 * it; false means onCreate builds it straight from the resource arrays and nothing is saved.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList and onServiceConnected start track 0 once both the playlist and the
	 * audio service exist; it is cleared after any auto play.
	 */
	private boolean refreshPending;
	private boolean retaining;
	protected RecyclerView recyclerView;
	
	protected LinearLayoutManager layoutManager;
	/**
	 * Held only while needRefresh keeps the refresh item in the menu; startRefreshSpin and
	 * stopRefreshSpin expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spin requested before the menu existed; onCreateOptionsMenu starts it once the
	 * item is found, and it is saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item, which only expandable playlists need.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is on screen; refreshTrackInfoView does nothing while it is false, and
	 * the OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;
	
	private Playlist playlist;
	private CacheIndex playbackSource;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	
	private int toolbarColor;
	/**
	 * -1 means not yet known; onCreate fills it from ActivityHelper.getActivityId and it is passed
	 * to getActivityName for the fallback share text.
	 */
	int accentColor = -1;
	
	/**
	 * Last error text from the audio service, saved across recreation and shown again in the title
	 * view by onCreate.
	 */
	private String statusText;
	
	/**
	 * The sound request type (1 ringtone, 2 notification, 3 alarm) and the track it is for, held
	 * between the permission dialogs and their results; -1 in both means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * One toast is kept and its text replaced, so quick repeated taps on the repeat control show
	 * the latest mode instead of a queue of toasts.
	 */
	private Toast toast = null;

	private int initialSeek = -536870913;
	private int lastSeek = -536870913;

	/**
	 * audioBound is true between onServiceConnected and the unbind in onStop; audioBindRequested
	 * stops onStart and playTrack from calling bindService again while a connection is still
	 * pending. onStop resets both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Context menu groups 1, 2 and 3 act only when the matching flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	
	/**
	 * shareEnabled gates the share entry in the context menu and its handler; shareMenuVisible
	 * decides whether the toolbar share item is pinned or removed.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	
	/**
	 * Toggled on each run of blinkTask to flip the time view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the thread that builds the activity, so runnables posted here run on the UI
	 * thread even when they are posted from a task callback.
	 */
	private final Handler handler = new Handler();
	
	private int screenRotation = -1;
	
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none; it is consumed once,
	 * when the playlist and the audio service are both ready.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Follows the audio service's local broadcasts and updates the seek bar, time text, rows and
	 * status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts about another playlist are dropped, so a different list's progress never
			// moves this screen's seek bar or rows.
			if(!isPlayingThisPlaylist()){
				return;
			}
			
			if("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED".equals(action)){
        		String message=intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATE");
        		
        		int playerType=intent.getIntExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 0);
        		
        		// The maximum is taken from the service only once it reports itself prepared.
        		if(seekBar != null && audioService.isPrepared()){
        			seekBar.setMax(audioService.getDuration());
        		}
        		
        		// Redraws every row so the play-state icons follow the new state.
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if(adapter != null){
        			adapter.notifyDataSetChanged();
        		}
			}
			else if("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED".equals(action)){
				if(seekBar != null){
					int seekTo=intent.getIntExtra("com.mivorio.dev22397.app273762.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTo);
					
					// The time view is looked up lazily and kept; onStop clears seekBar but not
					// this view.
					if(currentTimeView == null){
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if(currentTimeView != null){
						currentTimeView.setText(TimeFormatter.formatTime(seekTo));
					}
				}
			}
			else if("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
			}
			else if("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED".equals(action)){
			}
			else if("com.mivorio.dev22397.app273762.broadcast.ERROR".equals(action)){
        		// Shown through setStatusText, which also stores the text for onSaveInstanceState.
        		String message=intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
        		
        		if(message != null){
        			setStatusText(message);
        		}
			}
		}
	}
	
	/**
	 * Reacts to AudioCacheService broadcasts: redraws rows on status changes, tells the user about
	 * deletions and errors, and starts a new sync when a cache file has loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// A download's status changed, so the rows are redrawn to show it.
			if("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE".equals(action)){
        		
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if(adapter != null){
        			adapter.notifyDataSetChanged();
        		}
			}
			else if("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
        		
        		String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
        		if(uri != null && uri.length() > 0){
        			if(playlist != null){
        				playlist.indexOfUri(uri);
        			}
        		}
			}
			else if("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED".equals(action)){
        		
        		// The toast appears only when the deleted uri belongs to this playlist, since
        		// other lists share the same cache service.
        		String uri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
        		if(uri != null && uri.length() > 0){
        			if(playlist != null && playlist.indexOfUri(uri) != -1){
        				Toast.makeText(Podcast5632.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        			}
        		}
			}
			else if("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED".equals(action)){
				// Only the two cache files selected and preloaded in cacheConnection start a sync;
				// other files loaded by the service are ignored.
				String fileName = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILENAME");
				if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast5632_cache.dat"))){
					// The new task replaces the reference that onStop cancels.
					cacheTask = new CacheSyncTask();
	    			if(cacheTask != null){
	    				cacheTask.execute();
	    			}
        		
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if(adapter != null){
	        			adapter.notifyDataSetChanged();
	        		}
				}
			}
			else if("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED".equals(action)){
			}
			else if("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR".equals(action)){
				// Empty and missing messages are skipped.
				String message = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0){
					Toast.makeText(Podcast5632.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Receives Podcast5632_PlaylistManager results: swaps in a loaded or expanded playlist, falls
	 * back to expanding when loading failed, and stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.mivorio.dev22397.app273762.Podcast5632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
		        // Computed before the playlist field is replaced, because isSameAs compares
		        // against the old list. With no service it is false; when the service holds no
		        // playlist it is true, so the new list is handed over.
		        boolean playing    = audioService == null ? false : (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
		        
		        // Each reload resets repeat to OFF and takes the shuffle mode from
		        // getPlaylistOrder.
		        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		        Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
		        
        		// The manager hands the result over through a static slot; null leaves the current
        		// list as it was.
        		Playlist newPlaylist = Podcast5632_PlaylistManager.getLoadedPlaylist();
        		if(newPlaylist != null){
		    	    playlist = newPlaylist;
		        	
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	
		        	// Done before refreshList so the adapter already sees the current index and
		        	// play state carried over from the service.
		        	transferPlaybackState(playlist);

        		    refreshList();
        		    // Writes the playlist back through the manager after every load.
        		    savePlaylist();

	        		// When the service was on this list or had none, it gets the new copy so its
	        		// index refers to the same items as the rows.
	        		if(playing){
	        			audioService.setPlaylist(playlist);
	        			audioService.playerType = 2;
		        	}
	        		
	        		supportInvalidateOptionsMenu();
        		}
			}
			else if("com.mivorio.dev22397.app273762.Podcast5632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				// Loading found nothing usable, so the list is built again from the resource
				// arrays by expansion, which also saves it.
				expandPlaylist();
			}
			else if("com.mivorio.dev22397.app273762.Podcast5632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
		        // Same as the loaded case, except no save is sent here, because expandPlaylist
		        // already asked the manager to save after expanding.
		        boolean playing    = audioService == null ? false : (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
		        
		        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		        Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
		        
        		Playlist newPlaylist = Podcast5632_PlaylistManager.getLoadedPlaylist();
        		if(newPlaylist != null){
		    	    playlist = newPlaylist;
		        	
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		            
		        	transferPlaybackState(playlist);

        		    refreshList();

	        		if(playing){
	        			audioService.setPlaylist(playlist);
	        			audioService.playerType = 2;
		        	}
	        		
	        		supportInvalidateOptionsMenu();
        		}

				// Runs even when no playlist came back, so the spinner never keeps turning after
				// an expansion has ended.
				stopRefreshSpin();
			}
			else if("com.mivorio.dev22397.app273762.Podcast5632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
			}
			else if("com.mivorio.dev22397.app273762.Podcast5632.PlaylistManager.broadcast.ERROR".equals(action)){
				String statusString = intent.getStringExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.STATUS");
				
				if(statusString != null){
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status){
						case ERROR_LOADING: {
							break;
						}
						// Only a failed expansion stops the spinner; load and save errors have no
						// visible effect here.
						case ERROR_EXPANDING: {
							stopRefreshSpin();
							break;
						}
						case ERROR_SAVING: {
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Registered in onStart so the ringtone service's results have a receiver; both actions are
	 * accepted without any effect.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.mivorio.dev22397.app273762.SetRingtoneService.RINGTONE_SET".equals(action)){
				
			}
			else if("com.mivorio.dev22397.app273762.SetRingtoneService.ERROR".equals(action)){
				
			}
		}
	}
	
	/**
	 * False when there is no service or no playlist; otherwise whether this list is the one the
	 * service holds.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService == null ? false : (playlist==null ? false : playlist.isSameAs(audioService.getPlaylist()));
	}
	
	// Moves the service's play state over to a newly loaded copy of the playlist and hands it to the service.
	private void transferPlaybackState(Playlist newPlaylist)
	{
		// Does nothing until the service is bound and a new list exists.
		if(audioService != null && newPlaylist != null){
			Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null){
				Playlist.isLoggingEnabled();
				// If the service's list matches the current field, the index copy is skipped and
				// only the play state is carried over. Otherwise the service must hold the same
				// list as the new one, or the method returns and leaves the service playing its
				// own list.
				if(!oldPlaylist.matches(playlist)){
					if(!oldPlaylist.isSameAs(newPlaylist)){
						return;
					}
					
					// Copy play state to new list.
					int currentIndex = oldPlaylist.getCurrentIndex();
					// The index is recomputed when the old list has none or its current item is
					// not the track the service is actually playing. Example: the old index is 3,
					// but the service's item now sits at position 5 of the new list, so indexOf
					// gives 5; if the item is not found, the uri lookup runs next.
					if(currentIndex == -1 || !AudioItem.sameTrack(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())){
						AudioItem item = audioService.getCurrentItem();
						if(item != null){
							currentIndex = newPlaylist.indexOf(item);
							if(currentIndex == -1)
							{
								// Fall back to matching by URI.
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					
					// An index of -1 or one out of range leaves the new list's own current index
					// untouched.
					if(newPlaylist.isValidIndex(currentIndex)){
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				
				// The play state is copied whenever the service had a playlist, matched or not, so
				// the rows show playing or paused correctly.
				newPlaylist.state = audioService.getState();
			}
			
			// Handed over even when the service held no playlist before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Builds the share text as "title (artist, album, date) uri". Missing parts are dropped
	 * along with their commas, and the brackets are dropped when all three are missing. For
	 * example, title "Ep 1" with artist "Host" and a date gives "Ep 1 (Host, <short date>) "
	 * followed by the uri. An item without a title shares only its uri. A null item gives an empty
	 * description.
	 */
	private String describeItem(AudioItem item)
	{
        String nowPlaying = "";
        
        if(item != null){
            final String productName = item.title;
            
            String postName = "";
            
            if(productName != null && productName.length() > 0){
                String postType = item.artist;
                String postItem = item.album;
                String postDate = item.pubDate;
                
                boolean hasType = postType != null && postType.length() > 0;
                boolean hasItem= postItem != null && postItem.length() > 0;
                boolean hasDate = postDate != null && postDate.length() > 0;
                
                postName = productName;
                
                if(hasType || hasItem || hasDate){
                	postName = productName + " (";
                    
                    if(hasType){
                    	postName += postType;
                    	
                    	if(hasItem){
                    		postName += ", " + postItem;
                    	}
                    	if(hasDate){
                    		Date dateObject = DateParser.parse(postDate);
                    		postName += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    	}
                    }
                    else if(hasItem){
                    	postName += postItem;
                    	
                    	if(hasDate){
                    		Date dateObject = DateParser.parse(postDate);
                    		postName += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    	}
                    }
                    else if(hasDate){
                		Date dateObject = DateParser.parse(postDate);
                		postName += DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    
                    postName += ")";
                }
                
                // postName already starts with the title here, so a space always separates it from
                // the uri.
                if(postName.length() > 0){
                	postName += " ";
                }
                postName += item.uri;
            }
            else {
            	// Without a title the uri is used alone; an empty or null uri leaves the
            	// description empty.
            	final String songTitle = item.uri;
                if(songTitle != null && songTitle.length() > 0){
                	postName = item.uri;
                }
            }
            nowPlaying = postName;
        }
		
		// The description is passed as the argument of the listening_to string, and that formatted
		// text is what callers receive.
		return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * First records the type and track, because the permission result arrives later in
	 * onRequestPermissionsResult. With storage permission missing it either explains and then
	 * asks, or asks straight away; with it granted it sets the sound at once.
	 */
	private void requestFileAccess(@SuppressWarnings("hiding") int type, int trackNumber)
	{
		pendingRequestType = type;
		pendingRequestIndex = trackNumber;
		
		// The rationale dialog is shown only when the platform says an explanation is due, usually
		// after the user has refused once.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        // Permission is not granted.
				// Show an explanation to the user and then request it.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener(){
			            @Override
			            public void onClick(DialogInterface dialog, int which)
			            {
			            	switch (which)
			            	{
				                case DialogInterface.BUTTON_POSITIVE:{
							        ActivityCompat.requestPermissions(Podcast5632.this,
						                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						                pendingRequestType);
									break;
				                }
				                case DialogInterface.BUTTON_NEGATIVE:{
				                	// Refusing clears the pending request, so a later settings
				                	// result cannot replay it.
				                	pendingRequestType = -1;
				                	pendingRequestIndex = -1;
				                    break;
				                }
				                default:
				                	pendingRequestType = -1;
				                	pendingRequestIndex = -1;
			            	}
			            }
			        },
			        new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog)
						{
		                	pendingRequestType = -1;
		                	pendingRequestIndex = -1;
						}
					}
				);
		    } else {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                type);
		    }
		}
		else {
			// Request types 1, 2 and 3 map to sound types 1 (ringtone), 2 (notification) and 4 (alarm).
			switch(type){
				case 1: setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsSound(trackNumber, RingtoneManager.TYPE_ALARM); break;
			}
	    	
			// Cleared once the sound has been handed to setAsSound, so a settings return does not
			// repeat it.
			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}
	
	/**
	 * Request codes 1 to 3 are the sound types set by requestFileAccess; the track comes from
	 * pendingRequestIndex. An empty result array, meaning the request was interrupted, counts as a
	 * refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default: {
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }
	    
	    // Cleared after every result, including request codes passed to the superclass.
	    pendingRequestType = -1;
	    pendingRequestIndex = -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // 50 is the code requestWriteSettings uses for the system write-settings screen; the
	    // result code is ignored and canWriteSettings is asked again.
	    if (requestCode == 50) {
	    	// Once writing settings is allowed, the flow moves on to the storage permission step
	    	// with the same pending request, which can again end in a dialog.
	    	if(canWriteSettings()){
	    		if(pendingRequestType != -1 && pendingRequestIndex != -1){
	    			requestFileAccess(pendingRequestType, pendingRequestIndex);
	    		}
	    	}
	    	else{
	    		// Settings access still refused, so the request is dropped.
	    		pendingRequestType = -1;
	    		pendingRequestIndex = -1;
	    	}
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the back key
	 * or a tap outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceler)
	{
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		
		dialogBuilder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(canceler)
			.create()
			.show();
	}
	
	/**
	 * Asks the manager service to load the JSON playlist, giving the largest age in milliseconds
	 * it may accept; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
	 * playlistReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5632.PlaylistManager.action.LOAD", null, this, Podcast5632_PlaylistManager.class);
		final String filename = "Podcast5632_playlist.json";
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}
	
	/**
	 * Asks the manager to write the current playlist to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5632.PlaylistManager.action.SAVE", null, this, Podcast5632_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", "Podcast5632_playlist.json");
		// The manager reads the list from its static slot, so this must be set before the service
		// is started.
		Podcast5632_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * True for a non-null uri that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Builds the dialog 2 text from the item and the optional stream info, then swaps the progress
	 * dialog for dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// The lookup is over, so the task reference and pending item are dropped before the dialog
		// opens.
		clearTrackInfo();
		
		// Posted to the UI thread, because the lookup tasks call this from their callbacks.
		if(handler != null){
			handler.post(new Runnable(){
	
				@Override
				public void run()
				{
					// Removes the progress dialog of the lookup rather than just dismissing it, so
					// the next lookup creates a fresh one.
					removeDialog(3);
					String shoutcast = "";
					// The shared empty StreamInfo is compared by reference and means there is no
					// stream data to show.
					if(info != null && info != StreamInfo.empty()){
						String s = System.getProperty("line.separator");
						// Example: item title "Live" and song title "Song" give "Live", a blank
						// line, then "Song"; an empty song title leaves just "Live".
						trackTitle = info.getSongTitle().length() > 0 ? item.title + s + s + info.getSongTitle() :
							item.title;
						
						// A status of 0 shows the offline text and any other value the online
						// text; listener counts and bitrate follow, one per line.
						shoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + s +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + s +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + s +
							getString(R.string.metadata_max_listeners, info.maxListeners) + s +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackTitle = item.title;
					}
					// Artist, album and year are blanked so refreshTrackInfoView hides their
					// sections instead of showing an earlier track's values.
					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					prepareTrackInfoDialog();
					// Must be set before showDialog(2), because onPrepareDialog fills the view
					// through refreshTrackInfoView, which does nothing while this flag is false.
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * The lookup has ended: there is no task left to cancel and no item for onSaveInstanceState to
	 * keep.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackItem = null;
	}
	
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}
	
	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
	 * shows the message if there is one; the options menu passes null, so choosing a mode there
	 * shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null){
			audioService.setRepeatMode(mode);
		}
		
		if(playlist != null){
			playlist.repeatMode = mode;
		}

		// Save repeat mode to preferences.
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev22397.app273762.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor EDITOR = preferences.edit();
			if (EDITOR != null) {
				// commit writes synchronously on the calling thread.
				EDITOR.putString("REPEAT_MODE", mode.name());
				EDITOR.commit();
			}
		}
		
		if(message != null && message.length() > 0){
			if(message != null && message.length() > 0){
				// The single toast is created on first use and its text replaced afterwards.
				if(toast == null){
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null){
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Stores the text for onSaveInstanceState and shows it in the title view if the layout has
	 * one.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		
		// Looked up again after playTrack or onStop have cleared the cached reference.
		if(titleView == null){
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if(titleView != null){
			titleView.setText(text);
		}
	}
	
	/**
	 * Makes trackNumber current, then, if the row and the service exist, hands the playlist to the
	 * service and starts playback there, resuming from the cache service's saved offset. Without a
	 * service only the playlist's index changes.
	 */
	private void playTrack(int trackNumber)
    {
		if(playlist != null)
		{
			playlist.setCurrentIndex(trackNumber);
		}

		// The item comes from the adapter at the same position, so adapter rows and playlist
		// indices must stay in step.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : ((AudioItem) adapter.getItem(trackNumber));
		
        if(item != null && audioService != null)
        {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			// Marks that the user asked for playback.
			audioService.setPlayRequested(true);
			
			// Re-start the service.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackNumber);
            
			// A saved offset of 0 or more is sent as SEEK_TO; for example 90000 resumes 90000 into
			// the track, while a negative value means nothing saved and playback starts from the
			// beginning.
			if(audioCacheService != null){
				int offset = audioCacheService.getProgress(item.uri);
				if(offset >= 0){
					intent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", offset);
				}
			}
			
            // startService keeps the service running after this activity unbinds in onStop, so
            // playback goes on in the background.
            startService(intent);
			
            // Cleared so setStatusText looks the view up again.
            titleView = null;
			
			// Binds with the same play intent when no binding is active or pending.
			if(!audioBound){
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
        }
    }
	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream and that ringtones go only to a phone,
	 * toasting the first failure. A passing track is handed to SetRingtoneService with its item,
	 * folder and type.
	 */
	private void setAsSound(int trackNumber, @SuppressWarnings("hiding") int type)
	{
		// Only a MEDIA_MOUNTED state passes; a read-only card counts as not mounted.
		boolean externalMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if(!externalMounted){
			String destFilePath = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, destFilePath, Toast.LENGTH_LONG).show();
			return;
		}
		
		if(playlist != null){
			AudioItem item = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
			if(item != null){
				if(item.type.isLiveStream()){
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else {
					TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					// A device with no phone radio reports PHONE_TYPE_NONE; a missing
					// TelephonyManager is treated as a phone, so the ringtone is attempted.
					boolean cellPhone = tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
					if(!cellPhone && type == RingtoneManager.TYPE_RINGTONE){
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The service answers with RINGTONE_SET or ERROR broadcasts, which
						// ringtoneReceiver accepts.
						Intent intent = new Intent(Podcast5632.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev22397.app273762.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev22397.app273762.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev22397.app273762.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(intent);
					}
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Accepts only the RingtoneManager types ringtone, notification and alarm; anything else
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				nameId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				nameId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				nameId = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(nameId);
	}
	

	/**
	 * Runs when AudioService binds: keeps the service, reconciles playlists, starts a cache sync
	 * and does any pending auto play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@SuppressWarnings("synthetic-access")
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get an instance of the binder that connects us to the service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;
			
			// Needs both a playlist and a service; with no playlist yet, PlaylistManagerReceiver
			// and refreshList do this work later.
			if(playlist != null && audioService != null){
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A service with no or an empty playlist gets this one.
				if(servicePlaylist == null || servicePlaylist.size() == 0){
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlayRequested(true);
				}
				else if(playlist.isSameAs(servicePlaylist)){
					// Use the service's copy of this playlist.
					playlist = servicePlaylist;
					// When the service already holds this list, its copy becomes ours, so the rows
					// share the index and state it is updating; a service playing another list is
					// left alone.
					audioService.playerType = 2;
					audioService.setPlayRequested(true);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null){
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// Run now because the service's play state decides which rows get playing or
				// paused status.
				cacheTask = new CacheSyncTask();
	    		if(cacheTask != null){
	    			cacheTask.execute();
	    		}
	    		
	    		// An auto play track from the launch intent takes priority over refreshPending's
	    		// start at track 0, and either way both are cleared so they happen once.
	    		if(autoPlayTrack >= 0){
	    			playTrack(autoPlayTrack);
	    			autoPlayTrack = -1;
	    			refreshPending = false;
	    		}
	    		else if(refreshPending){
	    			playTrack(0);
	    			refreshPending = false;
	    		}
			}
			
			// The goto-current-track item depends on the service, so the menu is rebuilt.
			supportInvalidateOptionsMenu();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			audioBound = false;
		}
	};
	
	/**
	 * Background pass over the playlist that brings each cache entry in line with the files on
	 * disk and the service's current playback. It returns a Boolean that is true when any entry
	 * changed, and onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}
	
		@SuppressWarnings({ "synthetic-access","boxing" })
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Set by any status or downloaded flag change, so onPostExecute can skip a redraw when
			// nothing moved.
			boolean needsUpdate = false;
			// Read once, so onStop clearing the field does not affect this run.
			final AudioCacheService audioCacheService = Podcast5632.this.audioCacheService;
			
			// Update files in playlist with saved cached status.
			if(playlist != null && audioCacheService != null)
			{
				// Both checks are made once per run, not once per item.
				boolean mayWrite = StorageUtils.isStorageAvailable();
				
				boolean mayDownload = StorageUtils.isDownloadAllowed();
				
				// Restore downloading status so we don't lose what files the user wants to keep.
				if(audioService != null){
					// Whether the service is playing this list; when false, no item can count as
					// the playing track.
					boolean ourPlayback = playlist.isSameAs(audioService.getPlaylist());
					
					// When another playlist is playing, items are matched against AudioItem.empty()
					// instead of that list's item.
					AudioItem playingItem = ourPlayback ?
						audioService.getCurrentItem() : AudioItem.empty();
					// Stops early when onStop cancels the task.
					for(int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i){
						AudioItem item = playlist.getItem(i);
						if(item != null){
							String mediaUri = item.uri;
							boolean playingTrack = item.isSameAs(playingItem);
							
							if(audioCacheService.isDownloaded(mediaUri)){
								CacheItem cacheItem = audioCacheService.getCacheItem(mediaUri);
								// Downloaded entries whose file is gone, or whose storage cannot be
								// written, are marked not downloaded. They then stop appearing as
								// available offline.
								if(cacheItem.downloaded){
									boolean externalMounted = mayWrite && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									
									if(!externalMounted){
										audioCacheService.setDownloaded(mediaUri, false);
										needsUpdate = true;
									}
								}
								else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED){
									boolean externalMounted = mayWrite && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									
									if(externalMounted){
										audioCacheService.setDownloaded(mediaUri, true);
									}
									else {
										audioCacheService.setStatus(mediaUri, CacheItem.CacheStatus.NONE);
									}
									
									needsUpdate = true;
								}
								
								CacheItem.CacheStatus status = cacheItem.status;
								
								// Queued items are requested again only when downloading is
								// allowed and the item is a remote file, not a live stream.
								if(mayDownload && status == CacheItem.CacheStatus.QUEUED){
									if(item.isRemote() && !item.type.isLiveStream()){
										audioCacheService.requestDownload(item.uri, false);
									}
								}
								else if(status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING){
									// Any other item left marked playing or streaming from earlier
									// playback is set to STOPPED.
									if(!ourPlayback || !playingTrack){
										audioCacheService.setStatus(mediaUri, CacheItem.CacheStatus.STOPPED);
										needsUpdate = true;
									}
								}
							}
							
							// Runs for the playing track whether or not it has a cache entry:
							// streaming or local playback sets STREAMING or PLAYING, paused sets
							// PAUSED, and any other state leaves the status as it is.
							if(ourPlayback && playingTrack){
								if(audioService.isPlaying()){
									if(audioService.isStreaming()){
										audioCacheService.setStatus(mediaUri, CacheItem.CacheStatus.STREAMING);
									}
									else {
										audioCacheService.setStatus(mediaUri, CacheItem.CacheStatus.PLAYING);
									}
									needsUpdate = true;
								}
								else if(audioService.isPaused()){
									audioCacheService.setStatus(mediaUri, CacheItem.CacheStatus.PAUSED);
									needsUpdate = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the file checks run; playing and streaming
					// statuses are left as they are.
					for(int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i){
						AudioItem item = playlist.getItem(i);
						if(item != null){
							String mediaUri = item.uri;
							
							if(audioCacheService.isDownloaded(mediaUri)){
								CacheItem cacheItem = audioCacheService.getCacheItem(mediaUri);
								if(cacheItem.downloaded){
									boolean externalMounted = mayWrite && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									
									if(!externalMounted){
										audioCacheService.setDownloaded(mediaUri, false);
										needsUpdate = true;
									}
								}
								else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED){
									boolean externalMounted = mayWrite && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									
									if(externalMounted){
										audioCacheService.setDownloaded(mediaUri, true);
									}
									else {
										audioCacheService.setStatus(mediaUri, CacheItem.CacheStatus.NONE);
									}
									
									needsUpdate = true;
								}
							}
						}
					}
				}
			}
		
			// AsyncTask is raw here, so the flag returns as an Object and is cast back in
			// onPostExecute.
			return new Boolean(needsUpdate);
		}
	
		@Override
		protected void onCancelled()
		{
		}
	
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean needsUpdate = (Boolean)result;
			// Redraws only after a completed, uncancelled run that changed something, and while
			// the list view still exists.
			if(!isCancelled() && needsUpdate && recyclerView != null){
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Runs when AudioCacheService binds: selects this screen's caches, gives the adapter its cache
	 * index and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@SuppressWarnings("synthetic-access")
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service)
		{
			// Get an instance of the binder that connects us to the service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			// audio_cache.dat becomes the cache in use while this list's own file is preloaded;
			// each answers with a LOADED broadcast that starts another sync.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.preloadCache("Podcast5632_cache.dat");
			
			// When the service is already playing this list, it is marked as requested playback.
			if(audioService != null){
				if(playlist != null && playlist.isSameAs(audioService.getPlaylist())){
					audioService.setPlayRequested(true);
				}
			}
			
			// Without this the rows cannot show download or progress state.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null){
				adapter.setCacheIndex(audioCacheService);
			}
			
			// Runs one sync straight away with whatever the cache already holds.
			cacheTask = new CacheSyncTask();
    		if(cacheTask != null){
    			cacheTask.execute();
    		}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// The adapter's cache index is cleared so rows stop asking a service that is gone.
			cacheBound = false;
			playbackSource = null;
			
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null){
				adapter.setCacheIndex(null);
			}
		}
	};
	
	/**
	 * Each run flips the time view between visible and invisible.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable(){
		@Override
		public void run()
		{
			if(currentTimeView != null){
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Updates the seek bar and the time text every second while playing.
	private Runnable progressUpdater = new Runnable(){
		@Override
		public void run()
		{
			// Stops quietly while the service or seek bar is missing, which also ends the loop
			// after onStop clears seekBar.
			if(audioService != null){
				if(seekBar != null){
					int position = audioService.getPosition();
					String timeText;
					// -1 means the service has no position, so the text reads 0:00.
					if(position != -1){
						seekBar.setProgress(position);
						timeText = TimeFormatter.formatTime(position);
					}
					else {
						seekBar.setProgress(position);
						timeText = "0:00";
					}
					
					if(currentTimeView == null){
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if(currentTimeView != null){
						currentTimeView.setText(timeText);
					}
					
					// Posts itself again one second later only while playing, so the loop ends
					// when playback stops and must be posted again to resume.
					if(audioService.isPlaying()){
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v)
	{
		// A null view is ignored.
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			// Play gives the service this playlist and starts it at the playlist's current index,
			// or 0 when there is no playlist.
			case R.id.play: {
				
		        if(audioService != null){
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					
					// Re-start the service.
		            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);    // the track number
		            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
		            startService(intent);
		            
		            eventName();
		            getActivityTitleForAnalytics();
		        }
				break;
			}
			case R.id.pause: {
		        if(audioService != null){
		            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            startService(intent);
		        }
				break;
			}
			case R.id.stop: {
		        if(audioService != null){
		            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
		        }
		        
				break;
			}
			case R.id.next: {
				// When the service plays this list, next goes to the service; otherwise only the
				// playlist's own index moves and the rows are redrawn, with no audio started.
				if(isPlayingThisPlaylist()){
	                final Intent intent = new Intent(audioService.getNextAction(), null, this,
	                    audioService.getClass());
	                startService(intent);
				}
				else {
					if(playlist != null){
						playlist.next(Playlist.AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.prev: {
				// Same split as next: the service moves backwards, or the playlist's index does.
				if(isPlayingThisPlaylist()){
	                final Intent intent = new Intent(audioService.getPrevAction(), null, this,
	                    audioService.getClass());
	                startService(intent);
				}
				else {
					if(playlist != null){
						playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.indicator_repeat: {
				// Each tap moves on from the playlist's current mode: off, one track, all tracks, off.
				switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF){
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
				}
				break;
			}
			case R.id.indicator_shuffle: {
				if(getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL){
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					getString(R.string.audio_shuffle_is_off);
				}
				break;
			}
			default: {
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateEpisodeContextMenu puts the playlist position in the item id and the action in the
		// group id. Group ids 1 to 3 are sound types, 4 is share, 6 is track info and 11 to 19 are
		// the TASK constants.
		int trackNumber = (int)item.getItemId();
		// An item id of -1 carries no track, so the superclass handles it.
		if(trackNumber != -1){
			// Process context menu.
			switch (item.getGroupId()) {
				// Groups 1 to 3 are ringtone, notification and alarm. With write-settings access
				// the flow goes to the storage permission step; without it the user is first sent
				// to the system settings screen.
				case 1:
				{
					if(ringtoneAllowed){
						if(canWriteSettings()){
							requestFileAccess(1, trackNumber);
						}
						else {
							requestWriteSettings(1, trackNumber);
						}
					}
					break;
				}
				case 2:{
					if(notificationAllowed){
						if(canWriteSettings()){
							requestFileAccess(2, trackNumber);
						}
						else {
							requestWriteSettings(2, trackNumber);
						}
					}
					break;
				}
				case 3: {
					if(alarmAllowed){
						if(canWriteSettings()){
							requestFileAccess(3, trackNumber);
						}
						else {
							requestWriteSettings(3, trackNumber);
						}
					}
					break;
				}
				// Streaming starts the same way as plain play; the service decides between stream
				// and file.
				case TASK_STREAM_ONLY: {
					playTrack(trackNumber);
					
					eventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Only remote files that are not live streams can be downloaded. With a bound
				// cache service the request goes straight to it; otherwise the service is started
				// with a DOWNLOAD intent that says not to play afterwards.
				case TASK_DOWNLOAD_ONLY: {
					if(playlist != null){
						AudioItem audioItem = playlist.getItem(trackNumber);
						if(audioItem != null){
							if(audioItem.isRemote() && !audioItem.type.isLiveStream()){
								if(audioCacheService != null){
									audioCacheService.requestDownload(audioItem.uri, false);
								}
								else {
									Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				// Builds a PendingIntent that starts playback at this track and gives it to the
				// download, so the cache service can fire it when the file is ready; without a
				// bound service the same data goes in a DOWNLOAD intent with AUTOPLAY true.
				case TASK_DOWNLOAD_AND_PLAY: {
					if(playlist != null){
						AudioItem audioItem = playlist.getItem(trackNumber);
						if(audioItem != null){
							if(audioItem.isRemote() && !audioItem.type.isLiveStream()){
						    	// A new request code each time, so pending play intents for
						    	// different downloads stay separate.
						    	int requestCode = IdGenerator.next();
							    
								// Create an intent to start audio playback service at the track number.
								PendingIntent intent = pendingPlayIntent(this, playlist, trackNumber, audioItem.title, requestCode);
								if(intent != null){
									if(audioCacheService != null){
										audioCacheService.startDownload(audioItem.uri, false, true, intent);
									}
									else {
										Intent downloadIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY_INTENT", intent);
										startService(downloadIntent);
									}
									
									eventName();
									getActivityTitleForAnalytics();
								}
								else  {
									Toast.makeText(Podcast5632.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}
				// Pause, stop and rewind act on the service only when this row is the current
				// track of the list the service is playing; on other rows pause and stop do
				// nothing.
				case TASK_PAUSE: {
					if(audioService != null && playlist != null){
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)){
							audioService.playerType = 2;
							audioService.setPlayRequested(true);
							
				            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				            startService(intent);
				            break;
						}
					}
					break;
				}
				case TASK_PLAY_ONLY: {
					playTrack(trackNumber);
		            
					eventName();
					getActivityTitleForAnalytics();
					break;
				}
				case TASK_CANCEL_DOWNLOAD: {
					if(playlist != null && audioCacheService != null){
						AudioItem audioItem = playlist.getItem(trackNumber);
						if(audioItem != null){
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case TASK_STOP: {
					if(audioService != null && playlist != null){
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)){
							audioService.playerType = 2;
							audioService.setPlayRequested(true);
				            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				            startService(intent);
				            break;
						}
					}
					break;
				}
				// On the playing row the service seeks to 0 and the saved progress is cleared; on
				// any other row only the saved progress goes to 0, so the next playTrack sends
				// SEEK_TO 0 and starts from the beginning.
				case TASK_REWIND: {
					if(audioService != null && playlist != null){
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)){
							audioService.playerType = 2;
							audioService.setPlayRequested(true);
				            audioService.seekTo(0);
							
							if(audioCacheService != null){
								audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
							}

		            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            		if(adapter != null){
		            			adapter.notifyDataSetChanged();
		            		}
						}
						else if(audioCacheService != null){
							audioCacheService.setProgress(playlist.getUri(trackNumber), 0);

		            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            		if(adapter != null){
		            			adapter.notifyDataSetChanged();
		            		}
						}
					}
					break;
				}
				// Deletes the cached file, directly or through a DELETE intent when the cache
				// service is not bound; the DELETED broadcast then brings a toast.
				case TASK_DELETE_DOWNLOAD: {
					if(playlist != null){
						AudioItem audioItem = playlist.getItem(trackNumber);
						if(audioItem != null){
							if(audioCacheService != null){
								audioCacheService.deleteCache(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					
					break;
				}
				// Shares the text from describeItem through a plain-text ACTION_SEND; the activity
				// name fills in when that text is empty.
				case 4: {
					if(shareEnabled){
						Intent intent = null;
						
				        AudioItem audioItem = null;
				        if(playlist != null){
				        	audioItem = playlist.getItem(trackNumber);
				        	
				        	if(audioItem != null){
					            String nowPlaying = describeItem(audioItem);
					            
					            if(nowPlaying.length() == 0){
					            	nowPlaying = getString(R.string.listening_to, ActivityHelper.getActivityName(this, accentColor));
					            }
					            intent = new Intent(Intent.ACTION_SEND);
					            intent.setType("text/plain");
					            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				        	}
				        	else {
				        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				        	}
				        }
				        else {
				        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				        }
			        
				        if(intent != null){
				            startActivity(intent);
				        }
					}
				    break;
				}
				// Remembers the item and opens the progress dialog; the lookup itself starts in
				// onPrepareDialog.
				case 6: {
					if(playlist != null){
						AudioItem audioItem = playlist.getItem(trackNumber);
						if(audioItem != null){
							audioItem.type.isLiveStream();
							gettingTrackItem = audioItem;
							showDialog(3);  // The track info task is started in onPrepareDialog().
						}
					}
				    break;
				}
				default:
					return super.onContextItemSelected(item);
			}

			// Any handled group returns true, even when its checks meant nothing was done.
			return true;
		}
		else{
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Sets up the list view, restores saved state, reads the auto play extra, then obtains the
	 * playlist. When the manager is idle, an expandable list is loaded from JSON and a fixed one
	 * is built from resources; when the manager is busy, its broadcast brings the list after
	 * onStart registers the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);
	    
		// Every receiver in onStart is registered through this manager, so all broadcasts stay
		// inside the app.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
	    setToolbarTitle(R.string.Podcast5632_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		 
		// Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		 
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean showTrackInfo = false;
	    
		// Fills the value used for the fallback share text if it is still unset.
		if(accentColor == -1){
			accentColor = ActivityHelper.getActivityId(this);
		}

		// Restores what onSaveInstanceState stored, with the same key names.
		if(savedInstanceState != null){
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(gettingTrackItem != null){
				showTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
		    if(statusText != null){
		    	setStatusText(statusText);
		    }
		    
			// A spin wanted before recreation is started again once onCreateOptionsMenu finds the
			// refresh item.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if(intent != null){
		    // -1 means no auto play was asked for.
		    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		    
		    intent.getBooleanExtra("fromNotification", false);
		}
		
		// A fresh activity never starts track 0 on its own.
		refreshPending = false;
		
		// Starts a load only when the manager is neither loading nor expanding, so two jobs do not
		// write the same playlist.
		if(!Podcast5632_PlaylistManager.isLoadingOrExpanding(this)){
			// Decided from the track types and files resource arrays, which say whether the list
			// must be expanded.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5632_track_types, R.array.Podcast5632_track_files);
			
			if(playlistExpandable){
				needRefresh = true;
				
				// The largest age starts at 0 and becomes one day only when no track info dialog
				// or lookup is being restored.
				long maxPlaylistAgeMs = 0;
				if(!showingTrackInfo && !showTrackInfo){
					// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
					maxPlaylistAgeMs = 24 * 60 * 60 * 1000;
				}
				
				// Try load the playlist. No file means it needs to be expanded.
				loadPlaylist(maxPlaylistAgeMs);
			}
			else {
				// Uses the same id, order, repeat mode and episode activity as the blank list in
				// expandPlaylist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast5632/podcast_playlist_273762_22397_5632";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast5632_track_files, R.array.Podcast5632_track_titles,  R.array.Podcast5632_track_descriptions, R.array.Podcast5632_track_types);
				resourceBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
				resourceBuilder.shuffleMode = getPlaylistOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "com.mivorio.dev22397.app273762.Podcast5632_Episode";
				Playlist newPlaylist = resourceBuilder.build();

				playlist = newPlaylist;
				refreshList();
			}
		}
		else {
			// A fresh start works the flags out again; after recreation the restored values stand.
			if(savedInstanceState == null){
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Podcast5632_track_types, R.array.Podcast5632_track_files);
				
				needRefresh = playlistExpandable;
			}
			
			// An expansion still running shows the spinner until PLAYLIST_EXPANDED or an error
			// arrives.
			if(Podcast5632_PlaylistManager.isExpanding(this)){
				startRefreshSpin();
			}
		}
		
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	    
		// Records the display rotation at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null){
			screenRotation = display.getRotation();
		}
    }
	
    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Podcast5632_activity_title);
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
    	return getResources().getStringArray(R.array.activity_000_classes);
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
    
    @Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
    
	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static checker whether the parent screen is reachable.
		return appChecker.isReachable(this, "material");
	}
	
    @Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}
    
	@Override
	protected void onToolbarSwatchReady(int rgb, int primaryColor)
	{
		// -1 means no swatch colour was found, so the previous colour is kept.
		if (rgb != -1) {
			toolbarColor = rgb;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}
    
    /**
     * The share item is pinned with an icon or removed as shareMenuVisible says; the refresh item
     * is kept only when needRefresh, and a spin requested earlier starts once it exists.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if(shareMenuVisible){
        	MenuItem shareItem = menu.findItem(R.id.share);
    		if(shareItem != null){
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if(shareItem != null){
	    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
    			}
    		}
        }
        else {
        	menu.removeItem(R.id.share);
        }
        
        if(needRefresh){
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	
        	// Restarts a spin that was requested before this menu was built.
        	if(refreshSpinning){
    			startRefreshSpin();
        	}
        }
        else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
	}
    
    /**
     * The goto-current-track item shows only when the service plays this list and the list has a
     * current index; supportInvalidateOptionsMenu after connects and loads makes this run again.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    	if(gotoItem!=null){
    		boolean enable = false;
    		if(playlist != null && audioService != null){
    			boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
    			int index = playlist.getCurrentIndex();
    			if(isPlaying && index != -1){
    				enable = true;
    			}
    		}
    		gotoItem.setVisible(enable);
    	}
        
    	return super.onPrepareOptionsMenu(menu);
	}
    
    /**
     * Returns SEQUENTIAL, which new, loaded and expanded playlists take as their shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
    	Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;

    	if(order == null){
    		if(playlist != null){
    			order = playlist.shuffleMode;
    		}
    		else if(audioService != null){
    			order = audioService.getShuffleMode();
    		}
    		else {
    			order = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	
	    return order;
    }
	
	/**
	 * Cases either handle the item and set processed or leave an intent to start; anything
	 * unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    Intent intent = null;
	    boolean processed = false;
	    
	    switch (item.getItemId())
	    {
	        case R.id.preferences: {
	            // Start the activity to show the preferences
	        	intent = new Intent(this, PodcastPreferences.class);
				break;
			}
			
	        // Prefers the service's now-playing text, unless it equals no_track, followed by its
	        // item's uri; this holds whichever list the service is playing.
	        case R.id.share: {
	            processed = true;
	    		
	            String nowPlaying = "";
		        if(audioService != null && audioService.hasCurrentTrack()){
					final String songTitle = audioService.getNowPlayingText();
		            // The no_track placeholder is not shared as a title.
		            if(songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))){
		                nowPlaying = getString(R.string.listening_to, songTitle);
		            }
		            AudioItem audioItem = audioService.getCurrentItem();
		        	
		        	if(audioItem != null){
		        		if(nowPlaying.length() > 0){
			        		nowPlaying += " ";
		        		}
		        		nowPlaying += audioItem.uri;
		        	}
		        }
		        else if(playlist != null){
		        	// Without a current track in the service, the playlist's current item is
		        	// described, if any.
		        	int index = playlist.getCurrentIndex();
		        	if(index != -1){
		        		nowPlaying = describeItem(playlist.getCurrentItem());
		        	}
		        }
		        
		        // Falls back to the activity's name so the share text is never empty.
		        if(nowPlaying.length() == 0){
		        	nowPlaying = getString(R.string.listening_to, ActivityHelper.getActivityName(this, accentColor));
		        }
		        intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
	            break;
	        }
	        
	        case R.id.shuffle_mode_off: {
	            break;
	        }
	        
	        case R.id.shuffle_mode_on: {
	            break;
	        }
	        
	        case R.id.repeat_mode_all: {
	    		if(playlist != null){
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    			processed = true;
				}
				break;
	        }
	        case R.id.repeat_mode_off: {
	    		if(playlist != null){
	    			setRepeatMode(Playlist.RepeatMode.OFF, null);
	    			processed = true;
	    		}
				break;
	        }
	        case R.id.repeat_mode_single: {
	    		if(playlist != null){
	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    			processed = true;
				}
				break;
	        }
	        
	        case R.id.goto_current_track: {
	        	processed = true;
	        	
				boolean playing = false;
				int trackIndex = -1;
				
		    	if(playlist != null && audioService != null){
		        	playing = playlist.isSameAs(audioService.getPlaylist());
		        	
		        	trackIndex = playlist.getCurrentIndex();
		    	}
		    	
    			// Opens the episode screen only when this list is playing and has a current index;
    			// otherwise it toasts.
    			if(!playing || trackIndex == -1){
        			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            }
	            else {
		            // CLEAR_TOP reuses an episode screen already on the stack instead of stacking
		            // another.
		            intent = new Intent(this, Podcast5632_Episode.class);
		            // Start the activity
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            intent.putExtra("TRACK_INDEX", trackIndex);
					// The episode screen takes the list from the manager's static slot.
					Podcast5632_PlaylistManager.setLoadedPlaylist(playlist);
	            }
    			
	            break;
	        }
	        
	        case R.id.refresh: {
	        	processed = true;
	        	
	        	// The scroll position is saved first, so the rebuilt list opens at the same row.
	        	savePosition();
	        	
	        	expandPlaylist();
	            
	            eventName();
	            getActivityTitleForAnalytics();
	            
	            break;
	        }
	        
	        case R.id.stop: {
	    		if(audioService != null){
		            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
		                audioService.getClass());
		            startService(stopIntent);
		        }
		        
	            processed = true;
	            break;
	        }
	    }
	    
	    // Every case that built an intent counts as handled.
	    if (intent != null){
	    	// Start the activity
	        startActivity(intent);
	        
	    	processed = true;
	    }
	    
	    if(!processed){
	    	return super.onOptionsItemSelected(item);
	    }
	    
	    return true;
	}
	
	/**
	 * Saves the scroll position and play state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePosition();
		
	    retaining = false;
	}
	
	/**
	 * For expandable lists, asks the manager how far it got while the screen was stopped: an
	 * expanded list is expanded again, a saved one is loaded with a one-day age limit, and other
	 * states do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
    	if(playlistExpandable){
    		AdManager.onActivityRestart();
    		
    		PlaylistStatus status = Podcast5632_PlaylistManager.readStatus(this);
    		if(status == PlaylistStatus.EXPANDED){
    			expandPlaylist();
    		}
    		else if(status == PlaylistStatus.SAVED){
		    	long maxPlaylistAgeMs = 24 * 60 * 60 * 1000;
				loadPlaylist(maxPlaylistAgeMs);
    		}
    	}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
	    super.onRestoreInstanceState(state);  // always call the superclass first
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Recorded here and cleared again in onPause.
		retaining = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys onCreate reads back, plus the lookup item when a lookup is running.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);
	    
	    if(gettingTrackItem != null){
	    	savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
	    }
	    
	    savedInstanceState.putString("LastBad7Html", lastBadHtml);
	    
	    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    
		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// no offset is saved and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null){
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if(scrollview != null){
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		// Written on every save, so a spin or refresh item survives recreation.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Fills the track info view from the track fields. TrackInfoCallback and ShowTrackDialogTask
	 * call it once the fields are set, and onPrepareDialog before dialog 2 shows.
	 */
	void refreshTrackInfoView()
	{
		// Works only while dialog 2 is showing and its view exists. Each section's heading, rule
		// and text are shown together when the field has text and set to GONE when it does not, so
		// an empty section takes no space.
		if(showingTrackInfo && trackInfoView != null){
		TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
		if(titleTextView != null){
			final String trackTitleLocal = trackTitle;
			titleTextView.setText(trackTitleLocal != null && trackTitleLocal.length() > 0 ?
				trackTitleLocal : getString(R.string.track_has_no_title));
		}

		//
		// Artist: can be empty string.
		//
		View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
		View artistLineView = trackInfoView.findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		if(trackArtist != null && trackArtist.length() > 0){
			if(artistHeadingView != null){
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			if(artistLineView != null){
				artistLineView.setVisibility(View.VISIBLE);
			}
			if(artistTextView != null){
				artistTextView.setText(trackArtist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if(artistHeadingView != null){
				artistHeadingView.setVisibility(View.GONE);
			}
			if(artistLineView != null){
				artistLineView.setVisibility(View.GONE);
			}
			if(artistTextView != null){
				artistTextView.setVisibility(View.GONE);
			}
		}

		//
		// Album: can be empty string.
		//
		View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
		View albumLineView = trackInfoView.findViewById(R.id.album_line);
		TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
		if(trackAlbum != null && trackAlbum.length() > 0){
			if(albumHeadingView != null){
				albumHeadingView.setVisibility(View.VISIBLE);
			}
			if(albumLineView != null){
				albumLineView.setVisibility(View.VISIBLE);
			}
			if(albumTextView != null){
				albumTextView.setText(trackAlbum);
				albumTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if(albumHeadingView != null){
				albumHeadingView.setVisibility(View.GONE);
			}
			if(albumLineView != null){
				albumLineView.setVisibility(View.GONE);
			}
			if(albumTextView != null){
				albumTextView.setVisibility(View.GONE);
			}
		}

		//
		// Year: can be empty string.
		//
		View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
		View yearLineView = trackInfoView.findViewById(R.id.year_line);
		TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
		if(trackYear != null && trackYear.length() > 0){
			if(yearHeadingView != null){
				yearHeadingView.setVisibility(View.VISIBLE);
			}
			if(yearLineView != null){
				yearLineView.setVisibility(View.VISIBLE);
			}
			if(yearTextView != null){
				yearTextView.setText(trackYear);
				yearTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if(yearHeadingView != null){
				yearHeadingView.setVisibility(View.GONE);
			}
			if(yearLineView != null){
				yearLineView.setVisibility(View.GONE);
			}
			if(yearTextView != null){
				yearTextView.setVisibility(View.GONE);
			}
		}

		//
		// Shoutcast: can be empty string if this is not a stream.
		//
		View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		if(trackShoutcast != null && trackShoutcast.length() > 0){
			if(shoutcastHeadingView != null){
				shoutcastHeadingView.setVisibility(View.VISIBLE);
			}
			if(shoutcastLineView != null){
				shoutcastLineView.setVisibility(View.VISIBLE);
			}
			if(shoutcastTextView != null){
				shoutcastTextView.setText(trackShoutcast);
				shoutcastTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if(shoutcastHeadingView != null){
				shoutcastHeadingView.setVisibility(View.GONE);
			}
			if(shoutcastLineView != null){
				shoutcastLineView.setVisibility(View.GONE);
			}
			if(shoutcastTextView != null){
				shoutcastTextView.setVisibility(View.GONE);
			}
		}

		//
		// Description: can be empty string.
		//
		View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
		View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
		TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
		if(trackDescription != null && trackDescription.length() > 0){
			if(descriptionHeadingView != null){
				descriptionHeadingView.setVisibility(View.VISIBLE);
			}
			if(descriptionLineView != null){
				descriptionLineView.setVisibility(View.VISIBLE);
			}
			if(descriptionTextView != null){
				descriptionTextView.setText(trackDescription);
				descriptionTextView.setVisibility(View.VISIBLE);

				// The scroll is posted so it runs after the new text has been laid out; a scroll
				// done at once would be limited by the old content height.
				final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if(scrollview != null){
					scrollview.post(new Runnable(){

						@Override
						public void run()
						{
							scrollview.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
		else {
			if(descriptionHeadingView != null){
				descriptionHeadingView.setVisibility(View.GONE);
			}
			if(descriptionLineView != null){
				descriptionLineView.setVisibility(View.GONE);
			}
			if(descriptionTextView != null){
				descriptionTextView.setVisibility(View.GONE);
			}
		}
		}
	}
	
	/**
	 * Dialog 2 is refilled each time it shows; dialog 3 starts the lookup for gettingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch(id){
			case 2:
			{
				refreshTrackInfoView();

				break;
			}
			case 3:
			{
				// A live stream uses StreamInfoTask, an asset in the app uses AssetInfoTask on its
				// file descriptor, and any other uri uses MetadataTask; each task is stored so a
				// cancel or onDestroy can stop it.
				AudioItem item = gettingTrackItem;
				if(item != null){
					if(item.type.isLiveStream()){
						String newMediaUri = item.uri;
						
						// A uri equal to lastBadHtml is not fetched again; the dialog opens at
						// once with empty stream info.
						if(isNewHtml(newMediaUri)){
							gettingTrackItem = item;
							
							TrackDownloadListener callback = new TrackDownloadListener(this, item);
					    	StreamInfoTask task = new StreamInfoTask(callback);
					    	
							trackInfoTask = task;
							task.execute(new String[]{
								newMediaUri
							});
						}
						else {
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else {
						gettingTrackItem = item;

						TrackInfoCallback callback = new TrackInfoCallback(this, item);
						if(item.isAsset()){
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							
					    	// Asset paths are prefixed with the playlist folder when it has one:
					    	// folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
					    	String mediaUri = item.uri;
					    	String mediaFolder = playlist.folder;
				      		if(mediaFolder == null || "".equals(mediaFolder)){
				      		}
				      		else {
				      			mediaUri = mediaFolder + '/' + mediaUri;
				      		}
				      		
							try {
								task.execute(new AssetFileDescriptor[]{
									getAssets().openFd(mediaUri)
								});
							} 
							catch (IOException e) {
								e.printStackTrace();
								
								// The asset could not be opened.
								trackInfoTask = null;
								// ShowTrackDialogTask is posted with the item so the dialog still
								// appears, now without the asset's details.
								gettingTrackItem = null;
								if(handler != null){
									handler.post(new ShowTrackDialogTask(this, item));
								}
							}
						}
						else {
							MetadataTask task = new MetadataTask(callback);
							trackInfoTask = task;
	
							String mediaUri = item.uri;
							task.execute(new String[]{
								mediaUri
							});
						}
					}
				}
				else {
					// No item to look up, so an error task is posted instead.
					if(handler != null){
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				
				break;
			}
		}
	}
	
	/**
	 * The platform creates each dialog id once and then reuses it on later showDialog calls, until
	 * removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch(id){
			case 2:
			{
				// Kept in trackInfoView so refreshTrackInfoView and onSaveInstanceState can reach
				// its child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog,
							int which)
						{
							// The OK button and a cancel both clear the flag, so a later save does
							// not reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener(){
	
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
    		case 3:
    	    {
    	        ProgressDialog progDialog = new ProgressDialog(this);
    	        progDialog.setMessage(getString(R.string.getting_track_info));
    	        progDialog.setIndeterminate(true);
    			
    	        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the running lookup and removes the
						// dialog, so the next lookup gets a new one.
						if(trackInfoTask != null){
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}});
    			
    	        dialog = progDialog;
    	        break;
    	    }
    	    default:
    	    	dialog = super.onCreateDialog(id);
    	}
			
		return dialog;
	}
	
	@Override
	protected void onDestroy()
	{
		// A running lookup is cancelled so its callback does not reach a destroyed activity.
		if(trackInfoTask != null){
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        gettingTrackItem = null;
        
        audioService = null;
        
        super.onDestroy();
	}
	
	/**
	 * Looks up the seek bar, binds both services unless a binding is active or pending, and
	 * registers each receiver that onStop removed.
	 */
	@Override
    protected void onStart()
    {
		super.onStart();
		
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
	    if(!audioBound && !audioBindRequested){
	    	audioBindRequested = true;
	    	
	        // This intent serves only to bind; bindService does not pass it to the service's
	        // onStartCommand.
	        final Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    }
	    
	    // The cache service is started as well as bound, so it keeps running after onStop unbinds
	    // it.
	    if(!cacheBound && !cacheStarted){
	    	cacheStarted = true;

	    	Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	    	
	    	// Start the cache service as well as binding to it.
	    	startService(intent);
	    	
	        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	    }
	    else if(cacheBound){
	    	// Already bound from before, so only the cache files are selected again.
	    	if(audioCacheService != null){
	    		audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.preloadCache("Podcast5632_cache.dat");
	    	}
	    }
	    
	    // Each receiver is registered only when its field is null, and onStop sets it back to null
	    // after unregistering, so none is registered twice.
	    if(audioCacheReceiver == null){
		    IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED");
		    filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE");
		    filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE");
		    filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED");
		    filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED");
		    filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED");
		    filter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheReceiver = new AudioCacheServiceReceiver();
	        
	        if(audioCacheReceiver != null){
	    		// Registers the AudioCacheServiceReceiver and its intent filters
	            localBroadcastManager.registerReceiver(
	                audioCacheReceiver,
	                filter);
	        }
	    }
	    
	    if(audioServiceReceiver == null){
		    IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev22397.app273762.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        
	        if(audioServiceReceiver != null){
	    		// Registers the AudioServiceReceiver and its intent filters
	            localBroadcastManager.registerReceiver(
	                audioServiceReceiver,
	                filter);
	        }
	    }
	    
	    if(ringtoneReceiver == null){
		    IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.mivorio.dev22397.app273762.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        
	        if(ringtoneReceiver != null){
	    		// Registers the SetRingtoneReceiver and its intent filters
	            localBroadcastManager.registerReceiver(
	                ringtoneReceiver,
	                filter);
	        }
	    }
	    
	    if(playlistReceiver == null){
		    IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.Podcast5632.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.mivorio.dev22397.app273762.Podcast5632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.mivorio.dev22397.app273762.Podcast5632.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.mivorio.dev22397.app273762.Podcast5632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.mivorio.dev22397.app273762.Podcast5632.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        
	        if(playlistReceiver != null){
	    		// Registers the PlaylistManagerReceiver and its intent filters
	            localBroadcastManager
	                .registerReceiver(playlistReceiver,
	                    filter);
	        }
	    }
    }
	
	@Override
    protected void onUserLeaveHint()
    {
    }
    
	/**
	 * Order matters here: the playlist is saved, the sync task cancelled, the audio service
	 * unbound, then the cache saved while its service reference still holds, and only after that
	 * the cache service is unbound and the receivers removed.
	 */
	@Override
    protected void onStop()
    {
		super.onStop();
		
        // Skipped while the manager is saving or expanding, so a half-built list does not
        // overwrite the file.
        if(playlistExpandable && !Podcast5632_PlaylistManager.isSavingOrExpanding(this)){
        	savePlaylist();
        }
		
		// Cancels a running sync so it stops after the item it is on.
		if(cacheTask != null){
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if(audioBound){
			// Detach our existing connection.
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		
		// Rows stop reading a cache service that is about to be unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if(adapter != null){
			adapter.setCacheIndex(null);
		}
		
		// Called before the unbind below, which sets audioCacheService to null.
		AudioCacheService.requestCacheSave(this, audioCacheService);

		if(cacheBound){
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}
		
		if(audioCacheReceiver != null){
			localBroadcastManager
				.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if(audioServiceReceiver != null){
			localBroadcastManager
				.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(ringtoneReceiver != null){
			localBroadcastManager
				.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null){
			localBroadcastManager
				.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so they are looked up again after the next onStart.
		titleView = null;
		
		seekBar = null;
		
		stopRefreshSpin();
    }
	
	/**
	 * Returns "podcast_event".
	 */
	private static String eventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * Puts a blank playlist with this list's id, order and repeat mode in the manager's static
	 * slot, then asks the manager to fill it from the resource arrays and save it to the JSON
	 * file. The answer comes back as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both
	 * stop the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5632.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast5632_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast5632/podcast_playlist_273762_22397_5632";
		builder.origin = Playlist.PlaylistOrigin.MANUAL;
		builder.shuffleMode = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev22397.app273762.Podcast5632_Episode";
		Playlist blankPlaylist = builder.build();
		Podcast5632_PlaylistManager.setLoadedPlaylist(blankPlaylist);
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5632_track_files);    // list of filenames to convert to playlist
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5632_track_titles);    // list of titles to convert to playlist
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast5632_track_descriptions);    // list of descriptions to convert to playlist
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5632_track_types);    // list of track types (strings) to convert to playlist
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", "Podcast5632_playlist.json");
		intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshSpin();
	}
	
	/**
	 * Opens the episode screen for the tapped row, going through the interstitial ad step before
	 * the launch.
	 */
	@Override
	public void onEpisodeClick(int position)
	{
		if(position < 0){
			// position is RecyclerView.NO_POSITION, which will be negative.
			return;
		}
		
		Intent intent = new Intent(Podcast5632.this, Podcast5632_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		
		// The episode screen reads the list from the manager's static slot.
		Podcast5632_PlaylistManager.setLoadedPlaylist(playlist);
			
		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Each entry carries the position as item id and the action as group id for
	 * onContextItemSelected. Without a bound cache service only the header and share are added.
	 * Example: an uncached remote episode with status NONE that is not playing gets download and
	 * play, download, stream and share.
	 */
	@Override
	public void onCreateEpisodeContextMenu(ContextMenu menu, int position)
	{
		if(playlist==null || !playlist.isValidIndex(position)){
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		
		if(item != null){
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
    	
        // Remote items not yet cached get download and stream entries; local or cached items get
        // play and delete entries.
        if(audioCacheService != null){
        	if(item != null && item.isRemote() && !item.isLocal() && !audioCacheService.hasCache(item.uri)){
	    		// Add Download and Play / Download functions.
	            if(downloadEnabled){
	            	CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
		            if(cacheStatus != CacheItem.CacheStatus.QUEUED &&
		            	cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
		            	cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
		            	cacheStatus != CacheItem.CacheStatus.PLAYING
		            ){
		            	// Download and play is left out while the item is streaming, since it is
		            	// already playing.
		            	if(audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING){
		            		menu.add(TASK_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
		            	}
		            	menu.add(TASK_DOWNLOAD_ONLY, position, Menu.NONE, R.string.audio_context_menu_download);
		            }
	            }
	            
	            // Add Cancel function.
	            boolean downloading = audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
	            // Only an item that is downloading offers cancel.
	            if(downloading){
	            	menu.add(TASK_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
	            }
	            
	            // Add Stream function.
	            CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
	            if(streamStatus != CacheItem.CacheStatus.STREAMING &&
	            	streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
	            	streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
	            	streamStatus != CacheItem.CacheStatus.PLAYING
	            ){
	            	menu.add(TASK_STREAM_ONLY, position, Menu.NONE, R.string.audio_context_menu_stream);
	            }
	            
	            // This row counts as playing only when the service holds this list and the row is
	            // its current index.
	            boolean isPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
	            
	            // Add Pause and Stop functions if this item is playing.
	            if(isPlaying && audioService.isPlaying()){
	            	menu.add(TASK_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
	            }
	            
	            // Stop appears when the row is playing or paused, and rewind only when the
	            // service's position is past 0.
	            if(isPlaying && (audioService.isPlaying() || audioService.isPaused())){
	            	menu.add(TASK_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
	            	
	            	if(audioService != null && audioService.getPosition() > 0){
		            	menu.add(TASK_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
	            	}
	            }
	            else if(audioCacheService.getProgress(item.uri) > 0){
	            	// A row that is not playing can still be rewound when the cache holds a saved
	            	// offset above 0.
	            	menu.add(TASK_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
	            }
        	}
        	else {
        		boolean isPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        		// Taken from the playlist, which transferPlaybackState fills from the service.
        		AudioService.PlaybackState playState = playlist.state;
	        	
	        	// Add Play function if not already playing this one.
	        	if(!isPlaying || playState != AudioService.PlaybackState.Playing){
	            	// Play appears unless this row is the service's current track and is actually
	            	// playing.
	            	menu.add(TASK_PLAY_ONLY, position, Menu.NONE, R.string.audio_context_menu_play);
	            }
	        	
	        	// Add Pause and Stop functions if this item is playing.
	        	if(isPlaying){
	            	// A row that is still preparing can also be paused.
	            	if(playState == AudioService.PlaybackState.Playing || playState == AudioService.PlaybackState.Preparing){
		            	menu.add(TASK_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
	            	}
	            	
	            	if(playState != AudioService.PlaybackState.Stopped){
		            	menu.add(TASK_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
	            	}
	            	
	            	if(audioService != null && audioService.getPosition() > 0){
		            	menu.add(TASK_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
	            	}
	            }
	            else if(audioCacheService.getProgress(item.uri) > 0){
	            	menu.add(TASK_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
	            }
	        	
	        	// Delete appears only when a cached copy exists.
	        	if(item != null && audioCacheService.hasCache(item.uri)){
	            	menu.add(TASK_DELETE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_delete);
	        	}
        	}
        }

        if(shareEnabled){
	        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
	}
	
	/**
	 * Saves the first fully visible row, the play state and the current track in the activity's
	 * private preferences; refreshList scrolls back to listIndex.
	 */
	private void savePosition()
	{
		// Get the first completely visible item.
		int listViewTop = 0;
		if(layoutManager != null){
			listViewTop = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION, when no row is fully visible, is stored as 0.
			if(listViewTop == RecyclerView.NO_POSITION){listViewTop = 0;}
			
	    	final SharedPreferences PREFERENCES = getPreferences(MODE_PRIVATE);
	    	if(PREFERENCES != null){
	    		final SharedPreferences.Editor EDITOR = PREFERENCES.edit();
	    		if(EDITOR != null){
					EDITOR.putInt("listIndex", listViewTop);
					if(playlist != null ) {
						EDITOR.putString("playerState", playlist.state.name());
						EDITOR.putInt("currentTrack", playlist.getCurrentIndex());
					}
					EDITOR.commit();
	    		}
	    	}
		}
	}
	
	/**
	 * Creates or updates the adapter, scrolls to the saved row, then does any pending auto play.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
		{
		    return;
		}
		
		// Create an adapter to bind the playlist items to the RecyclerView.
		if(recyclerView.getAdapter() == null){
			// The cache service may not be bound yet; cacheConnection gives the adapter its index
			// later.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast5632));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null){
				adapter.setPlaylist(playlist);
				if(audioCacheService != null){
					adapter.setCacheIndex(audioCacheService);
				}
			}
		}
		
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if(prefs != null){
			int listViewTop = prefs.getInt("listIndex", 0);
	    	
    		if(layoutManager != null){
    			layoutManager.scrollToPosition(listViewTop);
    		}
    	}
    	
	    // Auto play waits until both the playlist and the service exist; onServiceConnected covers
	    // the other order.
	    if(playlist != null && audioService != null){
	    	if(autoPlayTrack >= 0){
		        boolean playing    = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another list, so
				// something already playing is never interrupted.
				if(audioService.isStopped() || (audioService.isPaused() && !playing)){
					playTrack(autoPlayTrack);
				}
	    		// Consumed even when nothing was started, so it cannot fire on a later refresh.
	    		autoPlayTrack = -1;
	    	}
	    	else {
	    		// Without auto play or a pending refresh there is nothing more to do.
	    		if(!refreshPending){
	    			return;
	    		}
		        boolean playing    = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playing)){
					playTrack(0);
				}
	    	}
	    	refreshPending = false;
	    }
	}
	
	/**
	 * Expands the refresh action view when the item exists; otherwise refreshSpinning remembers
	 * the request for onCreateOptionsMenu.
	 */
	private void startRefreshSpin()
	{
    	if(refreshMenuItem != null){
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
    	}
    	else {
    		// Start spinning once the menu item exists.
    		refreshSpinning = true;
    	}
	}
	
	private void stopRefreshSpin()
	{
    	if(refreshMenuItem != null){
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	// Cleared even without a menu item, so a pending spin is not started later.
    	refreshSpinning = false;
	}
	
	/**
	 * From API 23 writing system settings needs the user's consent; earlier versions grant it at
	 * install, so this returns true there.
	 */
	private boolean canWriteSettings()
	{
	    if (Build.VERSION.SDK_INT >= 23){
	    	boolean b = Settings.System.canWrite(Podcast5632.this);
	    	return b;
	    }
	    
	    return true;
	}
	
	/**
	 * Records the request, then asks the user whether to open the system write-settings screen.
	 */
	private void requestWriteSettings(@SuppressWarnings("hiding") int type, int trackNumber)
	{
		pendingRequestType = type;
		pendingRequestIndex = trackNumber;
		
    	showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener(){
				@Override
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	switch (which)
	            	{
		                case DialogInterface.BUTTON_POSITIVE:{
							// Show settings screen to allow write by user.
			            	Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
			            	intent.setData(Uri.parse("package:com.mivorio.dev22397.app273762"));
			            	// Request code 50 brings the user's choice back to onActivityResult,
			            	// which continues with the storage permission step.
			            	startActivityForResult(intent, 50);
				            break;
		                }
		                case DialogInterface.BUTTON_NEGATIVE:{
		                	pendingRequestType = -1;
		                	pendingRequestIndex = -1;
	                		break;
		                }
		                default:
		                	pendingRequestType = -1;
		                	pendingRequestIndex = -1;
	            	}
	            }
	        },
	        new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog)
				{
                	pendingRequestType = -1;
                	pendingRequestIndex = -1;
				}
			}
		);
	}
}
