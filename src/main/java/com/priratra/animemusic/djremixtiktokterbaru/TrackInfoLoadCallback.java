package com.priratra.animemusic.djremixtiktokterbaru;

  class TrackInfoLoadCallback implements TrackInfoCallback
  {
    final AudioItem item;
    final Audioplayer_1595513969_037662b41f outer;

    TrackInfoLoadCallback(Audioplayer_1595513969_037662b41f activity, AudioItem audioItem)
    {
      this.outer = activity;
      this.item = audioItem;
    }

  /**
   * The track-info dialog (3) is removed and the other pending tasks are cancelled before
   * playback, so a later result cannot replace these fields.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
    {
      this.outer.removeDialog(3);
      this.outer.cancelTrackInfoTask();
      this.outer.trackTitle = this.item.title;
      // A null TrackInfo still starts playback, using only the item's title and path and empty
      // metadata.
      if (trackInfo != null)
      {
        this.outer.trackArtist = trackInfo.artist;
        this.outer.trackAlbum = trackInfo.album;
        this.outer.trackGenre = trackInfo.genre;
      }
      else
      {
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
      }
      this.outer.trackYear = "";
      this.outer.trackPath = this.item.path;
      this.outer.playAudio();
      // The flag is set only after playAudio has been called, and dialog 2 is shown last.
      this.outer.trackInfoReady = true;
      this.outer.cancelLoadCoverArtTask();
      this.outer.showDialog(2);
    }
  }
