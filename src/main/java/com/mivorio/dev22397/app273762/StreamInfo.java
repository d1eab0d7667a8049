/*
 * parse builds a fresh instance from the text of a status page, or returns null when the text
 * doesn't fit. empty() returns one shared instance whose counts are all 0 and whose title is
 * empty, for callers that need a non-null value.
 */
package com.mivorio.dev22397.app273762;

/**
 * What a SHOUTcast server tells of a live stream on its status page (7.html): listeners, whether
 * the stream is on the air, its bit rate and the song playing.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    /** 1 while the stream is on the air, 0 when it is off. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one instance that stands for no information; compare with ==. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the status page: "currentListeners,status,peakListeners,maxListeners,uniqueListeners,
     * bitrate,song title" inside the page's body; null when the page doesn't hold that line.
     */
    static StreamInfo parse(String page) {
        // Tags are removed and the rest trimmed, so a body of 3,1,10,50,2,128,Song wrapped in html
        // and body tags leaves just that line.
        String text = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: a line ending ...,128,Artist, Live gives
        // the title Artist, Live.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
