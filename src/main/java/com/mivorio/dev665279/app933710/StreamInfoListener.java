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
        // Only a malformed or unreachable status page keeps the rejected address on the radio; every
        // other code is dropped.
        switch (streamParserResultCode) {
            case StreamInfoTask.MALFORMED:
            case StreamInfoTask.UNREACHABLE:
                radio.lastBadHtml = badHtml;
                break;
            default:
                break;
        }
    }
}
