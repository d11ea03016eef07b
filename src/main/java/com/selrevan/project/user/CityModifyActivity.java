/*
 * Lets the user pick a province and city from a bundled area list and saves the choice to the
 * server. onCreate fills two parallel lists from a raw JSON resource: province names go in
 * countries, and each province's city names go at the same index in cities. Only then does it
 * attach the expandable list adapter that reads those lists. Each province group expands to one
 * child row holding a grid of its cities, and tapping a cell records the province and city and
 * shows them in contentText. The save button posts both with a user token and finishes with
 * RESULT_OK when the server replies with status 1.
 */
package com.selrevan.project.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.extension.NoScroolGridView;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.StringUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityModifyActivity  extends MyAppCompatActivity
{
    /**
     * Province and city from the last grid tap. They are set only in onItemClick, read by
     * saveCityInfo, and stay null until a city is tapped.
     */
    private String province;
    private String city;
    private ExpandableListView expandableListView;
    /**
     * Parallel lists: countries.get(i) is the province whose city names are cities.get(i). Group
     * positions in the list view index both lists.
     */
    private List<String> countries;
    private List<List<String>> cities;
    private MyExpandableListViewAdapter adapter;
    /**
     * Shows the chosen pair as province-city; saveCityInfo treats empty text here as no selection.
     */
    private TextView contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_modify);

        this.contentText = (TextView)findViewById(R.id.activity_city_modify_content);

        this.countries = new ArrayList<String>();
        this.cities = new ArrayList<List<String>>();

        // Must run before the adapter is attached at the end of onCreate, because the adapter
        // reads countries and cities directly to report its group and child counts.
        loadCityInfoData();
        setClickEvent();

        this.expandableListView = (ExpandableListView) this.findViewById(R.id.activity_city_modify_expandablelistview);
        this.expandableListView.setGroupIndicator(null);
        // Returning true consumes the click, so a province with no cities never expands. Returning
        // false lets the list expand or collapse the group as usual.
        this.expandableListView.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            @SuppressLint("NewApi")
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                if (cities.get(groupPosition).isEmpty()) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        this.adapter = new MyExpandableListViewAdapter(this);
        this.expandableListView.setAdapter(adapter);
    }

    private void loadCityInfoData() {
        // Expected shape is an array of objects, each with a State name and a Cities array of
        // objects with a city name. For example
        // [{"State":"A","Cities":[{"city":"B"},{"city":"C"}]}] yields countries [A] and cities
        // [[B, C]].
        InputStream inputStream = getResources().openRawResource(R.raw.areainfo);
        String areaInfo = StringUtils.getStringFromInputStream(inputStream);

        try {
            JSONArray myJsonArray = new JSONArray(areaInfo);
            for (int i = 0; i < myJsonArray.length(); i++) {
                JSONObject provinceObject = myJsonArray.getJSONObject(i);
                String provinceName = provinceObject.getString("State");
                countries.add(provinceName);

                JSONArray cityArray = provinceObject.getJSONArray("Cities");
                List<String> tempCitiesForAdd = new ArrayList<String>();
                for (int j = 0; j < cityArray.length(); j++) {
                    String cityName = cityArray.getJSONObject(j).getString("city");
                    tempCitiesForAdd.add(cityName);
                }
                // Added once per province, after all of its cities are read, so the index lines up
                // with the name added to countries.
                cities.add(tempCitiesForAdd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setClickEvent() {
        findViewById(R.id.activity_city_modify_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.activity_city_modify_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCityInfo();
            }
        });
    }

    private void saveCityInfo() {
        String content = this.contentText.getText().toString().trim();
        // The label is filled only by onItemClick, so empty text means no city was tapped, and
        // nothing is sent.
        if (content.length() == 0) {
            showAlertInfo("请选择您所在城市");
        } else {
            // These defaults are used when no user info is stored or its fields fail to parse. The
            // token is still built from them and the request is still sent.
            int userid = 0;
            String auth_key = "";

            JSONObject userInfo = UserInfoUtils.getUserInfo(this, "UserInfo");
            if (userInfo != null) {
                try {
                    userid = userInfo.getInt("user_id");
                    auth_key = userInfo.getString("auth_key");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String token = UserInfoUtils.createUserToken(userid, auth_key);

            RequestParams params = new RequestParams();
            params.put("token", token);
            // province and city come from the fields set by the last grid tap, not from parsing
            // contentText.
            params.put("province", this.province);
            params.put("city",this.city);

            final String uri = "https://mapi.app.example/user/update-address";

            // The handler runs after the request completes; only a reply whose status field parses
            // to 1 counts as saved.
            HttpClientHelper.post(uri, params, new AsyncHttpResponseHandler() {

                @SuppressLint("ShowToast")
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    String rdata = new String(bytes);
                    try {
                        JSONObject jsonObj = new JSONObject(rdata);
                        // status arrives as a string field and is parsed to an int. Any value
                        // other than 1 shows the failure toast and keeps the screen open so the
                        // user can retry.
                        int status = Integer.parseInt(jsonObj.getString("status"));
                        if (status == 1) {
                            Toast toast = Toast.makeText(getApplicationContext(),"修改成功!",Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            // RESULT_OK reports the changed address to the calling screen before
                            // this one closes.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(),"修改失败!",Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast toast = Toast.makeText(getApplicationContext(),"修改失败!",Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            });
        }
    }

    /**
     * Shows message in a DialogMessage whose confirm button just dismisses it, leaving the screen
     * as it was.
     */
    private void showAlertInfo(String message) {
        DialogMessage dialog = new DialogMessage(this, false) {
            @Override
            public void determineOnClick(android.app.AlertDialog.Builder bd, AlertDialog di) {
                di.dismiss();
            }

            @Override
            public void cancelOnClick(android.app.AlertDialog.Builder bd, AlertDialog di) {


            }
        };
        dialog.ErrorMessage(message);
    }

    /**
     * Supplies province groups from countries, each with a single child row holding a
     * NoScroolGridView of that province's cities. It is also the click listener for every grid it
     * creates, so it can map a tapped cell back to its province.
     */
    class MyExpandableListViewAdapter extends BaseExpandableListAdapter implements AdapterView.OnItemClickListener {
        private Context context;

        public MyExpandableListViewAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getGroupCount() {
            return countries.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns zero when nothing was loaded. Otherwise it returns one child (the whole
            // grid) for a province with cities and zero for one without, which matches
            // onGroupClick refusing to expand that group.
            if (cities.size() == 0) {
                return 0;
            } else if (cities.get(groupPosition).size() == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            return countries.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // With one child per group, childPosition is always 0, so this returns the province's
            // first city; each grid cell gets its text from GridAdapter instead.
            return cities.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Positions double as IDs. The lists are filled once in onCreate and never reordered,
            // so these IDs stay stable as hasStableIds claims.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder groupHolder = null;
            // View-holder pattern: a freshly inflated row caches its title and icon views in its
            // tag, so a recycled row skips the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.expendlist_group, null);
                groupHolder = new GroupHolder();
                groupHolder.txt = (TextView) convertView.findViewById(R.id.expendlist_group_title);
                groupHolder.img = (ImageView) convertView.findViewById(R.id.expendlist_group_icon);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }

            // The up icon marks a collapsed group and the down icon an expanded one.
            if (!isExpanded) {
                groupHolder.img.setImageResource(R.mipmap.mine_up_icon);
            } else {
                groupHolder.img.setImageResource(R.mipmap.mine_down_icon);
            }

            groupHolder.txt.setText(countries.get(groupPosition));

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            NoScroolGridView noScroolGridView;
            if (convertView == null) {
                // The tag holds the grid itself so that a recycled child row can reuse it
                // directly.
                convertView = LayoutInflater.from(context).inflate(R.layout.expendlist_item, null);
                noScroolGridView = (NoScroolGridView) convertView.findViewById(R.id.expendlist_item_gridview);
                convertView.setTag(noScroolGridView);
            } else {
                noScroolGridView = (NoScroolGridView) convertView.getTag();
            }

            // A new GridAdapter is bound on every call because a recycled row may last have shown
            // another province. Its groupPosition is what onItemClick later reads back.
            noScroolGridView.setAdapter(new GridAdapter(groupPosition));
            noScroolGridView.setOnItemClickListener(this);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The search for the tapped city name starts at the province that owns the tapped grid,
            // so a name that also appears in an earlier province resolves to the grid's own
            // province. If there is no match, groupPosition stays the grid's province.
            TextView tmpText = (TextView) view.findViewById(R.id.expendlist_grid_item_title);

            // parent is the tapped grid, and its GridAdapter records which province it lists.
            int gridGroupPosition = ((GridAdapter) parent.getAdapter()).groupPosition;
            int groupPosition = gridGroupPosition;

            for (int k = gridGroupPosition; k < cities.size(); k++) {
                List<String> tempCities = cities.get(k);
                boolean isFind = false;
                for (int j = 0; j < tempCities.size(); j++) {
                    String tmpStr = tempCities.get(j);
                    if (tmpStr.equals(tmpText.getText().toString())) {
                        isFind = true;
                        groupPosition = k;
                        break;
                    }
                }
                if (isFind) {
                    break;
                }
            }

            // These are the values saveCityInfo sends. contentText is set at the same time, so the
            // save check sees a selection.
            CityModifyActivity.this.province = countries.get(groupPosition);
            CityModifyActivity.this.city = tmpText.getText().toString();

            // For province A and city B the label reads A-B.
            CityModifyActivity.this.contentText.setText(CityModifyActivity.this.province + "-" + CityModifyActivity.this.city);
        }

        /**
         * Feeds one province's city names to its grid; groupPosition fixes which inner list of
         * cities every method here reads.
         */
        private class GridAdapter extends BaseAdapter {
            private int groupPosition;

            public GridAdapter(int groupPosition) {
                this.groupPosition = groupPosition;
            }

            @Override
            public int getCount() {
                return cities.get(groupPosition).size();
            }

            @Override
            public Object getItem(int position) {
                return cities.get(groupPosition).get(position);
            }

            @Override
            public long getItemId(int position) {
                // Every item reports ID 0. onItemClick ignores the ID and works from the tapped
                // view's text and the grid's adapter.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ItemHolder itemHolder = null;

                // Same view-holder caching as the group rows, here just the title view whose text
                // onItemClick later reads.
                if (convertView == null) {
                    itemHolder = new ItemHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.expendlist_grid_item, null);
                    itemHolder.txt = (TextView) convertView.findViewById(R.id.expendlist_grid_item_title);
                    convertView.setTag(itemHolder);
                } else {
                    itemHolder = (ItemHolder) convertView.getTag();
                }

                itemHolder.txt.setText(cities.get(groupPosition).get(position).toString());

                return convertView;
            }
        }


        class GroupHolder {
            public TextView txt;
            public ImageView img;
        }

        class ItemHolder {
            public TextView txt;
        }

    }
}
