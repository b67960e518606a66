/*
 * Builds a serializable activity reminder from an ActivityRemindInfo response, wrapping the nested
 * activity, owner, sender, check-in and publish data in view types. The type field holds one of
 * the Type codes. getStartTimeInfo turns the activity's ISO start time into localized text: an
 * absolute start time once the start has passed, or a countdown in minutes, hours or days before
 * it.
 */
package com.sysato.me.model.vo;

import android.content.Context;
import android.text.TextUtils;

import cn.intracircle.cnt.R;

import com.sysato.me.model.response.ActivityApplyComment;
import com.sysato.me.model.response.ActivityRemindInfo;
import com.sysato.me.util.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ActivityRemind implements Serializable {

	/**
	 * Integer codes for the reminder's type field; getType() returns -1 instead when no type is
	 * set.
	 */
	public interface Type {
		public static final int MEMBER_JOINED                   = 0;
		public static final int INVITE_REQUEST                  = 1;
		public static final int REMOVE_FROM_ACTIVITY            = 2;
		public static final int MEMBER_QUIT	                    = 3;
		public static final int ACTIVITY_DELETED                = 4;
		public static final int ACTIVITY_REMIND					= 5;
		public static final int ACTIVITY_UPDATED                = 6;
		public static final int ACTIVITY_CANCELED               = 7;
		public static final int ACTIVITY_JOINED                 = 8;
		public static final int ACTIVITY_NOTICE                 = 9;
		public static final int ACTIVITY_APPLY                  = 10;
		public static final int ACTIVITY_CHECK_IN_CREATED       = 11;
		public static final int ACTIVITY_CHECK_IN_ENDED         = 12;
		public static final int ACTIVITY_DELETED_RELATIVE_CONTENTS = 13;
		public static final int ACTIVITY_TICKET_USED               = 14;
	}

	private static final long serialVersionUID = 7204620175637074691L;
	private Long    id;
	private Long    joinCode;
	private Integer type;
	private PublishInfo activity;        // 活动信息
	private UserInfo      owner;           // 操作的拥有者
	private String        comment;
	private String        create_time;
	private UserInfo      sender;
	private ActivityApplyComment comments;
	private WZActivityCheckIn checkIn;
	private PublishInfo		publish;

	public ActivityRemind() {}

	public ActivityRemind(ActivityRemindInfo remindInfo) {

		id       = remindInfo.getId();
		joinCode = remindInfo.getJoin_code();
		type     = remindInfo.getType();

		if (remindInfo.getActivity() != null) {
			// Sets type 4 on the response's own activity object before wrapping it, so the
			// caller's remindInfo is changed as well.
			remindInfo.getActivity().setType(4);
			activity = new PublishInfo(remindInfo.getActivity());

			if (activity.getActivityInfo() != null) {
				// Copies the reminder's apply status into the activity info, but only when the
				// wrapped activity has activity info.
				activity.getActivityInfo().setApplyStatus(remindInfo.getApply_status());
			}
		}
		owner    = new UserInfo(remindInfo.getOwner());
		comment     = remindInfo.getComment();
		create_time = remindInfo.getCreate_time();

		if (remindInfo.getSender() != null) {
			sender = new UserInfo(remindInfo.getSender());
		}

		comments = remindInfo.getComments();

		if (remindInfo.getSign() != null) {
			checkIn = new WZActivityCheckIn(remindInfo.getSign());
		}

		// A missing publish stays null rather than being wrapped.
		publish = remindInfo.getPublish() == null ? null : new PublishInfo(remindInfo.getPublish());
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getJoinCode() {
		return joinCode;
	}

	public void setJoinCode(Long join_code) {
		this.joinCode = join_code;
	}

	/**
	 * Returns the boxed type, so callers can tell a missing type apart from a real code.
	 */
	public Integer getTypeObj() {
		return type;
	}

	/**
	 * Maps a missing type to -1, which matches no Type constant.
	 */
	public int getType() {
		return type == null ? -1 : type.intValue();
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public PublishInfo getActivity() {
		return activity;
	}

	public void setActivity(PublishInfo activity) {
		this.activity = activity;
	}

	public UserInfo getOwner() {
		return owner;
	}

	public void setOwner(UserInfo owner) {
		this.owner = owner;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String createTime) {
		this.create_time = createTime;
	}

	public UserInfo getSender() {
		return sender;
	}

	public void setSender(UserInfo sender) {
		this.sender = sender;
	}

	public ActivityApplyComment getComments() {
		return comments;
	}

	public void setComments(ActivityApplyComment comments) {
		this.comments = comments;
	}

	/**
	 * Builds the start-time text. A start already reached shows the absolute time; a future start
	 * shows a countdown in minutes, hours or days. Requires activity and its activity info to be
	 * non-null. Returns "" when there is no start time or it cannot be parsed.
	 */
	public String getStartTimeInfo(Context context) {

		String timeStr = activity.getActivityInfo().getStartTime();
		if (TextUtils.isEmpty(timeStr)) {
			return "";
		}

		Date activityStartTime = DateUtils.parseIsoDate(timeStr);
		if (activityStartTime == null) {
			return "";
		}
		Date nowTime           = new Date(System.currentTimeMillis());

		// A start time exactly equal to now goes to the countdown branch and, at zero
		// milliseconds, shows the will-start text.
		if (activityStartTime.before(nowTime)) {

			// Parses timeStr a second time, inside getActivityStartTime, to format the absolute
			// time.
			String temp        = getActivityStartTime(timeStr);
			String formatStr   = context.getString(R.string.activity_remind_activity_start_at);

			timeStr = String.format(formatStr, temp);

		} else {

			long timePassed = activityStartTime.getTime() - nowTime.getTime();
			// Less than one minute left gives the will-start text with no number.
			if (timePassed < 1 * 60 * 1000L) {

				timeStr = context.getString(R.string.activity_remind_activity_will_start);

			} else if (timePassed < 60 * 60 * 1000L) {

				// Partial minutes round up: 90,000 ms gives 1 + 1 = 2 minutes, and exactly 120,000
				// ms gives 2.
				long temp = (timePassed / 60000L) + (((timePassed % 60000L) > 0L)? 1: 0);
				String formatStr = context.getString(R.string.activity_remind_activity_start_after);
				String minute    = context.getString(R.string.time_minutes);
				timeStr = String.format(formatStr, temp + " " + minute);

			} else if (timePassed < 24 * 60 * 60 * 1000L) {

				// Hours are truncated: 5,400,000 ms (1.5 hours) shows 1 hour.
				timePassed = timePassed / (60 * 60 * 1000L);
				String formatStr = context.getString(R.string.activity_remind_activity_start_after);
				String hour      = context.getString(R.string.time_hour);
				timeStr = String.format(formatStr, timePassed + " " + hour);

			} else {

				// Days are truncated: 47 hours shows 1 day.
				timePassed = timePassed / (24 * 60 * 60 * 1000L);
				String formatStr = context.getString(R.string.activity_remind_activity_start_after);
				String day       = context.getString(R.string.time_day);
				timeStr = String.format(formatStr, timePassed + " " + day);
			}
		}

		return timeStr;
	}

	/**
	 * Formats the parsed start as yyyy-MM-dd HH:mm, and returns "" when the string does not parse.
	 */
	private String getActivityStartTime(String time) {

		Date startTime = DateUtils.parseIsoDate(time);
		if (startTime == null) {
			return "";
		}

		// A new formatter is made on each call, so no SimpleDateFormat state is shared between
		// callers.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Sets the device's default time zone explicitly, so the text shows local wall-clock time.
		dateFormat.setTimeZone(TimeZone.getDefault());

		return dateFormat.format(startTime);
	}

	public WZActivityCheckIn getCheckIn() {
		return checkIn;
	}

	public void setCheckIn(WZActivityCheckIn checkIn) {
		this.checkIn = checkIn;
	}

	public PublishInfo getPublish() {
		return publish;
	}

	public void setPublish(PublishInfo publish) {
		this.publish = publish;
	}
}
