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
   * The track-info dialog (3) is removed and the fetch is ended before the fields are set, so a
   * later result cannot replace them.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
    {
      this.outer.removeDialog(3);
      Audioplayer_1595513969_037662b41f.prepareTrackInfo(this.outer);
      this.outer.trackTitle = this.item.title;
      // A null TrackInfo still shows the dialog, using only the item's title and location and
      // empty metadata.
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
      this.outer.trackPath = this.item.location;
      Audioplayer_1595513969_037662b41f.applyTrackInfo(this.outer);
      // The flag is set only after applyTrackInfo has been called, and dialog 2 is shown last.
      this.outer.trackInfoReady = true;
      Audioplayer_1595513969_037662b41f.refreshTrackInfo(this.outer);
      this.outer.showDialog(2);
    }
  }
