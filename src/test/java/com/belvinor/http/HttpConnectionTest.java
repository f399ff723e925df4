/*
 * Runs a JDK HttpServer on a local port that answers "hello", and drives HttpConnection against
 * it. The messages HttpConnection posts to a main-looper handler are collected. A request reports
 * DID_START first, then DID_SUCCEED with the body, or DID_ERROR for a failing status. With no
 * active network it reports only NO_NETWORK_CONNECTIVITY.
 */
package com.belvinor.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {

	private static final String URL = "http://127.0.0.1:8091/";
	private HttpServer server;
	private final List<Message> messages = new ArrayList<Message>();
	private HttpConnection connection;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8091), 0);
		server.createContext("/", exchange -> {
			byte[] body = "hello".getBytes("UTF-8");
			// Only the path /ok gets status 200; any other path gets 500 with the same body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		connection = new HttpConnection(RuntimeEnvironment.getApplication());
		connection.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A copy is kept because the looper recycles the delivered message once
				// handleMessage returns.
				messages.add(Message.obtain(msg));
			}
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Message last() throws InterruptedException {
		// Pumps until a message other than DID_START is last, for at most 500 rounds of 10 ms,
		// then returns the last message either way.
		for (int i = 0; i < 500 && (messages.isEmpty() || messages.get(messages.size() - 1).what == HttpConnection.DID_START); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return messages.get(messages.size() - 1);
	}

	@Test
	public void reportsBody() throws Exception {
		connection.get(URL + "ok");
		Message msg = last();
		assertEquals(HttpConnection.DID_SUCCEED, msg.what);
		assertEquals("hello", msg.obj);
		assertEquals(HttpConnection.DID_START, messages.get(0).what);
	}

	@Test
	public void reportsErrorStatus() throws Exception {
		connection.get(URL + "fail");
		assertEquals(HttpConnection.DID_ERROR, last().what);
	}

	@Test
	public void reportsNoNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, HttpConnection posts NO_NETWORK_CONNECTIVITY and, as the size
		// check proves, no DID_START.
		shadowOf(cm).setActiveNetworkInfo(null);
		connection.get(URL + "ok");
		assertEquals(HttpConnection.NO_NETWORK_CONNECTIVITY, last().what);
		assertEquals(1, messages.size());
	}
}
