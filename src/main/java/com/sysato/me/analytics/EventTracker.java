/*
 * Turns user actions into named analytics events. Each public track method builds a small string
 * map, or none, and passes it to the Analytics singleton's count calls. The register, start-up and
 * introduction methods also send WZAnalyticsEvent arrays through the AnalyticsReporter singleton.
 * The nested enums hold the event names or parameter values, so callers pick a constant rather
 * than typing a string. trackFunctionUse rolls each FunctionType up to its parent feature and tags
 * sub-feature events with the current hour and half-hour slots from the two private helpers. No
 * static state is kept between calls.
 */
package com.sysato.me.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.sysato.me.analytics2.Analytics;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZAnalyticsEvent;
import com.sysato.me.util.DateUtils;
import com.sysato.me.worker.AnalyticsReporter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EventTracker {

	/**
	 * Each label is sent by trackHomePageClick as the value of the "key" parameter. Renaming a
	 * constant leaves reports unchanged, but editing a label changes them.
	 */
	public static enum HomePageClick {
		HOME_PAGE_CLICK_HOT("热门活动"),
		HOME_PAGE_CLICK_START_ACTIVTY("即将开始"),
		HOME_PAGE_CLICK_START_ACTIVTY_MORE("即将开始_更多"),
		HOME_PAGE_CLICK_SHOW("活动秀"),
		HOME_PAGE_CLICK_FRIEND_ACTIVTY("好友参加"),
		HOME_PAGE_CLICK_FRIEND_ACTIVTY_MORE("好友参加_更多"),
		HOME_PAGE_CLICK_RECOMMEND_ACTIVTY("猜你喜欢"),
		HOME_PAGE_CLICK_RECOMMEND_ACTIVTY_MORE("猜你喜欢_更多"),
		HOME_PAGE_CLICK_QR_SCAN("扫描二维码");

		String	label = "";

		private HomePageClick(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * Labels become the "key" parameter value of trackMsgPageClick.
	 */
	public static enum MsgPageClick {
		MSG_PAGE_CLICK_LIKE("赞"),
		MSG_PAGE_CLICK_COMMENT("评论"),
		MSG_PAGE_CLICK_ACITVITY_REMIND("活动提醒"),
		MSG_PAGE_CLICK_CREATE_CHAT("发起聊天");

		String	label = "";

		private MsgPageClick(String type) {
			this.label = type;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * Labels become the "key" parameter value of trackDiscoverClick.
	 */
	public static enum DiscoverPageClick {
		DISCOVER_PAGE_CLICK_ACTIVITY("活动"),
		DISCOVER_PAGE_CLICK_VOTE("投票"),
		DISCOVER_PAGE_CLICK_SHOW("秀");

		String	label = "";

		private DiscoverPageClick(String type) {
			label = type;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * Labels become the "key" parameter value of trackSelfPageClick.
	 */
	public static enum SelfPageClick {
		SELF_PAGE_CLICK_FRIEND("我的好友"),
		SELF_PAGE_CLICK_GROUP("我的圈子"),
		SELF_PAGE_CLICK_FOLLOWS("我的关注"),
		SELF_PAGE_CLICK_SHOWS("我的秀"),
		SELF_PAGE_CLICK_ACTIVITY("我的活动"),
		SELF_PAGE_CLICK_VOTE("我的投票"),
		SELF_PAGE_CLICK_DRAFT("我的草稿"),
		SELF_PAGE_CLICK_QRCODE("我的二维码"),
		SELF_PAGE_CLICK_FANS("我的粉丝"),
		SELF_PAGE_CLICK_WALLET("我的钱包");

		String	label = "";

		private SelfPageClick(String type) {
			this.label = type;
		}

		public String getLabel() {
			return label;
		}

	}

	/**
	 * Unlike the page-click enums, these labels are themselves the event names, for both the
	 * Analytics count and the reporter event.
	 */
	public static enum PhoneRegisterEvent {
		PHONE_REGISTER_GET_VERIFY_CODE("phone_register_get_verify_code"),
		PHONE_REGISTER_CHECK_VERIFY_CODE("phone_register_check_verify_code"),
		PHONE_REGISTER_DONE("phone_register");

		String	label = "";

		private PhoneRegisterEvent(String type) {
			this.label = type;
		}

		public String getLabel() {
			return label;
		}

	}

	/**
	 * Labels are event names, sent by trackWechatRegister to both Analytics and AnalyticsReporter.
	 */
	public static enum WechatRegisterEvent {
		WECHAT_REGISTER_GET_AUTH("wechat_register_auth"),
		WECHAT_REGISTER_GET_VERIFY_CODE("wechat_register_get_verify_code"),
		WECHAT_REGISTER_CHECK_VERIFY_CODE("wechat_register_check_verify_code"),
		WECHAT_REGISTER_DONE("wechat_register");

		String	label = "";

		private WechatRegisterEvent(String type) {
			this.label = type;
		}

		public String getLabel() {
			return label;
		}

	}

	/**
	 * Labels are event names, sent by trackQqRegister to both Analytics and AnalyticsReporter.
	 */
	public static enum QqRegisterEvent {
		QQ_REGISTER_GET_AUTH("qq_register_auth"),
		QQ_REGISTER_GET_VERIFY_CODE("qq_register_get_verify_code"),
		QQ_REGISTER_CHECK_VERIFY_CODE("qq_register_check_verify_code"),
		QQ_REGISTER_DONE("qq_register");

		String	label = "";

		private QqRegisterEvent(String type) {
			this.label = type;
		}

		public String getLabel() {
			return label;
		}

	}

	/**
	 * Labels are event names, sent by trackSinaRegister to both Analytics and AnalyticsReporter.
	 */
	public static enum SinaRegisterEvent {
		SINA_REGISTER_GET_AUTH("weibo_register_auth"),
		SINA_REGISTER_GET_VERIFY_CODE("weibo_register_get_verify_code"),
		SINA_REGISTER_CHECK_VERIFY_CODE("weibo_register_check_verify_code"),
		SINA_REGISTER_DONE("weibo_register");

		String	label = "";

		private SinaRegisterEvent(String type) {
			this.label = type;
		}

		public String getLabel() {
			return label;
		}

	}

	/**
	 * Only the three *_FUNC constants are given a display name and act as parent features. All the
	 * others use the one-argument constructor, so their getDisplayName returns null.
	 */
	public static enum FunctionType {
		ACTIVITY_FUNC("func_activity", "活动"),
		CREATE_ACTIVITY("func_create_activity"),
		VIEW_ACTIVITY_DISCOVER("func_view_activity_discover"),
		VIEW_ACTIVITY_DETAIL("func_view_activity_detail"),
		JOIN_ACTIVITY("func_join_activity"),
		CREATE_ACTIVITY_SHOW("func_create_activity_show"),
		CREATE_ACTIVITY_NOTICE("func_create_activity_notice"),
		VIEW_ACTIVITY_SHOW_LIST("func_view_activity_show_list"),
		VIEW_ACTIVITY_SHOW_DETAIL("func_view_activity_show_detail"),
		VOTE_FUNC("func_vote", "投票"),
		CREATE_VOTE("func_create_vote"),
		VIEW_VOTE_DISCOVER("func_view_vote_discover"),
		VIEW_VOTE_DETAIL("func_view_vote_detail"),
		JOIN_VOTE("func_join_vote"),
		BLOG_FUNC("func_blog", "日志"),
		CREATE_BLOG("func_create_blog"),
		VIEW_BLOG_DISCOVER("func_view_blog_discover"),
		VIEW_BLOG_DETAIL("func_view_blog_detail");

		String eventKey = "";
		String displayName;

		private FunctionType(String eventKey) {
			this.eventKey = eventKey;
		}

		private FunctionType(String eventKey, String displayName) {
			this.eventKey = eventKey;
			this.displayName = displayName;
		}

		/**
		 * trackFunctionUse takes its event name from here, so changing toString renames reported
		 * events. The switch statements compare constants, not this string.
		 */
		@Override
		public String toString() {
			return eventKey;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	/**
	 * All four page-click methods send a single parameter, "key", holding the enum label. Only the
	 * event name differs; for example, discover clicks report as find_item_click.
	 */
	public static void trackHomePageClick(Context context, HomePageClick click) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("key", click.getLabel());
		Analytics.getInstance().addCountWithParams(context, "home_page_click", data);
	}

	public static void trackMsgPageClick(Context context, MsgPageClick click) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("key", click.getLabel());
		Analytics.getInstance().addCountWithParams(context, "msg_page_click", data);
	}

	public static void trackDiscoverClick(Context context, DiscoverPageClick click) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("key", click.getLabel());
		Analytics.getInstance().addCountWithParams(context, "find_item_click", data);
	}

	public static void trackSelfPageClick(Context context, SelfPageClick click) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("key", click.getLabel());
		Analytics.getInstance().addCountWithParams(context, "self_home_page_click", data);
	}

	/**
	 * Each registration step is counted twice: through Analytics.addCount with the label as the
	 * event name, and through AnalyticsReporter as a one-element array carrying the same label.
	 */
	public static void trackPhoneRegister(Context context, PhoneRegisterEvent event) {

		Analytics.getInstance().addCount(context, event.getLabel());
		AnalyticsReporter.getInstance().reportEvents(new WZAnalyticsEvent[] { new WZAnalyticsEvent(event.getLabel()) });
	}

	public static void trackQqRegister(Context context, QqRegisterEvent event) {

		Analytics.getInstance().addCount(context, event.getLabel());
		AnalyticsReporter.getInstance().reportEvents(new WZAnalyticsEvent[] { new WZAnalyticsEvent(event.getLabel()) });
	}

	public static void trackWechatRegister(Context context, WechatRegisterEvent event) {

		Analytics.getInstance().addCount(context, event.getLabel());
		AnalyticsReporter.getInstance().reportEvents(new WZAnalyticsEvent[] { new WZAnalyticsEvent(event.getLabel()) });
	}

	public static void trackSinaRegister(Context context, SinaRegisterEvent event) {

		Analytics.getInstance().addCount(context, event.getLabel());
		AnalyticsReporter.getInstance().reportEvents(new WZAnalyticsEvent[] { new WZAnalyticsEvent(event.getLabel()) });
	}

	/**
	 * Every flag maps to one of two fixed labels, so each report carries all four keys. A null
	 * info, or a null from getActivityInfo(), throws NullPointerException here.
	 */
	public static void trackCreateActivity(Context context, PublishInfo info) {

		Map<String, String> data = new HashMap<String, String>();

		data.put("image_desc", info.hasImage() ? "图片描述" : "无图片描述");
		data.put("allow_recommand", info.getActivityInfo().isRecommendToFriends() ? "允许推荐给好友" : "禁止推荐给好友");
		data.put("allow_share", info.getActivityInfo().isAllowInvite() ? "允许邀请和分享" : "禁止邀请和分享");
		data.put("need_apply", info.getActivityInfo().isReview() ? "加入活动需要审核" : "加入活动无需审核");

		Analytics.getInstance().addCountWithParams(context, "create_activity", data);
	}

	public static void trackCreateBlog(Context context, PublishInfo info) {

		Map<String, String> data = new HashMap<String, String>();

		boolean hasText = !TextUtils.isEmpty(info.getTextContent());
		// The chain takes the first match in this order: all three, text+image, text+audio,
		// audio+image, image only, audio only, else text. For example, text with audio and no
		// image gives "文本|音频", and a post with no text, image or audio also falls through to "文本".
		String type = hasText && info.hasImage() && info.hasAudio() ? "文本|音频|图片" : hasText
				&& info.hasImage() ? "文本|图片" : hasText && info.hasAudio() ? "文本|音频" : info.hasImage()
				&& info.hasAudio() ? "音频|图片" : info.hasImage() ? "图片" : info.hasAudio() ? "音频" : "文本";
		data.put("type", type);
		Analytics.getInstance().addCountWithParams(context, "create_blog", data);
	}

	public static void trackCreateVote(Context context, PublishInfo info) {

		Map<String, String> data = new HashMap<String, String>();
		// Vote type 0 reports as a text vote; any other value reports as an image vote.
		data.put("type", info.getVoteType() == 0 ? "文本投票" : "图片投票");
		Analytics.getInstance().addCountWithParams(context, "create_vote", data);
	}

	public static void trackFunctionUse(Context context, FunctionType type) {

		// Each helper reads the clock on its own, so the two labels come from separate Date
		// instances taken moments apart.
		String slotServer = getHalfHourSlot();
		String slotLocal = getHourSlot();

		FunctionType main = null;
		boolean mainType = false;

		// Every constant has a case, so main always ends as one of the three parents. A constant
		// added later without a case would leave main null, skipping function_use while still
		// sending its own keyed event.
		switch (type) {
		case ACTIVITY_FUNC:
		case BLOG_FUNC:
		case VOTE_FUNC:
			mainType = true;
			main = type;
			break;
		case CREATE_ACTIVITY:
		case CREATE_ACTIVITY_NOTICE:
		case CREATE_ACTIVITY_SHOW:
		case JOIN_ACTIVITY:
		case VIEW_ACTIVITY_DETAIL:
		case VIEW_ACTIVITY_DISCOVER:
		case VIEW_ACTIVITY_SHOW_DETAIL:
		case VIEW_ACTIVITY_SHOW_LIST:
			main = FunctionType.ACTIVITY_FUNC;
			break;
		case CREATE_VOTE:
		case JOIN_VOTE:
		case VIEW_VOTE_DETAIL:
		case VIEW_VOTE_DISCOVER:
			main = FunctionType.VOTE_FUNC;
			break;
		case CREATE_BLOG:
		case VIEW_BLOG_DETAIL:
		case VIEW_BLOG_DISCOVER:
			main = FunctionType.BLOG_FUNC;
			break;
		}

		// Parents always carry a display name, so the function value is never null here. For
		// example, JOIN_VOTE reports function_use with the vote parent's name.
		if (main != null) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("function", main.getDisplayName());
			Analytics.getInstance().addCountWithParams(context, "function_use", data);
		}

		// Parent features stop at function_use, while sub-features also send an event named by
		// their key with both slot parameters. For example, JOIN_VOTE at 13:45 sends
		// func_join_vote with hour "13:00 ~ 14:00" and half hour "13:30 ~ 14:00".
		if (!mainType) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("hour_distribute", slotLocal);
			data.put("half_hour_distribute", slotServer);
			Analytics.getInstance().addCountWithParams(context, type.toString(), data);
		}
	}

	/**
	 * Start-up and introduction views go only to AnalyticsReporter and need no Context, unlike the
	 * Analytics-based methods.
	 */
	public static void trackStartUp() {
		AnalyticsReporter.getInstance().reportEvents(new WZAnalyticsEvent[] { new WZAnalyticsEvent("start_up") });
	}

	public static void trackIntroductoryView() {
		AnalyticsReporter.getInstance().reportEvents(new WZAnalyticsEvent[] { new WZAnalyticsEvent("view_introductory") });
	}

	/**
	 * Maps milliseconds since midnight to a one-hour label by finding the bucket index, then
	 * switching on it.
	 */
	private static String getHourSlot() {

		long millis = DateUtils.getMillisSinceMidnight(new Date());

		int slot;
		// Buckets are open at the start and closed at the end. 13:45 is 49,500,000 ms, and
		// 46,800,000 < ms <= 50,400,000 makes slot 13; exactly 01:00:00.000 falls in slot 0. A
		// value of 0, or above 86,400,000, matches nothing and leaves slot at 24.
		for (slot = 0; slot < 24; slot++) {
			if (millis > slot * 3600000L && millis <= (slot + 1) * 3600000L) {
				break;
			}
		}

		String intervals = "";
		// Slot 24 has no case, so the label stays the empty string.
		switch (slot) {
		case 0:
			intervals = "00:00 ~ 01:00";

			break;
		case 1:
			intervals = "01:00 ~ 02:00";
			break;
		case 2:
			intervals = "02:00 ~ 03:00";
			break;
		case 3:
			intervals = "03:00 ~ 04:00";
			break;
		case 4:
			intervals = "04:00 ~ 05:00";
			break;
		case 5:
			intervals = "05:00 ~ 06:00";
			break;
		case 6:
			intervals = "06:00 ~ 07:00";
			break;
		case 7:
			intervals = "07:00 ~ 08:00";
			break;
		case 8:
			intervals = "08:00 ~ 09:00";
			break;
		case 9:
			intervals = "09:00 ~ 10:00";
			break;
		case 10:
			intervals = "10:00 ~ 11:00";
			break;
		case 11:
			intervals = "11:00 ~ 12:00";
			break;
		case 12:
			intervals = "12:00 ~ 13:00";
			break;
		case 13:
			intervals = "13:00 ~ 14:00";
			break;
		case 14:
			intervals = "14:00 ~ 15:00";
			break;
		case 15:
			intervals = "15:00 ~ 16:00";
			break;
		case 16:
			intervals = "16:00 ~ 17:00";
			break;
		case 17:
			intervals = "17:00 ~ 18:00";
			break;
		case 18:
			intervals = "18:00 ~ 19:00";
			break;
		case 19:
			intervals = "19:00 ~ 20:00";
			break;
		case 20:
			intervals = "20:00 ~ 21:00";
			break;
		case 21:
			intervals = "21:00 ~ 22:00";
			break;
		case 22:
			intervals = "22:00 ~ 23:00";
			break;
		case 23:
			intervals = "23:00 ~ 24:00";
			break;
		}
		return intervals;
	}

	/**
	 * Same scheme as getHourSlot, but with 30-minute buckets of 1,800,000 ms.
	 */
	private static String getHalfHourSlot() {

		long millis = DateUtils.getMillisSinceMidnight(new Date());

		int slot;
		// 13:45 is 49,500,000 ms, and 48,600,000 < ms <= 50,400,000 picks slot 27. A value of 0,
		// or one past a full day, leaves slot at 48.
		for (slot = 0; slot < 48; slot++) {
			if (millis > slot * 1800000L && millis <= (slot + 1) * 1800000L) {
				break;
			}
		}

		String intervals = "";
		// Slot 48 has no case, so the method returns the empty string.
		switch (slot) {
		case 0:
			intervals = "00:00 ~ 00:30";
			break;
		case 1:
			intervals = "00:30 ~ 01:00";
			break;
		case 2:
			intervals = "01:00 ~ 01:30";
			break;
		case 3:
			intervals = "01:30 ~ 02:00";
			break;
		case 4:
			intervals = "02:00 ~ 02:30";
			break;
		case 5:
			intervals = "02:30 ~ 03:00";
			break;
		case 6:
			intervals = "03:00 ~ 03:30";
			break;
		case 7:
			intervals = "03:30 ~ 04:00";
			break;
		case 8:
			intervals = "04:00 ~ 04:30";
			break;
		case 9:
			intervals = "04:30 ~ 05:00";
			break;
		case 10:
			intervals = "05:00 ~ 05:30";
			break;
		case 11:
			intervals = "05:30 ~ 06:00";
			break;
		case 12:
			intervals = "06:00 ~ 06:30";
			break;
		case 13:
			intervals = "06:30 ~ 07:00";
			break;
		case 14:
			intervals = "07:00 ~ 07:30";
			break;
		case 15:
			intervals = "07:30 ~ 08:00";
			break;
		case 16:
			intervals = "08:00 ~ 08:30";
			break;
		case 17:
			intervals = "08:30 ~ 09:00";
			break;
		case 18:
			intervals = "09:00 ~ 09:30";
			break;
		case 19:
			intervals = "09:30 ~ 10:00";
			break;
		case 20:
			intervals = "10:00 ~ 10:30";
			break;
		case 21:
			intervals = "10:30 ~ 11:00";
			break;
		case 22:
			intervals = "11:00 ~ 11:30";
			break;
		case 23:
			intervals = "11:30 ~ 12:00";
			break;
		case 24:
			intervals = "12:00 ~ 12:30";
			break;
		case 25:
			intervals = "12:30 ~ 13:00";
			break;
		case 26:
			intervals = "13:00 ~ 13:30";
			break;
		case 27:
			intervals = "13:30 ~ 14:00";
			break;
		case 28:
			intervals = "14:00 ~ 14:30";
			break;
		case 29:
			intervals = "14:30 ~ 15:00";
			break;
		case 30:
			intervals = "15:00 ~ 15:30";
			break;
		case 31:
			intervals = "15:30 ~ 16:00";
			break;
		case 32:
			intervals = "16:00 ~ 16:30";
			break;
		case 33:
			intervals = "16:30 ~ 17:00";
			break;
		case 34:
			intervals = "17:00 ~ 17:30";
			break;
		case 35:
			intervals = "17:30 ~ 18:00";
			break;
		case 36:
			intervals = "18:00 ~ 18:30";
			break;
		case 37:
			intervals = "18:30 ~ 19:00";
			break;
		case 38:
			intervals = "19:00 ~ 19:30";
			break;
		case 39:
			intervals = "19:30 ~ 20:00";
			break;
		case 40:
			intervals = "20:00 ~ 20:30";
			break;
		case 41:
			intervals = "20:30 ~ 21:00";
			break;
		case 42:
			intervals = "21:00 ~ 21:30";
			break;
		case 43:
			intervals = "21:30 ~ 22:00";
			break;
		case 44:
			intervals = "22:00 ~ 22:30";
			break;
		case 45:
			intervals = "22:30 ~ 23:00";
			break;
		case 46:
			intervals = "23:00 ~ 23:30";
			break;
		case 47:
			intervals = "23:30 ~ 24:00";
			break;
		}
		return intervals;
	}
}
