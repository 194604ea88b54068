/*
 * Runnable that, when run, dismisses the player's dialog 3 and shows a long toast, with the player
 * as context, saying the track info could not be obtained.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

import android.widget.Toast;

final class AudioPlayerErrorRunnable
  implements Runnable
{
  final Audioplayer_1596170134_badecc3aee audioPlayer;

  AudioPlayerErrorRunnable(Audioplayer_1596170134_badecc3aee paramAudioPlayer)
  {
    this.audioPlayer = paramAudioPlayer;
  }

  @Override
  public final void run()
  {
    this.audioPlayer.removeDialog(3);
    Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
