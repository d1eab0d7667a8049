/*
 * Track-info callback for one audio item: it removes dialog 3, fills the owner's track-info fields
 * from the item and any metadata, sets showingTrackInfo, then shows dialog 2.
 */
package com.mivorio.dev22397.app273762;

final class Podcast5629$16 implements TrackInfoCallback {
    final Podcast5629 owner;
    final AudioItem item;

    Podcast5629$16(Podcast5629 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metaData) {
        this.owner.removeDialog(3);
        Podcast5629.access$4700(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings instead of null.
        if (metaData != null) {
            this.owner.trackInfoArtist = metaData.artist;
            this.owner.trackInfoAlbum = metaData.album;
            this.owner.trackInfoYear = metaData.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and title and description always come from the
        // item, not from metadata.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast5629.access$4500(this.owner);
        this.owner.showingTrackInfo = true;
        Podcast5629.access$4900(this.owner);
        this.owner.showDialog(2);
    }
}
