/*
 * Binds an activity and one AudioItem into a playlist result listener. Results go to the
 * activity's static handlePlaylistResult together with that item, and status messages with code -3
 * or -1 are stored in the activity's errorMessage field.
 */
package com.alvaza.scporiginalvoice.donate;

/**
 * Forwards playlist results for the single AudioItem it was created with to the activity.
 */
final class Audioplayer_1600078182_908368e0c0_PlaylistResultListener implements PlaylistListenerHolder.ResultListener {
    final Audioplayer_1600078182_908368e0c0 outer;
    final AudioItem item;

    Audioplayer_1600078182_908368e0c0_PlaylistResultListener(final Audioplayer_1600078182_908368e0c0 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Passes the result on to the activity
     */
    @Override
    public final void onResult(final PlaylistResult playlistResult) {
        // handlePlaylistResult is static and takes the activity explicitly, so this listener keeps
        // no state beyond its two fields.
        Audioplayer_1600078182_908368e0c0.handlePlaylistResult(this.outer, this.item, playlistResult);
    }

    /**
     * Keeps the message when the code is -3 or -1
     */
    @Override
    public final void onStatus(final String s, final int status) {
        // Other codes leave errorMessage as it was, so an earlier message survives later status
        // updates.
        if (status == -3 || status == -1) {
            this.outer.errorMessage = s;
        }
    }
}
