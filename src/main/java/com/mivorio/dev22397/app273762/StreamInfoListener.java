/*
 * Relays the outcome of a stream-info download for one AudioItem to its owner: stream info goes to
 * showTrackInfo, and error codes -3 and -1 store the url in lastBadHtml.
 */
package com.mivorio.dev22397.app273762;

final class StreamInfoListener implements Downloader.DownloadListener2 {

    final Podcast5626 owner;
    final AudioItem item;

    StreamInfoListener(Podcast5626 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
        case -3:
        // Any other error code is ignored.
        case -1:
            owner.lastBadHtml = url;
            break;
        }
    }

}
