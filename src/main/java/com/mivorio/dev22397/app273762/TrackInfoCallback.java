/*
 * Shows track info for one item once tag data arrives, joining the item's title and description
 * with the artist, album and year from the TrackInfo. Unlike ShowTrackDialogTask, it prepares the
 * dialog only after filling the fields and refreshing the view.
 */
package com.mivorio.dev22397.app273762;

final class TrackInfoCallback implements TrackInfoListener
{
	TrackInfoCallback(Podcast5632 podcast5632, AudioItem audioItem)
    {
		super();
    	outer = podcast5632;
		item = audioItem;
	}

	final Podcast5632 outer;
	final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left empty.
        if(info != null)
        {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

}
