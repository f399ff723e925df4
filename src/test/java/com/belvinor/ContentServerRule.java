/*
 * JUnit rule that starts a ContentServer before each test and stops it afterwards. The server
 * listens on the port of the app's api_url string, so the app's requests reach it, and getServer
 * gives tests that instance.
 */
package com.belvinor;

import android.content.res.Resources;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import stubserver.ContentServer;

/** Runs the stand-in content server on the port of the app's api_url setting during each test. */
public class ContentServerRule extends ExternalResource {
	private ContentServer server;

	@Override
	protected void before() throws Throwable {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		server = ContentServer.start(new URL(res.getString(res.getIdentifier("api_url", "string", "com.belvinor"))).getPort());
	}

	@Override
	protected void after() {
		server.stop();
	}

	public ContentServer getServer() {
		return server;
	}
}
