package screen.capture.video.screenrecorder.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import screen.capture.video.screenrecorder.R;

public class ShowVideoDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_video_dialog);
        sendBroadcast(new Intent("RunningSerovericeCheck").putExtra("showGallery", true)); // notification 0 comes back
        VideoView videoView = findViewById(R.id.video_preview);
        videoView.setVideoPath(getIntent().getStringExtra("VideoPath"));
        videoView.start();
        findViewById(R.id.btn_close_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
