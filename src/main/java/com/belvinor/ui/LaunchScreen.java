/*
 * Parses the text of a scanned code and sends the user to the matching screen of the host tab
 * activity. Codes that contain the store path must carry exactly three query parameters, read by
 * position as restaurant id, section and item id. The id must match the current restaurant, and
 * the section must be a valid tab type. Plain http or https text opens in the external web view.
 * Anything else shows an "Invalid format" dialog, and any exception is only printed. The activity
 * passed in is cast to BelviNorTabActivity when navigating.
 */
package com.belvinor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.parse.Tab;
import com.belvinor.util.ALCUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class LaunchScreen {

	private static final String LOGID = LaunchScreen.class.getSimpleName();
	private Activity mActivity;

	public LaunchScreen(Activity activity) {
		this.mActivity = activity;
	}

	/* Called method after getting the scanned results */

	public void processScannedResults(String result, int lauchType) {

		ALCUtils.debugLog(LOGID, "processScannedResults()");
		try {
			if (result.length() > 0
					&& result.contains("QRcodes/gotoStore.php?")) {

				// split takes a regex, so '?' is not literal and the second part keeps the leading
				// '?'. For example, "...QRcodes/gotoStore.php?rid=9&section=Event&itemid=27" gives
				// "?rid=9&section=Event&itemid=27".
				String[] urlSplit = result.split("QRcodes/gotoStore.php?");
				ALCUtils.debugLog(LOGID, "urlSplit - size: " + urlSplit.length
						+ "\nValues: " + Arrays.toString(urlSplit));
				if (urlSplit.length > 1) {
					String rid = null;
					String section = null;
					String itemId = null;
					String[] params = urlSplit[1].split("&");
					ALCUtils.debugLog(LOGID, "params-size: " + params.length
							+ "\nValues: " + Arrays.toString(params));
					// Values are taken by their position, not by their key names, so the order has
					// to be rid, section, itemid.
					if (params.length == 3) {
						for (int i = 0; i < params.length; i++) {
							String[] paramsValue = params[i].split("=");
							ALCUtils.debugLog(LOGID,
									"paramsValue-size: " + paramsValue.length
											+ "\nValues: " + Arrays.toString(paramsValue));
							// A parameter without exactly one "=" shows the alert, but the loop
							// goes on through the rest.
							if (paramsValue.length == 2) {
								switch (i) {
								case 0:
									rid = paramsValue[1];
									break;
								case 1:
									section = paramsValue[1];
									break;
								case 2:
									itemId = paramsValue[1];
									break;
								}
							} else {
								showAlertMessage(INVALID_FORMAT_STRING);
							}
						}

						ALCUtils.debugLog(LOGID, "rid: " + rid + "\nsection: "
								+ section + "\nitemId: " + itemId);

						if (rid.equalsIgnoreCase(GlobalVariables.getInstance()
								.getRestaurantId())) {
							// for Menu Categories
							GlobalVariables.getInstance().setIsMenuCategoryType(
									false);
							if ((section.equalsIgnoreCase("Event")
									|| section.equalsIgnoreCase("Menu")
									|| section.equalsIgnoreCase("Coupon")
									|| section.equalsIgnoreCase("MenuCat")
									|| section.equalsIgnoreCase("Directory") || section
										.equalsIgnoreCase("DirectoryCat"))
									&& (itemId != null && !itemId
											.equalsIgnoreCase("-1"))) {
								GlobalVariables.getInstance().setScannedItemId(
										itemId);
							}

							if (section.equalsIgnoreCase("MenuCat")) {
								GlobalVariables.getInstance()
										.setIsMenuCategoryType(true);
								// MenuCat and DirectoryCat are rewritten to their base tab types
								// after setting the flag, so ALCUtils.validateTabType and the
								// launch only see Menu or Directory.
								section = "Menu";
							}
							if (section.equalsIgnoreCase("DirectoryCat")) {
								GlobalVariables.getInstance()
										.setIsMenuCategoryType(true);
								section = "Directory";
							}

							if (ALCUtils.validateTabType(section)) {
								launchRequiredTab(section);
							} else {
								showAlertMessage(INVALID_FORMAT_STRING);
							}
						} else {
							showAlertMessage(INVALID_FORMAT_STRING);
						}
					} else {
						showAlertMessage(INVALID_FORMAT_STRING);
					}
				} else {
					showAlertMessage(INVALID_FORMAT_STRING);
				}

			} else if (result.startsWith("http")
					|| result.startsWith("https")) {
				// Google Analytics
				GAUtils.trackDetailPageView("WebBrowser", result);

				((BelviNorTabActivity) mActivity)
						.startDetailWebViewActivity(result,
								DetailsWebViewActivity.WebViewType.EXTERNAL,
								lauchType);
			} else {
				showAlertMessage(INVALID_FORMAT_STRING);
			}
		} catch (Exception e) {
			// Failures are printed only, so the user gets no alert for them.
			e.printStackTrace();
		}
	}

	private static final String INVALID_FORMAT_STRING = "Invalid format";

	private void showAlertMessage(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(message);
		builder.setPositiveButton(
				ALCUtils.getResourceId("string", "button_ok"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// The message view exists only once the dialog is shown, so it is centred after show().
		AlertDialog alert = builder.show();
		TextView messageText = (TextView) alert
				.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);

	}

	/*
	 * Redirect the page based on the scanned qrcode &
	 * URL_QRCODES/gotoStore.php?rid=9&section=Event&itemid=27
	 */

	private void launchRequiredTab(String tabType) {
		// Navigation depends on the layout type: "tabs" switches tabs, "left_sliding" and
		// "freestyle" switch the slide menu content, and any other type does nothing.
		if (((BelviNorTabActivity) mActivity).getCurrentLayoutType()
				.equalsIgnoreCase("tabs")) {
			if (isPresentInMoreActivity(tabType)) {
				// By default the More tab's position is the one passed as the tab to hide.
				int hideTabPostion = ((BelviNorTabActivity) mActivity)
						.getMoreTabPosition();
				String currentTabType = ((BelviNorTabActivity) mActivity)
						.getCurrentTabType();

				// Check current tab present in More tab Activity
				if (isPresentInMoreActivity(currentTabType)) {
					// If the user is already on a tab that lives under More, that tab's position
					// is hidden instead.
					hideTabPostion = ((BelviNorTabActivity) mActivity)
							.getTabPosition(currentTabType);
				}
				GlobalVariables.isComingFromMoreTabs = true;
				((BelviNorTabActivity) mActivity)
						.toggleMoreTab(
								((BelviNorTabActivity) mActivity)
										.getTabPosition(tabType), hideTabPostion);
			} else {
				GlobalVariables.isComingFromMoreTabs = false;
				((BelviNorTabActivity) mActivity).setCurrentTab(tabType);
			}
		} else if (((BelviNorTabActivity) mActivity).getCurrentLayoutType()
				.equalsIgnoreCase("left_sliding")
				|| ((BelviNorTabActivity) mActivity).getCurrentLayoutType()
						.equalsIgnoreCase("freestyle")) {

			((BelviNorTabActivity) mActivity)
					.switchSlideMenuContent(((BelviNorTabActivity) mActivity)
							.getRequiredTab(tabType), false, 0);

		}
	}

	/**
	 * Case-insensitive linear search of the More tab list; an empty list gives false.
	 */
	private boolean isPresentInMoreActivity(String tabType) {
		boolean present = false;
		ArrayList<Tab> moreTabList = GlobalVariables.getInstance()
				.getMoreTabList();
		for (int i = 0; i < moreTabList.size(); i++) {
			Tab tab = moreTabList.get(i);
			if (tab.getType().equalsIgnoreCase(tabType)) {
				present = true;
				break;
			}
		}
		return present;
	}
}
