/*
 * Shows the installed app version next to ALCSettings.NEW_APP_VERSTION and opens the store page
 * from the update button. In onActivityCreated the fragment registers itself as the tab activity's
 * theme update listener. A theme change therefore arrives either through that callback or, on
 * resume, through a global flag that onThemeUpdateListener clears. The version texts and button
 * visibility are recomputed on every resume.
 */
package com.belvinor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;

/** The installed version against ALCSettings.NEW_APP_VERSTION; the update button shows when they differ. */
public class VersionFragment extends Fragment implements BelviNorTabActivity.ThemeUpdateListener {
	private static final String LOGID = VersionFragment.class.getSimpleName();

	private TextView mCurrentVersion;
	private TextView mNewVersion;
	private Button mUpdateButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ALCUtils.getResourceId("layout", "fragment_version"), container, false);
		mCurrentVersion = (TextView) view.findViewById(ALCUtils.getResourceId("id", "current_version"));
		mNewVersion = (TextView) view.findViewById(ALCUtils.getResourceId("id", "new_version"));
		mUpdateButton = (Button) view.findViewById(ALCUtils.getResourceId("id", "btn_update"));
		mUpdateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GAUtils.trackEvent(getArguments().getString("tab_name"), "Update");
				// Opens ALCSettings.ALC_ANDROID_PLAY_URL with ACTION_VIEW, so any app that handles
				// that URL can receive it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ALCSettings.ALC_ANDROID_PLAY_URL)));
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((BelviNorTabActivity) getActivity()).setThemeUpdateListener(this);
		applyTheme();
	}

	private void applyTheme() {
		// A theme update can reach this listener after the view is gone.
		if (getView() == null) {
			return;
		}
		getView().setBackgroundColor(ALCSettings.BG_COLOR);
		mCurrentVersion.setTextColor(ALCSettings.TITLE_FONT_COLOR);
		mNewVersion.setTextColor(ALCSettings.TITLE_FONT_COLOR);
	}

	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
		((BelviNorTabActivity) getActivity()).resetHeaderButtons();
		if (GlobalVariables.getInstance().isVersionThemeUpdatedRequired) {
			// Covers a theme change that came while the callback could not repaint, for example
			// when there was no view.
			onThemeUpdateListener();
		}

		String current = ALCUtils.getCurrentApplicationVersion();
		// "0" means no newer version is known. Otherwise any string that differs from the
		// installed one, ignoring case, counts as new. With "2.1" against an installed "2.0" the
		// button shows; with "2.0" the latest text shows. There is no numeric ordering, so "1.9"
		// would also show the button.
		boolean isNewVersion = !ALCSettings.NEW_APP_VERSTION.equalsIgnoreCase("0")
				&& !ALCSettings.NEW_APP_VERSTION.equalsIgnoreCase(current);
		mCurrentVersion.setText(getString(ALCUtils.getResourceId("string", "version_current"), current));
		mNewVersion.setText(isNewVersion
				? getString(ALCUtils.getResourceId("string", "version_new"), ALCSettings.NEW_APP_VERSTION)
				: getString(ALCUtils.getResourceId("string", "version_latest")));
		mUpdateButton.setVisibility(isNewVersion ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onThemeUpdateListener() {
		applyTheme();
		// Clearing the flag stops the next resume from applying the theme again.
		GlobalVariables.getInstance().isVersionThemeUpdatedRequired = false;
	}
}
