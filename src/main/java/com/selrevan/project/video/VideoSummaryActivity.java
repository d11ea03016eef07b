/*
 * Shows the video summary layout in a window whose theme background is replaced by an empty
 * BitmapDrawable, so nothing is drawn behind the layout.
 */
package com.selrevan.project.video;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selrevan.project.R;

public class VideoSummaryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_summary);
        this.getWindow().setBackgroundDrawable(new BitmapDrawable());
    }
}
