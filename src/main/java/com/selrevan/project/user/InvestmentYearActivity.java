/*
 * Lets the user enter an investment duration in years and saves it to the server. Saving rejects
 * an empty entry, then any entry that is not only digits, each with a dialog. A valid entry is
 * posted with a token built from stored user info. On status 1 the screen shows a success toast,
 * sets RESULT_OK and finishes. Any other status or a network failure shows a failure toast and
 * keeps the screen open, as does a reply whose JSON can't be read.
 */
package com.selrevan.project.user;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InvestmentYearActivity extends MyAppCompatActivity {
	private EditText yearText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_investment_year);
		
		yearText = (EditText) findViewById(R.id.activity_investment_year_content);
		// The phone keypad can also type symbols such as +, * and #, which is why the value is
		// checked with isNumeric before sending.
		yearText.setInputType(InputType.TYPE_CLASS_PHONE);//数字键盘
		setClickEvent();//设置点击事件
	}
	
	/**
	 * 设置点击事件
	 */
	private void setClickEvent() {
		//返回
		findViewById(R.id.activity_investment_year_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//保存
		findViewById(R.id.activity_investment_year_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveInvestmentInfo();
			}
		});
	}

	/**
	 * 保存投资年限
	 */
	private void saveInvestmentInfo() {
		// Both checks use the trimmed text, and the trimmed text is what is sent, so "  5 " is
		// saved as "5".
		if (yearText.getText().toString().trim().length() == 0) {
			showAlertInfo("请输入您的投资年限");
		} else {
			if(isNumeric(yearText.getText().toString().trim())){
					//读取用户信息----------------------------------------------------------------------------------------------
					int userid = 0;
					String auth_key = "";
					// Without stored user info, userid stays 0 and the key stays empty; the
					// request still goes out with a token built from them.
					JSONObject userInfo = UserInfoUtils.getUserInfo(this, "UserInfo");
					if(userInfo!=null)
						try {
							userid = userInfo.getInt("user_id");
							auth_key = userInfo.getString("auth_key");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					//创建token
					String token = UserInfoUtils.createUserToken(userid, auth_key);
							
					//修改数据------------------------------------------------------------------------------------------------
					RequestParams params = new RequestParams();  
					params.put("token", token); 
					params.put("year", yearText.getText().toString().trim());
					HttpClientHelper.post("https://api.example/user/update-investment-year", params,
							new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers,
										byte[] bytes) {
									String rdata = new String(bytes);
									try {
										JSONObject jo = new JSONObject(rdata);
										int states = Integer.parseInt(jo.getString("status"));
										if (states == 1) {
											Toast toast = Toast.makeText(getApplicationContext(), "修改成功!", Toast.LENGTH_SHORT);  
							                toast.setGravity(Gravity.CENTER, 0, 0);
							                toast.show();  
							                
							                // RESULT_OK is set only on this path; backing out
							                // leaves the caller without an OK result.
							                setResult(RESULT_OK);
							                finish();
										}else {
											Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);  
							                toast.setGravity(Gravity.CENTER, 0, 0);
							                toast.show();  
										}
									} catch (JSONException e) {
										e.printStackTrace();
										Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
									}
								}
								// A network failure shows the failure toast and leaves the screen
								// open.
								@Override
								public void onFailure(int statusCode, Header[] headers,
										byte[] bytes, Throwable throwable) {
									Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							});
			} else {
				showAlertInfo("投资年限必须是纯数字");
			}
		}
	}
	
	/** 
	 * 判断是否为纯数字 
	 * @param str 传入的字符串 
	 * @return 是纯数字返回true,否则返回false 
	 */  
	public  boolean isNumeric(String str){ 
	   // Only ASCII digits match. The empty string also matches, but saveInvestmentInfo never
	   // passes one because it rejects empty input first. Example: "12" passes, while "1.5" and
	   // "-3" fail.
	   Pattern pattern = Pattern.compile("[0-9]*"); 
	   Matcher isNum = pattern.matcher(str);
	   if( !isNum.matches() ){
	       return false; 
	   } 
	   return true; 
	}
	
	/**
	 * 提示内容
	 */
	private void showAlertInfo(String title) {
		// The OK action dismisses the dialog; the cancel action does nothing.
		DialogMessage dialog = new DialogMessage(this, false) {
			@Override
			public void determineOnClick(AlertDialog.Builder builder,
					AlertDialog alertDialog) {
				alertDialog.dismiss();
			}
			@Override
			public void cancelOnClick(AlertDialog.Builder builder, AlertDialog alertDialog) {
			}
		};
		dialog.ErrorMessage(title);
	}
}
