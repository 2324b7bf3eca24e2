package com.priratra.animemusic.djremixtiktokterbaru;

  class TrackInfoFallbackRunnable implements Runnable
  {
    final AudioItem item;
    final Audioplayer_1595513969_037662b41f outer;

    TrackInfoFallbackRunnable(Audioplayer_1595513969_037662b41f activity, AudioItem audioItem)
    {
      this.outer = activity;
      this.item = audioItem;
    }

    /**
     * Used when no track info arrives; it shows the item with only its title and location and
     * empty metadata, ending as onTrackInfo does.
     */
    @Override
    public final void run()
    {
      this.outer.removeDialog(3);
     Audioplayer_1595513969_037662b41f.prepareTrackInfo(this.outer);
      Audioplayer_1595513969_037662b41f.refreshTrackInfo(this.outer);
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
      this.outer.trackYear = "";
      this.outer.trackPath = this.item.location;
      Audioplayer_1595513969_037662b41f.applyTrackInfo(this.outer);
      this.outer.trackInfoReady = true;
      this.outer.showDialog(2);
    } 
    }
