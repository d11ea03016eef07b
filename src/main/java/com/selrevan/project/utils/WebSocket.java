/*
 * Keeps a message feed open for one user and teacher pair and passes each message to the
 * subclass's loadMessageData. It first connects a WebSocket whose URL carries the ids and the
 * highest sequence number seen. If connecting throws or the socket closes, it switches to HTTP
 * polling on a Handler every delayMillis. After a successful poll it retries the WebSocket: on
 * each of the first 13 successes, then only when the success count is a multiple of 120.
 * communicationType records the current mode, and close() stops both paths.
 */
package com.selrevan.project.utils;

import android.os.Handler;
import android.util.Log;

import com.selrevan.project.autobahn.WebSocketConnection;
import com.selrevan.project.autobahn.WebSocketException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * webSocket、轮询
 */

public abstract class WebSocket {

	/**
	 * 1是webSocket 2是轮询
	 */
	public int communicationType = 1;
	
	private WebSocketConnection mConnection;
	
	private int userid;
	private int teacherId;
	
	public Handler handler = null;
	public Runnable runnable;
	
	private long delayMillis = 5000;
	//绑定次数 
	private int bindingCount = 0;
	
	/**
	 * The URL and the poll both resume from the larger of these two numbers, which are kept
	 * current through the setters.
	 */
	private int msgViewpointMaxSn = 0;
	private int msgInteractionMaxSn = 0;
	
	//close()之后不再轮询
	private boolean isClosed = false;
	
	public WebSocket(int _userid, int _teacherId, int _msgMaxSn) {
		
		userid = _userid;
		teacherId = _teacherId;
		msgViewpointMaxSn = _msgMaxSn;
		
		
		Log.d("", _teacherId + "  " + _userid + "----WebSocket:" + _msgMaxSn);
		
		loadWebSocket();
	}

	/**
	 * websocket地址
	 * @return
	 */
	private String getSocketUrl() {
		
		int iSn = 0;
		
		// Takes the larger sequence number. For example, viewpoint 40 and interaction 37 give 40.
		if (msgViewpointMaxSn > msgInteractionMaxSn) {
			iSn = msgViewpointMaxSn;
		}else {
			iSn = msgInteractionMaxSn;
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("");
		buffer.append(userid);
		buffer.append("");
		buffer.append(teacherId);
		buffer.append("");
		buffer.append(iSn);
		
		return buffer.toString();
	}
	
	/**
	 * 加载链接
	 */
	private void loadWebSocket() {
		try {
			mConnection = new WebSocketConnection();
			// A WebSocketException thrown here starts polling. A URISyntaxException is only
			// printed, and neither mode starts.
			mConnection.connect(new URI(getSocketUrl()), connectionObserver);
		} catch (WebSocketException e) {
			//链接websocket出现异常时调用
			communicationType = 2;
			pollingWebData();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	private com.selrevan.project.autobahn.WebSocket.WebSocketConnectionObserver connectionObserver = new com.selrevan.project.autobahn.WebSocket.WebSocketConnectionObserver() {
		
		//连接打开
		@Override
		public void onOpen() {
			Log.d("", "onOpen");
			communicationType = 1;
		}
		
		//连接关闭
		@Override
		public void onClose(WebSocketCloseNotification code, String reason) {
			Log.d("", "onClose");
			//关闭时调用
			communicationType = 2;
			// After close(), isClosed makes pollingWebData return at once, so the disconnect does
			// not restart polling.
			pollingWebData();
		}
		
		//收到字符串类型时调用
		@Override
		public void onTextMessage(String payload) {
			Log.d("", "onTextMessage:" + payload);
			parsingMessage(payload, true);
		}
		
		@Override
		public void onRawTextMessage(byte[] payload) {}
		
		//收到二进制消息类型时调用
		@Override
		public void onBinaryMessage(byte[] payload) {}
	};
	
	private void pollingWebData() {
		
		if (isClosed) {
			return;
		}
		// The Handler is created once, on the calling thread's Looper. The same Runnable is reused
		// so that removeCallbacks can cancel a pending poll.
		if (handler == null) {
			handler = new Handler();
			runnable = new Runnable() {
	         	@Override
	          	public void run() {
	          		loadPollingData();
	        	}
   	   		};
		}
      	
      	handler.postDelayed(runnable, delayMillis);
	}
	
	private void loadPollingData() {
		communicationType = 2;

		int iSn = 0;
		
		if (msgViewpointMaxSn > msgInteractionMaxSn) {
			iSn = msgViewpointMaxSn;
		}else {
			iSn = msgInteractionMaxSn;
		}
		
		RequestParams params = new RequestParams();
		// Asks for messages after the highest sequence number already seen.
		params.put("", (iSn + 1));
		params.put("", userid);
		params.put("", teacherId);
		HttpClientHelper.get("", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						if (isClosed) {
							return;
						}
						String rdata = new String(responseBody);
						parsingMessage(rdata, false);
						// bindingCount counts successful polls. Counts 0 to 12 each retry the
						// WebSocket instead of polling again. Later, only counts of 120, 240 and
						// so on retry it, while a count such as 13 schedules another poll in
						// delayMillis.
						if (bindingCount <= 12) {
							bindingCount++;
							handler.removeCallbacks(runnable);
							loadWebSocket();
						}else {
							if (bindingCount % 120 == 0) {
								bindingCount++;
								handler.removeCallbacks(runnable);
								loadWebSocket();
							}else {
								bindingCount++;
								handler.postDelayed(runnable, delayMillis);
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						// A failed request waits delayMillis and polls again. pollingWebData's
						// isClosed check ends this loop after close().
						pollingWebData();
					}
				});
	}
	
	/**
	 * isWs为true时是webSocket消息, false时是轮询数据
	 * @param data
	 * @param isWs
	 */
	private void parsingMessage(String data, boolean isWs) {
		// Polled responses wrap a "data" array, and each element is delivered separately. A
		// WebSocket message is delivered as the whole object. A "data" value whose text is "null"
		// is treated as absent.
		Map<String, Object> info = HttpUtils.getMapDataForJson(data);
		if (info != null) {
			if (!isWs) {
				if (info.get("data") != null && !info.get("data").toString().equals("null")) {
					List<Map<String, Object>> dataArr = HttpUtils.getDataForJson(info.get("data").toString());
					if (dataArr != null) {
						for (int i = 0; i < dataArr.size(); i++) {
							loadMessageData(dataArr.get(i));
						}
					}
				}
			}else {
				loadMessageData(info);
			}
		}
		
	}

	public abstract void loadMessageData(Map<String, Object> info);
	
	public void setUserid(int _userId) {
		userid = _userId;
	}
	
	public void setViewpointMaxSn(int _maxSn) {
		msgViewpointMaxSn = _maxSn;
	}
	
	public void setInteractionMaxSn(int _maxSn) {
		msgInteractionMaxSn = _maxSn;
	}
	
	public void close() {
		// The flag is set first so that the onClose callback and any poll response still in flight
		// do not start polling again.
		isClosed = true;
		if (mConnection != null && mConnection.isConnected()) {
			mConnection.disconnect();
		}
		if (handler != null && runnable != null) {
			handler.removeCallbacks(runnable);
		}
	}

}
