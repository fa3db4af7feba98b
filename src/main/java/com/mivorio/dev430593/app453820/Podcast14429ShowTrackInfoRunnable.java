/*
 * Shows dialog 2 for an item whose details were not fetched. pendingTask is dropped, the four
 * detail fields get empty strings, and the title and description are copied from the item.
 */
package com.mivorio.dev430593.app453820;

final class Podcast14429ShowTrackInfoRunnable
    implements Runnable
{
    final Podcast14429 outer;
    final AudioItem item;

    Podcast14429ShowTrackInfoRunnable(Podcast14429 podcast, AudioItem item)
    {
        outer = podcast;
        this.item = item;
    }

    /**
     * Same display as the track-info callback but without fetched details. Only title and
     * description come from the item, and pendingTrackItem is cleared before the fields are set.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Starting at 0 keeps the scroll position of an earlier item from carrying over.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
