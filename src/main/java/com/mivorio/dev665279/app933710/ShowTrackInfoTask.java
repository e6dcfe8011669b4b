/*
 * Fills the radio's track-info fields from the item alone: title and description come from the
 * item, and artist, album, year and the shoutcast field are left empty. It then refreshes the
 * panel and shows dialog 2, after removing dialog 3.
 */
package com.mivorio.dev665279.app933710;

final class ShowTrackInfoTask implements Runnable {
    final Radio254559 radio;
    final AudioItem item;

    ShowTrackInfoTask(Radio254559 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoPanel();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
