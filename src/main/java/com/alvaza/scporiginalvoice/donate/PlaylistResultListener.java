/*
 * Forwards playlist results for one AudioPlayerActivity and AudioItem to handlePlaylistResult, and
 * records the id as the activity's lastErrorId when the status is -3 or -1.
 */
package com.alvaza.scporiginalvoice.donate;

final class PlaylistResultListener
  implements PlaylistListenerHolder.ResultListener
{
  final AudioPlayerActivity owner;
  final AudioItem item;

  PlaylistResultListener(AudioPlayerActivity activity, AudioItem audioItem)
  {
    owner = activity; item = audioItem;
  }

  @Override
  public final void onResult(PlaylistResult playlistResult)
  {
    AudioPlayerActivity.handlePlaylistResult(owner, item, playlistResult);
  }

  @Override
  public final void onStatus(String id, int status)
  {
    if ((status == -3) || (status == -1))
      owner.lastErrorId = id;
  }
}
