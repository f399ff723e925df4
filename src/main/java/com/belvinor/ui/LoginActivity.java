/*
 * Chooses the restaurant id at launch and hands off to BelviNorTabActivity without showing itself
 * when an id is known. The login form is inflated only when both sources give nothing. An id typed
 * there is cached, so later launches skip the form.
 */
package com.belvinor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;

/** The launcher: the restaurant id is the cached login, else res string restaurant_id (a demo app asks). */
public class LoginActivity extends Activity {
	private static final String LOGID = LoginActivity.class.getSimpleName();

	private EditText mAppIdField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String restaurantId = FileLoader.getCacheJSONResponseFileAsString(FileCache.LOGIN_RESTID());
		// TextUtils.isEmpty treats both null and "" as missing. A demo app never falls back to the
		// bundled string.
		if (TextUtils.isEmpty(restaurantId) && !ALCSettings.IS_DEMO_APP) {
			restaurantId = getString(ALCUtils.getResourceId("string", "restaurant_id"));
		}
		ALCUtils.debugLog(LOGID, "restaurantId: " + restaurantId);

		if (!TextUtils.isEmpty(restaurantId)) {
			startApp(restaurantId);
		} else {
			setContentView(ALCUtils.getResourceId("layout", "activity_login"));
			mAppIdField = (EditText) findViewById(ALCUtils.getResourceId("id", "app_id"));
			findViewById(ALCUtils.getResourceId("id", "btn_app_login")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLoginClick();
				}
			});
		}
	}

	private void onLoginClick() {
		// Input is trimmed, so an id of only spaces counts as empty and shows the toast.
		String appId = mAppIdField.getText().toString().trim();
		if (appId.length() == 0) {
			AlertUtils.showToast(this, getString(ALCUtils.getResourceId("string", "login_empty_app_id")));
		} else {
			// Cached before the app starts, so the next launch takes the cached branch in
			// onCreate.
			FileLoader.cacheJSONResponseAsFile(appId, FileCache.LOGIN_RESTID());
			startApp(appId);
		}
	}

	private void startApp(String restaurantId) {
		// The id is set globally before the tab activity starts. finish removes this screen, so
		// Back does not return to it.
		GlobalVariables.getInstance().setRestaurantId(restaurantId);
		startActivity(new Intent(this, BelviNorTabActivity.class));
		finish();
	}
}
