/*
 * Shows dialog 2 for one AudioItem without any looked-up details. It removes dialog 3, clears the
 * owner's pending lookup, takes the title and description from the item and leaves artist, album,
 * year and shoutcast fields empty.
 */
package com.mivorio.dev430593.app453820;

final class ShowTrackInfoFallbackRunnable
        implements Runnable {
    ShowTrackInfoFallbackRunnable(final Podcast14200 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Podcast14200 owner;
    private final AudioItem item;
}
