/*
 * Runnable that fills the owner's track-info fields from the item alone, with artist, album, year
 * and shoutcast empty, then shows dialog 2; unlike the callback with metadata, it calls
 * access$4900 before setting the fields.
 */
package com.mivorio.dev22397.app273762;

final class Podcast5629$17 implements Runnable {
    final Podcast5629 owner;
    final AudioItem item;

    Podcast5629$17(Podcast5629 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Podcast5629.access$4700(this.owner);
        Podcast5629.access$4900(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast5629.access$4500(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
