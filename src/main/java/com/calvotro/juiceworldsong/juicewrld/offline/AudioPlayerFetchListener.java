package com.calvotro.juiceworldsong.juicewrld.offline;

/**
 * Passes a fetch's result and its error statuses back to the player for one item.
 */
final class AudioPlayerFetchListener
  implements AudioProgressListener.Callback
{
  final AudioPlayer audioPlayer;
  final AudioItem item;

  AudioPlayerFetchListener(AudioPlayer paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.audioPlayer = paramAudioPlayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    AudioPlayer.handleFetchResult(this.audioPlayer, this.item, paramDownloadResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only statuses -3 and -1 record their message; every other status is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.audioPlayer.fetchErrorMessage = paramString;
  }
}
