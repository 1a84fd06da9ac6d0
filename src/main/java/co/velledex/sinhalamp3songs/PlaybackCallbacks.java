/*
 * Groups the playback screens' callback interfaces in one class that has no instances.
 */
package co.velledex.sinhalamp3songs;

/**
 * Callbacks of the playback screens' background work.
 */
final class PlaybackCallbacks {

    /**
     * Private, so the class only holds its nested interfaces.
     */
    private PlaybackCallbacks() {
    }

    /**
     * Answer of {@link ShoutcastInfoTask}, on the main thread: the stream's status, or a failure
     * with one of the task's ERROR_ codes and the html the server answered, where it answered
     * one.
     */
    interface ResultListener {

        void onResult(StreamStatus trackInfo);

        void onError(String html, int code);
    }
}
