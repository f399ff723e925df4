/*
 * Decodes a QR code from a picture file in the app's files directory and hands its text back to
 * the caller as the SCAN_RESULT extra, or returns RESULT_CANCELED when nothing decodes. When
 * launched for a stamps tab, it also compares the text with the current branch's passcode and
 * counts a stamp on a match, updating the shared GlobalVariables state before the activity
 * finishes.
 */
package com.belvinor.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.belvinor.GlobalVariables;
import com.belvinor.parse.Branch;
import com.belvinor.parse.StampInfo;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** QR scanner with a stand-in camera: it decodes the picture file PICTURE_FILE instead. */
public class CaptureActivity extends Activity {
	private static final String LOGID = CaptureActivity.class.getSimpleName();
	public static final String PICTURE_FILE = "scan.png";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = decode(new File(getFilesDir(), PICTURE_FILE));
		ALCUtils.debugLog(LOGID, "Scanned: " + text);
		// Every failure in decode (missing file, unreadable image, no QR code found) comes back as
		// null and cancels.
		if (text == null) {
			setResult(RESULT_CANCELED);
		} else {
			if ("tab_type_stamps".equals(getIntent().getStringExtra("tab_type"))) {
				collectStamp(text);
			}
			setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
		}
		finish();
	}

	private String decode(File file) {
		Bitmap bitmap;
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		// Pixels are copied row by row with stride width, the layout RGBLuminanceSource takes;
		// HybridBinarizer then turns the luminance into black and white for the reader.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	private void collectStamp(String code) {
		// Picks the branch at the current page index in the branch list.
		Branch branch = GlobalVariables.getInstance().getBranchInfo().getBranchList()
				.get(GlobalVariables.getInstance().getCurrentPageIndex());
		// The flag is set on both outcomes, so a wrong code also clears an earlier success.
		GlobalVariables.IS_FROM_PASSCODE_SUCCESS = code.equals(branch.getPasscode());
		if (GlobalVariables.IS_FROM_PASSCODE_SUCCESS) {
			StampInfo stampInfo = branch.getStampInfo();
			// Example: 4 stamps of 5 becomes 5, and 5 >= 5 marks the offer valid; because the test
			// is >=, stamps beyond the total keep it valid.
			int collected = stampInfo.getStampCollected() + 1;
			stampInfo.setStampCollected(collected);
			stampInfo.setIsValidForOffer(collected >= stampInfo.getTotalStamps());
		} else {
			AlertUtils.showToast(this, "This code is not the passcode of " + branch.getBranchName() + ". No stamp collected.");
		}
	}
}
