/*
 * Holds just the two modes; the stored preference keeps their names, so renaming a constant
 * changes which saved values match.
 */
package com.mivorio.dev430593.app453820;

/**
 * How the episode screen plays a remote episode that is not in the cache yet: STREAM plays it
 * straight from its URL, DOWNLOAD first downloads it into the cache and plays the file. The
 * preference DEFAULT_PLAY_MODE (PodcastPreferences) holds one of these names.
 */
public enum PlayMode
{
    STREAM,
    DOWNLOAD
}
