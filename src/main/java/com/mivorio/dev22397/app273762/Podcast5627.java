package com.mivorio.dev22397.app273762;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

/**
 * The Podcast5627 section's episode list. Its playlist manager loads the saved playlist, or
 * expands the section's track arrays when none is fresh; a tapped episode opens in
 * Podcast5627_Episode, which finds the playlist in the manager's slot.
 */
public class Podcast5627 extends MivorioActivity implements PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    static final String PLAYLIST_FILENAME = "Podcast5627_playlist.json";
    private static final String MANAGER = Podcast5627_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.mivorio.dev22397.app273762.PlaylistManager.extra.";
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private Playlist playlist;
    private PlaylistAdapter adapter;

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
            {
                expandPlaylist();
            }
            else if (Podcast5627_PlaylistManager.getCurrentPlaylist() != null)
            {
                playlist = Podcast5627_PlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    /**
     * The PendingIntent the cache service fires to play track trackIndex once it is downloaded;
     * the player has the manager load the saved playlist if it doesn't hold it. Each caller passes
     * a fresh request code, so each download keeps its own extras.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_MANAGER_PREFIX", MANAGER);
        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.mivorio.dev22397.app273762.extra.TITLE", title);
        }
        Intent playlistLoadIntent = Podcast5627_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), playlistLoadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.recycler_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast5627_activity_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, null, R.layout.podcast_list_row_podcast5627);
        recyclerView.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);
        // A saved playlist may be up to one day old.
        Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Podcast5627_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        startService(intent);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
        super.onDestroy();
    }

    /** The manager expands the playlist in its slot, whose id names the section's asset folder, and saves it. */
    private void expandPlaylist()
    {
        Podcast5627_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast5627/podcast_playlist_273762_22397_5627", "").build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Podcast5627_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast5627_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast5627_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast5627_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast5627_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onEpisodeClick(int i)
    {
        Intent intent = new Intent(this, Podcast5627_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", i);
        Podcast5627_PlaylistManager.setCurrentPlaylist(playlist);
        startActivity(intent);
    }

    /** The rows have no menu here; the episode screen has the episode's. */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int i)
    {
    }
}
