/*
 * Connects screen 4 to the shared Audioplayer flow through its own playlist manager and four
 * nested helpers that write straight into this activity's fields. A media load reports through
 * MediaLoadCallback, whose onError stores the failing location for getFailedLocation. Track info
 * comes either from TrackInfoLoadCallback, with metadata, or from ShowTrackInfoRunnable, with
 * blanks. Both close managed dialog 3, fill the six dialog fields, set dialogReady and open
 * managed dialog 2. TrackInfoErrorRunnable instead closes dialog 3 and shows a toast.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio screen 4, with its own playlist service.
 */
public class Audioplayer_1595514218_4205fe72ad extends Audioplayer {
    /**
     * Holds the location passed to MediaLoadCallback.onError, not a message text. It is null until
     * the first qualifying error.
     */
    String lastErrorMessage;
    String dialogItemName;
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogComment;
    String dialogItemSource;
    /**
     * Set true by setTrackInfo and by both track-info helpers; nothing here resets it.
     */
    boolean dialogReady;

    @Override
    String actionPrefix() {
        return Audioplayer_1595514218_4205fe72ad_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        // A fixed string, unlike actionPrefix, which comes from the playlist manager.
        return "com.example.animemusic.djremixtiktokterbaru.PlaylistManager.";
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1595514218_4205fe72ad_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1595514218_4205fe72ad_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1595514218_4205fe72ad_PlaylistManager.setLoadedPlaylist(playlist);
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
        return lastErrorMessage;
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {dialogItemName, dialogTitle, dialogArtist, dialogAlbum, dialogComment, dialogItemSource};
    }

    /**
     * Needs at least six fields, in the order getTrackInfo returns them. With fewer, assignment
     * stops with ArrayIndexOutOfBoundsException and dialogReady keeps its old value.
     */
    @Override
    void setTrackInfo(String... fields) {
        dialogItemName = fields[0];
        dialogTitle = fields[1];
        dialogArtist = fields[2];
        dialogAlbum = fields[3];
        dialogComment = fields[4];
        dialogItemSource = fields[5];
        dialogReady = true;
    }

    @Override
    boolean isTrackInfoReady() {
        return dialogReady;
    }

    static final class MediaLoadCallback
        implements MediaLoader.LoadCallback
    {

        final AudioItem item;
        final Audioplayer_1595514218_4205fe72ad outer;

        MediaLoadCallback(Audioplayer_1595514218_4205fe72ad activity, AudioItem audioItem)
        {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onLoaded(AudioInfo audioInfo)
        {
            Audioplayer_1595514218_4205fe72ad.onAudioInfoLoaded(outer, item, audioInfo);
        }

        @Override
        public final void onError(String location, int code)
        {
            // Only not-audio and no-connection errors record the location; on ERROR_CANCELLED,
            // lastErrorMessage keeps whatever it held. MediaLoader calls onError before
            // onLoaded(null), so the location is already stored when onAudioInfoLoaded receives
            // the failed load.
            if (code == MediaLoader.ERROR_NOT_AUDIO || code == MediaLoader.ERROR_NO_CONNECTION)
            {
                outer.lastErrorMessage = location;
            }
        }
    }

    static final class TrackInfoLoadCallback
        implements TrackInfoCallback
    {

        final AudioItem item;
        final Audioplayer_1595514218_4205fe72ad outer;

        TrackInfoLoadCallback(Audioplayer_1595514218_4205fe72ad activity, AudioItem audioItem)
        {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Closes managed dialog 3 before anything else. removeDialog also discards its saved
            // state, so a later showDialog(3) builds that dialog anew.
            outer.removeDialog(3);
            Audioplayer_1595514218_4205fe72ad.prepareTrackInfo(outer);
            outer.dialogItemName = item.title;
            // A null trackInfo still leads to dialog 2, with title, artist and album blank. Either
            // way, the item's own title and location fill the name and source.
            if (trackInfo != null)
            {
                outer.dialogTitle = trackInfo.title;
                outer.dialogArtist = trackInfo.artist;
                outer.dialogAlbum = trackInfo.album;
            } else
            {
                outer.dialogTitle = "";
                outer.dialogArtist = "";
                outer.dialogAlbum = "";
            }
            outer.dialogComment = "";
            outer.dialogItemSource = item.location;
            Audioplayer_1595514218_4205fe72ad.applyTrackInfo(outer);
            // The fields are written directly, not through setTrackInfo, so dialogReady has to be
            // set here by hand.
            outer.dialogReady = true;
            Audioplayer_1595514218_4205fe72ad.refreshTrackInfo(outer);
            outer.showDialog(2);
        }
    }

    static final class ShowTrackInfoRunnable
        implements Runnable
    {

        final AudioItem item;
        final Audioplayer_1595514218_4205fe72ad outer;

        ShowTrackInfoRunnable(Audioplayer_1595514218_4205fe72ad activity, AudioItem audioItem)
        {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Audioplayer_1595514218_4205fe72ad.prepareTrackInfo(outer);
            // Here refreshTrackInfo runs before the fields are filled, while in
            // TrackInfoLoadCallback it runs after them.
            Audioplayer_1595514218_4205fe72ad.refreshTrackInfo(outer);
            outer.dialogItemName = item.title;
            // Every metadata field is blanked, which matches what TrackInfoLoadCallback produces
            // for a null trackInfo.
            outer.dialogTitle = "";
            outer.dialogArtist = "";
            outer.dialogAlbum = "";
            outer.dialogComment = "";
            outer.dialogItemSource = item.location;
            Audioplayer_1595514218_4205fe72ad.applyTrackInfo(outer);
            outer.dialogReady = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable
        implements Runnable
    {

        final Audioplayer_1595514218_4205fe72ad outer;

        TrackInfoErrorRunnable(Audioplayer_1595514218_4205fe72ad activity)
        {
            outer = activity;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Shows the unable_to_get_track_info text for Toast.LENGTH_LONG. No field changes, so
            // dialogReady and any earlier info stay as they were.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
