/*
 * Replacement for the iComet client library's ICometClient, doing its work: it subscribes to a
 * channel of an iComet server's stream (host?cname=…&seq=…&token=…), reads it a line
 * at a time, hands each JSON message to the callbacks, and reconnects after a lost stream, waiting
 * DELAY seconds between tries.
 */
package com.kyleduo.icomet;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.kyleduo.icomet.message.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ICometClient {

	/** The waits between tries, which a user may change. */
	private int[] DELAY = { 30, 120, 600 };
	private static ICometClient instance;

	private final Gson gson = new Gson();
	private ICometConf conf;
	private Channel channel;
	private volatile HttpURLConnection connection;
	private volatile BufferedReader reader;
	private volatile boolean stopped;

	public static synchronized ICometClient getInstance() {
		if (instance == null) {
			instance = new ICometClient();
		}
		return instance;
	}

	public void prepare(ICometConf conf) {
		this.conf = conf;
		stopped = false;
	}

	/**
	 * Opens the stream; the connection callback hears whether it did.
	 */
	public void connect() {
		channel = conf.channelAllocator.allocate();
		try {
			open();
			conf.iConnCallback.onSuccess();
		} catch (IOException e) {
			conf.iConnCallback.onFail(e.getMessage());
		}
	}

	private void open() throws IOException {
		String address = conf.host.startsWith("http") ? conf.host : "http://" + conf.host;
		address += (address.contains("?") ? "&" : "?") + "cname=" + URLEncoder.encode(channel.cname, "UTF-8") + "&seq=" + channel.seq
				+ "&token=" + URLEncoder.encode(channel.token == null ? "" : channel.token, "UTF-8");
		connection = (HttpURLConnection) new URL(address).openConnection();
		if (connection.getResponseCode() != 200) {
			throw new IOException("HTTP " + connection.getResponseCode());
		}
		reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
	}

	/**
	 * Reads the stream on a thread of its own until stopComet.
	 */
	public void comet() {
		new Thread("icomet") {
			@Override
			public void run() {
				read();
			}
		}.start();
	}

	private void read() {
		BufferedReader in = reader;
		try {
			for (String line; !stopped && in != null && (line = in.readLine()) != null;) {
				if (line.trim().length() > 0) {
					dispatch(line);
				}
			}
		} catch (IOException e) {
			// The stream was lost.
		}
		if (!stopped) {
			conf.iConnCallback.onDisconnect();
			reconnect();
		}
	}

	private void dispatch(String line) {
		Message msg;
		try {
			msg = gson.fromJson(line, Message.class);
		} catch (JsonSyntaxException e) {
			msg = null;
		}
		if (msg == null || msg.type == null) {
			conf.iCometCallback.onMsgFormatError();
			return;
		}
		if ("data".equals(msg.type)) {
			channel.seq++;
			conf.iCometCallback.onMsgArrived(msg);
			try {
				Message.Content content = gson.fromJson(msg.content, Message.Content.class);
				if (content != null) {
					conf.iCometCallback.onDataMsgArrived(content);
				}
			} catch (JsonSyntaxException e) {
				// Content that is not an object is only a message.
			}
		} else if ("next_seq".equals(msg.type)) {
			channel.seq = Integer.parseInt(msg.seq);
		} else if (!"noop".equals(msg.type)) {
			conf.iCometCallback.onErrorMsgArrived(msg);
		}
	}

	private void reconnect() {
		for (int times = 1; !stopped; times++) {
			if (conf.iConnCallback.onReconnect(times)) {
				return;
			}
			try {
				Thread.sleep(DELAY[Math.min(times, DELAY.length) - 1] * 1000L);
				if (stopped) {
					return;
				}
				open();
				conf.iConnCallback.onReconnectSuccess(times);
				return;
			} catch (IOException e) {
				// Tried again after the next delay.
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void stopComet() {
		stopped = true;
		BufferedReader in = reader;
		reader = null;
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public void stopConnect() {
		stopped = true;
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
		if (conf != null) {
			conf.iConnCallback.onStop();
		}
	}
}
