/*
 * Builds Android intents for mail, dialing, maps, calendar entries and SMS and starts them from
 * the activity passed to the constructor. The share dialog fills them from the ShareData given to
 * the second constructor. Facebook sharing keeps its session token in shared preferences under
 * FB_TOKEN: initFB builds mFacebook and restores the token, and saveSession writes it back. initFB
 * must therefore run before sessionValid, authorizeUserViaFB or saveSession, which all use
 * mFacebook.
 */
package com.belvinor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;

import com.belvinor.facebook.AsyncFacebookRunner;
import com.belvinor.facebook.BaseDialogListener;
import com.belvinor.facebook.Facebook;
import com.belvinor.parse.ShareData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Mail, dialer, maps, calendar and sharing (mail, SMS, Facebook) for one screen. */
public class ShareContactUtils {

	private static final String FB_TOKEN = "fb_access_token";

	private Activity mActivity;
	/**
	 * Null with the one-argument constructor; the share dialog and shareViaFacebook read it.
	 */
	private ShareData mShareData;
	private Facebook mFacebook;
	public AsyncFacebookRunner facebookShare;

	public ShareContactUtils(Activity activity) {
		mActivity = activity;
	}

	public ShareContactUtils(Activity activity, ShareData shareData) {
		this(activity);
		mShareData = shareData;
	}

	/** Empty cc, subject, body or attachment are left out; the body may be HTML, where an '&' that starts no entity (a link's "&mid=") stays as written. */
	public void openEmailView(String to, String cc, String subject, String body, String attachment) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		// cc must not be null; an empty one adds no CC field.
		if (cc.length() > 0) {
			intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Example: "a=1&b=2" becomes "a=1&amp;b=2", while "&amp;" and "&#38;" stay as they are, so
		// Html.fromHtml gives back the same characters.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body.replaceAll("&(?!#?\\w+;)", "&amp;")));
		if (attachment.length() > 0) {
			// The attachment is a local file path, passed as a file URI.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachment)));
		}
		mActivity.startActivity(Intent.createChooser(intent, "Send mail"));
	}

	public void openPhoneDialer(String number) {
		mActivity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	public void showDirections(String mapsUrl) {
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl)));
	}

	/** dateTime is "yyyy-MM-dd HH:mm:ss". */
	public void openCalenderEvent(String title, String description, String dateTime) {
		Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		intent.putExtra(CalendarContract.Events.TITLE, title);
		intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
		try {
			// Catching Exception covers both a text that does not match the pattern and a null
			// dateTime; the start time is given in epoch milliseconds.
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, new SimpleDateFormat(
					DateUtils.CURRENT_DATE_PATTERN, Locale.US).parse(dateTime).getTime());
		} catch (Exception e) {
			// without a start time the calendar proposes one
		}
		mActivity.startActivity(intent);
	}

	/** Type 1 offers mail, SMS and Facebook; type 2 (a photo) mail and Facebook. */
	public void showShareOptionView(Activity activity, final int type) {
		// Any type other than 1 gets the two-entry list. onClick compares labels, not indexes,
		// because Facebook sits at index 2 or index 1 depending on the list.
		final String[] options = type == 1 ? new String[] { "Email", "SMS", "Facebook" }
				: new String[] { "Email", "Facebook" };
		new AlertDialog.Builder(activity).setTitle("Share").setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (options[which].equals("Email")) {
					// An empty cc keeps openEmailView from adding a CC field.
					openEmailView(mShareData.getMailTo(), "", mShareData.getMailSubject(),
							mShareData.getMailBody(), mShareData.getMailAttachment());
				} else if (options[which].equals("SMS")) {
					// No recipient is set; the body goes in the sms_body extra.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
					intent.putExtra("sms_body", mShareData.getSmsBody());
					mActivity.startActivity(intent);
				} else {
					// Every label other than Email and SMS is Facebook; its result is ignored.
					shareViaFacebook(new BaseDialogListener() {
						@Override
						public void onComplete(Bundle values) {
						}
					});
				}
			}
		}).show();
	}

	/** Opens the feed dialog with the share data (type 2 shares the picture only). */
	public void shareViaFacebook(Facebook.DialogListener listener) {
		// A new Facebook object on each share picks up any token saved since the last call.
		initFB(true);
		Bundle params = new Bundle();
		// Share type 1 sends name, description and link; any other type sends only the picture.
		if (mShareData.getFbShareType() == 1) {
			params.putString("name", mShareData.getTitle());
			params.putString("description", mShareData.getDescription());
			params.putString("link", mShareData.getLink());
		}
		params.putString("picture", mShareData.getFbImageURL());
		mFacebook.dialog(mActivity, "feed", params, listener);
	}

	/** Restores the saved session; the argument is not used by the local sign-in. */
	public void initFB(boolean forSharing) {
		mFacebook = new Facebook(ALCSettings.FB_APP_ID);
		// The token is null when none was saved.
		mFacebook.setAccessToken(ALCUtils.getSharedPreference().getString(FB_TOKEN, null));
		facebookShare = new AsyncFacebookRunner(mFacebook);
	}

	/** True when a saved session exists; the argument is not used by the local sign-in. */
	public boolean sessionValid(int unused) {
		return mFacebook.isSessionValid();
	}

	public void authorizeUserViaFB(Facebook.DialogListener listener) {
		mFacebook.authorize(mActivity, listener);
	}

	public void saveSession() {
		ALCUtils.setStringPreference(FB_TOKEN, mFacebook.getAccessToken());
	}
}
