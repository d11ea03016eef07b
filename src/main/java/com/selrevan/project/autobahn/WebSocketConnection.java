/*
 * Implements WebSocket with the Java-WebSocket client. Each connect builds a fresh client whose
 * callbacks are re-posted to the main thread through one shared Handler. A flag set in onOpen lets
 * onClose tell a failed connection from a dropped one.
 */
package com.selrevan.project.autobahn;

import android.os.Handler;
import android.os.Looper;

import com.selrevan.project.utils.HttpClientHelper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

/**
 * 用Java-WebSocket客户端实现的连接。每次connect新建一个客户端，后台连接；
 * 连不上时onClose(CANNOT_CONNECT)，连上后断开时onClose(NORMAL或CONNECTION_LOST)。
 * 地址经HttpClientHelper.apiUrl改写（设了api.base时指向本地替身，http/https对应ws/wss）。
 */
public class WebSocketConnection implements WebSocket {
	/**
	 * Bound to the main looper so every observer callback runs on the UI thread, whichever thread
	 * the client calls from.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private WebSocketClient client;

	@Override
	public void connect(URI uri, final WebSocketConnectionObserver observer) throws WebSocketException {
		// Only one live client at a time; once the previous one is closed, connect may build a new
		// one.
		if (client != null && !client.isClosed()) {
			throw new WebSocketException("already connected");
		}
		if (uri == null || uri.getScheme() == null || !uri.getScheme().matches("wss?")) {
			throw new WebSocketException("unsupported scheme for WebSockets URI");
		}
		// The URL first passes through HttpClientHelper.apiUrl. A leading "http" is then turned
		// into "ws", so "https..." becomes "wss..." and "http..." becomes "ws...", while a "ws" or
		// "wss" result is left unchanged.
		String url = HttpClientHelper.apiUrl(uri.toString()).replaceFirst("^http", "ws");
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			throw new WebSocketException(e.getMessage());
		}
		client = new WebSocketClient(uri) {
			// Per-client flag: if the socket closes before onOpen ever ran, the close is reported
			// as CANNOT_CONNECT.
			private boolean opened = false;

			@Override
			public void onOpen(ServerHandshake handshake) {
				opened = true;
				handler.post(new Runnable() {
					@Override
					public void run() {
						observer.onOpen();
					}
				});
			}

			@Override
			public void onMessage(final String message) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						observer.onTextMessage(message);
					}
				});
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				// Copies the buffer's remaining bytes into an array, because the posted runnable
				// runs later on the main thread.
				final byte[] payload = new byte[bytes.remaining()];
				bytes.get(payload);
				handler.post(new Runnable() {
					@Override
					public void run() {
						observer.onBinaryMessage(payload);
					}
				});
			}

			@Override
			public void onClose(int code, final String reason, boolean remote) {
				// Never opened → CANNOT_CONNECT. Opened and closed with the normal close code →
				// NORMAL. Any other code after opening, for example an abnormal close, →
				// CONNECTION_LOST.
				final WebSocketConnectionObserver.WebSocketCloseNotification notification = !opened
						? WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT
						: code == CloseFrame.NORMAL
						? WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL
						: WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST;
				handler.post(new Runnable() {
					@Override
					public void run() {
						observer.onClose(notification, reason);
					}
				});
			}

			@Override
			public void onError(Exception ex) {
			}
		};
		// Starts the connection on the client's own thread and returns at once; the outcome
		// arrives through onOpen or onClose.
		client.connect();
	}

	@Override
	public void disconnect() {
		if (client != null) {
			// Closes the current client if one exists; that client's onClose then reports the
			// result to the observer.
			client.close();
		}
	}

	@Override
	public boolean isConnected() {
		return client != null && client.isOpen();
	}
}
