package com.belvinor.util;

import android.graphics.Color;
import android.graphics.Typeface;

/** App settings: api_url is in res/values/settings.xml; theme values are set on each theme update. */
public class ALCSettings {

	public static boolean IS_DEMO_APP = false;

	public static int BG_COLOR = Color.WHITE;
	public static int HEADER_BG_COLOR = Color.DKGRAY;
	public static int TITLE_FONT_COLOR = Color.BLACK;
	public static int DESCRIPTION_FONT_COLOR = Color.DKGRAY;
	public static int MENU_CATEGORY_BG_COLOR = Color.LTGRAY;

	public static Typeface TITLE_FONT_TYPEFACE = Typeface.DEFAULT;
	public static Typeface DESCRIPTION_FONT_TYPEFACE = Typeface.DEFAULT;
	public static Typeface HELVETICA_BOLD_FONT_TYPEFACE = Typeface.DEFAULT_BOLD;
	public static float TITLE_FONT_SIZE = 18;
	public static float DESCRIPTION_FONT_SIZE = 14;
	public static float CARD_TITLE_FONT_SIZE = 20;
	public static float CARD_OFFER_FONT_SIZE = 16;
	public static String TITLE_FONT_FILE_NAME = "sans-serif";
	public static String DESCRIPTION_FONT_FILE_NAME = "sans-serif";

	public static final String LOADING_DETAIL_IMAGE = "file:///android_res/raw/loading_image.png";
	public static final String MENU_TEMP_HTML = "item_temp.html";
	public static final String ARTICLE_TEMP_HTML = "article_temp.html";
	/** (share server URL, restaurant id, item id) */
	public static final String EVENT_SHARE_URL = "%sevent.php?rid=%s&eid=%s";
	public static final String MENU_SHARE_URL = "%smenu.php?rid=%s&mid=%s";

	public static String SHARE_SERVER_URL = "";
	public static String GOOGLE_ANALYTICS_ID = "";
	public static String ALC_ANDROID_PLAY_URL = "";
	public static String NEW_APP_VERSTION = "0";
	public static String FB_APP_ID = "";
	public static String MENU_ORDER_SERVER_URL = "";
	public static String TWITTER_APP_ID = "";
	public static String ADMOB_ID = "";
	public static String ADMOB_TO_SHOW = "0";
	public static String PARSE_PUSH_APPLICATION_ID = "";
	public static String PARSE_PUSH_CLIENT_KEY = "";
	public static int SCREEN_HEIGHT;
	public static int SCREEN_WIDTH;

	/** The content server's base URL, ending with "/". */
	public static String getApiURL() {
		return ALCUtils.getContext().getString(ALCUtils.getResourceId("string", "api_url"));
	}

	public static String getCartWebpageURL(String rid) {
		return String.format("%scart.php?rid=%s", MENU_ORDER_SERVER_URL, rid);
	}

	public static String getOrderWebpageURL(String rid, String menuId, String lat, String lng) {
		return String.format("%sorder.php?rid=%s&mid=%s&lat=%s&lng=%s", MENU_ORDER_SERVER_URL, rid, menuId, lat, lng);
	}
}
