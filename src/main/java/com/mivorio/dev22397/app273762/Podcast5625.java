/*
 * Ties the shared episode list to section 5625: the constructor hands PodcastListActivity the
 * manager's prefix from getPrefix, the manager and episode classes, title, row layout and four
 * track arrays, and the playlist accessors go to Podcast5625_PlaylistManager's static slot, which
 * the episode screen reads as well.
 */
package com.mivorio.dev22397.app273762;

import android.app.PendingIntent;
import android.content.Context;

/**
 * The Podcast5625 section's episode list; Podcast5625_Episode plays its episodes.
 */
public class Podcast5625 extends PodcastListActivity
{
    public Podcast5625()
    {
        super("5625", Podcast5625_PlaylistManager.getPrefix(), Podcast5625_PlaylistManager.class, Podcast5625_Episode.class,
            R.string.Podcast5625_activity_title, R.layout.podcast_list_row_podcast5625, R.array.Podcast5625_track_files,
            R.array.Podcast5625_track_titles, R.array.Podcast5625_track_descriptions, R.array.Podcast5625_track_types);
    }

    /**
     * Adds this manager's prefix and a load intent for the section's saved file, so the player can
     * have the playlist reloaded when it is not held.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        return createPlayIntent(context, playlist, trackIndex, title, requestCode, Podcast5625_PlaylistManager.getPrefix(),
            Podcast5625_PlaylistManager.createLoadIntent(context, playlistFilename("5625")));
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Podcast5625_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Podcast5625_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
