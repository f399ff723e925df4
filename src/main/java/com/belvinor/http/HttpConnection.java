/*
 * Runs GET, form POST and image requests on one background thread in the order they were made.
 * Each is reported through Messages to a Handler: DID_START, then DID_SUCCEED or DID_ERROR, or
 * only NO_NETWORK_CONNECTIVITY when offline. Text bodies arrive as the Message's obj string, and
 * image requests deliver the cached file path from ImageLoader.
 */
package com.belvinor.http;

import android.content.Context;
import android.os.Handler;

import com.belvinor.cache.ImageLoader;
import com.belvinor.util.ALCUtils;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Asynchronous HTTP client, one request at a time; reports to the handler set when each was made. */
public class HttpConnection {

	private static final String LOGID = HttpConnection.class.getSimpleName();
	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;
	public static final int NO_NETWORK_CONNECTIVITY = 3;
	private static final int TIMEOUT = 20000;

	private final Context mContext;
	private Handler mHandler;
	/**
	 * Core size 0, maximum 1 and an unbounded queue: a single worker runs requests one after
	 * another and ends after 10 seconds idle.
	 */
	private final ExecutorService mExecutor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	public HttpConnection(Context context) {
		mContext = context;
	}

	public HttpConnection(Handler handler, Context context) {
		this(context);
		mHandler = handler;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void get(String url) {
		request(url, null, null);
	}

	public void post(String url, List<NameValuePair> data) {
		request(url, data, null);
	}

	/** The third argument is not used: callers pass null. */
	public void post(String url, List<NameValuePair> data, Object unused) {
		request(url, data, null);
	}

	/** Saves the image in the loader's cache under fileName. */
	public void bitmap(String url, ImageLoader loader, String fileName) {
		request(url, null, new Object[] { loader, fileName });
	}

	private void request(final String url, final List<NameValuePair> data, final Object[] image) {
		// Captured now, so setHandler affects only later requests, not those already queued.
		final Handler handler = mHandler;
		if (!ALCUtils.checkConnection(mContext)) {
			// Sent on the caller's thread, with no DID_START before it.
			send(handler, NO_NETWORK_CONNECTIVITY, null);
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				send(handler, DID_START, null);
				try {
					if (image != null) {
						String path = ((ImageLoader) image[0]).getBitmapLoacation(url, (String) image[1]);
						// A failed image download gives DID_ERROR with obj "" rather than null.
						send(handler, path.length() > 0 ? DID_SUCCEED : DID_ERROR, path);
					} else {
						send(handler, DID_SUCCEED, fetch(url, data));
					}
				} catch (Exception e) {
					// Any exception, including an HTTP status of 400 or more, ends in DID_ERROR
					// with obj null.
					ALCUtils.debugLog(LOGID, "DID_ERROR " + url + ": " + e);
					send(handler, DID_ERROR, null);
				}
			}
		});
	}

	private String fetch(String url, List<NameValuePair> data) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			if (data != null) {
				// For pairs ("a","x y") and ("b",null) the body is "a=x+y&b=".
				StringBuilder form = new StringBuilder();
				for (NameValuePair pair : data) {
					if (form.length() > 0) {
						form.append('&');
					}
					form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
				}
				// Writing a body makes HttpURLConnection send a POST; without data the request
				// stays a GET.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() >= 400) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server names.
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private void send(Handler handler, int what, Object obj) {
		// With no handler, as after the one-argument constructor, messages are dropped but the
		// request still runs.
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(what, obj));
		}
	}
}
