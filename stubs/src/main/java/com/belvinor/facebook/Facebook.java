// Stand-in for the Facebook SDK's Facebook class: sign-in succeeds locally, dialogs complete as posted but send nothing.
package com.belvinor.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private String accessToken;
	private static int posts;

	public Facebook(String appId) {
	}

	/** Signs in at once with a local token. */
	public void authorize(Activity activity, DialogListener listener) {
		accessToken = "local";
		listener.onComplete(new Bundle());
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Sends nothing, and completes as posted with a local post_id. */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Bundle values = new Bundle();
		values.putString("post_id", "local_" + ++posts);
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		// Only checks that a token is set; the SDK's Facebook also treats an expired token as
		// invalid.
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}
}
