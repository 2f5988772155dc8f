/*
 * Runnable that shows an AudioItem without metadata: it stops playback, fills the activity's track
 * fields from the item's path and duration with empty text fields, refreshes the UI and shows
 * dialog 2.
 */
package com.alvaza.scporiginalvoice.donate;

/**
 * Fallback that loads the item with no metadata: path and duration come from the item, and every
 * text field is empty.
 */
final class Audioplayer_1600078182_908368e0c0_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1600078182_908368e0c0 outer;
    final AudioItem item;

    Audioplayer_1600078182_908368e0c0_ShowTrackInfoRunnable(final Audioplayer_1600078182_908368e0c0 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before any field changes, and dialog 2 is shown only after
        // trackLoaded is set.
        this.outer.removeDialog(3);
        Audioplayer_1600078182_908368e0c0.resetTrackFields(this.outer);
        // Unlike the track info listener, this stops playback before the new path is set.
        Audioplayer_1600078182_908368e0c0.stopPlayback(this.outer);
        this.outer.trackPath = this.item.path;
        this.outer.trackTitle = "";
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        // The duration comes from the item, because no track info is available here.
        this.outer.trackDuration = this.item.duration;
        Audioplayer_1600078182_908368e0c0.refreshTrackUi(this.outer);
        this.outer.trackLoaded = true;
        this.outer.showDialog(2);
    }
}
