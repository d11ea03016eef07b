/*
 * Shows one image full screen and closes on a tap on the image or the surrounding view. The image
 * address is the first image URL that regularImgUrl finds in the "src" extra, and Glide loads it
 * with a placeholder.
 */
package com.selrevan.project.live;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selrevan.project.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LivePictureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_picture);

        String img = this.getIntent().getStringExtra("src");

        ImageView but = (ImageView)findViewById(R.id.iv_live_picture_but);
        Glide.with(this).load(regularImgUrl(img)).placeholder(R.mipmap.article_zhuanti_n).into(but);

        findViewById(R.id.rl_live_picture_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // 正则匹配图片
    private  String regularImgUrl(String content){
        // Matches http or https followed by a jpg, gif, png or jpeg ending, with no whitespace in
        // between. Within one run of non-space characters, the greedy middle extends to the last
        // such ending.
        String regex = "(https|http):\\/\\/[^\\s]*\\.(jpg|gif|png|jpeg)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        if(matcher.find()) {
            return matcher.group(0);
        }
        // When nothing matches, null is returned, and that is what Glide receives as the model.
        return null;
    }
}
