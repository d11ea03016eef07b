/*
 * Shows one teacher's avatar, a name heading and the introduction, all taken from the extras the
 * list screen put in the launching intent. onCreate reads the extras before initChildViews, which
 * loads the image and fills the texts from them. The screen closes when the background layout or
 * the close image is tapped.
 */
package com.selrevan.project.live;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.Displayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class VideoTeacherSummaryActivity extends Activity implements View.OnClickListener {

    private DisplayImageOptions options;

    private String nickname;
    private String head_img;
    private String introduction;

    private TextView nameText;
    private TextView contentText;
    private ImageView headImageView, delImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_teacher_summary);

        // Uses a smaller placeholder for loading, an empty uri and failure, with memory and disk
        // caching.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo75)
                .showImageForEmptyUri(R.mipmap.photo75)
                .showImageOnFail(R.mipmap.photo75)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new Displayer(0))
                .build();

        nickname = getIntent().getStringExtra("nickname");
        head_img = getIntent().getStringExtra("head_img");
        introduction = getIntent().getStringExtra("introduction");

        initChildViews();
        setClickEvent();
    }

    private void initChildViews() {
        headImageView = (ImageView)findViewById(R.id.activity_video_teacher_summary_head_img);
        ImageLoader.getInstance().displayImage("https://img.media-cdn.example/" + head_img, headImageView, options);
        delImageView = (ImageView)findViewById(R.id.activity_video_teacher_summary_del);

        nameText = (TextView)findViewById(R.id.activity_video_teacher_summary_name);
        // The name is followed by a fixed suffix to form the heading.
        nameText.setText(nickname + "简介");

        contentText = (TextView)findViewById(R.id.activity_video_teacher_summary_content);
        // Same rule as the list rows: the literal text null means there is no introduction, so a
        // placeholder text is shown.
        if (introduction.equals("null")) {
            contentText.setText("暂无");
        } else {
            contentText.setText(introduction);
        }
    }

    private void setClickEvent() {
        findViewById(R.id.activity_video_teacher_summary_rootlayout).setOnClickListener(this);
        delImageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both registered views end the activity. Any other id does nothing.
        switch (view.getId()) {
            case R.id.activity_video_teacher_summary_rootlayout:
                finish();
                break;
            case R.id.activity_video_teacher_summary_del:
                finish();
                break;

            default:
                break;
        }
    }
}
