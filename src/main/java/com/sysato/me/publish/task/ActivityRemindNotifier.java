/*
 * Turns one activity reminder into at most one system notification whose text depends on the
 * reminder's type code. sendNotification maps codes 0 to 14 to private builders. Each builder
 * checks the parts of the reminder it needs, formats localized strings with the activity title or
 * other reminder data, and passes the title, text and reminder to NotificationHelper. It returns
 * true only when it did so. A missing context or reminder, an unknown code, code 6, or a missing
 * required field gives false and no notification.
 */
package com.sysato.me.publish.task;

import android.content.Context;
import android.text.TextUtils;

import cn.intracircle.cnt.R;

import com.sysato.me.config.AppSettings;
import com.sysato.me.model.vo.ActivityRemind;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.util.NotificationHelper;
import com.sysato.me.util.log.LogManager;

public class ActivityRemindNotifier {

	private static final String LOG_TAG = ActivityRemindNotifier.class.getSimpleName();

	private Context context;

	private ActivityRemind remind;

	public ActivityRemindNotifier(Context context, ActivityRemind remind) {
		this.context = context;
		this.remind = remind;
	}

	/**
	 * Returns whatever the chosen builder returns; both constructor arguments must be non-null or
	 * nothing is shown.
	 */
	public boolean sendNotification() {
		boolean result = false;

		if (this.context != null && this.remind != null) {
			switch (remind.getType()) {
			case 0:
				result = this.sendMemberJoinedNotice();
				break;

			case 1:
				result = this.sendInviteNotice();
				break;

			case 2:
				result = this.sendRemovedNotice();
				break;

			case 3:
				result = this.sendQuitNotice();
				break;

			case 4:
				result = this.sendDeletedNotice();
				break;

			case 5:
				result = this.sendRemindNotice();
				break;

			case 6:
				result = this.sendNoop();
				break;

			case 7:
				result = this.sendCancelNotice();
				break;

			case 8:
				result = this.sendJoinedNotice();
				break;

			case 9:
				result = this.sendNoticeAlert();
				break;
			case 10:
				result = this.sendApplyResultNotice();
				break;
			case 11:
				result = this.sendCheckInStartNotice();
				break;
			case 12:
				result = this.sendCheckInEndNotice();
				break;
			case 13:
				result = this.sendResultNotice();
				break;

			case 14:
				result = this.sendTicketNotice();
				break;

			// Codes outside 0 to 14 leave result false without logging.
			default:
				break;
			}
		} else {
			LogManager.info(LOG_TAG, "Can not send activity notification without Context or Remind");
		}

		return result;
	}

	private boolean sendMemberJoinedNotice() {
		boolean result = false;

		if (this.remind.getSender() != null && this.remind.getActivity() != null) {
			long meId = AppSettings.getInstance().getUserId();
			// Stays 0 when the activity has no author, so the author branch is then taken only if
			// the stored user id is also 0.
			long actAuthor = 0;

			if (this.remind.getActivity().getAuthor() != null) {
				actAuthor = this.remind.getActivity().getAuthor().getUserId();
			}

			String name = this.remind.getActivity().getTitle();
			// A null title becomes an empty string because String.format would otherwise print the
			// word null.
			if (name == null) {
				name = "";
			}
			String info;
			// Someone joining another author's activity gets the new-member text, while the author
			// of the activity gets the joined text. For example, meId 42 with author 42 picks
			// activity_joined_info.
			if (meId != actAuthor) {
				info = String.format(this.context.getString(R.string.activity_remind_new_member_info), name);
			} else {
				info = String.format(this.context.getString(R.string.activity_remind_activity_joined_info), name);
			}

			NotificationHelper.showActivityRemindNotification(this.context, this.remind.getSender().getDisplayName(),
					info, this.remind);
			result = true;
		} else {
			LogManager.info(LOG_TAG, "Can not send activity member joined notification without Context or Remind");
		}

		return result;
	}

	/**
	 * Needs both sender and activity; the sender's display name becomes the notification title and
	 * the invite text carries the activity title.
	 */
	private boolean sendInviteNotice() {
		boolean result = false;

		if (this.remind.getSender() != null && this.remind.getActivity() != null) {
			String name = this.remind.getActivity().getTitle();
			if (name == null) {
				name = "";
			}

			String info = String.format(this.context.getString(R.string.activity_remind_invite_info), name);
			NotificationHelper.showActivityRemindNotification(this.context, this.remind.getSender().getDisplayName(), info,
					this.remind);
			result = true;
		} else {
			LogManager.info(LOG_TAG, "Can not send activity invite notification without Sender or Activity");
		}

		return result;
	}

