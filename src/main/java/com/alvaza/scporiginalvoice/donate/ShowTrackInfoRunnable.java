/*
 * Runnable that closes dialog 3, resets the activity's track fields and stops playback, then sets
 * the info fields to the item's title and path with the rest blank, refreshes the UI and shows
 * dialog 2.
 */
package com.alvaza.scporiginalvoice.donate;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final AudioPlayerActivity owner;
  final AudioItem item;

  ShowTrackInfoRunnable(AudioPlayerActivity activity, AudioItem audioItem)
  {
    owner = activity; item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    AudioPlayerActivity.resetTrackFields(owner);
    AudioPlayerActivity.stopPlayback(owner);
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoComment = "";
    owner.infoPath = item.path;
    AudioPlayerActivity.refreshTrackUi(owner);
    owner.trackInfoShown = true;
    owner.showDialog(2);
  }
}
