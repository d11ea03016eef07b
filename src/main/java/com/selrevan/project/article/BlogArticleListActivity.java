/*
 * Hosts six article-category tabs over a ViewPager, one fragment per tab, with an underline that
 * follows the pager. The Intent's "type" extra picks the starting page. Scroll events slide the
 * underline. Page selection recolors the tab labels and, through changeState, asks the selected
 * fragment to checkNetwork while its isNetworkTong flag is false. Tapping a label jumps the pager
 * to that index, and onDestroy removes all six fragments from the fragment manager in one
 * transaction.
 */
package com.selrevan.project.article;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.main.MyAppCompatActivity;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

/**
 * 博文列表
 */
public class BlogArticleListActivity extends MyAppCompatActivity {
    // 早晚评
    private TextView zaowanpingTextView;
    // 专牛股
    private TextView zhuaniuguTextView;
    // 晒战绩
    private TextView shaizhanjiTextView;
    // 专栏
    private TextView zhuanlanTextView;
    // 专题
    private TextView zhuantiTextView;
    // 排行
    private TextView paihangTextView;
    // 下划线
    private View line;
    // 下划线宽度
    private int line_width;
    // ViewPager
    private ViewPager viewPager;

    /**
     * The order here fixes each page index. Indices 0 through 5 must match the labels' click
     * targets, the casts in instantiateItem and the cases in changeState.
     */
    private ArrayList<Fragment> fragments;
    // 早晚评
    private ArticleZaowanpingFrament articleZaowanpingFrament;
    // 专牛股
    private ArticleZhuaniuguFrament articleZhuaniuguFrament;
    // 晒战绩
    private ArticleShaizhanjiFrament articleShaizhanjiFrament;
    // 专栏
    private ArticleZhuanLanFrament articleZhuanLanFrament;
    // 专题
    private ArticleZhuanTiFrament articleZhuanTiFrament;
    // 排行
    private ArticlePaihangFrament articlePaihangFrament;

