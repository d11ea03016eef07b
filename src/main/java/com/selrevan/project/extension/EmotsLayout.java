/*
 * Provides an emoticon picker: a ViewPager of seven-column image grids above a row of page dots,
 * writing into an EditText bound with setEditText. Pages come from QqEmots in chunks of 20, each
 * with a delete cell appended, and image ids are read by reflection from R.mipmap field names.
 * Tapping an emoticon appends "[name]" to the text and records it in emotKey and emotsTab. Delete
 * removes the last recorded tag when the text ends with it, else one character. getMessageContent
 * turns recorded tags into HTML img tags and clears the record. setEditText must come before any
 * tap.
 */
package com.selrevan.project.extension;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrevan.project.R;
import com.selrevan.project.item_adapter.GridViewPagerAdapter;
import com.selrevan.project.item_adapter.ImagerEmotsAdapter;
import com.selrevan.project.widget.DisplayUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

@SuppressWarnings("unchecked")
public class EmotsLayout extends LinearLayout {
    /**
     * Number of grid pages; also the number of dots and the modulus in onPageSelected.
     */
    private int emotCount = 0;//表情页数
    /**
     * emotIndex is the page just selected; emotPosition is the dot currently highlighted.
     */
    private int emotIndex = 0;
    private int emotPosition = 0;
    private Class<R.mipmap> cls = R.mipmap.class;
    /**
     * Raw table from emoticon name to image file name, filled on clicks and replaced in
     * getMessageContent.
     */
    private Hashtable emotsTab = new Hashtable<>();

    /**
     * Does not call init, so a view built this way has no pager, dots or emoticons.
     */
    public EmotsLayout(Context context) {
        super(context);
    }

