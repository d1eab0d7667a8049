/*
 * Listens to a StreamInfoTask download and passes a received StreamInfo, together with its
 * AudioItem, to Podcast5627.showTrackInfo.
 */
package com.mivorio.dev22397.app273762;

final class TrackInfoStreamListener
        implements StreamInfoTask.DownloadListener2 {
    final AudioItem  item;
    final Podcast5627 outer;

    TrackInfoStreamListener(Podcast5627 tp, AudioItem ai) {
        this.outer = tp;
        this.item   = ai;
    }
    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }
    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the returned HTML in lastBadHtml; any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                 this.outer.lastBadHtml = html;
                 break;
        }
    }
}
