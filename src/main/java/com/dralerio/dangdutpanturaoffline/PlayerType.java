package com.dralerio.dangdutpanturaoffline;

/**
 * How remote tracks are played.
 */
enum PlayerType {
    STREAM
}
