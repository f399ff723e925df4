/*
 * Opens the QR capture screen as soon as the fragment's activity is created, and again each time
 * the scan button is tapped. A successful scan's text is handed to a new LaunchScreen built on the
 * hosting activity. onResume resets the tab header and repaints the background only when a global
 * flag asks for it, then clears that flag. Launching the scanner reads "tab_name" from the
 * fragment's arguments, so the fragment must be created with arguments.
 */
package com.belvinor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.GlobalVariables;
import com.belvinor.qrcode.CaptureActivity;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;

/** Opens CaptureActivity when shown; the result goes to LaunchScreen.processScannedResults. */
public class QRScannerFragment extends Fragment {
	private static final String LOGID = QRScannerFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ALCUtils.getResourceId("layout", "fragment_qrscanner"), container, false);
		// The button relaunches the scanner, for example after a scan was cancelled, because the
		// automatic launch happens only once per activity creation.
		view.findViewById(ALCUtils.getResourceId("id", "btn_scan")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScanner();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().setBackgroundColor(ALCSettings.BG_COLOR);
		// The scan starts with no tap, right after the view is in place.
		startScanner();
	}

	@Override
	public void onResume() {
		super.onResume();
		((BelviNorTabActivity) getActivity()).resetHeaderButtons();
		// The flag is set outside this class; clearing it after one repaint stops every later
		// resume from repainting again.
		if (GlobalVariables.getInstance().isQRScannerThemeUpdatedRequired) {
			getView().setBackgroundColor(ALCSettings.BG_COLOR);
			GlobalVariables.getInstance().isQRScannerThemeUpdatedRequired = false;
		}
	}

	private void startScanner() {
		Intent scanIntent = new Intent(getActivity(), CaptureActivity.class);
		scanIntent.putExtra("scan_mode", "QR_CODE_MODE");
		// Throws if the fragment was created without arguments.
		scanIntent.putExtra("tab_name", getArguments().getString("tab_name"));
		scanIntent.putExtra("tab_type", BelviNorTabActivity.TAB_TYPE_QRSCANNER);
		scanIntent.setAction("com.google.zxing.client.android.SCAN");
		// Request code 0 is not checked in onActivityResult, so any result this fragment receives
		// is treated as a scan result.
		startActivityForResult(scanIntent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan, or a result with no data, is ignored and nothing else happens.
		if (resultCode == Activity.RESULT_OK && data != null) {
			String result = data.getStringExtra("SCAN_RESULT");
			ALCUtils.debugLog(LOGID, "Scanned: " + result);
			new LaunchScreen(getActivity()).processScannedResults(result, 2);
		}
	}
}
