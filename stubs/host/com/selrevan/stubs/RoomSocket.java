// Stand-in for the live rooms' push socket (wss://im.../ws?u=&l=&sn=; the real one can't be had here): the
// served Java-WebSocket server. A connection joins the room of teacher l, first gets the room's messages after sn,
// then each message that LiveRoutes stores for that room, one frame each ({cmd, type, sn, item_id, data}).
// It shares one address with the API stand-in: open() starts a front door that hands WebSocket upgrade requests
// to this server and everything else to the API, and returns the front door's base URL for api.base.
package com.selrevan.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RoomSocket extends WebSocketServer {
	private static final Map<ApiServer, RoomSocket> RUNNING = new ConcurrentHashMap<>();
	private final ApiServer api;
	private final CountDownLatch started = new CountDownLatch(1);
	private ServerSocket front;

	public RoomSocket(ApiServer api) {
		super(new InetSocketAddress("127.0.0.1", 0));
		this.api = api;
	}

	/** Starts the socket and the front door before apiBase (the API stand-in's URL); returns the front door's URL. */
	public String open(String apiBase) throws Exception {
		start();
		started.await(10, TimeUnit.SECONDS);
		RUNNING.put(api, this);
		front = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		int apiPort = URI.create(apiBase).getPort();
		daemon(() -> {
			while (!front.isClosed()) {
				try {
					Socket client = front.accept();
					daemon(() -> route(client, apiPort));
				} catch (Exception e) {
					return;
				}
			}
		});
		return "http://127.0.0.1:" + front.getLocalPort();
	}

	public void close() throws Exception {
		RUNNING.remove(api);
		if (front != null) front.close();
		stop(1000);
	}

	/** Sends the frame to the open connections of the teacher's room (when a socket runs for this API stand-in). */
	static void push(ApiServer api, int teacher, JSONObject frame) {
		RoomSocket room = RUNNING.get(api);
		if (room == null) return;
		for (WebSocket conn : room.getConnections())
			if (Integer.valueOf(teacher).equals(conn.getAttachment())) conn.send(frame.toString());
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		Map<String, String> q = new LinkedHashMap<>();
		String d = handshake.getResourceDescriptor();
		for (String kv : d.substring(d.indexOf('?') + 1).split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(kv.substring(0, i), kv.substring(i + 1));
		}
		int teacher = ApiServer.num(q, "l", 0);
		conn.setAttachment(teacher);
		try {
			synchronized (api) {
				JSONObject live = LiveRoutes.currentLive(api, teacher);
				JSONArray missed = live == null ? new JSONArray() : LiveRoutes.framesAfter(api, live, ApiServer.num(q, "sn", 0));
				for (int i = 0; i < missed.length(); i++) conn.send(missed.get(i).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("[RoomSocket] open " + d);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
	}

	/** Reads the request head, then joins the client to this socket (upgrade) or to the API, both ways. */
	private void route(Socket client, int apiPort) {
		try {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			for (int b; !head.toString("ISO-8859-1").endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) head.write(b);
			boolean upgrade = head.toString("ISO-8859-1").toLowerCase().contains("upgrade: websocket");
			Socket target = new Socket("127.0.0.1", upgrade ? getPort() : apiPort);
			target.getOutputStream().write(head.toByteArray());
			daemon(() -> copy(in, target, client));
			copy(target.getInputStream(), client, target);
		} catch (Exception e) {
			try {
				client.close();
			} catch (Exception ignored) {
			}
		}
	}

	private static void copy(InputStream in, Socket to, Socket from) {
		try {
			OutputStream out = to.getOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		} catch (Exception ignored) {
		}
		try {
			to.close();
			from.close();
		} catch (Exception ignored) {
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}
}
