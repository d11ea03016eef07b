/*
 * Opens one home section full screen. It reads a title and a tab index from the launching intent,
 * shows the title, finishes on the back button, and puts the matching fragment into
 * home_frame_layout. Indices 1 to 5 select the live, question, teacher, room and ranking pages;
 * for example, a tab_index of 5 adds a new RankingFragment.
 */
package com.selrevan.project.home;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.main.RoomFragment;

public class RecommendActivity extends MyAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);

        String title = getIntent().getStringExtra("title");
        // A missing extra yields 0, which matches no case in loadTabIndex.
        int tabIndex = getIntent().getIntExtra("tab_index", 0);
        findViewById(R.id.iv_recommend_back_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecommendActivity.this.finish();
            }
        });
        ((TextView)findViewById(R.id.recommend_title_name)).setText(title);

        loadTabIndex(tabIndex);
    }

    /**
     * Each call builds a new fragment instance and replaces whatever the container holds. Any
     * index outside 1 to 5 falls to default, so the transaction commits with no operation and the
     * container keeps its current content.
     */
    public void loadTabIndex(int index) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (index) {
            case 1:
                //直播
                fragmentTransaction.replace(R.id.home_frame_layout, new LiveFragment());
                break;
            case 2:
                //答疑
                fragmentTransaction.replace(R.id.home_frame_layout, new QuestionFragment());
                break;
            case 3:
                //老师
                fragmentTransaction.replace(R.id.home_frame_layout, new TeacherFragment());
                break;
            case 4:
                //包厢
                fragmentTransaction.replace(R.id.home_frame_layout, new RoomFragment());
                break;
            case 5:
                //排行榜
                fragmentTransaction.replace(R.id.home_frame_layout, new RankingFragment());
                break;
            default:
                break;
        }
        fragmentTransaction.commit();

    }


}
