/*
 * Fills the track info dialog from the item's title and description alone. It removes dialog 3,
 * resets and prepares the fields, and blanks artist, album, year and shoutcast. It then refreshes
 * the view, marks track info as showing and shows dialog 2.
 */
package com.mivorio.dev22397.app273762;

final class ShowTrackDialogTask implements Runnable
{
	ShowTrackDialogTask(Podcast5632 podcast5632, AudioItem audioItem)
    {
		super();
        outer = podcast5632;
		item = audioItem;
	}

    final Podcast5632 outer;
    final AudioItem item;


    @Override
    public final void run()
    {
    	
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
