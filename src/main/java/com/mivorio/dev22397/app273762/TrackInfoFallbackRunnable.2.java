/*
 * Shows the track info dialog for an AudioItem using only its own title and description: it closes
 * dialog 3, clears the state, fills the fields with artist, album, year and shoutcast left blank,
 * then opens dialog 2.
 */
package com.mivorio.dev22397.app273762;

final class TrackInfoFallbackRunnable implements Runnable {
    final  AudioItem  item;
    final  Podcast5627 outer;
    TrackInfoFallbackRunnable(Podcast5627 tp, AudioItem ai) {
        this.outer = tp;
        this.item   = ai;
    }
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfoState();
        // Unlike TrackInfoLoadedCallback, the dialog is prepared before the fields are filled and
        // bound.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.bindTrackInfoFields();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
