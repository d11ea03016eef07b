// Stand-in for the app's push server (an MQTT broker outside, can't be had here): the served moquette broker on
// loopback, in memory, no telemetry. The API stand-in publishes through it (publish); the app connects to the URL
// start() returns, given to it as the system property mqtt.broker.
package com.selrevan.stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class PushBroker {
	private static Server server;

	/** Starts the broker on a free loopback port and returns its URL, "tcp://127.0.0.1:PORT". */
	public static synchronized String start() throws Exception {
		stop();
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("websocket_port", "disabled");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		p.setProperty("allow_anonymous", "true");
		server = new Server();
		server.startServer(new MemoryConfig(p));
		return "tcp://127.0.0.1:" + port;
	}

	public static synchronized void stop() {
		if (server != null) server.stopServer();
		server = null;
	}

	/** Publishes text to the topic (nothing when the broker isn't running). */
	public static synchronized void publish(String topic, String text) {
		if (server == null) return;
		server.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE).retained(false)
				.payload(Unpooled.copiedBuffer(text.getBytes(StandardCharsets.UTF_8))).build(), "api-stand-in");
	}
}
