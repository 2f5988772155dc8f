/*
 * Plain mutable data for one track. AudioPlayerActivity matches tracks by path and fills in
 * duration when it reads a track's tags.
 */
package com.alvaza.scporiginalvoice.donate;

/**
 * One track of a playlist: a local path or a URL, with its title and description.
 */
public class AudioItem {
    public String title;
    public String path;
    public String description;
    public String trackType;
    /**
     * In milliseconds; 0 until it is read from the file.
     */
    public long duration;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
