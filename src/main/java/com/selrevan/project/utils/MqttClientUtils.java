/*
 * Keeps one MQTT connection for the logged-in user and hands the UTF-8 text of accepted messages
 * to a single listener on the main thread. connect closes any previous client, builds a new async
 * client with a fresh id, installs the callback and stores the client in the field before
 * connecting; once connected it subscribes to the user's topic tree. The volatile client field
 * marks which connection is current. The connect callback and message delivery both compare
 * against it, so work from a closed or replaced client is dropped. close clears the field before
 * disconnecting.
 */
package com.selrevan.project.utils;

import android.os.Handler;
import android.os.Looper;

import com.selrevan.project.extension.LetterMessage;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * 推送：登录用户的MQTT客户端，订阅该用户的主题 csj/用户ID/#，
 * 每条消息在主线程交给当前的一个监听
 */
public class MqttClientUtils {
	/**
	 * 推送服务器地址；系统属性 "mqtt.broker"（例如 "tcp://127.0.0.1:1883"）设置时用它
	 */
	private static final String BROKER = "tcp://push.example:1883";

	/**
	 * Receives the message text, decoded as UTF-8, on the main thread.
	 */
	public interface IMessageArrivedListener {
		void messageArrived(String message);
	}

	/**
	 * Bound to the main looper, so the listener runs on the UI thread whichever thread the client
	 * delivers on.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile MqttAsyncClient client;
	/**
	 * Can be swapped at any time. A message already posted is handed to whichever listener is set
	 * when it runs.
	 */
	private IMessageArrivedListener listener;

	public MqttClientUtils(IMessageArrivedListener listener) {
		this.listener = listener;
	}

	public static String brokerUrl() {
		String broker = System.getProperty("mqtt.broker");
		// An empty property counts as unset.
		return broker == null || broker.isEmpty() ? BROKER : broker;
	}

	/**
	 * 之后的消息交给这个监听
	 */
	public void setListener(IMessageArrivedListener listener) {
		this.listener = listener;
	}

	/**
	 * 为该用户连接并订阅（先断开已有的连接）
	 */
	public void connect(final int userid) {
		close();
		try {
			// The client id combines the user id with the current millis, so reconnects for the
			// same user get distinct ids. In-flight state is kept only in memory.
			final MqttAsyncClient c = new MqttAsyncClient(brokerUrl(), "csj_" + userid + "_" + System.currentTimeMillis(), new MemoryPersistence());
			c.setCallback(new MqttCallback() {
				@Override
				public void connectionLost(Throwable cause) {
				}

				@Override
				public void messageArrived(String topic, MqttMessage message) throws Exception {
					// Topics that LetterMessage.getTopic maps to null are dropped before decoding.
					if (LetterMessage.getTopic(topic) == null) {
						return;
					}
					final String text = new String(message.getPayload(), "UTF-8");
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Messages queued by a client that has since been closed or replaced
							// are dropped here, even though they were posted earlier.
							if (client == c && listener != null) {
								listener.messageArrived(text);
							}
						}
					});
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			// The field is set before connecting, so a close() or a new connect() during the
			// handshake is detected in onSuccess.
			client = c;
			c.connect(new MqttConnectOptions(), null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken token) {
					try {
						// 连接期间已被关闭（退出或换了用户）：断开
						if (client != c) {
							c.disconnectForcibly(0, 1000);
							c.close();
							return;
						}
						// "#" matches every topic under the user id. QoS 1 means at-least-once
						// delivery.
						c.subscribe("csj/" + userid + "/#", 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(IMqttToken token, Throwable e) {
					e.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 断开连接
	 */
	public void close() {
		// The field is cleared before disconnecting, so the old client's callbacks see it is no
		// longer current even if disconnecting throws.
		MqttAsyncClient c = client;
		client = null;
		if (c != null) {
			try {
				// Waits no time for quiescing and up to 1000 ms for the disconnect. A failure is
				// logged and close is still attempted.
				c.disconnectForcibly(0, 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
