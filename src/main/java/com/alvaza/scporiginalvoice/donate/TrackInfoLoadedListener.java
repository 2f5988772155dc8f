/*
 * Callback that fills the activity's info fields for one item when track info arrives and shows
 * dialog 2. Unlike ShowTrackInfoRunnable, it takes artist, album and year from the result, and it
 * stops playback after refreshing the UI rather than before.
 */
package com.alvaza.scporiginalvoice.donate;

final class TrackInfoLoadedListener
  implements TrackInfoListener
{
  final AudioPlayerActivity owner;
  final AudioItem item;

  TrackInfoLoadedListener(AudioPlayerActivity activity, AudioItem audioItem)
  {
    owner = activity; item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    AudioPlayerActivity.resetTrackFields(owner);
    owner.infoTitle = item.title;
    // A null result leaves artist, album and year as empty strings.
    if (trackInfo != null)
    {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoYear = trackInfo.year;
    }
    else
    {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoComment = "";
    owner.infoPath = item.path;
    AudioPlayerActivity.refreshTrackUi(owner);
    owner.trackInfoShown = true;
    AudioPlayerActivity.stopPlayback(owner);
    owner.showDialog(2);
  }
}
