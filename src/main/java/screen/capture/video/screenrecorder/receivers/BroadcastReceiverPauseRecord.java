/*
 * Turns its broadcast into an implicit broadcast with action "RunningSerovericeCheck" and
 * PauseRecording true, leaving the pausing to whichever receiver listens for that action.
 */
package screen.capture.video.screenrecorder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastReceiverPauseRecord extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent("RunningSerovericeCheck");
        serviceIntent.putExtra("PauseRecording", true);
        context.sendBroadcast(serviceIntent);
    }
}
