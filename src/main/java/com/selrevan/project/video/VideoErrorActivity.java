/*
 * Shows an error message screen. The window and the dialog content panel both get an empty
 * BitmapDrawable background, which draws nothing, and the content text view is given a fixed
 * message.
 */
package com.selrevan.project.video;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrevan.project.R;

public class VideoErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_error);
        // Replaces the theme's window background so only the layout itself is visible.
        this.getWindow().setBackgroundDrawable(new BitmapDrawable());
        LinearLayout dialogView = (LinearLayout) this.findViewById(R.id.ll_dialog_content_view);
        dialogView.setBackgroundDrawable(new BitmapDrawable());
        TextView textView = (TextView) this.findViewById(R.id.tv_dialog_content);
        textView.setText("Text \u76f4\u64ad\u5ba4\u9519\u8bef");
    }
}
