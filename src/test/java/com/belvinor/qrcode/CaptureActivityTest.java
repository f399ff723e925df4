package com.belvinor.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.belvinor.GlobalVariables;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.StampInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
// Legacy graphics read PNG pixels as well, and run where Robolectric has no native graphics (Linux on Arm).
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CaptureActivityTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	private void pictureQRCode(String text) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		try (FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), CaptureActivity.PICTURE_FILE))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private Activity scan(String tabType) {
		Intent intent = new Intent(mContext, CaptureActivity.class).putExtra("scan_mode", "QR_CODE_MODE").putExtra("tab_type", tabType);
		return Robolectric.buildActivity(CaptureActivity.class, intent).create().get();
	}

	@Test
	public void picturedQRCodeIsTheScanResult() throws Exception {
		String text = "http://127.0.0.1/QRcodes/gotoStore.php?rid=1&section=Event&itemid=7";
		pictureQRCode(text);
		Activity activity = scan("tab_type_qrscanner");
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(text, shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
	}

	@Test
	public void noPictureCancels() {
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan("tab_type_qrscanner")).getResultCode());
	}

	@Test
	public void onlyTheBranchPasscodeCollectsAStamp() throws Exception {
		GlobalVariables.createInstance();
		JSONResponseParseHandler handler = new JSONResponseParseHandler(null);
		GlobalVariables.getInstance().setBranchInfo(handler.parseBranchInfoResponse(
				"{\"branches\":[{\"branch_id\":\"5\",\"branch_name\":\"Harbour\",\"passcode\":\"HB-2417\"}]}"));
		handler.parseStampInfoResponse("{\"stamps_collected\":4,\"stamps_total\":5}", true, "5");
		StampInfo card = GlobalVariables.getInstance().getBranchInfo().getBranchList().get(0).getStampInfo();

		pictureQRCode("HB-0000");
		scan("tab_type_stamps");
		assertEquals(4, card.getStampCollected());
		assertFalse(GlobalVariables.IS_FROM_PASSCODE_SUCCESS);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("not the passcode"));

		pictureQRCode("HB-2417");
		scan("tab_type_stamps");
		assertEquals(5, card.getStampCollected());
		assertTrue(card.getIsValidForOffer());
		assertTrue(GlobalVariables.IS_FROM_PASSCODE_SUCCESS);
	}
}