    public EmotsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmotsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmotsLayout(Context context, AttributeSet attrs, int defStyleAttr,
                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private ViewPager viewPager;
    private LinearLayout pointLayout;

    private void init() {
        this.setOrientation(VERTICAL);
        viewPager = new ViewPager(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                DisplayUtil.dip2px(getContext(), 129));
        viewPager.setPadding(DisplayUtil.dip2px(getContext(), 10), 0,
                DisplayUtil.dip2px(getContext(), 10), 0);
        viewPager.setLayoutParams(params);
        this.addView(viewPager);

        pointLayout = new LinearLayout(getContext());
        pointLayout.setOrientation(LinearLayout.HORIZONTAL);
        pointLayout.setGravity(Gravity.CENTER);
        pointLayout.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(getContext(), 30)));
        this.addView(pointLayout);
        loadEmotsView();
    }

    private void loadEmotsView() {
        ArrayList<NoScroolGridView> grids = new ArrayList<>();
        QqEmots emots = new QqEmots();
        // count is one less than the number of pages the loop asks for.
        int count = (int) (Math.ceil(emots.getCount() / 20));
        ArrayList<Map<String, String>> list = null;
        for (int i = 0; i <= count; i++) {
            list = emots.getPageData(i + 1, 20);
            // The loop requests count + 1 pages, for example pages 1, 2 and 3 when count is 2, so
            // a trailing empty page is skipped here.
            if (list == null || list.size() <= 0) {
                continue;
            }
            // The delete cell goes last, so a full page holds 21 cells, which is three rows of
            // seven.
            list.add(list.size(), emots.setData("删除", "delete_emot"));
            grids.add(loadEmotsGridView(list));
        }

        //显示导航条
        if (grids != null && grids.size() > 0) {
            emotCount = grids.size();
            viewPager.setAdapter(new GridViewPagerAdapter(grids));
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int arg0) {
                    //获取当前页数和上一页的页数，利用取余来给滚动圆点赋值
                    emotIndex = arg0 % emotCount;
                    // Unhighlights the previous dot, highlights the new one, then remembers it for
                    // the next change.
                    pointLayout.getChildAt(emotPosition).setBackgroundResource(
                            R.drawable.dot_normal);
                    pointLayout.getChildAt(emotIndex).setBackgroundResource(
                            R.drawable.dot_focused);
                    emotPosition = emotIndex;
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });
            //设置加载下页
            viewPager.setOffscreenPageLimit(emotCount);
            //添加显示点标签
            loadEmotPageView(emotCount - 1);
        }
    }

    /**
     * 加载表情项
     */
    private NoScroolGridView loadEmotsGridView(ArrayList<Map<String, String>> list) {
        NoScroolGridView gridView = new NoScroolGridView(getContext());
        gridView.setNumColumns(7);
        gridView.setVerticalSpacing(DisplayUtil.dip2px(getContext(), 10));
        gridView.setHorizontalSpacing(DisplayUtil.dip2px(getContext(), 10));
        LayoutParams gridPar = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        gridView.setPadding(0, DisplayUtil.dip2px(getContext(), 23), 0, DisplayUtil.dip2px(getContext(), 15));
        gridView.setLayoutParams(gridPar);
        gridView.setGravity(Gravity.CENTER);
        gridView.setAdapter(new ImagerEmotsAdapter(getContext(), list) {
            // One 24dp-square layout shared by every image cell in this grid.
            public AbsListView.LayoutParams viewpar = new AbsListView.LayoutParams(
                    DisplayUtil.dip2px(EmotsLayout.this.getContext(), 24),
                    DisplayUtil.dip2px(EmotsLayout.this.getContext(), 24));

            @Override
            public void onSetImageView(ImageView imageView, final Map<String, String> item, int position) {
                try {
                    final String name = item.get("name").toString();
                    final String valueCode = item.get("value").toString();
                    // Builds the R.mipmap field name by stripping .gif/.jpg/.png from the value,
                    // adding "qq_" for ordinary emoticons, and reads the static int id. A missing
                    // field is printed and leaves the cell with no image or click handler.
                    int id = cls.getDeclaredField(name != "删除" ? "qq_" + valueCode.replace(".gif", "").replace(".jpg", "").replace(".png", "") : valueCode.replace(".gif", "").replace(".jpg", "").replace(".png", "")).getInt(null);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setLayoutParams(viewpar);
                    imageView.setImageResource(id);
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (name == "删除") {
                                onDeleteEmotImg();
                            } else {
                                onClickEmotImg(name, valueCode);
                            }
                        }
                    });
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
        return gridView;
    }

    private EditText content;
    private ArrayList<String> emotKey = new ArrayList<String>();

    /**
     * 选择表情图片
     */
    private void onClickEmotImg(String name, String img) {
        // Always appends the tag at the end, not at the cursor, then moves the cursor to the end.
        String _content = content.getText().toString() + "[" + name + "]";
        content.setText(_content);
        content.setSelection(_content.length());
        content.requestFocus();
        // emotKey keeps every insertion in order, duplicates included; emotsTab keeps the first
        // file name seen for each name.
        emotKey.add(name);
        if (emotsTab.get(name) == null) {
            emotsTab.put(name, img);
        }
    }

    /**
     * 删除表情图片
     */
    private void onDeleteEmotImg() {
        String etText = content.getText().toString();
        // Nothing to delete from empty text.
        if (etText == null || etText.isEmpty()) {
            return;
        }
        String _content = etText;
        if (emotKey != null && emotKey.size() > 0) {
            String key = emotKey.get(emotKey.size() - 1);
            String emKey = "[" + key + "]";
            // Example: text "hi[smile]" with last key "smile" gives emKey "[smile]" (7
            // characters). The last 7 characters match, so the text becomes "hi" with the cursor
            // at 2.
            String contentKey = _content.length() >= emKey.length()
                    ? _content.substring(_content.length() - emKey.length()) : "";
            if (contentKey != null && contentKey.length() > 0
                    && contentKey.equals(emKey)) {
                content.setText(_content.substring(0, _content.length()
                        - emKey.length()));
                emotKey.remove(emotKey.size() - 1);
                content.requestFocus();
                content.setSelection(_content.length() - emKey.length());
                return;
            }
        }
        // Otherwise only the last character goes, e.g. "hi[smile]x" becomes "hi[smile]", and
        // emotKey is left unchanged.
        content.setText(_content.substring(0, _content.length() - 1));
        content.setSelection(_content.length() - 1);
        content.requestFocus();
    }

    /**
     * 添加显示点标签
     */
    private void loadEmotPageView(int count) {
        // Called with emotCount - 1, and the inclusive loop adds emotCount dots; the first is
        // focused to match page 0.
        for (int i = 0; i <= count; i++) {
            if (i == 0) {
                pointLayout.addView(setDaoHangText(R.drawable.dot_focused));
            } else {
                pointLayout.addView(setDaoHangText(R.drawable.dot_normal));
            }

        }
    }

    /**
     * 绑定消息框
     */
    public void setEditText(EditText _content) {
        content = _content;
    }

    /**
     * 获取表情信息
     */
    public String getMessageContent(String content) {
        // Each recorded name is looked up in emotsTab, and every literal "[name]" (brackets
        // escaped for the regex) is replaced with an img tag. A repeated key finds nothing left to
        // replace.
        if (emotKey != null && emotKey.size() > 0) {
            String img = "";
            String rname = "";
            String imgCode = "";
            for (int i = 0; i < emotKey.size(); i++) {
                img = emotsTab.get(emotKey.get(i).toString()).toString();
                imgCode = "<img src=\"http://common.cdn.example/emot/qq/" + img + "\" />";
                rname = "\\[" + emotKey.get(i).toString() + "\\]";
                content = content.replaceAll(rname, imgCode);
            }
            // Clears the record so the next message starts with no tags.
            emotKey.clear();
            emotsTab = new Hashtable<String, String>();
        }
        return content;
    }


    /**
     * ViewPager定义导航条
     */
    private View setDaoHangText(int id) {
        View text = new View(getContext());
        LayoutParams Viewpar = new LayoutParams(DisplayUtil.dip2px(getContext(), 8), DisplayUtil.dip2px(getContext(), 8));
        // Margins are 5 raw pixels, while the dot size itself is 8dp.
        Viewpar.setMargins(5, 5, 5, 5);
        text.setLayoutParams(Viewpar);
        text.setBackgroundResource(id);
        return text;
    }

}
