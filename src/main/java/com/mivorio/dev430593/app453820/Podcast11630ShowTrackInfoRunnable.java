/*
 * Fills the owner's track-info fields from the audio item alone, leaving artist, album, year and
 * shoutcast empty, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev430593.app453820;

final class Podcast11630ShowTrackInfoRunnable implements Runnable {
   final Podcast11630 owner;
   final AudioItem item;

   Podcast11630ShowTrackInfoRunnable(Podcast11630 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Both the load task and the pending item are cleared before the dialog opens, so neither
      // still points at this finished request.
      this.owner.infoLoadTask = null;
      this.owner.pendingInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
