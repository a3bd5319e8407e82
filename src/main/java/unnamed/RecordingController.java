/*
 * Wraps a MediaRecorder so callers can pause or resume it with a boolean and release it. An
 * IllegalStateException from a recorder in the wrong state is printed and swallowed rather than
 * thrown.
 */
package unnamed;

import android.media.MediaRecorder;

public class RecordingController {
    private MediaRecorder mediaRecorder;

    public RecordingController(MediaRecorder mediaRecorder) {
        this.mediaRecorder = mediaRecorder;
    }

    public void setRecording(boolean recording) {
        try {
            if (recording) {
                mediaRecorder.resume();
            } else {
                mediaRecorder.pause();
            }
        } catch (IllegalStateException e) {
            // the stop resets the recorder before pausing it: nothing is left to pause
            e.printStackTrace();
        }
    }

    public void release() {
        mediaRecorder.release();
        // release must be the last call, since the field is null afterwards.
        mediaRecorder = null;
    }
}
