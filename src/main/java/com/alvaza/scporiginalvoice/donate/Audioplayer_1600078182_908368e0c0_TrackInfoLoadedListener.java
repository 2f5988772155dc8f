/*
 * Track info listener for one AudioItem. It fills the activity's track fields from the result, or
 * with empty strings when the result is null, refreshes the UI, marks the track loaded, stops
 * playback and shows dialog 2, in that order.
 */
package com.alvaza.scporiginalvoice.donate;

final class Audioplayer_1600078182_908368e0c0_TrackInfoLoadedListener implements TrackInfoListener {
    final Audioplayer_1600078182_908368e0c0 outer;
    final AudioItem item;

    Audioplayer_1600078182_908368e0c0_TrackInfoLoadedListener(final Audioplayer_1600078182_908368e0c0 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Handles the track info result
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // With no track info the text fields become empty strings. Genre is always empty, and the
        // duration comes from the item, not from trackInfo.
        this.outer.removeDialog(3);
        Audioplayer_1600078182_908368e0c0.resetTrackFields(this.outer);
        // The path is set from the item before the null check, so it is set whether or not track
        // info arrived.
        this.outer.trackPath = this.item.path;
        if (trackInfo != null) {
            this.outer.trackTitle = trackInfo.title;
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
        }
        else {
            this.outer.trackTitle = "";
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
        }
        this.outer.trackGenre = "";
        this.outer.trackDuration = this.item.duration;
        Audioplayer_1600078182_908368e0c0.refreshTrackUi(this.outer);
        // trackLoaded is set only after the UI refresh, and playback stops before the dialog is
        // shown.
        this.outer.trackLoaded = true;
        Audioplayer_1600078182_908368e0c0.stopPlayback(this.outer);
        this.outer.showDialog(2);
    }
}
