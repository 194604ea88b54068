/*
 * Fetch listener bound to one player and one item: a completed fetch is passed, with that item, to
 * the player's static onTrackFetched, while some errors record the failing URL in the player's
 * lastFailedUrl field.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

final class AudioPlayerFetchListener
  implements TrackFetcher.FetchListener
{
  final Audioplayer_1596170134_badecc3aee audioPlayer;
  final AudioItem item;

  AudioPlayerFetchListener(Audioplayer_1596170134_badecc3aee paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.audioPlayer = paramAudioPlayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onFetchComplete(FetchResult paramFetchResult)
  {
    Audioplayer_1596170134_badecc3aee.onTrackFetched(this.audioPlayer, this.item, paramFetchResult);
  }

  @Override
  public final void onFetchError(String paramUrl, int paramErrorCode)
  {
    // Only error codes -3 and -1 record the URL; every other code is ignored.
    if ((paramErrorCode == -3) || (paramErrorCode == -1))
      this.audioPlayer.lastFailedUrl = paramUrl;
  }
}
