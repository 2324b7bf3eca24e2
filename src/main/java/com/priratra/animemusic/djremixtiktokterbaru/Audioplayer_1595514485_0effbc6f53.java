/*
 * Connects screen 5 to the shared Audioplayer flow through its own playlist manager and four
 * nested helpers that write straight into this activity's fields. MediaLoadCallback passes a
 * finished load to onAudioInfoLoaded and stores the failing location for getFailedLocation. Track
 * info is filled either by TrackInfoLoadCallback from the looked-up metadata or by
 * ShowTrackInfoRunnable with blanks. Both close managed dialog 3, set trackInfoReady and open
 * managed dialog 2. TrackInfoErrorRunnable closes dialog 3 and shows a toast instead.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio screen 5, with its own playlist service.
 */
public class Audioplayer_1595514485_0effbc6f53 extends Audioplayer {
    /**
     * Holds the location from MediaLoadCallback.onError, not a message text, and is returned as-is
     * by getFailedLocation.
     */
    String statusMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackSource;
    /**
     * Set true by setTrackInfo and by both track-info helpers; nothing in this file clears it.
     */
    boolean trackInfoReady;

    @Override
    String actionPrefix() {
        return Audioplayer_1595514485_0effbc6f53_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1595514485_0effbc6f53_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1595514485_0effbc6f53_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1595514485_0effbc6f53_PlaylistManager.setCurrentPlaylist(playlist);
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
        return statusMessage;
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackSource};
    }

    /**
     * Expects six fields in getTrackInfo's order. Fewer throws ArrayIndexOutOfBoundsException
     * partway through, leaving trackInfoReady unchanged.
     */
    @Override
    void setTrackInfo(String... fields) {
        trackTitle = fields[0];
        trackArtist = fields[1];
        trackAlbum = fields[2];
        trackGenre = fields[3];
        trackComment = fields[4];
        trackSource = fields[5];
        trackInfoReady = true;
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    static final class MediaLoadCallback implements MediaLoader.LoadCallback {
        final AudioItem item;
        final Audioplayer_1595514485_0effbc6f53 outer;

        MediaLoadCallback(Audioplayer_1595514485_0effbc6f53 activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void onLoaded(AudioInfo audioInfo) {
            Audioplayer_1595514485_0effbc6f53.onAudioInfoLoaded(this.outer, this.item, audioInfo);
        }

        @Override
        public final void onError(String location, int code) {
            // ERROR_CANCELLED is ignored, so statusMessage keeps its previous location.
            // MediaLoader sends onError before onLoaded(null), so the location is stored before
            // onAudioInfoLoaded sees the failure.
            if (code == MediaLoader.ERROR_NOT_AUDIO || code == MediaLoader.ERROR_NO_CONNECTION) {
                this.outer.statusMessage = location;
            }
        }
    }

    static final class TrackInfoLoadCallback implements TrackInfoCallback {
        final AudioItem item;
        final Audioplayer_1595514485_0effbc6f53 outer;

        TrackInfoLoadCallback(Audioplayer_1595514485_0effbc6f53 activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // removeDialog(3) also discards that dialog's saved state, so it is rebuilt the next
            // time it is shown.
            this.outer.removeDialog(3);
            Audioplayer_1595514485_0effbc6f53.prepareTrackInfo(this.outer);
            this.outer.trackTitle = this.item.title;
            // trackTitle always takes the item's title, not trackInfo.title. Only artist, album
            // and genre come from trackInfo, and all three are blank when it is null.
            if (trackInfo != null) {
                this.outer.trackArtist = trackInfo.artist;
                this.outer.trackAlbum = trackInfo.album;
                this.outer.trackGenre = trackInfo.genre;
            } else {
                this.outer.trackArtist = "";
                this.outer.trackAlbum = "";
                this.outer.trackGenre = "";
            }
            this.outer.trackComment = "";
            this.outer.trackSource = this.item.location;
            Audioplayer_1595514485_0effbc6f53.applyTrackInfo(this.outer);
            // The fields bypass setTrackInfo, so the ready flag has to be raised here by hand
            // before dialog 2 opens.
            this.outer.trackInfoReady = true;
            Audioplayer_1595514485_0effbc6f53.refreshTrackInfo(this.outer);
            this.outer.showDialog(2);
        }
    }

    static final class ShowTrackInfoRunnable implements Runnable {
        final AudioItem item;
        final Audioplayer_1595514485_0effbc6f53 outer;

        ShowTrackInfoRunnable(Audioplayer_1595514485_0effbc6f53 activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Audioplayer_1595514485_0effbc6f53.prepareTrackInfo(this.outer);
            // Here refreshTrackInfo runs before the fields are filled, whereas
            // TrackInfoLoadCallback calls it after applyTrackInfo.
            Audioplayer_1595514485_0effbc6f53.refreshTrackInfo(this.outer);
            this.outer.trackTitle = this.item.title;
            // Gives the same blank metadata that TrackInfoLoadCallback writes for a null
            // trackInfo; only the title and source come from the item.
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
            this.outer.trackComment = "";
            this.outer.trackSource = this.item.location;
            Audioplayer_1595514485_0effbc6f53.applyTrackInfo(this.outer);
            this.outer.trackInfoReady = true;
            this.outer.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1595514485_0effbc6f53 outer;

        TrackInfoErrorRunnable(Audioplayer_1595514485_0effbc6f53 activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            // Changes no field, so trackInfoReady and any earlier info stay as they were.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
