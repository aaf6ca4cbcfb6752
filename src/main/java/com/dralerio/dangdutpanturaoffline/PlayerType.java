package com.dralerio.dangdutpanturaoffline;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
enum PlayerType {
    STREAM,
    DOWNLOAD
}
