/*
 * Turns a numeric alert code into a fixed user message and shows it as a short toast. The instance
 * methods use the context given to the constructor and the static ones take one per call. A code
 * with no case shows nothing.
 */
package com.belvinor.util;

import android.content.Context;
import android.widget.Toast;

/** Toasts. Codes: 2 no network, 3 request failed, 11 RSS feed could not be read. */
public class AlertUtils {

	private Context mContext;

	public AlertUtils(Context context) {
		mContext = context;
	}

	public void showToast(int code) {
		showToast(mContext, code);
	}

	public void showToast(String message) {
		showToast(mContext, message);
	}

	public static void showToast(Context context, int code) {
		switch (code) {
		case 2:
			showToast(context, "No internet connection. Please check your network settings.");
			break;
		case 3:
			showToast(context, "Unable to reach the server. Please try again later.");
			break;
		case 11:
			showToast(context, "Unable to read this feed.");
			break;
		}
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
