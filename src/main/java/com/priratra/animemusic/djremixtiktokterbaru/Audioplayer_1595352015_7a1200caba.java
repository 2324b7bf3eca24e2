/*
 * Audio screen 2 wires its playlist hooks to its own manager and supplies the track-info
 * callbacks, so a long press fetches info for the tapped track. The fields hold the six lines that
 * dialog 2 shows, and ready gates that dialog. The callbacks and runnables fill the fields,
 * dismiss dialog 3 and show dialog 2, while errorMessage keeps a stream location whose load failed
 * so the next long press on it takes the fallback.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio screen 2, with its own playlist service.
 */
public class Audioplayer_1595352015_7a1200caba extends Audioplayer {
    /**
     * Read back by getFailedLocation; onPrepareDialog compares it with a stream track's location
     * to skip loading and run ShowTrackInfoRunnable instead.
     */
    String errorMessage;
    String itemName;
    String infoName;
    String infoSubtitle;
    String infoExtra;
    String infoNote;
    String itemDetail;
    /**
     * Audioplayer.onCreateDialog builds dialog 2 only while this is true, so every path here sets
     * it before showDialog(2).
     */
    boolean ready;

    @Override
    String actionPrefix() {
        // The manager's getPrefsName value serves as the prefix of its action and broadcast names.
        return Audioplayer_1595352015_7a1200caba_PlaylistManager.getPrefsName();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1595352015_7a1200caba_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1595352015_7a1200caba_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1595352015_7a1200caba_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MediaLoader.LoadCallback createLoadCallback(AudioItem item) {
        return new MediaLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadCallback(this, item);
    }

    @Override
    Runnable createFallbackRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String getFailedLocation() {
        return errorMessage;
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {itemName, infoName, infoSubtitle, infoExtra, infoNote, itemDetail};
    }

    /**
     * Needs at least six entries, in getTrackInfo's order; fewer throw
     * ArrayIndexOutOfBoundsException before ready is set.
     */
    @Override
    void setTrackInfo(String... fields) {
        itemName = fields[0];
        infoName = fields[1];
        infoSubtitle = fields[2];
        infoExtra = fields[3];
        infoNote = fields[4];
        itemDetail = fields[5];
        ready = true;
    }

    @Override
    boolean isTrackInfoReady() {
        return ready;
    }

    static final class MediaLoadCallback implements MediaLoader.LoadCallback
    {
        final Audioplayer_1595352015_7a1200caba outer;
        final AudioItem item;

        MediaLoadCallback(Audioplayer_1595352015_7a1200caba activity,
                AudioItem audioItem)
        {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onLoaded(AudioInfo audioInfo)
        {
            // Audioplayer dismisses dialog 3, fills the fields through setTrackInfo, with empty
            // info lines when audioInfo is null, and shows dialog 2.
            Audioplayer_1595352015_7a1200caba.onAudioInfoLoaded(outer, item, audioInfo);
        }

        @Override
        public final void onError(String location, int code)
        {
            // Only these error codes keep their message
            if (code == MediaLoader.ERROR_NOT_AUDIO || code == MediaLoader.ERROR_NO_CONNECTION)
            {
                // Remembering the location makes the next long press on this stream go straight to
                // the fallback fields instead of loading again; other codes leave errorMessage as
                // it was.
                outer.errorMessage = location;
            }
        }
    }

    static final class TrackInfoLoadCallback
        implements TrackInfoCallback
    {

        TrackInfoLoadCallback(Audioplayer_1595352015_7a1200caba activity,
                AudioItem audioItem)
        {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dismisses the progress dialog; prepareTrackInfo then forgets the finished task and
            // the selected track.
            outer.removeDialog(3);
            Audioplayer_1595352015_7a1200caba.prepareTrackInfo(outer);
            outer.itemName = item.title;
            // A null result still shows the title and location; the three info lines are left
            // empty, so applyTrackInfo drops them from the text.
            if (trackInfo != null)
            {
                outer.infoName = trackInfo.artist;
                outer.infoSubtitle = trackInfo.album;
                outer.infoExtra = trackInfo.genre;
            } else
            {
                outer.infoName = "";
                outer.infoSubtitle = "";
                outer.infoExtra = "";
            }
            outer.infoNote = "";
            outer.itemDetail = item.location;
            Audioplayer_1595352015_7a1200caba.applyTrackInfo(outer);
            // ready is set before showDialog(2), and refreshTrackInfo drops any earlier dialog 2
            // so it is rebuilt with the new text.
            outer.ready = true;
            Audioplayer_1595352015_7a1200caba.refreshTrackInfo(outer);
            outer.showDialog(2);
        }

        final Audioplayer_1595352015_7a1200caba outer;
        final AudioItem item;
    }

    static final class ShowTrackInfoRunnable
        implements Runnable
    {

        ShowTrackInfoRunnable(Audioplayer_1595352015_7a1200caba activity,
                AudioItem audioItem)
        {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            // Fallback path: the same steps as the track info callback but with all info fields empty,
            // and refreshTrackInfo runs before the fields are set rather than after ready.
            outer.removeDialog(3);
            Audioplayer_1595352015_7a1200caba.prepareTrackInfo(outer);
            Audioplayer_1595352015_7a1200caba.refreshTrackInfo(outer);
            outer.itemName = item.title;
            outer.infoName = "";
            outer.infoSubtitle = "";
            outer.infoExtra = "";
            outer.infoNote = "";
            outer.itemDetail = item.location;
            Audioplayer_1595352015_7a1200caba.applyTrackInfo(outer);
            outer.ready = true;
            outer.showDialog(2);
        }

        final Audioplayer_1595352015_7a1200caba outer;
        final AudioItem item;
    }

    static final class TrackInfoErrorRunnable
        implements Runnable
    {

        TrackInfoErrorRunnable(Audioplayer_1595352015_7a1200caba activity)
        {
            outer = activity;
        }

        @Override
        public final void run()
        {
            // Runs when dialog 3 is prepared with no selected track: the progress dialog goes away
            // and a toast reports that no info could be had.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1595352015_7a1200caba outer;
    }
}
