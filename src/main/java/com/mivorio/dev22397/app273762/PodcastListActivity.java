/*
 * Runs one section's list screen through local broadcasts: onCreate registers for the manager's
 * loaded, not-loaded and expanded broadcasts, then starts its LOAD action. A not-loaded reply
 * makes expandPlaylist seed the slot and request EXPAND with the track arrays, while loaded and
 * expanded replies copy the slot's playlist into the adapter. Subclasses supply the slot through
 * getCurrentPlaylist and setCurrentPlaylist, and every action and broadcast name is the manager
 * prefix plus a suffix.
 */
package com.mivorio.dev22397.app273762;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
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
 * A podcast section's episode list, for the sections whose list is no more than that. Its
 * playlist manager loads the saved playlist, or expands the section's track arrays when none is
 * fresh; a tapped episode opens in the section's episode screen, which finds the playlist in the
 * manager's slot.
 */
abstract class PodcastListActivity extends MivorioActivity implements PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Every extra key sent to the manager is this plus a name, for example EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.mivorio.dev22397.app273762.PlaylistManager.extra.";
    /**
     * Static, so one checker serves every section's list screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private final String section;
    /**
     * The manager's prefix; actions and broadcasts are built as it plus a suffix such as
     * "action.LOAD" or "broadcast.PLAYLIST_LOADED".
     */
    private final String manager;
    private final Class<? extends Service> managerClass;
    private final Class<? extends Activity> episodeClass;
    private final int titleRes;
    private final int rowLayoutRes;
    /**
     * Indices 0 to 3 are files, titles, descriptions and types; expandPlaylist reads all four, so
     * fewer would throw ArrayIndexOutOfBoundsException.
     */
    private final int[] trackArrays;
    /**
     * Null until a loaded or expanded broadcast finds a playlist in the slot.
     */
    private Playlist playlist;
    private PlaylistAdapter adapter;

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Not-loaded starts an expansion from the track arrays; loaded and expanded both take
            // the else branch, which leaves the list as it is while the slot is still null.
            if ((manager + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
            {
                expandPlaylist();
            }
            else if (getCurrentPlaylist() != null)
            {
                playlist = getCurrentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    /**
     * @param section the section's number, as in its class name "Podcast<section>"
     * @param trackArrays the section's track files, titles, descriptions and types
     */
    PodcastListActivity(String section, String managerPrefix, Class<? extends Service> managerClass,
                        Class<? extends Activity> episodeClass, int titleRes, int rowLayoutRes, int... trackArrays)
    {
        this.section = section;
        this.manager = managerPrefix;
        this.managerClass = managerClass;
        this.episodeClass = episodeClass;
        this.titleRes = titleRes;
        this.rowLayoutRes = rowLayoutRes;
        this.trackArrays = trackArrays;
    }

    /** The playlist in the section manager's slot. */
    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * For section "5624" this gives "Podcast5624_playlist.json"; the load, expand and play intents
     * all use it, so they name one file.
     */
    static String playlistFilename(String section)
    {
        return "Podcast" + section + "_playlist.json";
    }

    /**
     * The PendingIntent the cache service fires to play track trackIndex once it is downloaded;
     * the player has the manager load the saved playlist if it doesn't hold it. Each caller passes
     * a fresh request code, so each download keeps its own extras.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode,
                                          String managerPrefix, Intent playlistLoadIntent)
    {
        Intent intent = new Intent("com.mivorio.dev22397.app273762.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev22397.app273762.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev22397.app273762.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.mivorio.dev22397.app273762.extra.TITLE", title);
        }
        // A fresh request code from IdGenerator keeps this load PendingIntent apart from earlier
        // ones; with flags 0, a matching code and intent would return the existing PendingIntent
        // with its old extras.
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
        setToolbarTitle(titleRes);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with no playlist; the receiver fills it once the manager answers.
        adapter = new PlaylistAdapter(this, this, this, null, null, rowLayoutRes);
        recyclerView.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(manager + "broadcast.PLAYLIST_LOADED");
        filter.addAction(manager + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(manager + "broadcast.PLAYLIST_EXPANDED");
        // Broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);
        // A saved playlist may be up to one day old.
        Intent intent = new Intent(manager + "action.LOAD", null, this, managerClass);
        intent.putExtra(EXTRA + "FILENAME", playlistFilename(section));
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        startService(intent);
    }

    @Override
    protected void onDestroy()
    {
        // Without this, the local broadcast manager would keep this activity and go on delivering
        // to a destroyed screen's adapter.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
        super.onDestroy();
    }

    /** The manager expands the playlist in its slot, whose id names the section's asset folder, and saves it. */
    private void expandPlaylist()
    {
        // For section "5624" the builder gets "Podcast5624/podcast_playlist_273762_22397_5624";
        // the slot is seeded before EXPAND is sent.
        setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast" + section + "/podcast_playlist_273762_22397_" + section, "").build());
        Intent intent = new Intent(manager + "action.EXPAND", null, this, managerClass);
        intent.putExtra(EXTRA + "FILES_RES_ID", trackArrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", trackArrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3]);
        intent.putExtra(EXTRA + "FILENAME", playlistFilename(section));
        // Saving writes the expanded list to the same file that the next LOAD reads.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onEpisodeClick(int i)
    {
        Intent intent = new Intent(this, episodeClass);
        // An episode screen already in the task is brought forward and the screens above it are
        // finished, instead of a new one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", i);
        // The episode screen reads the playlist from the slot, so the slot is set just before that
        // screen starts.
        setCurrentPlaylist(playlist);
        startActivity(intent);
    }

    /** The rows have no menu here; the episode screen has the episode's. */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int i)
    {
    }
}
