/*
 * When track info arrives for one item, it closes dialog 3, resets the player's track state, fills
 * the player's detail fields from the item and the info, refreshes the views, marks details as
 * shown, stops playback and opens dialog 2.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

final class AudioPlayerTrackInfoListener
  implements TrackInfoListener
{
  final Audioplayer_1596170134_badecc3aee audioPlayer;
  final AudioItem item;

  AudioPlayerTrackInfoListener(Audioplayer_1596170134_badecc3aee paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.audioPlayer = paramAudioPlayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    this.audioPlayer.removeDialog(3);
    Audioplayer_1596170134_badecc3aee.resetTrackState(this.audioPlayer);
    this.audioPlayer.detailTitle = this.item.title;
    // A null info still opens the details, with artist, album and genre set to empty strings
    // rather than null; the comment is always empty.
    if (paramTrackInfo != null)
    {
      this.audioPlayer.detailArtist = paramTrackInfo.artist;
      this.audioPlayer.detailAlbum = paramTrackInfo.album;
      this.audioPlayer.detailGenre = paramTrackInfo.genre;
    }
    else
    {
      this.audioPlayer.detailArtist = "";
      this.audioPlayer.detailAlbum = "";
      this.audioPlayer.detailGenre = "";
    }
    this.audioPlayer.detailComment = "";
    this.audioPlayer.detailPath = this.item.path;
    Audioplayer_1596170134_badecc3aee.updateTrackViews(this.audioPlayer);
    this.audioPlayer.showingTrackDetails = true;
    Audioplayer_1596170134_badecc3aee.stopPlayback(this.audioPlayer);
    this.audioPlayer.showDialog(2);
  }
}