	/**
	 * Needs only the activity; the notification title is the generic activity-reminder string.
	 */
	private boolean sendRemovedNotice() {
		boolean result = false;

		if (this.remind.getActivity() == null) {
			LogManager.info(LOG_TAG, "Can not send removed from activity  notification without Activity");
		} else {
			String name = this.remind.getActivity().getTitle();
			String info = String.format(this.context.getString(R.string.activity_remind_removed_info), name);
			NotificationHelper.showActivityRemindNotification(this.context,
					this.context.getString(R.string.activity_title_activity_remind), info, this.remind);

			result = true;
		}

		return result;
	}

	/**
	 * Same checks and layout as the invite notice, using the quit text.
	 */
	private boolean sendQuitNotice() {
		boolean result = false;

		if (this.remind.getSender() != null && this.remind.getActivity() != null) {
			String name = this.remind.getActivity().getTitle();
			if (name == null) {
				name = "";
			}

			String info = String.format(this.context.getString(R.string.activity_remind_quit_info), name);
			NotificationHelper.showActivityRemindNotification(this.context, this.remind.getSender().getDisplayName(), info,
					this.remind);
			result = true;
		} else {
			LogManager.info(LOG_TAG, "Can not send member quit notification without Sender or Activity");
		}

		return result;
	}

	/**
	 * Needs only the activity; the sender shown is the author's display name, or an empty string
	 * when there is no author or the name is empty.
	 */
	private boolean sendDeletedNotice() {
		boolean result = false;

		if (this.remind.getActivity() == null) {
			LogManager.info(LOG_TAG, "Can not send activity deleted notification without Activity");
		} else {
			String sender = "";
			String title = "";
			String info = "";
			if (this.remind.getActivity().getAuthor() != null
					&& !TextUtils.isEmpty(this.remind.getActivity().getAuthor().getDisplayName())) {
				sender = this.remind.getActivity().getAuthor().getDisplayName();
			}
			title = this.remind.getActivity().getTitle();
			if (null == title) {
				title = "";
			}
			info = String.format(this.context.getString(R.string.activity_remind_activity_deleted), title);
			NotificationHelper.showActivityRemindNotification(this.context, sender, info, this.remind);
			result = true;
		}
		return result;
	}

	/**
	 * Shows the activity title as the notification title and the reminder's own start-time text as
	 * the body.
	 */
	private boolean sendRemindNotice() {
		boolean result = false;

		if (this.remind.getActivity() == null) {
			LogManager.info(LOG_TAG, "Can not send activity remind notification without Activity");
		} else {
			String name = this.remind.getActivity().getTitle();
			String startTime = this.remind.getStartTimeInfo(this.context);
			NotificationHelper.showActivityRemindNotification(this.context, name, startTime, this.remind);
			result = true;
		}
		return result;
	}

	/**
	 * Code 6 produces no notification and reports false.
	 */
	private boolean sendNoop() {
		return false;
	}

	/**
	 * Same as the deleted notice except for the cancel text.
	 */
	private boolean sendCancelNotice() {
		boolean result = false;

		if (this.remind.getActivity() == null) {
			LogManager.info(LOG_TAG, "Can not send activity deleted notification without Activity");
		} else {
			String sender = "";
			if (this.remind.getActivity().getAuthor() != null
					&& !TextUtils.isEmpty(this.remind.getActivity().getAuthor().getDisplayName())) {
				sender = this.remind.getActivity().getAuthor().getDisplayName();
			}
			String title = this.remind.getActivity().getTitle();
			if (title == null) {
				title = "";
			}
			String info = String.format(this.context.getString(R.string.activity_remind_cancel_info), title);
			NotificationHelper.showActivityRemindNotification(this.context, sender, info, this.remind);
			result = true;
		}

		return result;
	}

	private boolean sendJoinedNotice() {
		boolean result = false;

		if (this.remind.getActivity() == null) {
			LogManager.info(LOG_TAG, "Can not send activity deleted notification without Activity");
		} else {
			String title = this.remind.getActivity().getTitle();
			if (title == null) {
				title = "";
			}
			// The body is formatted with the reminder's join code, while the activity title,
			// emptied when null, becomes the notification title.
			String info = String.format(this.context.getString(R.string.activity_remind_joined_info), this.remind.getJoinCode());

			NotificationHelper.showActivityRemindNotification(this.context, title, info, this.remind);
			result = true;
		}

		return result;

	}

	/**
	 * Uses the fixed notice title; the body is formatted with both the activity title and its text
	 * content.
	 */
	private boolean sendNoticeAlert() {
		boolean result = false;

		if (this.remind.getActivity() == null) {
			LogManager.info(LOG_TAG, "Can not send activity deleted notification without Activity");
		} else {
			String title = this.remind.getActivity().getTitle();
			if (title == null) {
				title = "";
			}
			String content = this.remind.getActivity().getTextContent();

			String title2 = this.context.getString(R.string.notice_show_title);

			String info = String.format(this.context.getString(R.string.activity_show_notice_alert_info), title, content);
			NotificationHelper.showActivityRemindNotification(this.context, title2, info, this.remind);
			result = true;
		}

		return result;
	}

