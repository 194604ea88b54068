/*
 * Runnable that opens the details for one item with no looked-up info: it closes dialog 3, resets
 * track state and stops playback, takes the title and path from the item with every other detail
 * empty, refreshes the views, marks details as shown and opens dialog 2.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

final class AudioPlayerTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1596170134_badecc3aee audioPlayer;
  final AudioItem item;

  AudioPlayerTrackInfoRunnable(Audioplayer_1596170134_badecc3aee paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.audioPlayer = paramAudioPlayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audioPlayer.removeDialog(3);
    Audioplayer_1596170134_badecc3aee.resetTrackState(this.audioPlayer);
    Audioplayer_1596170134_badecc3aee.stopPlayback(this.audioPlayer);
    this.audioPlayer.detailTitle = this.item.title;
    this.audioPlayer.detailArtist = "";
    this.audioPlayer.detailAlbum = "";
    this.audioPlayer.detailGenre = "";
    this.audioPlayer.detailComment = "";
    this.audioPlayer.detailPath = this.item.path;
    Audioplayer_1596170134_badecc3aee.updateTrackViews(this.audioPlayer);
    this.audioPlayer.showingTrackDetails = true;
    this.audioPlayer.showDialog(2);
  }
}
