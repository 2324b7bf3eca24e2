/*
 * Reports a failed track-info fetch for one Audioplayer_1595513969_037662b41f instance, which it
 * holds from construction and uses both as dialog owner and as Toast context.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.widget.Toast;

  class TrackInfoErrorRunnable implements Runnable
  {
    final Audioplayer_1595513969_037662b41f outer;

    TrackInfoErrorRunnable(Audioplayer_1595513969_037662b41f activity)
    {
      this.outer = activity;
    }

    /**
     * Only removes the track-info dialog and shows a long toast.
     */
    @Override
    public final void run()
    {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
