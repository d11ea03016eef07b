/*
 * Checked exception thrown by WebSocketConnection.connect when a connection cannot start.
 */
package com.selrevan.project.autobahn;

/**
 * connect不能开始时抛出：已连接、地址为空或不是ws/wss
 */
public class WebSocketException extends Exception {
	public WebSocketException(String message) {
		super(message);
	}
}
