/*
 * Takes the result of a track-info lookup for one audio item, copies it into the owner's
 * track-info fields, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev430593.app453820;

final class Podcast11630TrackInfoCallback implements TrackInfoCallback {
   final Podcast11630 owner;
   final AudioItem item;

   Podcast11630TrackInfoCallback(Podcast11630 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.infoLoadTask = null;
      this.owner.trackInfoTitle = this.item.title;
      // A null info still reaches showDialog(2), with artist, album and year set to empty strings
      // instead of the lookup's values.
      if (info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // Title and description always come from the item, and the shoutcast field is blank on this
      // path whatever info holds.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.pendingInfoItem = null;
      this.owner.showDialog(2);
   }
}
