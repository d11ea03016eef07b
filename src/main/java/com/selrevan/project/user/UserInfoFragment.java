/*
 * Fetches one adviser's profile by user id and fills a profile view with investment years,
 * introduction, certificate, specialty tags and location. onCreateView inflates the layout and
 * caches the views, so it must run before loadData, whose callbacks write into them. A successful
 * response with status 1 and non-empty data goes to setDataView. A network failure instead puts a
 * RefreshDataView into the content area, and its retry calls loadData again. The public
 * isLoadFragment flag becomes true once a user object has been parsed.
 */
package com.selrevan.project.user;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.widget.DisplayUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFragment extends Fragment {
    public View view;
    /**
     * Read from the fragment arguments under the key userid, falling back to 0 when absent, and
     * sent as user_id by loadData.
     */
    private int userid=0;
    private TextView yearTV,addressTV,introductionTV;
    private LinearLayout fieldLayout;
    private RefreshDataView refreshDataView;
    /**
     * Set by setDataView as soon as the user object is found, even if later fields then fail to
     * parse.
     */
    public boolean isLoadFragment=false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 绑定布局View
        view = inflater.inflate(R.layout.fragment_user_info, container, false);
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle.
        userid=getArguments().getInt("userid",0);
        // 初始化界面
        yearTV=(TextView)view.findViewById(R.id.tv_user_investment_year);
        addressTV=(TextView)view.findViewById(R.id.tv_user_address);
        introductionTV=(TextView)view.findViewById(R.id.tv_user_introduction);
        fieldLayout=(LinearLayout)view.findViewById(R.id.ll_content_field);
        // Starts the tag container empty each time the view is created; setDataView only appends
        // to it.
        fieldLayout.removeAllViews();
        return view;
    }
    public void loadData(){
        RequestParams params = new RequestParams();
        params.put("user_id",userid);
        HttpClientHelper.get("https://api.stockadvisor.example/live/adviser-info", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decoded with the platform default charset; the body must be a JSON object with a
                // status field and a data field holding JSON text.
                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        // data is taken as text and parsed again into an object; an empty string
                        // leaves every view untouched.
                        if (!jo.getString("data").isEmpty()) {
                            JSONObject data = new JSONObject(jo.getString("data"));
                            setDataView(data);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                // Looked up on each failure; a panel from an earlier failure is removed first so
                // only one retry panel is shown at a time.
                LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.user_home_content_view);
                if (refreshDataView != null) {
                    contentLayout.removeView(refreshDataView.layout);
                }
                refreshDataView = new RefreshDataView(view.getContext(), contentLayout) {
                    @Override
                    public void onRefreshData() {
                        // Removes this panel before reloading, so a later failure adds a fresh
                        // panel rather than stacking a second one.
                        contentLayout.removeView(layout);
                        loadData();
                    }
                };
            }
        });
    }

    /**
     * Each getString throws JSONException when its key is missing; the catch then ends the method,
     * and fields already set keep their new text.
     */
    private void setDataView(JSONObject data ){
        try {
            JSONObject  user=data.getJSONObject("user");
            isLoadFragment=true;
            // Both an empty string and the literal text null count as absent and show 无; otherwise
            // the value gets 年 appended, e.g. 5 becomes 5年.
            if(!user.getString("investment_year").isEmpty()&&!user.getString("investment_year").equals("null")){
                yearTV.setText(user.getString("investment_year")+"年");
            }else{
                yearTV.setText("无");
            }

            if(user.getString("introduction").isEmpty()||user.getString("introduction").equals("null")){
                introductionTV.setText("无");
            }else{
                introductionTV.setText(user.getString("introduction"));
            }

            //判断是否显示证书信息
            if(!user.getString("institution_name").isEmpty()&&!user.getString("institution_name").equals("null")&&!user.getString("certificate").isEmpty()){
                // Shown only when the institution name is neither empty nor the text null and the
                // certificate is non-empty; otherwise the whole block is hidden.
                view.findViewById(R.id.ll_user_certificate_view).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.tv_user_certificate_name)).setText(user.getString("institution_name"));
                ((TextView)view.findViewById(R.id.tv_user_certificate_code)).setText(user.getString("certificate"));
            }else{
                view.findViewById(R.id.ll_user_certificate_view).setVisibility(View.GONE);
            }
            if(!user.getString("field").isEmpty()){
                // Tags are comma-separated; e.g. a,,b splits into a, an empty piece and b, the
                // empty piece is skipped, and two tags are added.
                String [] field=user.getString("field").split(",");
                for(int i=0;i<field.length;i++){
                    if(!field[i].isEmpty()){
                        fieldLayout.addView(addTextView(field[i]));
                    }
                }
            }
            // address holds JSON text, and an empty value shows 未知. Province wins over city; if
            // both are empty the earlier text stays.
            if(user.getString("address").isEmpty()){
                addressTV.setText("未知");
            }else {
                JSONObject address=new JSONObject(user.getString("address"));
                // optString yields an empty string for a missing province, while the city lookup
                // uses getString and throws when city is missing.
                if(address.optString("province")!=null&&!address.optString("province").isEmpty()) {
                    addressTV.setText(address.getString("province"));
                }else if(address.getString("city")!=null&&!address.getString("city").isEmpty()){
                    addressTV.setText(address.getString("city"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds one orange tag chip with 10dp horizontal and 5dp vertical padding and an 11dp right
     * margin that separates it from the next chip.
     */
    private TextView addTextView(String content){
        Context context=view.getContext();
        TextView textView =new TextView(context);
        textView.setText(content);
        textView.setTextSize(14);
        textView.setTextColor(Color.parseColor("#f76408"));
        textView.setBackgroundResource(R.drawable.user_home_skilled_sheape);
        textView.setPadding(DisplayUtil.dip2px(context, 10),
                DisplayUtil.dip2px(context,5),
                DisplayUtil.dip2px(context,10),
                DisplayUtil.dip2px(context,5));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, DisplayUtil.dip2px(context, 11), 0);
        textView.setLayoutParams(layoutParams);
        return  textView;
    }
}
