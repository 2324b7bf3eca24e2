package com.priratra.animemusic.djremixtiktokterbaru;

final class Audioplayer_1595514485_0effbc6f53$16 implements MediaLoader.LoadCallback {
    final AudioItem item;
    final Audioplayer_1595514485_0effbc6f53 outer;

    Audioplayer_1595514485_0effbc6f53$16(Audioplayer_1595514485_0effbc6f53 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(AudioInfo audioInfo) {
        Audioplayer_1595514485_0effbc6f53.onAudioInfoLoaded(this.outer, this.item, audioInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only status codes -3 and -1 are kept as the message; other codes are ignored.
        if (i == -3 || i == -1) {
            this.outer.statusMessage = str;
        }
    }
}
