/*
 * Ties the shared episode list to section 5633: the constructor hands PodcastListActivity the
 * manager's prefix and class, the episode class, title, row layout and the four track arrays, and
 * the playlist accessors go to Podcast5633_PlaylistManager's static slot, which the episode screen
 * reads as well.
 */
package com.mivorio.dev22397.app273762;

import android.app.PendingIntent;
import android.content.Context;

/**
 * The Podcast5633 section's episode list; Podcast5633_Episode plays its episodes.
 */
public class Podcast5633 extends PodcastListActivity
{
    public Podcast5633()
    {
        super("5633", Podcast5633_PlaylistManager.getActionPrefix(), Podcast5633_PlaylistManager.class, Podcast5633_Episode.class,
            R.string.Podcast5633_activity_title, R.layout.podcast_list_row_podcast5633, R.array.Podcast5633_track_files,
            R.array.Podcast5633_track_titles, R.array.Podcast5633_track_descriptions, R.array.Podcast5633_track_types);
    }

    /**
     * Adds this manager's prefix and a load intent for the section's saved file, so the player can
     * have the playlist reloaded when it is not held.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        return createPlayIntent(context, playlist, trackIndex, title, requestCode, Podcast5633_PlaylistManager.getActionPrefix(),
            Podcast5633_PlaylistManager.createLoadIntent(context, playlistFilename("5633")));
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Podcast5633_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Podcast5633_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
