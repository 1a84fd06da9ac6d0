/*
 * Declares the two choices for how a remote episode plays.
 */
package co.velledex.sinhalamp3songs;

/** How a remote episode is played: streamed at once, or downloaded first and played from the cache. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
