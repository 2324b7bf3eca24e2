/*
 * Relays one MediaLoader result for a single AudioItem back to its owner: a successful load hands
 * the AudioInfo to the owner's static handler, and only two error codes are kept, as the owner's
 * last error message.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

final class MediaLoadCallback implements MediaLoader.LoadCallback {
    private final Audioplayer_1595515500_d890a4adfb owner;
    private final AudioItem audioItem;

    MediaLoadCallback(Audioplayer_1595515500_d890a4adfb owner, AudioItem audioItem) {
        this.owner     = owner;
        this.audioItem  = audioItem;
    }

    @Override
    public final void onLoaded(AudioInfo audioInfo) {
        Audioplayer_1595515500_d890a4adfb.onAudioInfoLoaded(owner, this.audioItem, audioInfo);
    }

    @Override
    public final void onError(String errorMessage, final int errorCode) {
        // Other error codes are dropped and leave the owner unchanged.
        if (errorCode == MediaLoader.ERROR_NOT_AUDIO || errorCode == MediaLoader.ERROR_NO_CONNECTION)
                owner.lastErrorMessage = errorMessage;
    }
}
