/*
 * Shows looked-up track info for one item in dialog 2 on the owner after removing dialog 3. Title
 * and description always come from the item; artist, album and year come from the TrackInfo, or
 * are empty when it is null.
 */
package com.mivorio.dev22397.app273762;

final class TrackInfoLoadListener implements TrackInfoCallback {

    final Podcast5626 owner;
    final AudioItem item;

    TrackInfoLoadListener(Podcast5626 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfoViews();
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // The shoutcast field is always emptied here.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Unlike the fallback runnable, this prepares the dialog only after the fields are set and
        // refreshed.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
