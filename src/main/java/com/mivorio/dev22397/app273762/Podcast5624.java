/*
 * Ties the shared episode list to section 5624: the constructor hands PodcastListActivity the
 * manager's prefix and class, the episode class, title, row layout and the four track arrays, and
 * the playlist accessors go to Podcast5624_PlaylistManager's static slot, which the episode screen
 * reads as well.
 */
package com.mivorio.dev22397.app273762;

import android.app.PendingIntent;
import android.content.Context;

/**
 * The Podcast5624 section's episode list; Podcast5624_Episode plays its episodes.
 */
public class Podcast5624 extends PodcastListActivity
{
    public Podcast5624()
    {
        super("5624", Podcast5624_PlaylistManager.getActionPrefix(), Podcast5624_PlaylistManager.class, Podcast5624_Episode.class,
            R.string.Podcast5624_activity_title, R.layout.podcast_list_row_podcast5624, R.array.Podcast5624_track_files,
            R.array.Podcast5624_track_titles, R.array.Podcast5624_track_descriptions, R.array.Podcast5624_track_types);
    }

    /**
     * Adds this manager's prefix and a load intent for the section's saved file, so the player can
     * have the playlist reloaded when it is not held.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        return createPlayIntent(context, playlist, trackIndex, title, requestCode, Podcast5624_PlaylistManager.getActionPrefix(),
            Podcast5624_PlaylistManager.createLoadIntent(context, playlistFilename("5624")));
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Podcast5624_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Podcast5624_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
