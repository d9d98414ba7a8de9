/*
 * Plain data holder for one analytics record: an event name in mEvent, an optional screen tag in
 * mScreenTag, and string attributes in mParameters. The DESC_ constants are event names and the
 * other constants are attribute keys for the map; nothing here validates or sends the record.
 */
package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {
	/**
	 * Two report keys share their text with ATTR_ keys: "duration" and "article".
	 */
	public static final String REPORT_ATTR_PARAM_DOWNLOAD_TIME = "download time";
	public static final String REPORT_ATTR_PARAM_DURATION = "duration";
	public static final String REPORT_ATTR_PARAM_PCT_READ = "pct read";
	public static final String REPORT_ATTR_PARAM_EXIT_ARTICLE = "article";
	public static final String REPORT_ATTR_PARAM_ISSUE_SIZE = "issue size";

	public static final String ATTR_PARAM_SHARE_METHOD = "method";
	public static final String ATTR_PARAM_LINK_TYPE = "link type";
	public static final String ATTR_PARAM_GESTURE = "gesture";
	public static final String ATTR_PARAM_SHARED_PAGES = "shared pages";
	public static final String ATTR_PARAM_ARTICLES_READ = "articles read";
	public static final String ATTR_PARAM_VIDEO_ID = "video id";
	public static final String ATTR_PARAM_NAV_METHOD = "navigation method";

	public static final String ATTR_PARAM_TYPE = "type";
	/**
	 * Same text as REPORT_ATTR_PARAM_DURATION, so putting both into one mParameters leaves one
	 * entry holding the later value.
	 */
	public static final String ATTR_PARAM_VIDEO_DURATION = "duration";
	public static final String ATTR_PARAM_ISSUE = "issue";
	public static final String ATTR_PARAM_ARTICLE = "article";
	public static final String ATTR_PARAM_LINK = "link";

	public static final String DESC_ISSUE_DELIVERED_KEY = "Issue Delivered";
	public static final String DESC_ISSUE_DELIVERY_FAILED_KEY = "Issue Delivery Failed";
	public static final String DESC_ISSUE_OPENED_KEY = "Issue Opened";
	public static final String DESC_ARTICLE_VIEWED_KEY = "Article Viewed";

	public static final String DESC_APP_EXIT_KEY = "App Exit";
	public static final String DESC_LINK_INVOKED_KEY = "Link Invoked";
	public static final String DESC_ARTICLE_SHARED_KEY = "Article Shared";
	public static final String DESC_GESTURE_KEY = "Gesture";
	public static final String DESC_VIDEO_PLAYED_KEY = "Video Played";

	/**
	 * Starts as an empty HashMap for every event, so attributes can be put without a null check;
	 * iteration order is not kept.
	 */
	public Map<String, String> mParameters = new HashMap<String, String>();
	/**
	 * Both stay null until the code building the event sets them.
	 */
	public String mEvent = null;
	public String mScreenTag = null;
}
