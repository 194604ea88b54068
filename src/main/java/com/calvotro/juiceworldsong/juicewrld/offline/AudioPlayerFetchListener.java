package com.calvotro.juiceworldsong.juicewrld.offline;

/**
 * Passes a fetch's result and its error statuses back to the player for one item.
 */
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
  public final void onFetchComplete(FetchResult paramDownloadResult)
  {
    Audioplayer_1596170134_badecc3aee.onTrackFetched(this.audioPlayer, this.item, paramDownloadResult);
  }

  @Override
  public final void onFetchError(String paramString, int paramInt)
  {
    // Only statuses -3 and -1 record their message; every other status is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.audioPlayer.lastFailedUrl = paramString;
  }
}
