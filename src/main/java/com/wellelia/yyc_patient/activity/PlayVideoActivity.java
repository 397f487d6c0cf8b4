/*
 * Plays the video whose address arrives in the launching intent's "video" extra. Playback starts
 * at once with the standard media controller, and stops before the framework teardown when the
 * screen is destroyed.
 */
package com.wellelia.yyc_patient.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.wellelia.yyc_patient.R;

/**
 * 播放诊所视频，地址由 extra "video" 传入
 */
public class PlayVideoActivity extends BaseActivity {

    private VideoView vvVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_video);
        String strVideoUrl = getIntent().getStringExtra("video");
        vvVideo = (VideoView) findViewById(R.id.vv_video);
        vvVideo.setMediaController(new MediaController(this));
        // The address is parsed as a URI, so it can be a network URL or a local path with a
        // scheme.
        vvVideo.setVideoURI(Uri.parse(strVideoUrl));
        vvVideo.start();
    }

    @Override
    protected void onDestroy() {
        // Stopping here releases the player before the view is torn down.
        vvVideo.stopPlayback();
        super.onDestroy();
    }
}
