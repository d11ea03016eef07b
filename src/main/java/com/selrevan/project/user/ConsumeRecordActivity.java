/*
 * Four-tab screen of consumption records: all, success, waiting and failed. Each tab label calls
 * changeState with its index, 0 to 3, and setup in onCreate selects tab 0. changeState recolors
 * the labels and slides an underline one quarter of the screen width per index. It then replaces
 * the content container with a newly built fragment: WaitConsumeFragment for index 2, otherwise a
 * ConsumeStatusFragment given the tab index as its index argument.
 */
package com.selrevan.project.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.main.MyAppCompatActivity;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class ConsumeRecordActivity extends MyAppCompatActivity
{
    private ArrayList<Fragment> fragments;
    private ViewPager viewPager;
    /**
     * A quarter of the display width, one slot per tab; changeState multiplies it by the tab index
     * to place the underline.
     */
    private int line_width;
    private TextView allTextView;
    private TextView successTextView;
    private TextView waitTextView;
    private TextView failTextView;
    private View line;

    private ConsumeStatusFragment allFragment;
    private ConsumeStatusFragment successFragment;
    private WaitConsumeFragment waitConsumeFragment;
    private ConsumeStatusFragment failFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume_record);

        ImageView backButton = (ImageView)findViewById(R.id.activity_consume_record_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initChildViews();
    }

    private void initChildViews() {
        this.allTextView = (TextView)findViewById(R.id.activity_consume_record_all);
        this.successTextView = (TextView)findViewById(R.id.activity_consume_record_success);
        this.waitTextView = (TextView)findViewById(R.id.activity_consume_record_wait);
        this.failTextView = (TextView)findViewById(R.id.activity_consume_record_fail);

        this.line = findViewById(R.id.activity_consume_record_bottom_line);

        // For a display 1080 pixels wide this gives 270, so tab 2 puts the line at x = 540. It
        // must be set before loadViewPagerAction runs, because its first changeState(0) uses it.
        this.line_width = getWindowManager().getDefaultDisplay().getWidth() / 4;
        this.line.getLayoutParams().width = this.line_width;
        this.line.requestLayout();


        loadViewPagerAction();
    }

    private void loadViewPagerAction() {

        this.allTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeState(0);
            }
        });

        this.successTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeState(1);
            }
        });

        this.waitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeState(2);
            }
        });

        this.failTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeState(3);
            }
        });

        // Selects the all tab when the screen opens, so the content area is never left empty.
        changeState(0);
    }

    private void changeState(int index) {

        // Every label is reset first so that only the selected one ends up highlighted.
        allTextView.setTextColor(getResources().getColor(R.color.font_33333));
        successTextView.setTextColor(getResources().getColor(R.color.font_33333));
        waitTextView.setTextColor(getResources().getColor(R.color.font_33333));
        failTextView.setTextColor(getResources().getColor(R.color.font_33333));


        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        float tagerX = line_width * index;
        // Duration 0 makes the underline jump straight to the tab instead of gliding.
        ViewPropertyAnimator.animate(line).translationX(tagerX).setDuration(0);

        switch (index) {
            case 0:
                allTextView.setTextColor(getResources().getColor(R.color.font_d94332));
                // A new fragment is built on every tap, and replace drops the previous one, so
                // switching back starts from a fresh instance.
                ConsumeStatusFragment status0Dragment = new ConsumeStatusFragment();
                Bundle bundle0 = new Bundle();
                // ConsumeStatusFragment receives the tab index as its only argument. It only ever
                // gets 0, 1 or 3, because index 2 uses WaitConsumeFragment.
                bundle0.putInt("index", 0);
                status0Dragment.setArguments(bundle0);
                ft.replace(R.id.consume_layout_content, status0Dragment);
                break;
            case 1:
                successTextView.setTextColor(getResources().getColor(R.color.font_d94332));
                ConsumeStatusFragment fragment = new ConsumeStatusFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("index", 1);
                fragment.setArguments(bundle);
                ft.replace(R.id.consume_layout_content, fragment);
                break;
            case 2:
                waitTextView.setTextColor(getResources().getColor(R.color.font_d94332));
                WaitConsumeFragment waitConsumeFragment = new WaitConsumeFragment();
                ft.replace(R.id.consume_layout_content, waitConsumeFragment);
                break;
            case 3:
                failTextView.setTextColor(getResources().getColor(R.color.font_d94332));
                ConsumeStatusFragment failFragment = new ConsumeStatusFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putInt("index", 3);
                failFragment.setArguments(bundle2);
                ft.replace(R.id.consume_layout_content, failFragment);
                break;
        }
        // An index outside 0 to 3 matches no case. All labels are left unhighlighted, the
        // underline still moves, and an empty transaction is committed.
        ft.commit();
    }
}
