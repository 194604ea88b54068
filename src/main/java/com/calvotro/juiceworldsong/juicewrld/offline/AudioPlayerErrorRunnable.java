package com.calvotro.juiceworldsong.juicewrld.offline;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast reporting that track info could not be fetched.
 */
final class AudioPlayerErrorRunnable
  implements Runnable
{
  final AudioPlayer audioPlayer;

  AudioPlayerErrorRunnable(AudioPlayer paramAudioPlayer)
  {
    this.audioPlayer = paramAudioPlayer;
  }

  @Override
  public final void run()
  {
    this.audioPlayer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, 1).show();
  }
}
