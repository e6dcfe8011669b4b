/*
 * Fills the radio's track-info fields when details arrive. Title and description always come from
 * the item; artist, album and year come from the details, or are empty strings when the details
 * are null. It then refreshes the panel and playback UI and shows dialog 2, after removing dialog
 * 3.
 */
package com.mivorio.dev665279.app933710;

final class TrackInfoCallback implements InfoCallback {
    final Radio254559 radio;
    final AudioItem item;

    TrackInfoCallback(Radio254559 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackDetails trackDetails) {
        radio.removeDialog(3);
        radio.resetTrackInfo();

        radio.trackInfoTitle = item.title;

        if (trackDetails != null) {
            radio.trackInfoArtist = trackDetails.artist;
            radio.trackInfoAlbum = trackDetails.album;
            radio.trackInfoYear = trackDetails.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoPanel();
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }
}
