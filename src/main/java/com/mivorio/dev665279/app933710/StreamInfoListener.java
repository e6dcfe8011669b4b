package com.mivorio.dev665279.app933710;

final class StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio254559 radio;
    final AudioItem item;

    StreamInfoListener(Radio254559 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String badHtml, int streamParserResultCode) {
        // Only result codes -3 and -1 keep the rejected HTML on the radio; every other code is
        // dropped.
        switch (streamParserResultCode) {
            case -3:
            case -1:
                radio.lastBadHtml = badHtml;
                break;
            default:
                break;
        }
    }
}
