/*
 * Shows the track info dialog for an item with no looked-up metadata. The progress dialog is
 * removed, the lookup task and pending item are cleared, and the outer screen's fields take the
 * item's title and description while the others are left empty.
 */
package com.mivorio.dev430593.app453820;

final class Podcast11631ShowTrackInfoRunnable implements Runnable
{
    final AudioItem         item;
    final Podcast11631      outer;
    
    Podcast11631ShowTrackInfoRunnable(final Podcast11631 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Sets the same fields as Podcast11631TrackInfoCallback with no track info, but pendingTrackInfoItem is
        // cleared before they are filled.
        outer.removeDialog(Podcast11631.TRACK_INFO_PROGRESS_DIALOG);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Every field is written before showDialog, so nothing from a previous track is left in
        // them when the dialog opens.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Podcast11631.TRACK_INFO_DIALOG);
    }
}
