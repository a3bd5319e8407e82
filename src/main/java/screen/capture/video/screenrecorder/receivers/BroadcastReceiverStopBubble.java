/*
 * Stops FloatingService whenever the broadcast arrives; stopping a service that is not running
 * does nothing.
 */
package screen.capture.video.screenrecorder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import screen.capture.video.screenrecorder.FloatingService;

public class BroadcastReceiverStopBubble extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, FloatingService.class));
    }
}