	/**
	 * Picks text from the apply status on the activity info. Status 0 gives the passed text with
	 * the activity title, and 2 gives the joined text naming the sender's nickname. Any other
	 * status returns false without a notification.
	 */
	private boolean sendApplyResultNotice() {
		boolean result = false;

		if (this.remind.getActivity() == null) {
			LogManager.info(LOG_TAG, "Can not send activity deleted notification without Activity");
		} else {
			String title = this.context.getString(R.string.activity_title_activity_remind);
			String content = null;

			int status = this.remind.getActivity().getActivityInfo().getApplyStatus();

			switch (status) {
			case 0:
				content = String.format(this.context.getString(R.string.alert_info_activity_apply_passed), this.remind
						.getActivity().getTitle());
				break;
			case 2:
				UserInfo sender = this.remind.getSender();
				UserInfo author = null;
				if (this.remind.getActivity() != null) {
					author = this.remind.getActivity().getAuthor();
				}
				// False when either side is missing. For example, sender id 5 and author id 5 make
				// this true, so the author's own join produces no notification; a missing sender
				// also returns false.
				boolean isAuthor = sender == null || author == null ? false : sender.getUserId() == author.getUserId();
				if (isAuthor || sender == null)
					return result;

				content = String.format(this.context.getString(R.string.alert_info_activity_apply_joined_activity),
						this.remind.getSender().getNickName(), this.remind.getActivity().getTitle());
				break;
			default:
				return result;
			}

			NotificationHelper.showActivityRemindNotification(this.context, title, content, this.remind);
			result = true;
		}

		return result;
	}

	private boolean sendCheckInStartNotice() {
		boolean result = false;

		if (this.remind.getActivity() == null) {
			LogManager.info(LOG_TAG, "Can not send activity checkin created notification without Activity");
		} else {
			String title = this.context.getString(R.string.activity_title_sign_up_activity_check_in);
			String info = this.context.getString(R.string.system_notify_check_in_start);
			// A non-empty check-in reason replaces the default check-in title; the body is always
			// the check-in start text.
			if (null != this.remind.getCheckIn() && !TextUtils.isEmpty(this.remind.getCheckIn().getReason())) {
				title = this.remind.getCheckIn().getReason();
			}
			NotificationHelper.showActivityRemindNotification(this.context, title, info, this.remind);
			result = true;
		}

		return result;

	}

	/**
	 * Mirrors the start notice, using the check-in end text.
	 */
	private boolean sendCheckInEndNotice() {
		boolean result = false;

		if (this.remind.getActivity() == null) {
			LogManager.info(LOG_TAG, "Can not send activity checkin ended notification without Activity");
		} else {
			String title = this.context.getString(R.string.activity_title_sign_up_activity_check_in);
			String info = this.context.getString(R.string.system_notify_check_in_end);
			if (null != this.remind.getCheckIn() && !TextUtils.isEmpty(this.remind.getCheckIn().getReason())) {
				title = this.remind.getCheckIn().getReason();
			}
			NotificationHelper.showActivityRemindNotification(this.context, title, info, this.remind);
			result = true;
		}

		return result;
	}

	private boolean sendResultNotice() {
		boolean result = false;

		if (this.remind.getActivity() == null) {
			LogManager.info(LOG_TAG, "Can not send activity checkin ended notification without Activity");
		} else {
			// Each format gets its value, or an empty string when the title or comment is null or
			// empty, so the placeholder is always filled.
			String title = !TextUtils.isEmpty(this.remind.getActivity().getTitle()) ? String.format(
					this.context.getString(R.string.activity_remind_show_is_deleted), this.remind.getActivity().getTitle())
					: String.format(this.context.getString(R.string.activity_remind_show_is_deleted), "");
			String info = !TextUtils.isEmpty(this.remind.getComment()) ? String.format(
					this.context.getString(R.string.activity_remind_enrolled_result_comments), this.remind.getComment())
					: String.format(this.context.getString(R.string.activity_remind_enrolled_result_comments), "");
			NotificationHelper.showActivityRemindNotification(this.context, title, info, this.remind);
			result = true;
		}

		return result;
	}

	/**
	 * Returns false without logging when there is no activity. Otherwise the ticket-used text is
	 * headed by the activity title, or by the generic reminder title when the activity title is
	 * empty.
	 */
	private boolean sendTicketNotice() {
		boolean result = false;

		if (this.remind.getActivity() == null) {
		} else {			
			String title = TextUtils.isEmpty(this.remind.getActivity().getTitle()) ? 
							this.context.getString(R.string.activity_title_activity_remind)	: this.remind.getActivity().getTitle();
			String info = this.context.getString(R.string.activity_remind_ticket_used);
			NotificationHelper.showActivityRemindNotification(this.context, title, info, this.remind);
			result = true;
		}

		return result;
	}

}
