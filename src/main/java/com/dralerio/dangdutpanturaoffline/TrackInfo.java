package com.dralerio.dangdutpanturaoffline;

/**
 * A track's artist, album and year tags.
 */
class TrackInfo {

    String artist;
    String album;
    String year;
}
