/*
 * Passes MediaLoader results for one AudioItem back to its Audioplayer_1595513969_037662b41f. A
 * successful load goes to that class's static onAudioInfoLoaded, and only the not-audio and
 * no-connection errors record the failing filename in errorFilename.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

final class AudioLoadCallback implements MediaLoader.LoadCallback {
    final AudioItem item;
    final Audioplayer_1595513969_037662b41f outer;

    AudioLoadCallback(final Audioplayer_1595513969_037662b41f audioPlayerActivity, final AudioItem audioItem) {
	this.outer = audioPlayerActivity;
	this.item = audioItem;
    }

    @Override
    public final void onLoaded(final AudioInfo audioInfo) {
	Audioplayer_1595513969_037662b41f.onAudioInfoLoaded(this.outer, this.item, audioInfo);
    }

    @Override
    public final void onError(final String filename, final int errno) {
	switch (errno) {
	case MediaLoader.ERROR_NOT_AUDIO:
	case MediaLoader.ERROR_NO_CONNECTION:
	    this.outer.errorFilename = filename;
	    break;

	default:
	    break;
	}
    }

}
