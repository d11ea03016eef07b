/*
 * Lets the user pick up to three skill labels from a fixed list and submits them to the server as
 * one string. initChildViews builds eleven title/icon maps and a CommonAdapter over them, and
 * setClickEvent wires the back button, the save button and row taps. The shared selectedRow list
 * of row positions, kept in tap order, drives both the row icons and the string that saveSkillInfo
 * posts. When the server answers with status 1, the activity sets RESULT_OK and closes. Any other
 * outcome shows a failure toast and keeps the screen and the selection as they are.
 */
package com.selrevan.project.user;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SkillModifyActivity extends MyAppCompatActivity
{
    private ListView listView;
    private CommonAdapter adapter;
    /**
     * Each map holds a "title" and an "icon", where the icon is a mipmap resource id stored as a
     * decimal string. The list index of a map is the row position that selectedRow records.
     */
    private List<Map<String,Object>> dataList;
    /**
     * Positions of the chosen rows in the order they were tapped, never more than three. The
     * elements are boxed Integers, so removal goes through indexOf and then remove by index,
     * because remove(position) with a plain int would drop the element at that index instead.
     */
    private ArrayList<Integer> selectedRow;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // initChildViews must run before setClickEvent, because the row listener is attached to
        // the listView field that initChildViews assigns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skill_modify);
        initChildViews();
        setClickEvent();
    }

    /**
     * initialize all views in activity, bundle data to specified view
     */
    private void initChildViews()
    {
        listView = (ListView)findViewById(R.id.activity_skill_modify_listview);
        dataList = new ArrayList<>();
        Map<String,Object> map1 = new HashMap<String, Object>();
        // The id is stored as text and turned back into an int with Integer.parseInt in convert,
        // so any value put under "icon" must be a numeric string.
        map1.put("icon",Integer.toString(R.mipmap.mine_xingbie_06));
        map1.put("title","基本面分析");

        Map<String,Object> map2 = new HashMap<String, Object>();
        map2.put("icon",Integer.toString(R.mipmap.mine_xingbie_06));
        map2.put("title","技术面分析");

        Map<String,Object> map3 = new HashMap<String, Object>();
        map3.put("icon",Integer.toString(R.mipmap.mine_xingbie_06));
        map3.put("title","长线操作");

        Map<String,Object> map4 = new HashMap<String, Object>();
        map4.put("icon",Integer.toString(R.mipmap.mine_xingbie_06));
        map4.put("title","短线操作");

        Map<String,Object> map5 = new HashMap<String, Object>();
        map5.put("icon",Integer.toString(R.mipmap.mine_xingbie_06));
        map5.put("title","波段操作");

        Map<String,Object> map6 = new HashMap<String, Object>();
        map6.put("icon",Integer.toString(R.mipmap.mine_xingbie_06));
        map6.put("title","大盘分析");

        Map<String,Object> map7 = new HashMap<String, Object>();
        map7.put("icon",Integer.toString(R.mipmap.mine_xingbie_06));
        map7.put("title","行业分析");

        Map<String,Object> map8 = new HashMap<String, Object>();
        map8.put("icon",Integer.toString(R.mipmap.mine_xingbie_06));
        map8.put("title","个股分析");

        Map<String,Object> map9 = new HashMap<String, Object>();
        map9.put("icon",Integer.toString(R.mipmap.mine_xingbie_06));
        map9.put("title","价值投资");

        Map<String,Object> map10 = new HashMap<String, Object>();
        map10.put("icon",Integer.toString(R.mipmap.mine_xingbie_06));
        map10.put("title","热点追踪");

        Map<String,Object> map11 = new HashMap<String, Object>();
        map11.put("icon",Integer.toString(R.mipmap.mine_xingbie_06));
        map11.put("title","个股分析");

        // The order of these adds fixes each row's position, and saveSkillInfo maps stored
        // positions back to titles with dataList.get.
        dataList.add(map1);
        dataList.add(map2);
        dataList.add(map3);
        dataList.add(map4);
        dataList.add(map5);
        dataList.add(map6);
        dataList.add(map7);
        dataList.add(map8);
        dataList.add(map9);
        dataList.add(map10);
        dataList.add(map11);
        // convert() sets the selected icon for rows in selectedRow and the map's icon otherwise, so
        // recycled rows keep their selection state.
        adapter = new CommonAdapter<Map<String,Object>>(this, dataList, R.layout.activity_skill_modify_list_item)
        {
            @Override
            public void convert(ViewHolder helper, Map<String,Object> item, int position){
                helper.setText(R.id.activity_skill_modify_list_item_title, item.get("title").toString());
                helper.setImageResource(R.id.activity_skill_modify_list_item_icon,selectedRow.contains(position) ? R.mipmap.mine_xingbie_03 : Integer.parseInt(item.get("icon").toString()));
            }
        };
        listView.setAdapter(adapter);
        selectedRow = new ArrayList<>();
    }

    /**
     * bundle click event to views
     */
    private void setClickEvent()
    {
        findViewById(R.id.activity_skill_modify_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        findViewById(R.id.activity_skill_modify_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                saveSkillInfo();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int postion, long l)
            {
                // Only the tapped row's icon is changed here, without a data-set refresh. convert
                // rebuilds the same icon from selectedRow whenever the row is bound again.
                ImageView tmpImgView = (ImageView)view.findViewById(R.id.activity_skill_modify_list_item_icon);
                if(selectedRow.contains(postion))
                {
                    tmpImgView.setImageResource(R.mipmap.mine_xingbie_06);
                    int index = selectedRow.indexOf(postion);
                    selectedRow.remove(index);
                }
                else {
                    // A fourth selection is refused with an alert and leaves both selectedRow and
                    // the icon unchanged. Tapping a selected row always frees a slot.
                    if(selectedRow.size() < 3) {
                        tmpImgView.setImageResource(R.mipmap.mine_xingbie_03);
                        selectedRow.add(postion);
                    }
                    else
                    {
                        showAlertInfo("最多只能选择3个");
                    }
                }
            }
        });
    }

    /**
     * save user's skill info
     */
    private void saveSkillInfo()
    {
        // Nothing is sent when no row is chosen.
        if(selectedRow.size() == 0)
        {
            showAlertInfo("请选择擅长信息");
        }
        else
        {
            // Joins the chosen titles in tap order with "." between them and none after the last
            // one. For example, tapping rows 2 and then 0 yields the title of row 2, a dot, then
            // the title of row 0.
            StringBuffer field = new StringBuffer();
            for(int i = 0; i < selectedRow.size(); i++)
            {
                int index = selectedRow.get(i);
                Map<String,Object> map = dataList.get(index);
                if(i == selectedRow.size() - 1)
                {
                    field.append(map.get("title"));
                }
                else
                {
                    field.append(map.get("title") + ".");
                }
            }

            //获取用户信息
            int userid = 0;
            String auth_key = "";
            // If no stored user info exists or a key is missing, userid and auth_key keep their
            // defaults, and the token is still built and the request still sent.
            JSONObject jsonObject = UserInfoUtils.getUserInfo(this, "UserInfo");
            if (jsonObject != null) {
                try {
                    userid = jsonObject.getInt("user_id");
                    auth_key = jsonObject.getString("auth_key");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String token = UserInfoUtils.createUserToken(userid, auth_key);

            //组装请求参数
            RequestParams params = new RequestParams();
            params.put("token", token);
            params.put("field", field.toString());

            //使用HttpClientHelper辅助类提交修改
            HttpClientHelper.post("https://api.app.example/user/update-field", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String rdata = new String(responseBody);
                    try {
                        // The server's "status" field is read as a string and parsed, and only the
                        // value 1 counts as success.
                        int isSucceed = Integer.parseInt(new JSONObject(rdata).getString("status"));
                        if(isSucceed == 1)
                        {
                            Toast toast = Toast.makeText(getApplicationContext(), "修改成功!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            // The result is set before finish so that it reaches the activity that
                            // started this one.
                            setResult(RESULT_OK);
                            finish();
                        }
                        else
                        {
                            Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                {
                    Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }

    /**
     * show alert information by alert dialog
     * @param title alert content
     */
    private void showAlertInfo(String title)
    {
        // The confirm button only dismisses the dialog and the cancel handler does nothing, so the
        // alert is purely informational.
        DialogMessage dialogMessage = new DialogMessage(this, false)
        {
            @Override
            public void determineOnClick(AlertDialog.Builder bd, AlertDialog di) {
                di.dismiss();
            }

            @Override
            public void cancelOnClick(AlertDialog.Builder bd, AlertDialog di) {

            }
        };
        dialogMessage.ErrorMessage(title);
    }
}
