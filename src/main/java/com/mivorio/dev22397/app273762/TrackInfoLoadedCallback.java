/*
 * Receives a TrackInfo result, fills the Podcast5627 track info fields from it and from the
 * AudioItem's title and description, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev22397.app273762;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final  AudioItem  item;
    final  Podcast5627 outer;
    TrackInfoLoadedCallback(Podcast5627 tp, AudioItem ai) {
        this.outer = tp;
        this.item   = ai;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfoState();
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, so the dialog still opens
        // with the title and description.
        if ((trackInfo != null)) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The fields are bound and showingTrackInfo is set before the dialog is prepared and
        // shown.
        this.outer.bindTrackInfoFields();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
