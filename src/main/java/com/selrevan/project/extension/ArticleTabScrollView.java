/*
 * Builds a horizontally scrolling strip of seven fixed text tabs. Each tab is a FrameLayout
 * holding a label and a thin orange underline, and the first tab starts highlighted. A click moves
 * the highlight from the pair held in presentTextView/presentView to the clicked tab, then passes
 * the tab text to the registered listener. performTabClick selects a tab by index through the same
 * click path and scrolls it to the left edge. A listener must be registered before any tab is
 * clicked, because the click handler calls it without a check.
 */
package com.selrevan.project.extension;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.widget.DisplayUtil;

/**
 * 描述：{自定义排行文章导航}
 */
public class ArticleTabScrollView extends HorizontalScrollView {

    private Context _context;
    private LinearLayout contentLayout;
    /**
     * Array order sets each tab's index 0-6, which getViewId turns into a view id; any entry past
     * the seventh would get id 0.
     */
    private String[] tabName = {"推荐", "早晚评", "抓牛股", "晒战绩", "专栏", "专题", "排行"};
    /**
     * The underline and label of the highlighted tab; set for index 0 in loadTab and replaced on
     * every click.
     */
    private View presentView;
    private TextView presentTextView;
    private IClickTabItemListener clickTabItemListener;

    public interface IClickTabItemListener {
        void OnClickTabItemListener(String tab);
    }

    /**
     * Stores the callback that every tab click reports to.
     */
    public void OnClickTabItemListener(IClickTabItemListener _clickTabItemListener) {
        clickTabItemListener = _clickTabItemListener;
    }

    public ArticleTabScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
        loadView();
    }

    public ArticleTabScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        loadView();
    }

    public ArticleTabScrollView(Context context) {
        super(context);
        _context = context;
        loadView();
    }

    private void loadView() {

        contentLayout = new LinearLayout(_context);
        // Wrap-content width lets the row grow wider than the screen so the scroll view can scroll
        // it.
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < tabName.length; i++) {
            // Passing i == 0 makes only the first tab start highlighted.
            loadTab(tabName[i], i, i == 0);
        }

        // A HorizontalScrollView takes one direct child, so all tabs live inside contentLayout.
        this.addView(contentLayout);
    }

    /**
     * Maps indices 0-6 to the tab resource ids; any other index returns 0.
     */
    private int getViewId(int index) {
        int id = 0;
        switch (index) {
            case 0:
                id = R.id.article_tab_1;
                break;
            case 1:
                id = R.id.article_tab_2;
                break;
            case 2:
                id = R.id.article_tab_3;
                break;
            case 3:
                id = R.id.article_tab_4;
                break;
            case 4:
                id = R.id.article_tab_5;
                break;
            case 5:
                id = R.id.article_tab_6;
                break;
            case 6:
                id = R.id.article_tab_7;
                break;
        }
        return id;
    }

    public void performTabClick(int index) {
        // The lookup works because loadTab gave each tab container the id from getViewId for its
        // index.
        final FrameLayout layout = (FrameLayout) findViewById(getViewId(index));
        // performClick runs the tab's OnClickListener, so the highlight swap and listener callback
        // happen as for a tap.
        layout.performClick();
        // Posted so the scroll runs after pending layout, once getLeft holds the tab's real
        // position.
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(layout.getLeft(), 0);
            }
        });

    }

    private void loadTab(final String tab, int index, boolean isRecommend) {
        FrameLayout recLayout = new FrameLayout(_context);
        recLayout.setMinimumWidth(DisplayUtil.dip2px(_context, 46));
        recLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final TextView textView = new TextView(_context);
        textView.setText(tab);
        textView.setTextSize(17);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A bottom margin of 1.5dp, equal to the underline height, keeps the label from
        // overlapping the bar.
        params.setMargins(0, 0, 0, DisplayUtil.dip2px(_context, 1.5f));
        params.gravity = Gravity.CENTER;

        textView.setPadding(DisplayUtil.dip2px(_context, 12.5f), 0, DisplayUtil.dip2px(_context, 12.5f), 0);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(params);

        final View view = new View(_context);
        // Underline is 1.5dp tall, inset 10dp on each side and pinned to the bottom of the tab.
        FrameLayout.LayoutParams paramsView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(_context, 1.5f));
        paramsView.setMargins(DisplayUtil.dip2px(_context, 10), 0, DisplayUtil.dip2px(_context, 10), 0);
        paramsView.gravity = Gravity.BOTTOM;
        view.setLayoutParams(paramsView);
        view.setBackgroundColor(Color.parseColor("#f76408"));

        if (isRecommend) {
            textView.setTextColor(Color.parseColor("#f76408"));
            view.setVisibility(View.VISIBLE);
            presentTextView = textView;
            presentView = view;
        } else {
            textView.setTextColor(Color.parseColor("#444444"));
            view.setVisibility(View.GONE);
        }

        recLayout.setId(getViewId(index));
        recLayout.addView(textView);
        recLayout.addView(view);
        recLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the previous highlight; on the first click this is the initial tab set in
                // loadView.
                if (presentView != null && presentTextView != null) {
                    presentTextView.setTextColor(Color.parseColor("#444444"));
                    presentView.setVisibility(View.GONE);
                }

                textView.setTextColor(Color.parseColor("#f76408"));
                view.setVisibility(View.VISIBLE);
                presentTextView = textView;
                presentView = view;
                // Throws if no listener was registered through OnClickTabItemListener.
                clickTabItemListener.OnClickTabItemListener(tab);

            }
        });

        contentLayout.addView(recLayout);

    }

}
