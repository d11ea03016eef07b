/*
 * Shows the current price from the "price" extra and collects a new one. OK with blank input shows
 * a toast and stays on the screen. Otherwise the typed text is put on the launching intent as
 * "text" and returned with RESULT_OK. Cancel finishes with no result set. Apart from the decimal
 * keypad, nothing checks that the value is a number.
 */
package com.selrevan.project.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;

public class ModifyNeiCanPriceActivity extends Activity implements View.OnClickListener {
	private TextView oldPriceText;//原价
	private EditText newPriceText;//新价
	private TextView cancelBtn;//取消按钮
	private TextView okBtn;//确定按钮
	private String price;//原价
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_nei_can_price);
		
		price = getIntent().getStringExtra("price");
		initChildViews();//初始化小控件
		setClickEvent();//设置点击事件
	}

	/**
	 * 初始化小控件
	 */
	private void initChildViews() {
		oldPriceText = (TextView) findViewById(R.id.modify_nei_can_price_old_price);
		// The price extra is shown as given after the currency sign; it is not parsed or
		// reformatted.
		oldPriceText.setText("¥" + price);
		newPriceText = (EditText) findViewById(R.id.modify_nei_can_price_new_price);
		// A decimal keypad is the only guard on the format, so a value like "12.50" can be
		// entered.
		newPriceText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);//数字键盘
		cancelBtn = (TextView) findViewById(R.id.modify_nei_can_price_cancel);
		okBtn = (TextView) findViewById(R.id.modify_nei_can_price_ok);
	}
	
	/**
	 * 设置点击视图
	 */
	private void setClickEvent() {
		cancelBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
	}
	 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modify_nei_can_price_cancel://取消按钮
			finish();
			break;
		case R.id.modify_nei_can_price_ok: {//确定按钮
			String text = newPriceText.getText().toString();
			if (text.trim().length() == 0) {
				Toast toast = Toast.makeText(getApplicationContext(), "请输入价格!", Toast.LENGTH_SHORT);  
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();   
			} else {
				Intent intent = getIntent();
				// The raw text is returned, so " 9 " comes back with its spaces; only the blank
				// check trims.
				intent.putExtra("text", text);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
		default:
			break;
		}
	}
}
