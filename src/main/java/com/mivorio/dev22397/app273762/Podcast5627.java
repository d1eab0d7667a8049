/*
 * Ties the shared episode list to section 5627: the constructor hands PodcastListActivity the
 * manager's prefix and class, the episode class, title, row layout and the four track arrays, and
 * the playlist accessors go to Podcast5627_PlaylistManager's static slot, which the episode screen
 * reads as well.
 */
package com.mivorio.dev22397.app273762;

import android.app.PendingIntent;
import android.content.Context;

/**
 * The Podcast5627 section's episode list; Podcast5627_Episode plays its episodes.
 */
public class Podcast5627 extends PodcastListActivity
{
    public Podcast5627()
    {
        super("5627", Podcast5627_PlaylistManager.getActionPrefix(), Podcast5627_PlaylistManager.class, Podcast5627_Episode.class,
            R.string.Podcast5627_activity_title, R.layout.podcast_list_row_podcast5627, R.array.Podcast5627_track_files,
            R.array.Podcast5627_track_titles, R.array.Podcast5627_track_descriptions, R.array.Podcast5627_track_types);
    }

    /**
     * Adds this manager's prefix and a load intent for the section's saved file, so the player can
     * have the playlist reloaded when it is not held.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        return createPlayIntent(context, playlist, trackIndex, title, requestCode, Podcast5627_PlaylistManager.getActionPrefix(),
            Podcast5627_PlaylistManager.createLoadIntent(context, playlistFilename("5627")));
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Podcast5627_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Podcast5627_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
