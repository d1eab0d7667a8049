/*
 * Stream-info listener bound to one audio item: received info is passed with the owner and item to
 * Podcast5629.access$2700, while on failure the returned HTML is kept in the owner only for
 * categories -3 and -1.
 */
package com.mivorio.dev22397.app273762;

final class Podcast5629$15 implements StreamInfoFetcher.DownloadListener2 {
    final Podcast5629 owner;
    final AudioItem item;

    Podcast5629$15(Podcast5629 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(StreamInfo info) {
        Podcast5629.access$2700(this.owner, this.item, info);
    }

    @Override
    public final void onFailure(String html, int category) {
        // Other failure categories leave lastBadHtml as it was.
        if (category == -3 || category == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
