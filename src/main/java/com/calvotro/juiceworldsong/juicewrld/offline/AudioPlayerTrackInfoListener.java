package com.calvotro.juiceworldsong.juicewrld.offline;

/**
 * Shows the track info dialog for an item once its info arrives, with empty text fields when none
 * is given.
 */
final class AudioPlayerTrackInfoListener
  implements TrackInfoListener
{
  final AudioPlayer audioPlayer;
  final AudioItem item;

  AudioPlayerTrackInfoListener(AudioPlayer paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.audioPlayer = paramAudioPlayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed first so it goes before dialog 2 is shown.
    this.audioPlayer.removeDialog(3);
    AudioPlayer.clearPendingState(this.audioPlayer);
    this.audioPlayer.dialogName = this.item.name;
    if (paramTrackInfo != null)
    {
      this.audioPlayer.dialogMainText = paramTrackInfo.mainText;
      this.audioPlayer.dialogSubText = paramTrackInfo.subText;
      this.audioPlayer.dialogExtraText = paramTrackInfo.extraText;
    }
    else
    {
      this.audioPlayer.dialogMainText = "";
      this.audioPlayer.dialogSubText = "";
      this.audioPlayer.dialogExtraText = "";
    }
    this.audioPlayer.dialogNote = "";
    this.audioPlayer.dialogDetail = this.item.detail;
    AudioPlayer.updateTrackDisplay(this.audioPlayer);
    this.audioPlayer.trackInfoDialogShown = true;
    // Playback stops after the dialog fields are filled and before the dialog opens.
    AudioPlayer.stopPlayback(this.audioPlayer);
    this.audioPlayer.showDialog(2);
  }
}
