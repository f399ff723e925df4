package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.WPAPI;
import com.belvinor.parse.WPArticlesParser;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;

import java.util.ArrayList;
import java.util.HashMap;

/** Lists the comments of the WordPress article ARTICLE_ID_EXTRA. */
@SuppressLint("HandlerLeak")
public class WPCommentsActivity extends Activity {

	private static final String LOGID = WPCommentsActivity.class.getSimpleName();

	private ListView mCommentsList;
	private View mLoadingView;
	private TextView mEmptyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ALCUtils.debugLog(LOGID, "onCreate()");
		setContentView(ALCUtils.getResourceId("layout", "activity_wp_comments"));
		findViewById(ALCUtils.getResourceId("id", "main_layout")).setBackgroundColor(ALCSettings.BG_COLOR);
		mCommentsList = (ListView) findViewById(ALCUtils.getResourceId("id", "comments_list"));
		mLoadingView = findViewById(ALCUtils.getResourceId("id", "loading_view"));
		mEmptyText = (TextView) findViewById(ALCUtils.getResourceId("id", "empty_id"));
		mEmptyText.setTextColor(ALCSettings.TITLE_FONT_COLOR);

		String articleId = getIntent().getStringExtra("ARTICLE_ID_EXTRA");
		GAUtils.trackDetailPageView(getIntent().getStringExtra("tab_name"), "Comments: " + articleId);
		WPAPI wpAPI = GlobalVariables.getInstance().getWPAPIs();
		new HttpConnection(new CommentsRequestHandler(), this).get(
				String.format(wpAPI.getServer() + wpAPI.getComments(), articleId));
	}

	private class CommentsRequestHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case HttpConnection.DID_SUCCEED:
					ArrayList<HashMap<String, String>> comments = WPArticlesParser.parseComments((String) message.obj);
					mLoadingView.setVisibility(View.GONE);
					if (comments != null) {
						mEmptyText.setVisibility(comments.size() > 0 ? View.GONE : View.VISIBLE);
						mCommentsList.setAdapter(new SimpleAdapter(WPCommentsActivity.this, comments,
								android.R.layout.simple_list_item_2, new String[] { "name", "content" },
								new int[] { android.R.id.text1, android.R.id.text2 }));
					} else {
						AlertUtils.showToast(WPCommentsActivity.this, 3);
					}
					break;
				case HttpConnection.DID_ERROR:
					mLoadingView.setVisibility(View.GONE);
					AlertUtils.showToast(WPCommentsActivity.this, 3);
					break;
				case HttpConnection.NO_NETWORK_CONNECTIVITY:
					mLoadingView.setVisibility(View.GONE);
					AlertUtils.showToast(WPCommentsActivity.this, 2);
					break;
			}
		}
	}
}
