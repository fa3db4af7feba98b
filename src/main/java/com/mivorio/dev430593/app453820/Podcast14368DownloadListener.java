package com.mivorio.dev430593.app453820;

final class Podcast14368DownloadListener implements Downloader.DownloadListener {
  Podcast14368DownloadListener( Podcast14368 activity, AudioItem audioitem ) {
    this.activity = activity;
    item = audioitem;
  }

  @Override
  public final void onStreamInfo( StreamInfo streaminfo ) {
    activity.showTrackInfo( item, streaminfo );
  }

  @Override
  public final void onError( String s, int i ) {
    // Only codes -3 and -1 record the stream address. Other error codes are ignored and leave any
    // earlier address in place.
    if ( i == -3 ) {
      activity.lastBadHtml = s;
    } else if ( i == -1 ) {
      activity.lastBadHtml = s;
    }
  }

  final Podcast14368 activity;

  final AudioItem item;
}
