/*
 * Shows one stock's quote screen: the code passed in the intent under "code" drives a quote
 * request whose tilde-separated reply fills the text views, a chart image picked by five tabs, and
 * an add button tied to the stored login. onCreate reads the login, wires the back, refresh, add
 * and tab clicks, then builds a LoadNetwork overlay whose onLoadData callback starts both the
 * follow check and the quote request. A successful quote binds the fields and then re-applies the
 * current tab, which reloads its chart. isNetworkTong is shared by both requests: until one
 * succeeds a failure goes to the LoadNetwork overlay, afterwards a failure puts up a
 * RefreshDataView that retries.
 */
package com.selrevan.project.stock;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selrevan.project.R;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class StockDetailedActivity extends MyAppCompatActivity {
    private TextView minute, daywu, dayK ,weeks,month;
    private View line;
    /**
     * Id of the highlighted tab view; starts at the minute tab and is the switch key that
     * setSeleteTab uses to reload the matching chart.
     */
    private int tabId = R.id.tv_stock_tab_minute;
    private String stockCode;
    public LoadNetwork loadNetwork;
    public RefreshDataView refreshDataView;
    /**
     * Set true by the first successful follow check or quote load; from then on request failures
     * show a RefreshDataView instead of the LoadNetwork failure state.
     */
    public boolean isNetworkTong = false;
    private LinearLayout addStock;
    /**
     * Stays 0 when no login is stored; any value <= 0 is treated as logged out, so the add click
     * only prompts and the follow check is skipped.
     */
    private int userId = 0;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_detailed);
        loadUserInfo();
        line = findViewById(R.id.stock_detaailed_tab_line);
        minute = (TextView) findViewById(R.id.tv_stock_tab_minute);
        daywu = (TextView) findViewById(R.id.tv_stock_tab_day);
        dayK = (TextView) findViewById(R.id.tv_stock_tab_day_k);
        weeks = (TextView) findViewById(R.id.tv_stock_tab_weeks_k);
        month = (TextView) findViewById(R.id.tv_stock_tab_month_k);
        addStock = (LinearLayout) findViewById(R.id.ll_stock_view_add);
        // The raw code goes into chart paths and the quote query, while follow requests send only
        // its digits through regularStock.
        stockCode = getIntent().getStringExtra("code");
        ((ImageView) findViewById(R.id.iv_stock_detailed_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //获取显示器像素宽度
        int line_width = (getWindowManager().getDefaultDisplay().getWidth() - 20) / 5;
        // The underline starts as a fifth of the display width less 20 pixels, e.g. (1080 - 20) /
        // 5 = 212 on a 1080-pixel screen; setTabState later resizes it to the tapped tab's own
        // width.
        ViewGroup.LayoutParams params = line.getLayoutParams();
        params.width = line_width;
        line.setLayoutParams(params);
        // Zero duration places the underline at once under the first tab.
        ViewPropertyAnimator.animate(line).translationX(0).setDuration(0);
        ((ImageView) findViewById(R.id.iv_stock_detailed_refresh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual refresh reruns both the follow check and the quote load.
                findAttentionStock();
                loadContentView();
            }
        });
        addStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId <=0)
                {
                    showToast("请登录");
                }else {
                    addAttentionStock();
                }
            }
        });
        // Tab clicks are wired before any data arrives, so a tap before the first quote only swaps
        // the chart.
        loadTabView();
        // No request starts here directly; data loading begins when the LoadNetwork overlay calls
        // onLoadData.
        loadNetwork();
    }

    public void loadNetwork() {
        // Any earlier overlay is removed first so repeated calls never stack two of them in the
        // content frame.
        if (loadNetwork != null) {
            loadNetwork.removeView();
        }
        loadNetwork = new LoadNetwork(this, (FrameLayout) findViewById(R.id.fl_home_content_view)) {
            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                findAttentionStock();
                loadContentView();
            }

            @Override
            public void onBackClick() {

            }
        };
    }

    /**
     * 添加关注股票
     */
    private void addAttentionStock() {
        RequestParams params = new RequestParams();
        // The token parameter is built by UserInfoUtils from the stored user id and auth key.
        params.put("token", UserInfoUtils.createUserToken(userId, token));
        // Only the first run of six or more digits of the stock code is sent.
        params.put("code", regularStock(stockCode));
        HttpClientHelper.post("https://mapi.stockapp.example/stock/add", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject obj = new JSONObject(rdata);
                    int states = Integer.parseInt(obj.getString("status"));
                    // A status of 0 means the add did not take, so the button stays visible for
                    // another try; any other status hides it.
                    if (states == 0) {
                        setViewVisible(true);
                        Toast toast = Toast.makeText(getApplicationContext(), "添加失败!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    } else {
                        setViewVisible(false);
                        Toast toast = Toast.makeText(getApplicationContext(), "添加成功!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showToast("添加失败!");
            }
        });
    }

    /**
     * Long, centred toast, used for the login prompt and for request failures on adding.
     */
    public void showToast(String content) {
        Toast toast = Toast.makeText(this, content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    /**
     * 正则表达股票代码
     */
    private String regularStock(String emot) {
        // Picks the first run of at least six digits, e.g. "ab123456" yields "123456"; "ab12" has
        // no such run and yields null.
        Pattern p = Pattern.compile("\\d{6,}");
        Matcher m = p.matcher(emot);
        if (m.find()) {
            return m.group(0);
        }
        return null;
    }

    /**
     * 查找单个股票关注数据
     */
    private void findAttentionStock() {
        // Logged-out users make no request, so the add button keeps the visibility set by the
        // layout.
        if (userId > 0) {
            RequestParams params = new RequestParams();
            params.put("token", UserInfoUtils.createUserToken(userId, token));
            params.put("code", regularStock(stockCode));
            HttpClientHelper.get("https://mapi.stockapp.example/stock/exist", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String rdata = new String(bytes);
                    try {
                        JSONObject obj = new JSONObject(rdata);
                        int states = Integer.parseInt(obj.getString("status"));
                        isNetworkTong = true;
                        // A parsed reply counts as network success, so the loading overlay is
                        // dropped before the button state is set.
                        loadNetwork.removeView();
                        // Status 0 means the stock is not followed yet, so the add button is
                        // shown; otherwise it is hidden.
                        if (states == 0) {
                            setViewVisible(true);
                        } else {
                            setViewVisible(false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // Before any request has succeeded the failure is shown by the LoadNetwork
                    // overlay itself.
                    if (loadNetwork != null && !isNetworkTong) {
                        loadNetwork.loadFailure();
                    } else {
                        final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                        if (refreshDataView != null) {
                            // The previous retry view is removed so only one sits on the content
                            // frame.
                            contentLayout.removeView(refreshDataView.layout);
                        }
                        refreshDataView = new RefreshDataView(StockDetailedActivity.this,contentLayout) {
                            @Override
                            public void onRefreshData() {
                                // The retry view takes itself off the frame and reruns only the
                                // follow check.
                                contentLayout.removeView(layout);
                                findAttentionStock();
                            }
                        };
                    }
                }
            });
        }
    }
    private void setViewVisible(boolean visible)
    {
        if (visible){
            addStock.setVisibility(View.VISIBLE);
        }else {
            addStock.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the stored "UserInfo" JSON; if it is absent, token and userId keep their defaults, and
     * a JSON error after auth_key is read leaves token set but userId at 0.
     */
    private void loadUserInfo()
    {
        try {
            JSONObject object = UserInfoUtils.getUserInfo(this, "UserInfo");
            if (object!=null)
            {
                token = object.getString("auth_key");
                userId = object.getInt("user_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Thin wrapper so the refresh button and the overlay callback share one entry to the quote
     * load.
     */
    private void loadContentView() {
        loadStockData();
    }

    private void loadTabView() {
        // Each tab passes its own view id and chart address to setTabState, which both moves the
        // highlight and loads the picture.
        minute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabState(R.id.tv_stock_tab_minute, "http://image.sinajs.cn/newchart/min/n/" + stockCode + ".gif");
            }
        });
        daywu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabState(R.id.tv_stock_tab_day, "http://image.sinajs.cn/newchart/min/n/" + stockCode + ".gif");
            }
        });
        dayK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabState(R.id.tv_stock_tab_day_k, "http://image.sinajs.cn/newchart/daily/n/" + stockCode + ".gif");
            }
        });
        weeks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabState(R.id.tv_stock_tab_weeks_k, "http://image.sinajs.cn/newchart/weekly/n/" + stockCode + ".gif");
            }
        });
        month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabState(R.id.tv_stock_tab_month_k, "http://image.sinajs.cn/newchart/monthly/n/" + stockCode + ".gif");
            }
        });
    }

    private void setTabState(int id, String urlName) {
        // Tapping the already selected tab skips the restyling and only reloads the chart.
        if (id != tabId) {
            TextView view = (TextView) findViewById(id);
            view.setTextColor(getResources().getColor(R.color.font_f76408));
            view.setBackgroundColor(getResources().getColor(R.color.nav_tab_ffffff));
            // The old tab is reset before tabId moves, since tabId still names it here.
            TextView tab = (TextView) findViewById(tabId);
            tab.setTextColor(getResources().getColor(R.color.font_444444));
            tab.setBackgroundColor(getResources().getColor(R.color.font_f4f4f4));
            tabId = id;
            ViewGroup.LayoutParams params = line.getLayoutParams();
            // The underline takes the tapped tab's measured width and jumps, with zero duration,
            // to that tab's left edge.
            params.width = view.getWidth();
            int left = view.getLeft();
            line.setLayoutParams(params);
            ViewPropertyAnimator.animate(line).translationX(left).setDuration(0);
        }
        loadStockImg(urlName);
    }

    /**
     * 设置当前选择tab
     */
    private void setSeleteTab() {
        // Re-applies the current tab after quote data is bound so the chart reloads too; an
        // unknown id falls back to the minute tab.
        switch (tabId) {
            case R.id.tv_stock_tab_minute:
                setTabState(R.id.tv_stock_tab_minute, "http://image.sinajs.cn/newchart/min/n/" + stockCode + ".gif");
                break;
            case R.id.tv_stock_tab_day:
                setTabState(R.id.tv_stock_tab_day, "http://image.sinajs.cn/newchart/min/n/" + stockCode + ".gif");
                break;
            case R.id.tv_stock_tab_day_k:
                setTabState(R.id.tv_stock_tab_day_k, "http://image.sinajs.cn/newchart/daily/n/" + stockCode + ".gif");
                break;
            case R.id.tv_stock_tab_weeks_k:
                setTabState(R.id.tv_stock_tab_weeks_k, "http://image.sinajs.cn/newchart/weekly/n/" + stockCode + ".gif");
                break;
            case R.id.tv_stock_tab_month_k:
                setTabState(R.id.tv_stock_tab_month_k, "http://image.sinajs.cn/newchart/monthly/n/" + stockCode + ".gif");
                break;
            default:
                setTabState(R.id.tv_stock_tab_minute, "http://image.sinajs.cn/newchart/min/n/" + stockCode + ".gif");
                break;
        }
    }

    /**
     * 加载股票行情数据
     */
    private void loadStockData() {
        RequestParams params = new RequestParams();
        // The quote service gets the stock code unchanged as its q parameter.
        params.put("q", stockCode);
        HttpClientHelper.get("http://qt.gtimg.cn", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The reply is decoded as GBK before the quoted field string is pulled out of
                    // it.
                    String jsonString = new String(responseBody, "GBK");
                    bindingStockData(jsonString);
                    isNetworkTong = true;
                    // The loading overlay is removed only after binding, and only when the charset
                    // is supported.
                    loadNetwork.removeView();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // As with the follow check, failures before any success use the LoadNetwork state,
                // later ones a single RefreshDataView that reruns only the quote load.
                if (loadNetwork != null && !isNetworkTong) {
                    loadNetwork.loadFailure();
                } else {
                    final FrameLayout contentLayout = (FrameLayout) findViewById(R.id.fl_home_content_view);
                    if (refreshDataView != null) {
                        contentLayout.removeView(refreshDataView.layout);
                    }
                    refreshDataView = new RefreshDataView(StockDetailedActivity.this,contentLayout) {
                        @Override
                        public void onRefreshData() {
                            contentLayout.removeView(layout);
                            loadStockData();
                        }
                    };
                }
            }
        });
    }

    private void bindingStockData(String content) {
        String code = regularCode(content);
        // A reply with no quoted field string leaves the screen and chart unchanged.
        if (code == null) {
            return;
        }
        String[] data = code.split("~");
        // The highest index read is 45, so the 48-field minimum covers every lookup; a shorter
        // reply binds nothing and skips the chart reload.
        if (data != null && data.length >= 48) {
            boolean isInt;
            double shoupan = Double.parseDouble(data[3]);
            double zuoshou = Double.parseDouble(data[4]);
            // Only a strictly greater data[3] than data[4] counts as up; equal values get the down
            // colour and no plus sign.
            if (shoupan > zuoshou) {
                isInt = true;
            } else {
                isInt = false;
            }
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");
            ((TextView) findViewById(R.id.stock_detailed_code_name)).setText(data[1] + "(" + data[2] + ")");
            setTextViewData(R.id.stock_detailed_current, data[3], isInt);
            // The plus sign is added only when up; a down value keeps whatever sign the reply
            // already carries.
            setTextViewData(R.id.stock_detailed_current_point, (isInt ? "+" : "") + data[31], isInt);
            setTextViewData(R.id.stock_detailed_current_probability, (isInt ? "+" : "") + data[32] + "%", isInt);
            setTextViewData(R.id.stock_detailed_day_start, data[5], isInt);
            ((TextView) findViewById(R.id.stock_detailed_yesterday)).setText(data[4]);
            // The number in data[6] is shown with a unit step, e.g. 123456 becomes "12.35万手" and 5
            // becomes "5.00手".
            float chengjiaoliang = Float.parseFloat(data[6]);
            ((TextView) findViewById(R.id.stock_detailed_clinch_deal)).setText(chengjiaoliang < 10000 ? decimalFormat.format(chengjiaoliang) + "手" : chengjiaoliang < 100000000 ? decimalFormat.format(chengjiaoliang / 10000) + "万手" : decimalFormat.format(chengjiaoliang / 100000000) + "亿手");
            ((TextView)findViewById(R.id.tv_stock_detailed_exchange)).setText(data[38]+"%");
            setTextViewData(R.id.stock_detailed_max_value, data[33], isInt);
            setTextViewData(R.id.stock_detailed_min_value, data[34], isInt);

            // The number in data[37] already has one unit step applied, e.g. 25000 is shown as
            // "2.50亿" and 800 as "800.00万".
            float jiaoyie = Float.parseFloat(data[37]);
            ((TextView) findViewById(R.id.stock_detailed_trading_value)).setText(jiaoyie < 10000 ? decimalFormat.format(jiaoyie) + "万" : decimalFormat.format(jiaoyie / 10000) + "亿");
            // Like the volume field, but values below 10000 are shown with no unit, e.g. 512
            // becomes "512.00".
            float neipan = Float.parseFloat(data[8]);
            setTextViewData(R.id.stock_detailed_within, neipan < 10000 ? "" + decimalFormat.format(neipan) : neipan < 100000000 ? decimalFormat.format(neipan / 10000) + "万手" : decimalFormat.format(neipan / 100000000) + "亿手", isInt);
            float waipan = Float.parseFloat(data[7]);
            setTextViewData(R.id.stock_detailed_outer, waipan < 10000 ? "" + decimalFormat.format(waipan) : waipan < 100000000 ? decimalFormat.format(waipan / 10000) + "万手" : decimalFormat.format(waipan / 100000000) + "亿手", isInt);
            ((TextView) findViewById(R.id.stock_detailed_worth_value)).setText(data[45] + "亿");
            ((TextView) findViewById(R.id.stock_detailed_surplus_rate)).setText(data[39]);
            ((TextView) findViewById(R.id.stock_detailed_floating)).setText(data[43] + "%");
            ((TextView) findViewById(R.id.stock_detailed_circulation_worth)).setText(data[44] + "亿");
            // Every successful bind ends by reloading the chart for whichever tab is selected.
            setSeleteTab();
        }
    }

    /**
     * 加载分时成交量图
     */
    private void loadStockImg(String imgUrl) {
        // A reply that arrives after the screen is gone loads no picture: Glide refuses a destroyed activity.
        if (isDestroyed()) {
            return;
        }
        final ImageView view = (ImageView) findViewById(R.id.ll_stock_graph_content);
        // The address goes through HttpClientHelper.apiUrl before loading, and the placeholder
        // image shows until the picture arrives.
        Glide.with(this).load(HttpClientHelper.apiUrl(imgUrl)).placeholder(R.mipmap.article_zhuanti_n).into(view);
    }

    /**
     * 设置股票详情的文本信息
     *
     * @param isInteger(true
     *                为红色字体，false 为绿色字体)
     */
    private void setTextViewData(int id, String content, boolean isInteger) {
        // The colour follows the up/down flag computed in bindingStockData, so all coloured fields
        // change together.
        TextView view = (TextView) findViewById(id);
        if (isInteger) {
            view.setTextColor(getResources().getColor(R.color.font_d94332));
        } else {
            view.setTextColor(getResources().getColor(R.color.font_22ac38));
        }

        view.setText(content);
    }

    /**
     * 正则提取引号内的股票数据
     */
    private String regularCode(String content) {
        // Takes the first double-quoted run of non-blank characters and strips the quotes, e.g.
        // a="b~c"; gives b~c; the greedy match ends at the last quote before any whitespace.
        Pattern p = Pattern.compile("\\\"\\S{1,}\\\"");
        Matcher m = p.matcher(content);
        if (m.find()) {
            return m.group(0).replace("\"", "");
        }
        return null;
    }
}
