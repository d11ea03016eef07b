/*
 * Declares a receive-only WebSocket connection that is opened with an observer, closed, and
 * queried for being open. The nested observer receives open, close, text, raw-text and binary
 * callbacks on the main thread.
 */
package com.selrevan.project.autobahn;

import java.net.URI;

/**
 * 一条WebSocket连接（只收不发）
 */
public interface WebSocket {

	/**
	 * 连接的回调，在主线程调用
	 */
	interface WebSocketConnectionObserver {
		enum WebSocketCloseNotification {
			NORMAL, CANNOT_CONNECT, CONNECTION_LOST
		}

		void onOpen();

		void onClose(WebSocketCloseNotification code, String reason);

		void onTextMessage(String payload);

		void onRawTextMessage(byte[] payload);

		void onBinaryMessage(byte[] payload);
	}

	void connect(URI uri, WebSocketConnectionObserver observer) throws WebSocketException;

	void disconnect();

	boolean isConnected();
}
