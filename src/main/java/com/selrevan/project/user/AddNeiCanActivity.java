/*
 * Lets the user append text and up to four images to an existing reference named by the
 * "referenceid" intent extra. Picked image paths come back in onActivityResult and fill four
 * preview slots. On send, text alone is posted directly. With images, each file is compressed and
 * uploaded; each successful upload adds an HTML img tag to uploadImgResult, and once every image
 * has succeeded, the text with the tags appended is posted. A successful post returns RESULT_OK to
 * the caller and closes the screen.
 */
package com.selrevan.project.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.ImageCompress;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.wq.photo.widget.PickConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNeiCanActivity extends MyAppCompatActivity {
	
	private String referencetitle;  //内参标题
	private String referenceid;     //内参ID
	private TextView titleText;
	private EditText contentText;
	
	
	/**
	 * Null until the picker returns. The index of each path picks its preview slot.
	 */
	private ArrayList<String> paths;
	/**
	 * Kept in a field so the upload callbacks can prepend this text to the image tags.
	 */
	private String content = "";
	
	private ImageView imgBtn;
	
	private ImageView img1;
	private ImageView img2;
	private ImageView img3;
	private ImageView img4;
	
	/**
	 * Holds the img tags in the order uploads finish, which may differ from the order of paths.
	 */
	private ArrayList<String> uploadImgResult;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_nei_can);
		
		referencetitle = getIntent().getStringExtra("title");
		referenceid = getIntent().getStringExtra("referenceid");
		
		initChildViews();
		setClickEvent();
	}

	private void initChildViews()
	{
		titleText = (TextView)findViewById(R.id.activity_add_nei_can_title);
		// The title comes from the "title" extra read in onCreate.
		titleText.setText(referencetitle);
		
		imgBtn = (ImageView)findViewById(R.id.activity_add_nei_can_imgBtn);
		
		img1 = (ImageView)findViewById(R.id.activity_add_nei_can_img1);
		img2 = (ImageView)findViewById(R.id.activity_add_nei_can_img2);
		img3 = (ImageView)findViewById(R.id.activity_add_nei_can_img3);
		img4 = (ImageView)findViewById(R.id.activity_add_nei_can_img4);
		contentText = (EditText)findViewById(R.id.activity_add_nei_can_content);
		
		uploadImgResult = new ArrayList<String>();

	}
	
	
	/** 
	 * 点击返回前打页面 
	 */  
	private void setClickEvent()
	{	


		final ImageView backview=(ImageView)findViewById(R.id.activity_add_nei_can_back);
		
		backview.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});
		
		findViewById(R.id.activity_add_nei_can_rootview).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hideSoftInputKeyboard();
			}
			
		});

		findViewById(R.id.activity_add_nei_can_send).setOnClickListener(sendArticleListener);

		imgBtn.setOnClickListener(selectImageListener);
	}

	/***
	 * 点击输入框外的区域，隐藏输入键盘
	 */
	private void hideSoftInputKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(contentText.getWindowToken(), 0);
	}

	private View.OnClickListener selectImageListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Configures multi-pick of at most four images, matching the four preview slots, with
			// no camera and no crop. The selection is read in onActivityResult.
			new PickConfig.Builder(AddNeiCanActivity.this)
					.isneedcrop(false)
					.actionBarcolor(Color.parseColor("#f76408"))
					.statusBarcolor(Color.parseColor("#f76408"))
					.isneedcamera(false)
					.isSqureCrop(false)
					.maxPickSize(4)
					.spanCount(4)
					.pickMode(PickConfig.MODE_MULTIP_PICK)
					.build();
		}
	};

	private View.OnClickListener sendArticleListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {

			content = contentText.getText().toString();


			// Blocks sending only when there is no text and no picker result at all.
			if (content.length() < 1 && paths == null) {
				showAlertInfo("请输入内参内容或选择图片");
			} else if (paths != null && paths.size() > 0) {

				// Cleared so results from an earlier send attempt do not count toward this one.
				uploadImgResult.clear();
				for (int i = 0; i < paths.size(); i++) {
					// Uploads run concurrently; the callback that brings the result count up to
					// paths.size() does the final post.
					uploadImg(paths.get(i));
				}
			} else {
				sendNewNeiCan(content);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// request code used by the image picker
		if (requestCode == 10607) {
			if (resultCode == RESULT_OK) {

				// Replaces any earlier selection entirely.
				paths = data.getStringArrayListExtra("data");


				if (paths != null && paths.size() > 0) {
					// Previews are cleared first so a smaller selection leaves no old images in
					// later slots.
					clearImageView();
					for (int i = 0; i < paths.size(); i++) {
						// Indexes 0 to 3 map to the four slots; any further path gets no preview
						// but is still uploaded on send.
						switch (i) {
							case 0:
								img1.setImageBitmap(ImageCompress.getimage(paths.get(i)));
								break;
							case 1:
								img2.setImageBitmap(ImageCompress.getimage(paths.get(i)));
								break;
							case 2:
								img3.setImageBitmap(ImageCompress.getimage(paths.get(i)));
								break;
							case 3:
								img4.setImageBitmap(ImageCompress.getimage(paths.get(i)));
								break;
							default:
								break;
						}
					}
				}

			}
		}
	}

	private void clearImageView()
	{
		img1.setImageBitmap(null);
		img2.setImageBitmap(null);
		img3.setImageBitmap(null);
		img4.setImageBitmap(null);

	}



	private void uploadImg(String imgName)
	{
		RequestParams uploadParams = new RequestParams();

		// The compressed file is deleted in both the success and failure callbacks.
		final File file = ImageCompress.setCompressImage(imgName);

		JSONObject userInfo = UserInfoUtils.getUserInfo(AddNeiCanActivity.this,"UserInfo");

		// Without stored user info the upload is still sent, but with neither file nor token.
		if (userInfo != null) {
			try {

				uploadParams.put("filedata", file);


				uploadParams.put("token", UserInfoUtils.createUserToken(userInfo.getInt("user_id"), userInfo.getString("auth_key")));

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		HttpClientHelper.post("https://api.stockapp.example/upload/img", uploadParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

				file.delete();

				String rdata = new String(bytes);

				try {
					JSONObject jo = new JSONObject(rdata);

					if (jo.getInt("status") == 1) {

						// The tag points at the file name the server returned in "data".
						String html = "<img  src=\"http://img.stockapp-img.example/" + jo.getString("data") + "\" />";
						uploadImgResult.add(html);

						// The combined post fires only when every upload has succeeded. For
						// example, with 3 paths it fires on the third success, and if one upload
						// fails the count stays at 2 and nothing is posted.
						if (uploadImgResult.size() == paths.size()) {
							String contentM = content;
							for (int j = 0; j < uploadImgResult.size(); j++) {
								contentM += uploadImgResult.get(j);
							}
							sendNewNeiCan(contentM);
						}


					} else {
						showAlertInfo("上传错误!");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				file.delete();
				Log.d("股市通", bytes != null ? new String(bytes) : String.valueOf(throwable));
				showAlertInfo("上传错误!");
			}
		});
	}


	private void sendNewNeiCan(String text)
	{
		// These defaults are used for the token when no stored user is found or parsing fails.
		int userid = 0;
		String auth_key = "";

		JSONObject userInfo = UserInfoUtils.getUserInfo(AddNeiCanActivity.this, "UserInfo");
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
		params.put("content", text);
		params.put("reference_id", referenceid);

		HttpClientHelper.post("https://api.stockapp.example/reference/append", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				String rdata = new String(bytes);
				try {
					JSONObject jo = new JSONObject(rdata);

					int states = Integer.parseInt(jo.getString("status"));
					// Here status 1 means the append succeeded.
					if (states == 1) {

						// RESULT_OK tells the calling screen the append went through before this
						// one closes.
						setResult(Activity.RESULT_OK);
						finish();

					} else {
						showAlertInfo("追加内参失败!");
					}

				} catch (JSONException e) {
					e.printStackTrace();
					showAlertInfo("追加内参失败!");
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				Log.d("股市通", bytes != null ? new String(bytes) : String.valueOf(throwable));
				showAlertInfo("追加内参失败!");

			}
		});
	}


	/***
	 * 弹出警告框
	 * @param title 要显示的内容
	 */
	private void showAlertInfo(String title) {
		// The confirm button dismisses the dialog; the cancel handler does nothing.
		DialogMessage dialog = new DialogMessage(AddNeiCanActivity.this, false) {
			@Override
			public void determineOnClick(AlertDialog.Builder bd, AlertDialog di) {
				di.dismiss();
			}

			@Override
			public void cancelOnClick(AlertDialog.Builder bd, AlertDialog di) {

			}
		};
		dialog.ErrorMessage(title);
	}
	
	
	

}
