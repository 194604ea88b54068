package com.calvotro.juiceworldsong.juicewrld.offline;

/**
 * Shows the track info dialog with only the item's name and detail, leaving every info text field
 * empty.
 */
final class AudioPlayerTrackInfoRunnable
  implements Runnable
{
  final AudioPlayer audioPlayer;
  final AudioItem item;

  AudioPlayerTrackInfoRunnable(AudioPlayer paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.audioPlayer = paramAudioPlayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audioPlayer.removeDialog(3);
    AudioPlayer.clearPendingState(this.audioPlayer);
    // Unlike the listener, playback stops here before the dialog fields are set.
    AudioPlayer.stopPlayback(this.audioPlayer);
    this.audioPlayer.dialogName = this.item.name;
    this.audioPlayer.dialogMainText = "";
    this.audioPlayer.dialogSubText = "";
    this.audioPlayer.dialogExtraText = "";
    this.audioPlayer.dialogNote = "";
    this.audioPlayer.dialogDetail = this.item.detail;
    AudioPlayer.updateTrackDisplay(this.audioPlayer);
    this.audioPlayer.trackInfoDialogShown = true;
    this.audioPlayer.showDialog(2);
  }
}
