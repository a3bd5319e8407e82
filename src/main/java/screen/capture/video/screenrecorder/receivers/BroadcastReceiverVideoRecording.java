/*
 * Launches RecordingActivity in a new task with main_floating_action_type 1341, the same value
 * CameraBubbleTest passes when it starts a screen recording.
 */
package screen.capture.video.screenrecorder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import screen.capture.video.screenrecorder.activities.RecordingActivity;

public class BroadcastReceiverVideoRecording extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent recordingIntent = new Intent(context, RecordingActivity.class);
        recordingIntent.putExtra("main_floating_action_type", 1341);
        recordingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(recordingIntent);
    }
}
