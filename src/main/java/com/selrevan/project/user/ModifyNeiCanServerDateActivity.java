/*
 * Lets the user move a service end date later. The end_at extra holds epoch seconds, shown as
 * yyyy-MM-dd for both the old date and the starting new date; the date picker overwrites the new
 * date. OK compares the two dates by day and accepts only a later day, returning the new day's
 * start as epoch seconds under end_at with RESULT_OK. Cancel finishes without a result.
 */
package com.selrevan.project.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.pickerview.TimePopupWindow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ModifyNeiCanServerDateActivity extends Activity implements View.OnClickListener {
	private TextView oldTimeText;//原时间
	private TextView newTimeText;//新时间
	private TextView cancelBtn;//取消按钮
	private TextView okBtn;//确定按钮
	private RelativeLayout selectTimeBtn;//选择时间按钮
	private LinearLayout layout; // 根布局
	private TimePopupWindow pwSelectTime;
	private String endTime;//原服务时间
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_nei_can_server_date);
		
		// end_at must be a numeric seconds string, because getDateWithFormat parses it with
		// Long.parseLong.
		endTime = getIntent().getStringExtra("end_at");
		initChildViews();//初始化小控件
		setClickEvent();//设置点击事件
	}

	/**
	 * 初始化小控件
	 */
	private void initChildViews() {
		oldTimeText = (TextView) findViewById(R.id.modify_nei_can_server_date_old_time);
		oldTimeText.setText(getDateWithFormat(endTime, "yyyy-MM-dd"));
		newTimeText = (TextView) findViewById(R.id.modify_nei_can_server_date_new_time);
		newTimeText.setText(getDateWithFormat(endTime, "yyyy-MM-dd"));
		cancelBtn = (TextView) findViewById(R.id.modify_nei_can_server_date_cancel);
		okBtn = (TextView) findViewById(R.id.modify_nei_can_server_date_ok);
		selectTimeBtn = (RelativeLayout) findViewById(R.id.modify_nei_can_server_date_select);
		layout = (LinearLayout) findViewById(R.id.modify_nei_can_server_date_root_layout);
		//选择时间相关代码
		pwSelectTime = new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH_DAY);
		pwSelectTime.setCyclic(true);
		//时间选择后回调
		pwSelectTime.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date) {
				newTimeText.setText(getTime(date));
			}
		});
	}
	/**
	 * 设置点击视图
	 */
	private void setClickEvent() {
		cancelBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		selectTimeBtn.setOnClickListener(this);
	}
	 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modify_nei_can_server_date_select://选择日期
			// The picker opens on today's date, not on the current end date.
			pwSelectTime.showAtLocation(selectTimeBtn, Gravity.BOTTOM, 0, 0,new Date());
			break;
		case R.id.modify_nei_can_server_date_cancel://取消按钮
			finish();
			break;
		case R.id.modify_nei_can_server_date_ok: {//确定按钮
			// Both sides are reduced to yyyy-MM-dd and parsed back, so only the day counts.
			// Picking the same day as the original gives equal values and is rejected; the next
			// day is accepted. Text that can't be parsed gives 0, which is never greater, so it is
			// rejected too.
			String tmpTime = newTimeText.getText().toString();
			//更改后的时间不大于原时间，toast提示
			if (getTimeStempFromStr(tmpTime.trim(), "yyyy-MM-dd") <= getTimeStempFromStr(getDateWithFormat(endTime, "yyyy-MM-dd"), "yyyy-MM-dd")) {
				Toast toast = Toast.makeText(getApplicationContext(), "更改的日期需要比原日期大!", Toast.LENGTH_SHORT);  
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				Intent intent = getIntent();
                // This is midnight of the chosen day in the device time zone, in milliseconds,
                // divided by 1000 to give the same seconds form that end_at arrived in.
                intent.putExtra("end_at", Long.toString(getTimeStempFromStr(tmpTime, "yyyy-MM-dd")/1000));  
                this.setResult(RESULT_OK, intent);  
				finish();
			}
			break;
		}
		default:
			break;
		}
	}
	
	//转成日期格式
	private String getDateWithFormat(String dateStr, String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		// dateStr is epoch seconds, so it is scaled to milliseconds; formatting uses the device's
		// default time zone.
		return formatter.format(Long.parseLong(dateStr) * 1000l);
	}
	
	//转成字符串
	public static String getTime(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(date);
	}
	
	//转成时间戳
	public static long getTimeStempFromStr(String date, String format) {
		// Returns 0 when the text does not match the format, so a date that can't be parsed
		// compares as the earliest possible value.
		long longDate = 0;
		try {
			SimpleDateFormat sd = new SimpleDateFormat(format);
			longDate = sd.parse(date).getTime();
		} catch (ParseException e) {
		}
		return longDate;
	}
	
}
