/*
 * A plain holder whose four public text fields start as empty strings rather than null.
 */
package com.mivorio.dev22397.app273762;

/**
 * The tags of an audio file; each is empty when the file doesn't have it.
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
