/*
 * Shows one podcast episode from a shared playlist and keeps its play and pause controls, seek
 * bar, status line and menus in step with a bound audio playback service and a bound audio cache
 * service. The episode is chosen by trackIndex into playlist, and getCurrentItemUrl turns that
 * index into the URL that every broadcast filter and cache lookup compares against. onCreate wires
 * views and listeners; onStart fetches the playlist, shows the track, binds both services and
 * registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters. Most
 * updates arrive from service connection callbacks and broadcasts, and each of these re-derives
 * the UI from the services' current state rather than keeping its own copy.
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

import com.mivorio.dev22397.app273762.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast5628_Episode extends MivorioActivity 
{
	/**
	 * Stays -1 until onCreate looks it up through ActivityHelper; showTrack uses it only to build
	 * a location name.
	 */
	int podcastId = -1;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable delegates to
	 * it.
	 */
	private static ParentChecker navHelper = new ParentChecker();
	private Playlist playlist;
	/**
	 * Index of the displayed item in playlist, or -1 when none is shown yet. Only showTrack moves
	 * it, and only to an index whose item exists; onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Set in audioConnection.onServiceConnected and cleared on disconnect and in onStop, so every
	 * use must check for null first.
	 */
	private AudioService audioService;
	/**
	 * Set in cacheConnection.onServiceConnected and cleared on disconnect and in onStop; methods
	 * that need the cache fall back to startService intents or toasts when it is null.
	 */
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * The bound flags become true only inside the connection callbacks, while the binding flags
	 * are set just before bindService, so onStart does not issue a second bind while one is still
	 * pending. onStop clears all four.
	 */
	private boolean audioBound;
	private boolean audioBinding;
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * These four menu items are captured in onCreateOptionsMenu and stay null until the options
	 * menu exists, so the update methods test them before use.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean shareEnabled = true;
	/**
	 * Replaced in onStart by the stored preference; the play button and the context Play entry
	 * both pass this value to startPlayback.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Static flag read by onPrepareOptionsMenu and onCreateContextMenu to gate the download
	 * entries; nothing in this class changes it.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Flipped by the blink runnable on every tick to alternate the current time text between
	 * visible and invisible.
	 */
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Starting tint used until applyTint replaces it from the toolbar swatch or the theme.
	 */
	private int tintColor = 0xdfffffff;
	private int toolbarColor;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Looks the seek bar up once and caches it; onStop clears the cache, so the next call after a
	 * restart finds the view again. Callers use the field directly after a non-null check.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Prefers the cache service's status for url and falls back to the given status when there is
	 * no service or the cache reports NONE. Example: the cache says DOWNLOADED and the fallback is
	 * PLAYING, so DOWNLOADED is returned; the cache says NONE, so PLAYING is returned.
	 */
	private CacheStatus statusFor(String url, CacheStatus status)
	{
		CacheStatus updateStatus = CacheStatus.NONE;
		if (cacheService != null)
		{
			updateStatus = cacheService.getStatus(url);
		}
		if (updateStatus != CacheStatus.NONE)
		{
			status = updateStatus;
		}
		return status;
	}
	
	/**
	 * A tint of -1 means take the text colour from the theme's toolbar_theme attribute; when that
	 * attribute resolves to 0 the previous tintColor is kept. The colour is then applied to both
	 * button icons with SRC_IN, which keeps each icon's shape but replaces its colour, and to five
	 * text views.
	 */
	private void applyTint(int tint)
	{
		if (tint == -1)
		{
			int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				tintColor = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, attr));
			}
		}
		else
		{
			tintColor = tint;
		}
		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null)
		{
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.pause);
		if (img != null)
		{
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
	}
	
	/**
	 * startService runs first so the playback service keeps running after this screen unbinds. The
	 * bind is only issued when not yet bound; when already bound no connection callback will fire
	 * again, so the seek bar is refreshed here directly.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
    	if (!audioBound)
    	{
    		audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);		
    	}
    	else
    	{
    		updateSeekBar();
    	}
	}
	
	/**
	 * Adds the entry only when no item with that id exists, so entries from the superclass or an
	 * earlier pass are not duplicated.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
		}
	}
	
	/**
	 * The view is looked up lazily and cleared in onStop. STOPPED and READY leave the line blank;
	 * any other status shows its own label.
	 */
	private void updateStatusText(CacheStatus status)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Reads the playMode field at click time, so the preference loaded in onStart applies to the
	 * play button.
	 */
	private class PlayClickListener implements View.OnClickListener
	{
		public final void onClick(View v)
		{
			startPlayback(playMode);
			Podcast5628_Episode.this.getActivityTitleForAnalytics();
		}
	}

	private class PauseClickListener implements View.OnClickListener
	{
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}
	
	/**
	 * Does nothing unless the track index is valid. The service first gets this playlist with
	 * playPlayRequested set, then the route is chosen: local or asset items play at once; a
	 * remote, non-live item plays from cache if cached, streams in STREAM mode, or else is queued
	 * for download. A remote live stream, or an item that is neither local, asset nor remote,
	 * starts nothing in this method.
	 */
	private void startPlayback(PlayMode playMode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayRequested(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (!item.isLocal() && !item.isAsset())
				{
					if (!item.isLiveStream() && item.isRemote())
					{
						// Remote items need the cache service to decide between cached play,
						// streaming and download, so without it only an error toast is shown.
						if (cacheService == null)
						{
		            		Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
						else if (cacheService.hasCache(item.uri))
						{
	                        //Play/play
	                        Intent playIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	                        playIntent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
	                        playIntent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
	                        // Seek bar progress is in milliseconds, because showTrack sets its
	                        // maximum to the duration in seconds times 1000; the same value is
	                        // stored as the item's saved progress so a later visit resumes there.
	                        int seekPosition = getSeekPosition();
	                        playIntent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPosition);
	                    	cacheService.setProgress(item.uri, seekPosition);
	                        // Shows STREAMING when the service is already on this file and
	                        // streaming it, and PLAYING otherwise, since the cached copy will be
	                        // used.
	                        updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
	            	        startAudioService(playIntent);
						}
						else if (playMode == PlayMode.STREAM)
						{
	                        //Play/stream
	                        Intent playIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	                        playIntent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
	                        playIntent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
	                        int seekPosition = getSeekPosition();
	                        playIntent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPosition);
	                    	cacheService.setProgress(item.uri, seekPosition);
	            	        // The mirror of the cached branch: shows PLAYING when the service is
	            	        // already on this file and playing from cache, otherwise STREAMING.
	            	        updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
	            	        startAudioService(playIntent);
						}
						else if (canDownload(item.uri))
						{
							String url = item.uri;
							if (url != null && url.length() > 0)
							{
				                if (StorageUtils.isStorageAvailable())
				                {	
					            	// The current position is saved before the download request so
					            	// it is still there when the downloaded file is later played.
					            	cacheService.setProgress(item.uri, getSeekPosition());
				            		if (!cacheService.requestDownload(url, true))
				            		{
				            			Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				            		}
				                }
				                else
				                {
				            		Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				                }					
							}
						}
					}
				}
				else
				{
					// Local and asset items need no cache decision; the cache service is optional
					// here and only records the start position when bound.
					Intent playIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev22397.app273762.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
			    		cacheService.setProgress(item.uri, seekPosition);
		            updateStatusText(CacheStatus.PLAYING);
		            startAudioService(playIntent);
				}
			}
		}
	}
	
	/**
	 * Views are found lazily. The container's click goes to pause while playing and to play
	 * otherwise, and exactly one of the two buttons is visible, chosen by isPlaying.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
       	if (playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (buttonsView == null)
    	{
    		buttonsView = findViewById(R.id.buttons);
    	}
    	if (buttonsView != null)
    	{
    		buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    	}
   	    if (playButton != null)
   	    {
   	       	playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
   	    }
		if (pauseButton != null)
		{
	        pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * False with no cache service, or when the item is already QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING; a status such as NONE or STREAMING allows a download.
	 */
	private boolean canDownload(String url)
	{
		if (cacheService == null)
		{
			return false;
		}
		
		CacheStatus status = cacheService.getStatus(url);
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}
	
	/**
	 * Switches the screen to the item at index and rebuilds everything that depends on it: texts,
	 * status, duration, saved position, menu items and play state. An index with no item leaves
	 * trackIndex and all views unchanged.
	 */
	private void showTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem track = playlist.getItem(index);
			if (track != null)
			{
				trackIndex = index;
		    	String titleText = track.title;
		    	String descriptionText = track.description;
		    	String currentTrackText = "";
		    	String dateText = "";
				if (track.pubDate != null && track.pubDate.length() > 0)
				{
					// A parseable date is shown relative to now in abbreviated form, resolved to
					// the minute; a date that cannot be parsed is shown as its raw text, and a
					// missing one hides the date view.
					Date date = DateParser.parse(track.pubDate);
					Date currentDate = new Date();
					if (date != null)
					{
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateText = track.pubDate;
					}
				}
				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(titleText);
				}
				textView = (TextView)findViewById(R.id.track_text);
								
			    if (trackIndex != -1 && playlist != null)
			    {
					// Displayed numbers are one-based: index 0 in a 12-item playlist passes 1 and
					// 12 to the x_of_y string.
					currentTrackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null)
					{
						textView.setText(currentTrackText);
						textView.setVisibility(View.VISIBLE);
					}
			    }
			    else
			    {
			    	if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
			    }				    
			    
				TextView dateTextView = (TextView)findViewById(R.id.date_text);				
				if (dateText != null && dateText.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
					{
						dateTextView.setVisibility(View.GONE);
					}
				}
				
				TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
				if (descriptionTextView != null)
				{
					descriptionTextView.setText(descriptionText != null ? descriptionText : getString(R.string.no_description));
				}
				
				// artistText is always empty here, so the else branch runs and the artist heading,
				// divider and text are always hidden.
				String artistText = "";
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);				
				if (artistText != null && artistText.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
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
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				refreshStatus(track.uri);
				
				// The download bar stays only while this item is DOWNLOADING;
				// FileDownloaderReceiver shows it again on the next progress broadcast.
				CacheStatus status = statusFor(track.uri, CacheStatus.NONE);
				if (status != CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				
				// Duration is in seconds and the seek bar works in milliseconds: 1800 seconds
				// gives a maximum of 1,800,000. A zero duration leaves the previous maximum and
				// total text in place.
				if (track.duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
			        if (getSeekBar() != null)
			        {
			        	seekBar.setMax(track.duration * 1000);
			        }
				}				
				
				// Restores the saved position after the duration sets the seek bar maximum, which
				// would otherwise clamp it.
				restoreProgress(track.uri);
				
				updateGotoTrackItem();
				updateCacheMenuItems();
				// Mirrors the service's overall state onto this screen; Playing also starts the
				// one-second position updates through updateSeekBar, and Paused stops the time
				// blink.
				if (audioService != null)
				{
					updatePlayPauseButtons(audioService.isPlaying());
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Playing)
					{
				       	updateSeekBar();
						startBlink();
						status = statusFor(getCurrentItemUrl(), CacheStatus.PLAYING);
						updateStatusText(status);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						stopBlink();
						status = CacheStatus.PAUSED;
						updateStatusText(status);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
				        // A stopped service clears this screen's position and blinks the 0:00
				        // text.
				        resetSeekBar();
						startBlink();
						status = statusFor(getCurrentItemUrl(), CacheStatus.STOPPED);
						updateStatusText(status);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						startBlink();
				        if (playlist != null)
				        {
				        	AudioItem audioItem = playlist.getItem(trackIndex);
				        	if (audioItem != null && audioItem.isRemote())
				        	{
		            			// Buffering text appears only for a remote item with no cached
		            			// copy, since a cached file does not need network buffering.
		            			if (cacheService == null || !cacheService.hasCache(audioItem.uri))
		            			{
		            				setStatusText(getString(R.string.buffering));
		            			}
				        	}
				        }
					}
				}
				
				getActivityTitleForAnalytics();
				String currentLocation = "Podcast (" + ActivityHelper.getActivityName(this, podcastId) + ")";
			}
		}
	}

	/**
	 * True when the service holds this same playlist, regardless of which track it is on.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Counts both waiting and active downloads as queued; used to decide whether Cancel is
	 * offered.
	 */
	private boolean isQueued(String url)
	{
		if (cacheService == null)
		{
			return false;
		}
		
		CacheStatus status = cacheService.getStatus(url);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Stricter than isPlaylistPlaying: the service must also be positioned on the displayed track.
	 */
	private boolean isCurrentTrack()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}

	/**
	 * A null or zero-length url never matches, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile(String url)
	{
		return url != null && url.length() > 0 && url.equals(getCurrentItemUrl());
	}
	
	/**
	 * Pauses only when the service is on the displayed track. The cache status is set to PAUSED
	 * before the PAUSE intent is sent, so cache-driven status updates show the pause.
	 */
	private void pausePlayback()
	{	
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
		{
			if (cacheService != null)
			{
				cacheService.setStatus(getCurrentItemUrl(), CacheStatus.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	private void setStatusText(String status)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(status);
		}
	}
	
	/**
	 * Milliseconds from the seek bar, or 0 when the view is not found, which starts playback from
	 * the beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * No-op without a cache service, leaving the previous status text.
	 */
	private void refreshStatus(String url)
	{
		if (cacheService != null)
		{
			updateStatusText(cacheService.getStatus(url));
		}
	}
	
	/**
	 * Returns the displayed item's URI, or an empty string when there is no playlist or item; all
	 * URI-filtered broadcast branches compare against this value.
	 */
	private String getCurrentItemUrl()
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				return audioItem.uri;
			}
		}
		return "";
	}
	
	/**
	 * Only a positive saved position is applied; a zero position leaves the seek bar and time text
	 * as they are.
	 */
	private void restoreProgress(String url)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(url);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}
			}
		}
	}
	
	/**
	 * The view reference is cached after the first lookup and never cleared, unlike the seek bar
	 * and status text.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}
	
	/**
	 * The go-to item is shown when the service plays this playlist but the playlist's current
	 * index differs from the displayed track. The menu is only invalidated when visibility
	 * actually changes, which avoids rebuilding it on every call.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean isVisible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (isVisible != shouldBeVisible)
			{
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}
	
	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu, except that Cancel here requires
	 * DOWNLOADING rather than queued-or-downloading and downloadsEnabled is not read. Changes are
	 * collected in one flag so the menu is invalidated at most once per call.
	 */
	private void updateCacheMenuItems()
	{
		boolean invalidate = false;
		
        if (cacheService != null && playlist != null)
        {
            String url = getCurrentItemUrl();
            AudioItem track = playlist.getItem(trackIndex);
        	// A download is only possible for a remote item with no cached copy; the Download
        	// entry also needs the status check in canDownload.
        	boolean canDownload = track != null && track.isRemote() && !cacheService.hasCache(url);
            if (downloadItem != null)
            {
            	boolean isVisible = downloadItem.isVisible();
            	boolean shouldBeVisible = canDownload && Podcast5628_Episode.this.canDownload(url);
            	if (isVisible != shouldBeVisible)
            	{
            		invalidate = true;
            		downloadItem.setVisible(shouldBeVisible);
            	}
            }
	        if (cancelDownloadItem != null)
	        {
            	boolean isVisible = cancelDownloadItem.isVisible();
            	boolean shouldBeVisible = canDownload && cacheService != null && cacheService.getStatus(url) == CacheStatus.DOWNLOADING;
	        	if (isVisible != shouldBeVisible)
	        	{
	        		invalidate = true;
	        		cancelDownloadItem.setVisible(shouldBeVisible);
	        	}
	        }
	        if (deleteItem != null)
	        {
            	boolean isVisible = deleteItem.isVisible();
            	// Delete is tied only to a cached copy existing, independent of whether the item
            	// is remote.
            	boolean shouldBeVisible = cacheService.hasCache(getCurrentItemUrl());
            	if (isVisible != shouldBeVisible)
            	{
            		invalidate = true;
            		deleteItem.setVisible(shouldBeVisible);
            	}
	        }
        }
        else
        {
        	// Without a cache service or playlist, all three cache entries are hidden.
        	if (downloadItem != null && downloadItem.isVisible())
        	{
        		invalidate = true;
        		downloadItem.setVisible(false);
        	}
            if (cancelDownloadItem != null)
            {
            	if (cancelDownloadItem.isVisible())
            	{
            		invalidate = true;
            		cancelDownloadItem.setVisible(false);
            	}
            }
	        if (deleteItem != null && deleteItem.isVisible())
	        {
        		invalidate = true;
        		deleteItem.setVisible(false);
	        }
        }
		if (invalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Uses the same lazy lookup as getSeekBar, then shows position zero and 0:00.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
        	seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
        if (seekBar != null)
        {
        	seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");		
	}
	
	/**
	 * Always re-finds the seek bar and does nothing further unless the service is bound. When the
	 * service is prepared on the displayed track, position and duration come from it and
	 * one-second updates start while it plays; otherwise the saved cache position is shown. The
	 * drag listener and play/pause buttons are set on every call.
	 */
	private void updateSeekBar()
	{
       	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null && audioService != null)
    	{        	
    		boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    		
    		if (audioService.isPrepared() && isCurrentTrack)
    		{            		
            	// The service duration in milliseconds replaces the seconds-times-1000 maximum
            	// that showTrack set from the item's metadata.
            	seekBar.setMax(audioService.getDuration());
        		int position = audioService.getPosition();
        		String text;
            	if (position > 0)
            	{
                	seekBar.setProgress(position);
                	text = TimeFormatter.formatTime(position);
            	}
            	else
            	{
            		seekBar.setProgress(0);
            		text = "0:00";
            	}
            	setCurrentTimeText(text);
            	
            	int total = audioService.getDuration();
            	if (total > 0)
            	{
                	text = TimeFormatter.formatTime(total);
            	}
            	else
            	{
            		text = "0:00";
            	}
            	setTotalTimeText(text);
            	
            	if (audioService.isPlaying())
            	{
            		// Starts the progressUpdater chain, which keeps reposting itself while
            		// playback continues.
            		seekBar.postDelayed(progressUpdater, 1000);
            	}
    		}
    		else
    		{
    			// Not the current track or not yet prepared: show where this item was left, read
    			// from the cache service.
    			AudioItem audioItem = null;
    			if (playlist != null)
    			{
    				audioItem = playlist.getItem(trackIndex);
    			}
    			if (cacheService != null && audioItem != null)
    			{
            		int position = cacheService.getProgress(audioItem.uri);
            		String text;
            		if (position > 0)
            		{
            			seekBar.setProgress(position);
            			text = TimeFormatter.formatTime(position);
            		}
            		else
            		{
            			seekBar.setProgress(0);
                		text = "0:00";
            		}
            		setCurrentTimeText(text);
    			}
    			else
    			{
            		seekBar.setProgress(0);
    			}
    		}
	
            // A user drag seeks the service only when it is on the displayed track; otherwise it
            // just updates the time text and the saved position, which startPlayback later reads
            // from the seek bar. Drags while the service is unbound change nothing but the bar
            // itself.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
    	                    		boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                                    if (isCurrentTrack)
                                    {
                                    	audioService.seekTo(progress);
                                    }
                                	setCurrentTimeText(TimeFormatter.formatTime(progress));
                                	if (cacheService != null)
                                	{
                                		cacheService.setProgress(getCurrentItemUrl(), progress);
                                	}
                                }
                            }
						}

						public void onStartTrackingTouch(SeekBar bar) {}
						public void onStopTrackingTouch(SeekBar bar) {}                    	
                    }
            );
            
            // The pause button is shown only when the service is playing the displayed track;
            // playing another track shows play.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    	}
	}
	
	/**
	 * Stopping the blink leaves the time text in whatever visibility the last tick set.
	 */
	private void stopBlink()
	{
		if (blinkController != null)
		{
			blinkController.stop();
		}
	}
	
	/**
	 * Blinking starts only once currentTimeText has been found through setCurrentTimeText, and the
	 * text is made visible at the start.
	 */
	private void startBlink()
	{
		if (blinkController != null)
		{
			if (currentTimeText != null)
			{
				blinkController.start();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}
	
    /**
     * Runs while the service is playing or paused, updates the bar only for the displayed track,
     * and reposts itself only while playing, so a pause ends the chain after one last update.
     */
    private Runnable progressUpdater = new Runnable()
    {
    	public void run()
    	{
    		if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
    		{
        		boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
        		if (isCurrentTrack)
        		{
		    		int position = audioService.getPosition();
		    		if (position > 0)
		    		{
			        	seekBar.setProgress(position);
			    		setCurrentTimeText(TimeFormatter.formatTime(position));			    		
		    		}
		    		else
		    		{
			        	seekBar.setProgress(0);
			    		setCurrentTimeText("0:00");
		    		}
        		}
    			if (audioService.isPlaying())
    			{
    				seekBar.postDelayed(this, 1000);
    			}
    		}
    	}
    };	
    
    /**
     * Reconciles this screen's playlist with the service's once connected. The binder holds a
     * reference to the service; if it no longer yields one, the screen stays unbound and nothing
     * is updated.
     */
    private ServiceConnection audioConnection = new ServiceConnection() 
    {

        public void onServiceConnected(ComponentName name, IBinder service) 
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            if (audioService == null)
            {
            	return;
            }
            audioBound = true;
            updateSeekBar();
            
            if (playlist != null)
            {
            	Playlist currentPlaylist = audioService.getPlaylist();
            	// An empty service takes this playlist; an equal one is adopted so both sides
            	// share one object for index and state; a different one is replaced only when its
            	// state is not Preparing, Playing or Paused, so playback already running elsewhere
            	// is left alone.
            	if (currentPlaylist == null || currentPlaylist.size() == 0)
            	{
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
            	}
            	else if (playlist.isSameAs(currentPlaylist))
            	{
            		playlist = currentPlaylist;
            	}
            	else if (currentPlaylist.state != AudioService.PlaybackState.Preparing && currentPlaylist.state != AudioService.PlaybackState.Playing && currentPlaylist.state != AudioService.PlaybackState.Paused)
            	{
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
            	}

            	supportInvalidateOptionsMenu();

            	if (audioService != null)
            	{
            		// When the service is paused on this same item the time text stops blinking,
            		// matching the Paused branch of showTrack.
            		if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
            		{
                        AudioItem sharedAudioItem = playlist.getCurrentItem();
                        if (sharedAudioItem != null && sharedAudioItem.isSameAs(audioService.getCurrentItem()))
                        {
                			stopBlink();
                        }
            		}
            	}
            }
            else
            {           
            	// With no playlist of its own, this screen takes over the service's playlist only
            	// when its player type is 2 and its owner matches this class, by full class name
            	// or by the owner name being contained in it, then shows the service's current
            	// track.
            	Playlist currentPlaylist = audioService.getPlaylist();
            	if (currentPlaylist != null && currentPlaylist.size() > 0)
            	{
            		if (audioService.getPlayerType() == 2)
            		{
	                    String targetClassName = Podcast5628_Episode.this.getClass().getName();
	                    if (targetClassName.equals(currentPlaylist.ownerClassName) || targetClassName.contains(currentPlaylist.ownerName))
	                    {
	                    	playlist = currentPlaylist;
	                    	showTrack(playlist.getCurrentIndex());
	                    }
            		}
            	}
            }
        }

        // Only the service reference and bound flag are cleared; audioBinding stays set, so
        // onStart will not bind again until onStop resets it.
        public void onServiceDisconnected(ComponentName name) 
        {
            audioBound = false;
            audioService = null;
        }
    };    
    
    /**
     * Selects the shared cache file and preloads this podcast's cache file, then refreshes status
     * and menus for the displayed item. The saved position is restored only when the service is
     * not on this track, because updateSeekBar already shows the live position in that case.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            if (cacheService != null)
            {
            	cacheService.selectCache("audio_cache.dat");
            	cacheService.preloadCache("Podcast5628_cache.dat");
            	if (playlist != null)
            	{
            		AudioItem audioItem = playlist.getItem(trackIndex);
            		if (audioItem != null)
            		{
                		refreshStatus(audioItem.uri);
                		boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                		if (!isCurrentTrack)
                		{
	                		restoreProgress(audioItem.uri);
                		}
            		}
            		updateCacheMenuItems();
            	}
            }
        }

        public void onServiceDisconnected(ComponentName name) 
        {
            cacheBound = false;
            cacheService = null;
        }
    };
	
	// Toggles the current time text on each tick
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		public void run()
    	{
    		// Does nothing until the time text view has been looked up.
    		if (currentTimeText != null)
    		{
    			if (timeVisible)
    			{
    				currentTimeText.setVisibility(View.VISIBLE);
    			}
    			else
    			{
    				currentTimeText.setVisibility(View.INVISIBLE);
    			}
    			timeVisible = !timeVisible;
    		}
    	}
	});

    /**
     * Turns playback service broadcasts into UI updates; registered in onStart and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver
    extends
    BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED".equals(action))
            {
            	String stateName = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATE");
            	int playerType = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 0);
            	AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev22397.app273762.extra.CURRENT_ITEM");
            	// State is applied only when the broadcast is from player type 2 and its item is
            	// this playlist's current item, which must also be the displayed track. Any other
            	// state change resets this screen to idle; for example, playback starting on
            	// another screen shows the play button and 0:00 here.
            	if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
            	{
            		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            		
    				boolean isPlaying = state == AudioService.PlaybackState.Playing;
                	updatePlayPauseButtons(isPlaying);
                	
    				CacheStatus status;
    				if (state == AudioService.PlaybackState.Playing)
    				{
						updateSeekBar();
						startBlink();
						status = statusFor(getCurrentItemUrl(), CacheStatus.PLAYING);
						updateStatusText(status);
						updateGotoTrackItem();
    				}
    				else if (state == AudioService.PlaybackState.Paused)
                	{
                		stopBlink();
                		status = CacheStatus.PAUSED;
                		updateStatusText(status);
                	}
                	else if (state == AudioService.PlaybackState.Preparing)
                	{
                		startBlink();
                        if (playlist != null)
			        	{
			        		AudioItem audioItem = playlist.getItem(trackIndex);
			        		if (audioItem != null && audioItem.isRemote())
			        		{
                    			if (cacheService == null || !cacheService.hasCache(audioItem.uri))
                    			{
                    				setStatusText(getString(R.string.buffering));    				
                    			}
			        		}
        				}
                	}
                	else if (state == AudioService.PlaybackState.Stopped)
            		{
            			resetSeekBar();
                		startBlink();
                		status = statusFor(getCurrentItemUrl(), CacheStatus.STOPPED);
                		updateStatusText(status);
                	}
            	}
            	else
            	{
            		resetSeekBar();
        	        updatePlayPauseButtons(false);
                	startBlink();
            	}
            	
            }
            else if ("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates for the displayed file move the bar and are also written to the
                // cache service, so leaving and returning resumes at the last reported position.
                String file = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
                if (isCurrentFile(file))
                {
                    int position = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                    	seekBar.setProgress(position);
                    	setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                	if (cacheService != null)
                	{
                		cacheService.setProgress(file, position);
                	}
                }
            }
            else if ("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED".equals(action))
            {
            	// Follows the service to its new track only when it is playing this playlist and
            	// the index differs, so a track change elsewhere does not move this screen.
            	int newIndex = intent.getIntExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", -1);
            	if (newIndex != trackIndex && isPlaylistPlaying())
            	{
            		showTrack(newIndex);
            	}
            }
            else if ("com.mivorio.dev22397.app273762.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while the service is bound.
                if (audioService != null)
                {
                	CacheStatus status = CacheStatus.ERROR;
            		updateStatusText(status);
                }
            }
        }
    }
    
    /**
     * Shows download progress, cancellation and errors for the displayed item; broadcasts about
     * other URIs are ignored.
     */
    public class FileDownloaderReceiver
    extends
    BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS".equals(action))
            {
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
            	{
	            	long progressBytes = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.PROGRESS_BYTES", 0L);
	            	long totalBytes = intent.getLongExtra("com.mivorio.dev22397.app273762.extra.TOTAL_BYTES", 0L);
	            	// With a known total, the text shows bytes so far and total, and the bar is
	            	// scaled through toProgressUnits and hidden once progress reaches the total.
	            	// With a total of 0 only the byte count so far is shown and the bar is left
	            	// unchanged.
	            	if (totalBytes > 0)
	            	{
	            		String text = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
	            		setStatusText(text);
	            		int progress = TimeFormatter.toProgressUnits(progressBytes);
	            		int total = TimeFormatter.toProgressUnits(totalBytes);
	            		if (downloadProgress == null)
	            		{
	            			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	            		}
	            		if (downloadProgress != null)
	            		{
	            			downloadProgress.setMax(total);
	            			downloadProgress.setProgress(progress);
	            			downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
	            		}
	            	}
	            	else
	            	{
	            		String text = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
	            		setStatusText(text);
	            	}
	        		// Menu items are refreshed on every progress tick so Cancel appears as soon as
	        		// a download is running.
	        		updateCacheMenuItems();
            	}
            }
            else if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED".equals(action))
            {
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
            	{
            		updateStatusText(CacheStatus.CANCELLED);
            		hideDownloadProgress();
	        		updateCacheMenuItems();
            	}
            }
            else if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR".equals(action))
            {
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
            	{
            		// A non-empty message from the downloader is shown inside the error_message
            		// string; otherwise the generic ERROR label is used.
            		String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                	if (errorMessage != null && errorMessage.length() > 0)
                	{
	                    setStatusText(context.getString(R.string.error_message, errorMessage));
                	}
                	else
                	{
	                	updateStatusText(CacheStatus.ERROR);
                	}
            		hideDownloadProgress();
	        		updateCacheMenuItems();
            	}
            }
        }
    }
    
    /**
     * Follows cache service events for the displayed item and keeps the status line and cache menu
     * entries current.
     */
    public class AudioCacheServiceReceiver
    extends
    BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED".equals(action))
            {
            	String filename = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILENAME");
            	// LOADED is acted on only for the two cache files this screen selects in
            	// cacheConnection and onStart.
            	if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast5628_cache.dat")))
            	{
            		updateCacheMenuItems();
            	}
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
            	{
            		updateCacheMenuItems();
            	}
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
            	// Both a fresh download and a file already in the cache end with the item marked
            	// DOWNLOADED and the download bar hidden.
            	boolean isCurrentTrack = false;
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
            	{
            		isCurrentTrack = true;
            	}
            	if (isCurrentTrack)
            	{
            		hideDownloadProgress();
            		updateCacheMenuItems();
                	updateStatusText(CacheStatus.DOWNLOADED);
                	
                	if (cacheService != null && playlist != null)
                	{
	                	// -1 stands for "audio service not on this track". In that case only the
	                	// status is set and the stored position is left unchanged.
	                	int currentPosition = -1;
	                	// isCurrentTrack also confirms the service is bound, which the getPosition
	                	// call on the next line relies on.
	                	if (isCurrentTrack())
	                	{
	                		currentPosition = audioService.getPosition();
	                	}
	                	if (currentPosition != -1)
	                	{
	                		cacheService.setProgressAndStatus(fromUri, currentPosition, CacheStatus.DOWNLOADED);
	                	}
	                	else
	                	{
	                		cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
	                	}
                	}
            	}
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED".equals(action))
            {
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
            	{
            		// The deleted text is shown right away, and after 4.5 seconds the line falls
            		// back to the live state: PLAYING or PAUSED from the service, or otherwise the
            		// cache status for the current item. The toast is shown without waiting.
            		setStatusText(context.getString(R.string.status_deleted));
            		
            		if (handler != null)
            		{
                		handler.postDelayed(new Runnable()
                		{
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										updateStatusText(CacheStatus.PLAYING);
									}
									else if (audioService.isPaused())
									{
										updateStatusText(CacheStatus.PAUSED);
									}
									else
									{
										if (cacheService != null)
										{
							        		CacheStatus status = cacheService.getStatus(getCurrentItemUrl());
							        		updateStatusText(status);
										}
									}
								}
								else
								{
									if (cacheService != null)
									{
						        		CacheStatus status = cacheService.getStatus(getCurrentItemUrl());
						        		updateStatusText(status);
									}
								}
								updateCacheMenuItems();
							}
                		}, 4500L);
            		}
            		Toast.makeText(Podcast5628_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            	}
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED".equals(action))
            {
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
            	{
            		updateStatusText(CacheStatus.CANCELLED);
            		updateCacheMenuItems();
            	}
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR".equals(action))
            {
            	String fromUri = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
            	{
            		String errorMessage = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE");
                	if (errorMessage != null && errorMessage.length() > 0)
                	{
	                    setStatusText(context.getString(R.string.error_message, errorMessage));
                	}
                	else
                	{
	                	updateStatusText(CacheStatus.ERROR);
                	}
            		updateCacheMenuItems();
            	}
            }
            else if ("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.FILE");
            	if (file != null && file.length() > 0 && file.equals(getCurrentItemUrl()))
            	{
            		String statusText = intent.getStringExtra("com.mivorio.dev22397.app273762.extra.STATUS");
            		if (statusText != null)
            		{
            			// The STATUS extra carries the enum constant's name, which valueOf turns
            			// back into a CacheStatus.
            			CacheStatus cacheStatus = CacheStatus.valueOf(statusText);
                		updateStatusText(cacheStatus);
                		updateCacheMenuItems();
            		}
            	}
			}
        }
    }
    
    /**
     * Parent class names come from a string array resource rather than code.
     */
    public String[] getParentClassNamesArray()
    {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast5628_activity_title);
	}
	
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
		
	/**
	 * Handles the context menu ids 11 to 19 that onCreateContextMenu adds; any other id goes to
	 * the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
            case 11:
            	//Download and play
                if (playlist != null)
                {
                	AudioItem audioItem = playlist.getItem(trackIndex);
                	if (audioItem != null)
                	{
		            	// A fresh request code keeps this PendingIntent from being matched to an
		            	// earlier one built from the same intent.
		            	int requestCode = IdGenerator.next();
	                    PendingIntent playIntent = Podcast5628.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
		            	if (cacheService != null)
		            	{
		            		cacheService.startDownload(getCurrentItemUrl(), false, true, playIntent);
		            	}
		            	else
		            	{
	                		// Without a bound cache service, the download with autoplay is
	                		// requested by starting the service with the same URI and
	                		// PendingIntent as extras.
	                		Intent downloadIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                    	downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentItemUrl());
	                    	downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", true);
	                    	downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY_INTENT", playIntent);
	                    	startService(downloadIntent);
		            	}
		            	getActivityTitleForAnalytics();
                	}
                }
            	return true;
            case 12:
            	//Download
            	if (cacheService != null)
            	{
            		// Returns before the startService fallback below, so the download is requested
            		// only once.
            		cacheService.requestDownload(getCurrentItemUrl(), false);
            		return true;
            	}
            	
            	Intent downloadIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            	downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentItemUrl());
            	downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
            	startService(downloadIntent);
            	return true;
            case 13:
            	//Cancel download
            	if (cacheService != null)
            	{
            		cacheService.cancelDownload(getCurrentItemUrl());
            	}
            	return true;
            case 14:
            	//Stream
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
            	//Play
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                return true;
            case 16:
         		//Pause
            	if (isCurrentTrack())
            	{
            		pausePlayback();
            	}
            	return true;
            case 17:
    			//Stop
            	if (isPlaylistPlaying())
			    {
					Intent stopIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
			    }
				return true;
            // Seeks the service to 0 for whichever track it is on in this playlist and clears that
            // item's saved position. The seek bar is reset only when the displayed track is the
            // one playing, since another track's position is not shown here.
            case 18:
            	//Set rewind to 0, and if it's running seek to 0
            	if (isPlaylistPlaying())
			    {
            		audioService.seekTo(0);
            		if (cacheService != null && playlist != null)
            		{
            			AudioItem sharedAudioItem = playlist.getCurrentItem();
            			if (sharedAudioItem != null)
            			{
            				cacheService.setProgress(sharedAudioItem.uri, 0);
            			}
            		}
            		if (getSeekBar() != null)
            		{
            			if (isCurrentTrack())
            			{
                			seekBar.setProgress(0);
                			setCurrentTimeText("0:00");
            			}
            		}
			    }
            	return true;
            case 19:
            	//Delete
            	if (cacheService != null)
            	{
            		cacheService.deleteCache(getCurrentItemUrl());
            		return true;
            	}
            	
            	Intent deleteIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            	deleteIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentItemUrl());
            	startService(deleteIntent);
            	return true;
		}
		return super.onContextItemSelected(item);
	}
    
    /**
     * Keeps references to the items that updateGotoTrackItem and updateCacheMenuItems toggle
     * later. When sharing is enabled the share item is pinned to the toolbar with its icon;
     * otherwise it is removed.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled)
		{
        	MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null)
	        {
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        }
	        if (shareItem != null)
	        {
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        }
		}
		else
		{
        	menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
    }

	/**
	 * Recomputes every visibility from current service state each time the menu is prepared, which
	 * supportInvalidateOptionsMenu triggers.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        if (gotoTrackItem != null)
        {
        	if (playlist != null && audioService != null)
        	{
        		boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
	            int currentTrackIndex = playlist.getCurrentIndex();
				// Go-to is offered only when the service plays this playlist, the playlist has a
				// current index and that index is not the displayed track.
				gotoTrackItem.setVisible(isPlaylistPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
	        }
			else
			{
				gotoTrackItem.setVisible(false);
			}
        }
        if (downloadsEnabled && cacheService != null && playlist != null)
        {
            String url = getCurrentItemUrl();
            AudioItem track = playlist.getItem(trackIndex);
        	boolean canDownload = track != null && track.isRemote() && !cacheService.hasCache(url);
            if (downloadItem != null)
            {
            	downloadItem.setVisible(canDownload && canDownload(url));
            }
	        if (cancelDownloadItem != null)
	        {
		        // Cancel here covers both queued and running downloads, through isQueued.
		        cancelDownloadItem.setVisible(canDownload && isQueued(url));
	        }
	        if (deleteItem != null)
	        {
	        	deleteItem.setVisible(cacheService.hasCache(getCurrentItemUrl()));
	        }
        }
        else
        {
        	if (downloadItem != null)
        	{
        		downloadItem.setVisible(false);
        	}
            if (cancelDownloadItem != null)
            {
            	cancelDownloadItem.setVisible(false);
            }
	        if (deleteItem != null)
	        {
	        	deleteItem.setVisible(false);
	        }
        }
        
        return super.onPrepareOptionsMenu(menu);
	}
    
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		switch (item.getItemId()) 
        {
            case R.id.preferences:
            	Intent preferencesIntent = new Intent(this, PodcastPreferences.class);    	
            	startActivity(preferencesIntent);
            	return true;
            // Share text is built from the item's title, a bracketed part and its URI. Example:
            // album A, artist B and a parseable date give "Title (A, B, date) uri"; with only an
            // artist it is "Title (B) uri". Fields that are null or empty are skipped.
            case R.id.share:
                String currentTitle = "";
                String audioTitle = getTitle().toString();
                if (playlist != null)
                {
                	AudioItem audioItem = playlist.getItem(trackIndex);
                	if (audioItem != null)
                	{
            			String audioArtist = audioItem.artist != null && audioItem.artist.length() > 0 ? audioItem.artist : null;
            			String audioAlbum = audioItem.album != null && audioItem.album.length() > 0 ? audioItem.album : null;
            			String audioDate = audioItem.pubDate != null && audioItem.pubDate.length() > 0 ? audioItem.pubDate : null;
            			
            			String audioInfoLabel = "";
                		if (audioAlbum != null || audioArtist != null || audioDate != null)
                		{
                			audioInfoLabel += " (";
                			
                			if (audioAlbum != null)
                			{
                				audioInfoLabel += audioAlbum;
                				if (audioArtist != null)
                				{
                					audioInfoLabel += ", " + audioArtist;
                				}
                				if (audioDate != null)
                				{
                					Date date = DateParser.parse(audioDate);
                					if (date != null)
                					{
                						audioInfoLabel += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                					}
                				}
                			}
                			else if (audioArtist != null)
                			{
                				audioInfoLabel += audioArtist;
                				if (audioDate != null)
                				{
                					Date date = DateParser.parse(audioDate);
                					if (date != null)
                					{
                						audioInfoLabel += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                					}
                				}
                			}
                			else if (audioDate != null)
                			{
                				Date date = DateParser.parse(audioDate);
                				if (date != null)
                				{
                					audioInfoLabel += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                				}
                			}
                			audioInfoLabel += ")";
                		}
                		currentTitle = audioItem.title + audioInfoLabel + " " + audioItem.uri;
                	}
                	// With a playlist, the text always comes from the item; without one, the
                	// activity title is shared.
                	audioTitle = currentTitle;
                }
            	Intent shareIntent = new Intent(Intent.ACTION_SEND);
            	shareIntent.setType("text/plain");
            	shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, audioTitle));
            	startActivity(shareIntent);
                return true;
            case R.id.download:
            	//Download
            	if (cacheService != null)
            	{
            		cacheService.requestDownload(getCurrentItemUrl(), false);
            		return true;
           		}
            	
            	Intent downloadIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            	downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentItemUrl());
            	downloadIntent.putExtra("com.mivorio.dev22397.app273762.extra.AUTOPLAY", false);
            	startService(downloadIntent);
            	return true;
            case R.id.cancel_download:
            	if (cacheService != null)
            	{
            		cacheService.cancelDownload(getCurrentItemUrl());
            	}
            	return true;
            case R.id.delete:
            	//Delete
            	if (cacheService != null)
            	{
            		cacheService.deleteCache(getCurrentItemUrl());
            		return true;
            	}
            	
            	Intent deleteIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            	deleteIntent.putExtra("com.mivorio.dev22397.app273762.extra.FROM_URI", getCurrentItemUrl());
            	startService(deleteIntent);
            	return true;
            case R.id.stop:
            	if (isPlaylistPlaying())
            	{
					//Stop
					Intent stopIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
            	}
            	return true;
            case R.id.rewind:
            	//Rewind
            	if (isPlaylistPlaying())
			    {
            		audioService.seekTo(0);
            		if (cacheService != null && playlist != null)
            		{
            			AudioItem sharedAudioItem = playlist.getCurrentItem();
            			if (sharedAudioItem != null)
            			{
            				cacheService.setProgress(sharedAudioItem.uri, 0);
            			}
            		}
            		if (getSeekBar() != null)
            		{
            			if (isCurrentTrack())
            			{
                			seekBar.setProgress(0);
                			setCurrentTimeText("0:00");
            			}
            		}
			    }
            	return true;
            case R.id.goto_current_track:
            	//Goto currently playing track
            	if (playlist != null)
            	{
            		int currentTrackIndex = playlist.getCurrentIndex();
            		if (currentTrackIndex != -1)
            		{
            			showTrack(currentTrackIndex);
            			return true;
            		}
            	}
            	// The toast tells apart a missing playlist from a playlist that has no current
            	// track.
            	Toast.makeText(this, playlist != null ? R.string.no_current_track : R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
   
    /**
     * Builds the long-press menu from the current state. For a remote item with no cached copy it
     * offers download, cancel, stream, pause and stop; otherwise play, pause and stop. Rewind and
     * Delete are added in both cases, and nothing is added without a cache service and playlist.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
	    if (menu == null)
	    {
	    	return;
	    }
	    menu.setHeaderTitle(R.string.audio_context_menu_title);
	    if (cacheService != null && playlist != null)
	    {
            AudioItem audioItem = playlist.getItem(trackIndex);
	    	if (audioItem != null && audioItem.isRemote() && !cacheService.hasCache(getCurrentItemUrl()))
	    	{
	    		//Download and play
		        if (downloadsEnabled && canDownload(getCurrentItemUrl()))
		        {
	            	addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
	            	addMenuItem(menu, 12, R.string.audio_context_menu_download);
		        }
	            if (isQueued(getCurrentItemUrl()))
	            {
	            	addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
	            }
		        //Stream
		        CacheStatus status = statusFor(getCurrentItemUrl(), CacheStatus.NONE);
	        	// Stream is offered only when the item is not already streaming, downloading,
	        	// downloaded, playing or paused.
	        	boolean canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
		        if (canStream)
		        {
	            	addMenuItem(menu, 14, R.string.audio_context_menu_stream);
		        }
            	if (isCurrentTrack() && audioService.isPlaying())
    			{
        			//Pause
    				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
    			}
    			if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
    			{
    				//Stop
    				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    			}
	    	}
	    	else if (audioService == null)
	    	{
            	// With no audio service isCurrentTrack is false, so the condition holds and Play
            	// is always added here.
            	if (!isCurrentTrack() || !audioService.isPlaying())
            	{
        			//Play
    				addMenuItem(menu, 15, R.string.audio_context_menu_play);
            	}
	    	}
	    	else
	    	{
            	if (!isCurrentTrack() || !audioService.isPlaying())
            	{
        			//Play
    				addMenuItem(menu, 15, R.string.audio_context_menu_play);
            	}
            	if (isCurrentTrack() && audioService.isPlaying())
    			{
        			//Pause
    				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
    			}
    			if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
    			{
    				//Stop
    				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    			}
	    	}
            // Rewind appears only when the bar shows a position beyond zero.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
        		//Rewind
            	addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
    		if (cacheService.hasCache(getCurrentItemUrl()))
            {
    			//Delete
            	addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
	    }	    	
    }
    
    /**
     * Reuses this screen for a new request: adopts the manager's current playlist if there is one,
     * then shows TRACK_INDEX when present; a missing index keeps the current track.
     */
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
        	setIntent(intent);
        	Playlist currentPlaylist = Podcast5628_PlaylistManager.getCurrentPlaylist();
	        if (currentPlaylist != null)
	        {
	           	playlist = currentPlaylist;
	        }
	
	        int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        if (newTrackIndex != -1)
	        {
	        	showTrack(newTrackIndex);
	        }
        }
    }

    /**
     * Only the track index is saved; the playlist is fetched again from the playlist manager in
     * onStart.
     */
    public void onSaveInstanceState(Bundle state)
    {
    	super.onSaveInstanceState(state);
		state.putInt("Track", trackIndex);
	}
    
    protected void onRestoreInstanceState(Bundle state)
    {
    	super.onRestoreInstanceState(state);
	}
	    
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
    /**
     * A colour of -1 leaves both backgrounds unchanged; the text colour always goes to applyTint,
     * where -1 means use the theme's toolbar text colour.
     */
    protected void onToolbarSwatchReady(int darkVibrantColor, int textColor)
    {
		if (darkVibrantColor != -1)
		{
	    	toolbarColor = darkVibrantColor;
	    	
	        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
	        if (linearLayout != null)
	        {
	        	linearLayout.setBackgroundColor(toolbarColor);
	        }
	        
	        linearLayout = (LinearLayout)findViewById(R.id.episode_header);
	        if (linearLayout != null)
	        {
	        	linearLayout.setBackgroundColor(toolbarColor);
	        }
	    }

        applyTint(textColor);
    }
    
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
    protected boolean isDetailActivity()
    {
    	return true;
    }
	
    protected boolean isToolbarEnabled()
    {
    	return true;
    }
    
    /**
     * Delegates to the shared helper with a fixed "material" argument.
     */
    protected boolean isParentReachable()
    {
    	return navHelper.isReachable(this, "material");
    }
    
	/**
	 * Sets up views and listeners only; binding and receivers are left to onStart. The track index
	 * from saved state is restored here, and onStart shows it once the playlist has been fetched.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    	
        setToolbarTitle(R.string.Podcast5628_activity_title);
    	
		ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsView != null)
		{
			musicControlsView.setLayoutResource(R.layout.episode_controls);
			// -1 equals View.NO_ID, so the inflated controls keep the id from their own layout
			// rather than taking one from the stub.
			musicControlsView.setInflatedId(-1);
			View bg = musicControlsView.inflate();
			if (bg == null) 
			{
				musicControlsView.setVisibility(View.GONE);
			}
		}
		
       	if (playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
	    	// Registering for a context menu makes a long press on either button open the menu
	    	// built in onCreateContextMenu.
	    	registerForContextMenu(playButton);
		}
		
       	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
	    	registerForContextMenu(pauseButton);
		}
		
    	if (buttonsView == null)
    	{
    		buttonsView = findViewById(R.id.buttons);
    	}
    	if (buttonsView != null)
    	{
    		registerForContextMenu(buttonsView);
    	}
    	
    	if (podcastId == -1)
    	{
    		podcastId = ActivityHelper.getActivityId(this, "com.mivorio.dev22397.app273762.Podcast5628");
    	}
       
        if (savedInstanceState != null)
        {
        	// Restores the index saved by onSaveInstanceState; onStart reads it to pick the track
        	// to show.
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1)
        	{
        		showTrack(trackIndex);
        	}
        }

        if (playlist != null && trackIndex == -1)
        {
        	Intent intent = getIntent();
        	if (intent != null)
        	{
            	int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            	playlist = Podcast5628_PlaylistManager.getCurrentPlaylist();
            	showTrack(newTrackIndex);
        	}
        }
        
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
        		
    	// Makes the hardware volume keys adjust music volume while this screen is visible.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
		// -1 asks applyTint to take the tint from the theme until the toolbar swatch supplies a
		// colour.
		applyTint(-1);
	}

    /**
     * Runs in this order: fetch the playlist, show the saved or requested track, read the play
     * mode, bind both services, register the receivers and refresh the seek bar. The saved index
     * takes priority over the intent's TRACK_INDEX.
     */
    protected void onStart() 
    {
    	super.onStart();

    	if (playlist == null)
    	{
    		playlist = Podcast5628_PlaylistManager.getCurrentPlaylist();
    	}
    	if (playlist != null)
    	{
	    	int newTrackIndex;
	    	if (trackIndex != -1)
	    	{
	    		newTrackIndex = trackIndex;
	    		showTrack(newTrackIndex);
	    	}
	    	else
	    	{
	    		Intent intent = getIntent();
	        	if (intent != null)
	        	{
	            	newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	            	if (newTrackIndex != -1)
	            	{
	            		showTrack(newTrackIndex);
	            	}
	        	}
	    	}
    	}

    	playMode = PodcastPreferences.getDefaultPlayMode(this);
    	
    	// The audio service is bound with auto-create and the START action but is not started
    	// here; startAudioService starts it when playback is requested.
    	if (!audioBound && !audioBinding)
    	{
            audioBinding = true;
	    	Intent startIntent = new Intent("com.mivorio.dev22397.app273762.audio.action.START", null, getApplicationContext(), AudioService.class);
		    startIntent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
    	    	
    	if (!cacheBound && !cacheBinding)
    	{
            cacheBinding = true;
	    	// The cache service is both started and bound so it keeps running after this screen
	    	// unbinds; BIND_IMPORTANT raises its priority while bound.
	    	Intent startIntent = new Intent("com.mivorio.dev22397.app273762.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    		startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    	}
    	else if (cacheBound && cacheService != null)
        {
        	cacheService.selectCache("audio_cache.dat");
        	cacheService.preloadCache("Podcast5628_cache.dat");
        }
    	
    	if (audioReceiver == null)
    	{
	        // All three receivers go through LocalBroadcastManager, so they only see broadcasts
	        // sent within this app process.
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev22397.app273762.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.dev22397.app273762.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev22397.app273762.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev22397.app273762.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev22397.app273762.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
            	broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
    	}
    	if (downloadReceiver == null)
    	{
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev22397.app273762.FileDownloader.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS");
	        intentFilter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
            {
            	broadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }
    	}
    	if (cacheReceiver == null)
    	{
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE");
	        intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE");
	        intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED");
	        intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR");
	        intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED");
	        intentFilter.addAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
            	broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
    	}

    	// Does nothing while the audio service is not yet bound; onServiceConnected calls it again
    	// once it is.
    	updateSeekBar();
    }

    protected void onResume() 
    {
        super.onResume();
    }

    protected void onPause() 
    {
    	super.onPause();
    }
    
    protected void onDestroy()
    {
    	super.onDestroy();
    }

    protected void onStop() 
    {
    	super.onStop();
    	
    	// The cache save is requested before cacheService is cleared below, so the bound instance
    	// can be passed along.
    	AudioCacheService.requestCacheSave(this, cacheService);
    	
    	if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
   	    if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        
        // Receivers are unregistered and set to null so onStart registers fresh ones and no
        // broadcast reaches a stopped screen.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if (downloadReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloadReceiver);
        	downloadReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        // Clears cached view references so the next lookups find the views again after a restart.
        statusText = null;
    	seekBar = null;
    }
    
    public void onBackPressed()
    {
    	// finish is called before the superclass handles back, so the screen closes whatever the
    	// base class does.
    	finish();
    	super.onBackPressed();
    }
    
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
        // Repeats the ad load from onCreate when the base class signals a delayed load.
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
	}
}
