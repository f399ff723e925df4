package com.belvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belvinor.http.HttpConnection;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.PostCommentInfo;
import com.belvinor.parse.ThemeInfo;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {
	@Rule
	public ContentServerRule rule = new ContentServerRule();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final JSONResponseParseHandler parser = new JSONResponseParseHandler(activity);

	/** The body of the reply (what 2) to a GET, or to a POST when form is not null. */
	private String request(String path, List<NameValuePair> form) throws InterruptedException {
		final String[] body = new String[1];
		HttpConnection connection = new HttpConnection(activity);
		connection.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					body[0] = (String) msg.obj;
				}
			}
		});
		if (form == null) {
			connection.get(ALCSettings.getApiURL() + path);
		} else {
			connection.post(ALCSettings.getApiURL() + path, form);
		}
		for (int i = 0; i < 500 && body[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return body[0];
	}

	@Test
	public void themeListAndCommentRoundTrip() throws Exception {
		ALCUtils.init(activity.getApplication());
		String theme = "v2/theme.php?rid=%s&device=mobile&api_ver=4";
		assertNull(parser.parseThemeInfoResponse(request(String.format(theme, "9999"), null)));
		assertEquals(0, parser.parseThemeInfoResponse(request(String.format(theme, "1001"), null)).getAccoutState());
		rule.getServer().markPaid("1001");
		ThemeInfo info = parser.parseThemeInfoResponse(request(String.format(theme, "1001"), null));
		assertEquals(1, info.getAccoutState());
		assertEquals("tabs", info.getLayout());
		assertTrue(info.getTabsList().size() > 5);

		String comments = "v2/guestbook_comments.php?rid=1002&page=1&pid=101";
		String before = request(comments, null);
		assertEquals(1, parser.parseGuestBookCommentsResponse(before).getmPostList().size());
		List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("rid", "1002"),
				new BasicNameValuePair("pid", "101"), new BasicNameValuePair("Description", "Nice & quiet"),
				new BasicNameValuePair("Username", "Zoe"));
		assertEquals("2", parser.parseAddPostCommentResponse(request("v2/guestbook_add_comment.php", form)).get("comment_cnt"));
		String after = request(comments, null);
		PostCommentInfo list = parser.parseGuestBookCommentsResponse(after);
		assertEquals("Nice & quiet", list.getmPostList().get(0).getDescription());
		assertEquals(2, list.getmPostList().size());
		assertNotEquals(before, after);
		assertTrue(!parser.isServerAndCacheVersionSame(request(comments + "&ver=T", null), before));
	}
}