    /**
     * Starting page from the "type" extra, defaulting to 0.
     */
    private int seclectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_article_list);

        // 返回按钮
        ImageView backButton = (ImageView) findViewById(R.id.activity_blog_article_list_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        seclectedIndex = getIntent().getIntExtra("type",0);

        // 初始化子控件
        initChildViews();
    }

    /**
     * 初始化子控件
     */
    private void initChildViews(){
        viewPager = (ViewPager) findViewById(R.id.blog_article_list_viewPager);
        zaowanpingTextView = (TextView) findViewById(R.id.blog_article_list_zaowanping);
        zhuaniuguTextView = (TextView) findViewById(R.id.blog_article_list_zhuaniugu);
        shaizhanjiTextView = (TextView) findViewById(R.id.blog_article_list_shaizhanji);
        zhuanlanTextView = (TextView) findViewById(R.id.blog_article_list_zhuanlan);
        zhuantiTextView = (TextView) findViewById(R.id.blog_article_list_zhuanti);
        paihangTextView = (TextView) findViewById(R.id.blog_article_list_paihang);
        line = findViewById(R.id.blog_article_list_bottom_line);

        // Fresh instances are created on every onCreate. After recreation the pager may hand back
        // restored ones instead, and instantiateItem writes those into the list and fields.
        articleZaowanpingFrament = new ArticleZaowanpingFrament();
        articleZhuaniuguFrament = new ArticleZhuaniuguFrament();
        articleShaizhanjiFrament = new ArticleShaizhanjiFrament();
        articleZhuanLanFrament = new ArticleZhuanLanFrament();
        articleZhuanTiFrament = new ArticleZhuanTiFrament();
        articlePaihangFrament = new ArticlePaihangFrament();

        fragments = new ArrayList<>();
        fragments.add(articleZaowanpingFrament);
        fragments.add(articleZhuaniuguFrament);
        fragments.add(articleShaizhanjiFrament);
        fragments.add(articleZhuanLanFrament);
        fragments.add(articleZhuanTiFrament);
        fragments.add(articlePaihangFrament);

        // 获取屏幕宽度
        line_width = getWindowManager().getDefaultDisplay().getWidth();
        // 按标签个数平分
        line_width = line_width / fragments.size();

        // 设置下划线宽度
        line.getLayoutParams().width = line_width;
        // The underline width is the display width split evenly among the tabs, so 1080 px gives
        // 180; requestLayout applies the changed LayoutParams.
        line.requestLayout();
        // The adapter and listeners must be in place before setCurrentItem, so that a start page
        // other than 0 reaches onPageSelected and changeState.
        loadViewPagerAction();

        viewPager.setCurrentItem(seclectedIndex);
    }

    /**
     * 加载ViewPager
     */
    private void loadViewPagerAction(){
        // FragmentStatePagerAdapter calls getItem only when it holds no fragment for that
        // position.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // Follows the list, so the pager always has as many pages as there are tabs.
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                // After recreation the pager hands back its restored fragments, so the fields follow them.
                fragments.set(position, fragment);
                // The casts assume the list order; the fields updated here are the ones
                // changeState and onDestroy use.
                switch (position) {
                    case 0: articleZaowanpingFrament = (ArticleZaowanpingFrament) fragment; break;
                    case 1: articleZhuaniuguFrament = (ArticleZhuaniuguFrament) fragment; break;
                    case 2: articleShaizhanjiFrament = (ArticleShaizhanjiFrament) fragment; break;
                    case 3: articleZhuanLanFrament = (ArticleZhuanLanFrament) fragment; break;
                    case 4: articleZhuanTiFrament = (ArticleZhuanTiFrament) fragment; break;
                    case 5: articlePaihangFrament = (ArticlePaihangFrament) fragment; break;
                    default: break;
                }
                return fragment;
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 获取滑动的距离
                int i = line_width * position + positionOffsetPixels / fragments.size();
                // A zero duration moves the underline at once, so it tracks the finger.
                ViewPropertyAnimator.animate(line).translationX(i).setDuration(0);
            }

            @Override
            public void onPageSelected(int position) {
                // Tab colors and the network check change only on selection, not while scrolling.
                changeState(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        /**
         * 早晚评
         */
        zaowanpingTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false jumps without a smooth scroll; onPageSelected still fires when the index
                // actually changes.
                viewPager.setCurrentItem(0,false);
            }
        });

        /**
         * 专牛股
         */
        zhuaniuguTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1,false);
            }
        });

        /**
         * 晒战绩
         */
        shaizhanjiTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2,false);
            }
        });

        /**
         * 专栏
         */
        zhuanlanTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(3,false);
            }
        });

        /**
         * 专题
         */
        zhuantiTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(4, false);
            }
        });

        /**
         * 排行
         */
        paihangTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(5, false);
            }
        });
    }

    /**
     * 切换标签选中状态
     */
    private void changeState(int position) {
        // Every label is reset to the default color before the selected one is highlighted.
        zaowanpingTextView.setTextColor(this.getResources().getColor(R.color.font_444444));
        zhuaniuguTextView.setTextColor(this.getResources().getColor(R.color.font_444444));
        shaizhanjiTextView.setTextColor(this.getResources().getColor(R.color.font_444444));
        zhuanlanTextView.setTextColor(this.getResources().getColor(R.color.font_444444));
        zhuantiTextView.setTextColor(this.getResources().getColor(R.color.font_444444));
        paihangTextView.setTextColor(this.getResources().getColor(R.color.font_444444));

        // Positions outside 0 to 5 fall to default, which treats them as the first tab.
        switch (position) {
            //早晚评
            case 0:
                zaowanpingTextView.setTextColor(this.getResources().getColor(R.color.nav_tab_f76408));
                // A fragment's checkNetwork is called only while its isNetworkTong flag is false;
                // each case below repeats this test for its own tab.
                if (!articleZaowanpingFrament.isNetworkTong) {
                    articleZaowanpingFrament.checkNetwork();
                }
                break;
            //专牛股
            case 1:
                zhuaniuguTextView.setTextColor(this.getResources().getColor(R.color.nav_tab_f76408));
                if (!articleZhuaniuguFrament.isNetworkTong) {
                    articleZhuaniuguFrament.checkNetwork();
                }
                break;
            //晒战绩
            case 2:
                shaizhanjiTextView.setTextColor(this.getResources().getColor(R.color.nav_tab_f76408));
                if (!articleShaizhanjiFrament.isNetworkTong) {
                    articleShaizhanjiFrament.checkNetwork();
                }
                break;
            //专栏
            case 3:
                zhuanlanTextView.setTextColor(this.getResources().getColor(R.color.nav_tab_f76408));
                if (!articleZhuanLanFrament.isNetworkTong) {
                    articleZhuanLanFrament.checkNetwork();
                }
                break;
            //专题
            case 4:
                zhuantiTextView.setTextColor(this.getResources().getColor(R.color.nav_tab_f76408));
                if (!articleZhuanTiFrament.isNetworkTong) {
                    articleZhuanTiFrament.checkNetwork();
                }
                break;
            case 5:
                paihangTextView.setTextColor(this.getResources().getColor(R.color.nav_tab_f76408));
                if (!articlePaihangFrament.isNetworkTong) {
                    articlePaihangFrament.checkNetwork();
                }
                break;
            default:
                zaowanpingTextView.setTextColor(this.getResources().getColor(R.color.nav_tab_f76408));
                if (!articleZaowanpingFrament.isNetworkTong) {
                    articleZaowanpingFrament.checkNetwork();
                }
                break;
        }
    }

    /**
     * Removes each non-null fragment in one transaction before super.onDestroy.
     * commitAllowingStateLoss is used because onDestroy can run after instance state is saved,
     * when a plain commit throws IllegalStateException.
     */
    @Override
    protected void onDestroy() {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (articleZaowanpingFrament != null) {
            ft.remove(articleZaowanpingFrament);
        }
        if (articleZhuaniuguFrament != null) {
            ft.remove(articleZhuaniuguFrament);
        }
        if (articleShaizhanjiFrament != null) {
            ft.remove(articleShaizhanjiFrament);
        }
        if (articleZhuanLanFrament != null) {
            ft.remove(articleZhuanLanFrament);
        }
        if (articleZhuanTiFrament != null) {
            ft.remove(articleZhuanTiFrament);
        }
        if(articlePaihangFrament != null){
            ft.remove(articlePaihangFrament);
        }

        ft.commitAllowingStateLoss();

        super.onDestroy();
    }

}
