/*
 * Shows one book chapter as server-rendered HTML in a WebView, with previous and next buttons. The
 * chapter id and title come from the launching Intent, and the LoadNetwork overlay's onLoadData
 * loads that chapter sized to the screen width. A separate request for the current chapter's
 * neighbours fills chaterList, whose entries are tagged by types. Each button searches that list,
 * loads the matching chapter, sets its title, then refetches neighbours for it. Until neighbours
 * arrive, or after that request fails, chaterList is empty and both buttons only show a toast.
 */
package com.selrevan.project.school;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.widget.DisplayUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BookChapterContentActivity extends MyAppCompatActivity {
	private WebView webView;
	private Button beforeBtn;
	private Button nextBtn;
	private String chapterid;
	private String title;
	/**
	 * Neighbour entries of the chapter on screen; starts empty and is replaced as a whole by each
	 * response.
	 */
	private List<Map<String,Object>> chaterList;
	private TextView titleView;
	public LoadNetwork loadNetwork;
	private int screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_chapter_content);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width in dp; pages are requested 10 narrower, e.g. 360 gives width=350.
		screenWidth = DisplayUtil.px2dip(this, dm.widthPixels);
		
		((ImageView) findViewById(R.id.activity_book_chapter_content_back))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						finish();
					}
				});

		chapterid = getIntent().getStringExtra("chapterid");
		title = getIntent().getStringExtra("title");

		// Must run first: titleView is used on the next line, and webView and the buttons are used
		// by onLoadData and setClickEvent.
		initView();

		titleView.setText(title);
		
		loadNetwork();

		// Runs alongside the page load; the buttons can navigate only once this fills chaterList.
		getCurrentChapterBeforePageAndNextPage(chapterid);

		setClickEvent();
	}
	
	public void loadNetwork() {
		if (loadNetwork != null) loadNetwork.removeView();
		loadNetwork = new LoadNetwork(this,
				(FrameLayout) findViewById(R.id.fl_home_content_view)) {

			@Override
			public void onSetView() {
				// Removes the overlay as soon as its view is set, leaving the WebView visible.
				removeView();
			}

			@Override
			public void onLoadData() {
				// Uses the chapterid from the Intent, not the chapter a button last moved to.
				String url = "https://api.example/book/detail-html?chapter_id=" + chapterid + "&width="+(screenWidth-10);
				webView.loadUrl(HttpClientHelper.apiUrl(url));
			}

			@Override
			public void onBackClick() {
			}
		};
	}

	private void initView() {
		webView = (WebView) this.findViewById(R.id.activity_book_chapter_content_webView);
		beforeBtn = (Button) this.findViewById(R.id.activity_book_chapter_content_before);
		nextBtn = (Button) this.findViewById(R.id.activity_book_chapter_content_next);
		titleView = (TextView) this.findViewById(R.id.activity_book_chapter_content_title);
		chaterList = new ArrayList<Map<String,Object>>();
	}

	// Loads the neighbouring chapters of the given chapter
	private void getCurrentChapterBeforePageAndNextPage(String chapterid) {
		RequestParams params = new RequestParams();
		params.put("chapter_id", chapterid);

		HttpClientHelper.get("https://api.example/book/next-chapter", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int i, Header[] headers, byte[] bytes) {
						
						String rdata = new String(bytes);
						try {
							JSONObject jo=new JSONObject(rdata);
							// status arrives as a string; only 1 replaces the list, while other
							// statuses and JSON errors keep the previous list.
							if(Integer.parseInt(jo.getString("status"))==1)
							{
								chaterList = HttpUtils.getDataForJson(jo.getString("data"));
								
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}

					@Override
					public void onFailure(int i, Header[] headers,
							byte[] bytes, Throwable throwable) {
						// An empty list makes both buttons report that there is no chapter.
						chaterList = new ArrayList<Map<String,Object>>();
					}
				});
	}

	private void setClickEvent() {

		// "types" 2 marks the previous chapter
		beforeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Uses the first entry tagged 2, if any.
				if(chaterList.size()>=1)
				{
					boolean ishave=false;
					for (int i = 0; i < chaterList.size(); i++) {
						Map<String, Object> map=chaterList.get(i);
						if(map.get("types").toString().equals("2"))
						{
							titleView.setText(map.get("title").toString());
							 // The timestamp makes each request URL distinct, so revisiting a
							 // chapter doesn't reuse a cached response.
							 long time = System.currentTimeMillis();
						        String url = "https://api.example/book/detail-html?chapter_id=" + map.get("chapter_id").toString() +"&width="+(screenWidth-10)+ "&t=" + time;
						        webView.loadUrl(HttpClientHelper.apiUrl(url));
							// Refetches neighbours so the next tap moves from the chapter now
							// shown; until that response arrives, chaterList still holds the old
							// neighbours.
							getCurrentChapterBeforePageAndNextPage(map.get("chapter_id").toString());
							ishave=true;
							break;
						}
					}
					if(!ishave)
					{
						Toast.makeText(view.getContext(), "没有上一节了", Toast.LENGTH_SHORT)
								.show();	
					}
				}else{
					Toast.makeText(view.getContext(), "没有上一节了", Toast.LENGTH_SHORT)
					.show();
				}
			}
		});


		// "types" 1 marks the next chapter
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same steps as the previous-chapter handler, but it matches entries tagged 1.
				if(chaterList.size()>=1)
				{
					boolean ishave=false;
					for (int i = 0; i < chaterList.size(); i++) {
						Map<String, Object> map=chaterList.get(i);
						if(map.get("types").toString().equals("1"))
						{
							titleView.setText(map.get("title").toString());
							 long time = System.currentTimeMillis();
						        String url = "https://api.example/book/detail-html?chapter_id=" + map.get("chapter_id").toString() +"&width="+(screenWidth-10)+ "&t=" + time;
						        webView.loadUrl(HttpClientHelper.apiUrl(url));
							getCurrentChapterBeforePageAndNextPage(map.get("chapter_id").toString());
							ishave=true;
							break;
						}
					}
					if(!ishave)
					{
						Toast.makeText(view.getContext(), "没有下一节了", Toast.LENGTH_SHORT)
								.show();	
					}
				}else{
					Toast.makeText(view.getContext(), "没有下一节了", Toast.LENGTH_SHORT)
					.show();
				}
			}
		});

	}
}
