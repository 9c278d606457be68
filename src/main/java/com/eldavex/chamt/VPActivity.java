/*
 * Plays the stream named by the URL extra in a full-screen VideoView with media controls, and sets
 * its result to OK right at creation, before any playback has been checked.
 */
package com.eldavex.chamt;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

public class VPActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("URL")));
        videoView.start();
        // TVsActivity counts a play that returns RESULT_OK.
        setResult(RESULT_OK);
    }
}
