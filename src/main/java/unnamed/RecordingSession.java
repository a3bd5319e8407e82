/*
 * Declares the pause, resume and release calls a recording session offers; it has no behaviour of
 * its own.
 */
package unnamed;

public interface RecordingSession {
    void pause();

    void resume();

    void release();
}
