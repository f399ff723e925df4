/*
 * Each parse method runs the reply through toJSON, which screens out non-JSON and error replies,
 * then builds that endpoint's model from the object, or returns null. Detail replies are merged
 * into existing models instead of making new ones. Some methods also reach shared state:
 * updateThemeInfo reads the theme from GlobalVariables and writes ALCSettings,
 * parseStampInfoResponse changes the global BranchInfo in place, and parsePromotionsResponse reads
 * local record files through FileLoader. The Activity only looks up string resources for those
 * file names.
 */
package com.belvinor.parse;

import android.app.Activity;
import android.graphics.Typeface;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileLoader;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Parses the content server's JSON replies into models. One shape per endpoint (paths after
 * ALCSettings.getApiURL(); ".." = string, numbers bare; every string may be ""):
 * <pre>
 * v2/theme.php: {"version":"3","api_version":"4","account_state":1,"account_email":"..","error_msg":"..",
 *   "layout":"tabs|left_sliding|freestyle","last_notification_date":"1765800000",
 *   "colors":{"bg":"#FFFFFF","header_bg":"#..","title_font":"#..","description_font":"#..","menu_category_bg":"#..",
 *     "slide_header_bg":"#..","slide_header_font":"#..","slide_header_line":"#.."},
 *   "fonts":{"title":"sans-serif","description":"serif","title_size":18,"description_size":14,"card_title_size":20,"card_offer_size":16},
 *   "header_image":{"url":"..","date":".."},
 *   "ga_id":"..","play_url":"..","android_app_version":"0","fb_app_id":"..","share_server_url":"..",
 *   "menu_order_server_url":"..","twitter_id":"..","admob_id":"..","admob_show":"0","parse_app_id":"..","parse_client_key":"..",
 *   "tabs":[{"id":"1","type":"Event","title":"..","target":"..","img_url":"..","img_url_2x":"..","image_date":".."}]}
 * v2/freestyle_layout.php: {"version":"..","swiping":"1","template":"<html>..IMG1..</html>","bg_color":"#..",
 *   "home_img":"..","home_img_date":"..","assets":[{"asset_id":"IMG1","url":"..","image_date":".."}]}
 * v2/events.php: {"version":"..","events":[EVENT]}   (the parser puts an empty Event at index 0: the ad row)
 *   EVENT = {"news_id":"..","title":"..","synopsis":"..","thumbnail_url":"..","image_url":"..","image_date":"..",
 *   "media_url":"..","event_date":"yyyy-MM-dd HH:mm:ss" ("0000-00-00 00:00:00": no date),"share_url":"..","phone":"..","address":"..","latitude":"1.5","longitude":"2.5"}
 * v2/event_detail.php: {"version":"..","event":EVENT + "description":"<p>..</p>"}
 * v2/menus.php, v2/menu_search.php: {"version":"..","category_type":"M|S","using_cart":"0|1","current_page":1,"total_pages":1,"items":[..]}
 *   items are CATEGORY when category_type is "M" at cid=0, else MENU:
 *   CATEGORY = {"category_id":"..","title":"..","thumbnail_url":"..","image_date":".."}
 *   MENU = {"menu_id":"..","title":"..","synopsis":"..","price":"..","special_price":"..","thumbnail_url":"..","image_url":"..",
 *   "image_date":"..","media_url":"..","share_url":"..","phone":"..","address":"..","latitude":"..","longitude":"..",
 *   "visible":"1","type":"Menu|Directory","category_title":".."}   (a root "S" list: rows in order of category_title, its section)
 * v2/menu_detail.php: {"version":"..","menu":MENU + "description":"..","in_stock":"1","using_cart":"1"}
 * v2/contact.php: {"version":"..","distance_unit":"Km","branches":[{"branch_name":"..","address":"..","email":"..","phone":"..",
 *   "hours":"<html>..%BodyBGColor%..%BodyFontColor%..</html>","latitude":"..","longitude":".."}]}
 * v2/branches.php: {"version":"..","branches":[{"branch_id":"..","branch_name":"..","passcode":".."}]}
 * v2/stampcard.php (POST udid,rid,bid): {"error_code":"1","stamps_collected":3,"stamps_total":10,"valid_for_offer":"0",
 *   "expiry_date":"yyyy-MM-dd","server_time":"EEE, dd MMM yyyy HH:mm:ss Z"}
 * v2/coupons.php: {"version":"..","coupons":[{"id":"..","offer":"..","description":"..","expiry_date":"yyyy-MM-dd",
 *   "image_url":"..","image_date":"..","redeem_type":"None|Normal|Share","redeem_status":"true","share_url":".."}]}
 * apis/coupon_redeem.php (POST udid,rid,pid): {"error_code":"1","msg":".."}
 * v2/banners.php: {"version":"..","bg_image_url":"..","bg_image_date":"..","banners":[{"id":"..","image_url":"..","image_date":".."}]}
 * v2/links.php: {"version":"..","links":[{"id":"..","type":"Website|Email|Phone|Map","title":"..","target":"..","img_url":"..","image_date":".."}]}
 * v2/rss.php: {"version":"..","feeds":[{"id":"..","title":"..","url":".."}]}
 * v2/aboutus.php: {"version":"..","title":"..","description":"<p>..</p>","image_url":".."}
 * v2/gallery.php: {"version":"..","images":[{"id":"..","thumbnail_url":"..","detail_url":"..","description":".."}]}
 * v2/guestbook_posts.php?rid&page: {"version":"..","current_page":1,"total_pages":1,"posts":[{"pid":"..","username":"..",
 *   "post_time":"yyyy-MM-dd HH:mm:ss","comments_count":"2","description":"..","user_image_url":"..","thumb_image_url":".."}]}
 * v2/guestbook_add_post.php (POST rid,Description,Username,UserID,UserType,UserImageUrl): {"error_code":"1","msg":"..","error_message":".."}
 * v2/guestbook_comments.php: {"version":"..","current_page":1,"total_pages":1,"comments":[{"cid":"..","username":"..",
 *   "date_time":"yyyy-MM-dd HH:mm:ss","description":"..","user_image_url":".."}]}
 * v2/guestbook_add_comment.php: {"error_code":"1","msg":"..","comment_cnt":"3","error_message":".."}
 * Facebook "me" (the stand-in SDK's reply): {"id":"..","name":"..","picture":"<url>"}
 * v2/wordpress.php: {"version":"..","server":"http://127.0.0.1:PORT/wp/","articles":"articles.php?page=%s",
 *   "category_articles":"articles.php?cat=%s&page=%s","categories":"categories.php","article_detail":"article.php?id=%s",
 *   "comments":"comments.php?id=%s","search":"articles.php?search=%s&page=%s"}   (paths after "server")
 *   articles: {"current_page":1,"total_pages":2,"posts":[ARTICLE]}   article_detail: {"post":ARTICLE}
 *   ARTICLE = {"id":"..","url":"..","title":"..","excerpt":"..","content":"<p>..</p>","date":"yyyy-MM-dd HH:mm","comment_count":2,
 *   "thumbnail_small":"..","thumbnail_big":"..","images":[{"thumbnail_url":"..","detail_url":"..","description":".."}]}
 *   categories: {"categories":[{"id":"..","title":".."}]}   comments: {"comments":[{"id":"..","name":"..","date":"yyyy-MM-dd HH:mm","content":".."}]}
 * v2/radio.php: {"version":"..","title":"..","stream_url":"..","image_url":"..","track_url":"radio_track.php?rid=.."}
 *   track_url (after the api URL): {"title":"..","artist":".."}
 * v2/notifications.php: {"version":"..","notifications":[{"sent_date":"yyyy-MM-dd HH:mm:ss","notification":".."}]}   (newest first)
 * </pre>
 * A "ver=T" request answers only {"version":".."} (freestyle: {"version":"..","swiping":".."}).
 * A reply that is not JSON, or {"error_code":"0","error_message":".."} where the shape has no error_code, parses to null.
 */
public class JSONResponseParseHandler {
	private static final String LOGID = JSONResponseParseHandler.class.getSimpleName();
	/**
	 * Used only to look up the string resources that name the redeem and share record files.
	 */
	private Activity mActivity;

	public JSONResponseParseHandler(Activity activity) {
		mActivity = activity;
	}

	/** The reply as JSON, or null when it is not JSON or carries an error_code other than "1". */
	private JSONObject toJSON(String response) {
		try {
			// Text that is not a JSON object makes the constructor throw, and the catch below
			// turns that into null.
			JSONObject json = new JSONObject(response);
			// For example {"error_code":"0"} gives null, {"error_code":"1",...} passes, and a
			// reply without error_code passes unchanged; a numeric 1 also passes, since optString
			// turns it into "1".
			if (json.has("error_code") && !json.optString("error_code").equals("1")) {
				ALCUtils.debugLog(LOGID, "Error reply: " + json.optString("error_message"));
				return null;
			}
			return json;
		} catch (Exception e) {
			ALCUtils.debugLog(LOGID, "Invalid JSON: " + e.getMessage());
			return null;
		}
	}

	public boolean isServerAndCacheVersionSame(String serverResponse, String cacheResponse) {
		JSONObject server = toJSON(serverResponse), cache = toJSON(cacheResponse);
		// Compares the "version" strings: "3" and "3" match, either reply failing toJSON gives
		// false, and two replies lacking the key match because "" equals "".
		return server != null && cache != null && server.optString("version").equals(cache.optString("version"));
	}

	public ThemeInfo parseThemeInfoResponse(String response) {
		JSONObject json = toJSON(response);
		return json == null ? null : new ThemeInfo(json);
	}

	/** Applies the global theme's colours, fonts and header image to ALCSettings and GlobalVariables. */
	public void updateThemeInfo() {
		// Needs a theme already stored in GlobalVariables; missing colour or font keys reach
		// ALCUtils.getColorInt and Typeface.create as "", and missing sizes become 0.
		ThemeInfo theme = GlobalVariables.getInstance().getThemeInfo();
		// The ALCSettings fields are static, so every screen reads the new values from here on.
		ALCSettings.BG_COLOR = ALCUtils.getColorInt(theme.colors.optString("bg"));
		ALCSettings.HEADER_BG_COLOR = ALCUtils.getColorInt(theme.colors.optString("header_bg"));
		ALCSettings.TITLE_FONT_COLOR = ALCUtils.getColorInt(theme.colors.optString("title_font"));
		ALCSettings.DESCRIPTION_FONT_COLOR = ALCUtils.getColorInt(theme.colors.optString("description_font"));
		ALCSettings.MENU_CATEGORY_BG_COLOR = ALCUtils.getColorInt(theme.colors.optString("menu_category_bg"));
		ALCSettings.TITLE_FONT_FILE_NAME = theme.fonts.optString("title");
		ALCSettings.DESCRIPTION_FONT_FILE_NAME = theme.fonts.optString("description");
		// Typeface.create takes a family name such as "serif"; an unknown name gives the default
		// family.
		ALCSettings.TITLE_FONT_TYPEFACE = Typeface.create(ALCSettings.TITLE_FONT_FILE_NAME, Typeface.NORMAL);
		ALCSettings.DESCRIPTION_FONT_TYPEFACE = Typeface.create(ALCSettings.DESCRIPTION_FONT_FILE_NAME, Typeface.NORMAL);
		// The bold face always uses the fixed "sans-serif" family, not a theme font.
		ALCSettings.HELVETICA_BOLD_FONT_TYPEFACE = Typeface.create("sans-serif", Typeface.BOLD);
		ALCSettings.TITLE_FONT_SIZE = theme.fonts.optInt("title_size");
		ALCSettings.DESCRIPTION_FONT_SIZE = theme.fonts.optInt("description_size");
		ALCSettings.CARD_TITLE_FONT_SIZE = theme.fonts.optInt("card_title_size");
		ALCSettings.CARD_OFFER_FONT_SIZE = theme.fonts.optInt("card_offer_size");
		GlobalVariables.getInstance().setHeaderImageURL(theme.headerImage.optString("url"));
		// The header file name carries the image date, for example "header_42.png", so a new date
		// gives a new name and a cache keyed on it does not reuse the old image.
		GlobalVariables.getInstance().setHeaderImageName(String.format("header_%s.png", theme.headerImage.optString("date")));
		// Tabs that are not on screen apply the new theme when they next resume.
		GlobalVariables g = GlobalVariables.getInstance();
		g.isAboutThemeUpdatedRequired = g.isCouponsThemeUpdatedRequired = g.isStampsThemeUpdatedRequired = true;
		g.isGalleryThemeUpdatedRequired = g.isMWThemeUpdatedRequired = g.isMoreThemeUpdatedRequired = true;
		g.isNotificationThemeUpdatedRequired = g.isQRScannerThemeUpdatedRequired = true;
		g.isVersionThemeUpdatedRequired = g.isWPThemeUpdatedRequired = true;
	}

	public FreestyleInfo parseFreestyleResponse(String response) {
		JSONObject json = toJSON(response);
		return json == null ? null : new FreestyleInfo(json);
	}

	/** "" when the reply is not JSON. */
	public String parseFreestyleSwipingValue(String response) {
		JSONObject json = toJSON(response);
		// Also "" when the key is missing, so callers cannot tell that case from a bad reply.
		return json == null ? "" : json.optString("swiping");
	}

	public EventInfo parseEventResponse(String response) {
		JSONObject json = toJSON(response);
		// Error and non-JSON replies give null rather than an empty EventInfo.
		return json == null ? null : new EventInfo(json);
	}

	/** Merges the reply's "event" into the given event; isValidParse() tells whether it parsed. */
	public void parseEventDetail(String response, Event event) {
		// Because the raw reply goes through toJSON, an error reply also ends with valid_parse
		// false.
		merge(toJSON(response), "event", event);
	}

	public MenuInfo parseMenuResponse(String response, boolean isSubMenu) {
		JSONObject json = toJSON(response);
		return json == null ? null : new MenuInfo(json, isSubMenu);
	}

	/** Merges the reply's "menu" into the given item; isValidParse() tells whether it parsed. */
	public void parseMenuDetail(String response, SubMenu subMenu) {
		merge(toJSON(response), "menu", subMenu);
	}

	private void merge(JSONObject json, String key, JSONModel model) {
		// A null json or a missing key leaves the model unchanged apart from valid_parse.
		JSONObject detail = json == null ? null : json.optJSONObject(key);
		JSONArray names = detail == null ? null : detail.names();
		for (int i = 0; names != null && i < names.length(); i++) {
			// Each detail key overwrites the same key, and keys only the list item had are kept;
			// {"title":"A"} merged with {"title":"A","description":"<p>x</p>"} keeps the title and
			// gains the description.
			model.set(names.optString(i), detail.opt(names.optString(i)));
		}
		// Stored as a Boolean, which JSONModel.is reads back through optString as "true" or
		// "false".
		model.set("valid_parse", detail != null);
	}

	public RestaurantDetail parseRestaurantContactResponse(String response) {
		JSONObject json = toJSON(response);
		return json == null ? null : new RestaurantDetail(json);
	}

	public BranchInfo parseBranchInfoResponse(String response) {
		JSONObject json = toJSON(response);
		return json == null ? null : new BranchInfo(json);
	}

	/** Sets the stamp card of branch branchId in the global BranchInfo and returns that BranchInfo. */
	public BranchInfo parseStampInfoResponse(String response, boolean isSuccess, String branchId) {
		// When isSuccess is false the reply is not parsed, and each matching branch gets
		// StampInfo(null, false).
		JSONObject json = isSuccess ? toJSON(response) : null;
		// Needs the global BranchInfo to be set already; its Branch objects are changed in place,
		// and that same instance is returned, not a copy.
		BranchInfo branchInfo = GlobalVariables.getInstance().getBranchInfo();
		for (Branch branch : branchInfo.getBranchList()) {
			// Every branch whose id equals branchId gets a new StampInfo, so duplicate ids each
			// get one.
			if (branch.getBranchID().equals(branchId)) {
				branch.setStampInfo(new StampInfo(json, json != null));
			}
		}
		return branchInfo;
	}

	/** Adds the locally recorded redeem and share dates ("id|date," records) to the coupons. */
	public Promotions parsePromotionsResponse(String response) {
		JSONObject json = toJSON(response);
		if (json == null) {
			return null;
		}
		// Both record files are read once per call, before the coupons are built.
		HashMap<String, String> redeemed = readRecords("redeemed_promotions"), shared = readRecords("shared_promotions");
		Promotions promotions = new Promotions();
		JSONArray coupons = json.optJSONArray("coupons");
		// A reply without "coupons" gives an empty Promotions rather than null.
		for (int i = 0; coupons != null && i < coupons.length(); i++) {
			PromotionInfo info = new PromotionInfo(coupons.optJSONObject(i));
			// A coupon with no record gets null for that date, since HashMap.get returns null for
			// a missing id.
			info.setPromoRedeemDate(redeemed.get(info.getPromotionID()));
			info.setPromoShareToRedeemDate(shared.get(info.getPromotionID()));
			promotions.getPromotionInfoList().add(info);
		}
		return promotions;
	}

	private HashMap<String, String> readRecords(String fileNameString) {
		HashMap<String, String> records = new HashMap<String, String>();
		// The file name is the string resource that ALCUtils.getResourceId finds for
		// fileNameString; a missing file reads as no records.
		String text = FileLoader.getCacheJSONResponseFileAsString(
				mActivity.getString(ALCUtils.getResourceId("string", fileNameString)));
		// For the text "7|a,9|b,x" the map is {7=a, 9=b}; "x" and any record with more than one
		// bar are skipped.
		for (String record : text == null ? new String[0] : text.split(",")) {
			String[] parts = record.split("\\|");
			if (parts.length == 2) {
				// A repeated id keeps the last value.
				records.put(parts[0], parts[1]);
			}
		}
		return records;
	}

	public BannerInfo parseBannerResponse(String response) {
		JSONObject json = toJSON(response);
		return json == null ? null : new BannerInfo(json);
	}

	public LinksInfo parseLinksInfoResponse(String response) {
		JSONObject json = toJSON(response);
		return json == null ? null : new LinksInfo(json);
	}

	public RSSInfo parseRSSResponse(String response) {
		JSONObject json = toJSON(response);
		return json == null ? null : new RSSInfo(json);
	}

	public AboutUs parseAboutUsResponse(String response) {
		JSONObject json = toJSON(response);
		return json == null ? null : new AboutUs(json);
	}

	/** Rows with keys SentDate, Notification and IsNew ("true" when sent within the last 24 hours). */
	public ArrayList<HashMap<String, String>> parseNotificationHistoryResponse(String response) {
		JSONObject json = toJSON(response);
		if (json == null) {
			return null;
		}
		// Rows keep the reply's order.
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		JSONArray notifications = json.optJSONArray("notifications");
		// Locale.US keeps the parsing independent of the device language; times are read in the
		// device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		for (int i = 0; notifications != null && i < notifications.length(); i++) {
			JSONObject item = notifications.optJSONObject(i);
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("SentDate", item.optString("sent_date"));
			row.put("Notification", item.optString("notification"));
			long sent;
			try {
				sent = format.parse(item.optString("sent_date")).getTime();
			} catch (ParseException e) {
				// An unparseable date counts as time 0, which is never within 24 hours, so IsNew
				// becomes "false".
				sent = 0;
			}
			// For a notification sent two hours ago the difference is 7,200,000 ms, below
			// 86,400,000, so IsNew is "true"; a future time gives a negative difference and is
			// also "true".
			row.put("IsNew", String.valueOf(System.currentTimeMillis() - sent < 24 * 60 * 60 * 1000L));
			list.add(row);
		}
		return list;
	}

	public GalleryInfo parseGalleryResponse(String response) {
		JSONObject json = toJSON(response);
		return json == null ? null : new GalleryInfo(json);
	}

	public PostInfo parseGuestBookPostsResponse(String response) {
		JSONObject json = toJSON(response);
		return json == null ? null : new PostInfo(json);
	}

	public WPAPI parseWPAPIResponse(String response) {
		JSONObject json = toJSON(response);
		return json == null ? null : new WPAPI(json);
	}

	public RadioStream parseRadioStreamResponse(String response) {
		JSONObject json = toJSON(response);
		return json == null ? null : new RadioStream(json);
	}

	public TrackInfo parseTrackInfoResponse(String response) {
		JSONObject json = toJSON(response);
		return json == null ? null : new TrackInfo(json);
	}

	public PostCommentInfo parseGuestBookCommentsResponse(String response) {
		JSONObject json = toJSON(response);
		return json == null ? null : new PostCommentInfo(json);
	}

	/** Keys error_code, msg, comment_cnt and error_message; null when the reply is not JSON. Also reads guestbook_add_post.php. */
	public HashMap<String, String> parseAddPostCommentResponse(String response) {
		try {
			// Skips toJSON, so error replies still arrive here and callers read error_code
			// themselves; {"error_code":"0","error_message":"x"} gives error_code "0",
			// error_message "x", and "" for msg and comment_cnt.
			JSONObject json = new JSONObject(response);
			HashMap<String, String> map = new HashMap<String, String>();
			// The four keys are always present in the map, as "" when the reply lacks them.
			for (String key : new String[] {"error_code", "msg", "comment_cnt", "error_message"}) {
				map.put(key, json.optString(key));
			}
			return map;
		} catch (Exception e) {
			ALCUtils.debugLog(LOGID, "Invalid JSON: " + e.getMessage());
			return null;
		}
	}

	/** Keys fb_username, fb_username_id and fb_profile_pic_url from the Graph "me" reply. */
	public HashMap<String, String> parseFBUserInfo(String response) {
		JSONObject json = toJSON(response);
		// An error reply or one without "id" gives null; other missing keys give "".
		if (json == null || !json.has("id")) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("fb_username", json.optString("name"));
		map.put("fb_username_id", json.optString("id"));
		map.put("fb_profile_pic_url", json.optString("picture"));
		return map;
	}
}
