/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and emptying
 * the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev22397.app273762;

final class TrackInfoFallbackRunnable implements Runnable {

    final Podcast5626 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Podcast5626 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoViews();
        // Here the dialog is prepared before the fields are set, and refreshTrackInfoViews pushes
        // the values afterwards.
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
