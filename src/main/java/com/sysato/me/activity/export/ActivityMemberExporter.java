/*
 * Builds spreadsheet exports of an activity's participants: one of enrolled members, and one of
 * sign-in status for a given check-in. Each export builds a header list, has ExcelWriter create
 * the file with a merged title row and a header row, then fills a string grid as wide as the
 * header list and appends it below the position ExcelWriter returns. The header list has four
 * fixed columns plus one per enrollment field the activity defines. Any failed step deletes the
 * partly written file and returns null, so callers get either a complete file in the cache
 * directory or null.
 */
package com.sysato.me.activity.export;

import android.content.Context;
import android.text.TextUtils;

import cn.intracircle.cnt.R;

import com.sysato.me.config.WooApplication;
import com.sysato.me.model.vo.ActivityEnrollInfoItem;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.ActivityMemberInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZActivityCheckIn;
import com.sysato.me.model.vo.WZSignupUser;
import com.sysato.me.util.DateUtils;
import com.sysato.me.activity.export.ExcelWriter.CellPosition;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the context used for string resources and the published activity whose title and
 * enrollment fields shape both exports.
 */
public class ActivityMemberExporter {

	private Context context;
	private PublishInfo publishInfo;

	public ActivityMemberExporter(final Context context, final PublishInfo publishInfo) {
		this.context = context;
		this.publishInfo = publishInfo;
	}

	/**
	 * Returns null for a null or empty list without creating a file. The file name is a resource
	 * pattern filled with the title after toFileNamePart. The header write starts at column 1, row
	 * 1, and the title is always non-null here, so the headers land in row 2 and data starts in
	 * row 3.
	 */
	public File exportMemberList(final List<ActivityMemberInfo> memberList) {
		if (null == memberList || memberList.isEmpty()) {
			return null;
		}

		File excelFile = null;
		List<String> headers = buildMemberHeaders();

		String sheetTitle = String.format(context.getString(R.string.activity_member_list_export_list_title), publishInfo.getTitle());
		excelFile = new File(WooApplication.getInstance().getCacheFilesPath()
				+ String.format(context.getString(R.string.activity_member_list_export_list_file_name), toFileNamePart(publishInfo.getTitle())));

		ExcelWriter excelWriter = new ExcelWriter();
		CellPosition position = excelWriter.writeHeaderSheet(excelFile, headers, sheetTitle, new CellPosition(1, 1));

		// A null position means the file could not be created or the header sheet failed, and the
		// delete removes whatever was left behind.
		if (null == position) {
			if (excelFile.exists()) {
				excelFile.delete();
			}
			return null;
		}

		// Rows are sized from headers.size(), so every row has exactly as many cells as there are
		// header columns.
		String[][] data = buildMemberRows(memberList, headers.size());
		if (null == data) {
			if (excelFile.exists()) {
				excelFile.delete();
			}
			return null;
		}

		if (!excelWriter.writeRows(excelFile, data, position)) {
			if (excelFile.exists()) {
				excelFile.delete();
			}
			return null;
		}

		return excelFile;
	}

	/**
	 * Needs a check-in and a non-empty signup list, but memberList may be null; then phones come
	 * from the signup users and the enrollment columns stay blank. A non-empty check-in reason is
	 * appended directly to the title with no separator, and that combined text names both the
	 * sheet and the file.
	 */
	public File exportSignupList(final WZActivityCheckIn activityCheckIn, final List<WZSignupUser> signupList,
			final List<ActivityMemberInfo> memberList) {
		if (null == activityCheckIn || null == signupList || signupList.isEmpty()) {
			return null;
		}

		File excelFile = null;
		String activityTitle = TextUtils.isEmpty(activityCheckIn.getReason()) ? publishInfo.getTitle() : publishInfo.getTitle()
				+ activityCheckIn.getReason();
		List<String> headers = buildSignupHeaders();

		String sheetTitle = String.format(context.getString(R.string.activity_member_list_export_signup_list_title), activityTitle);
		excelFile = new File(WooApplication.getInstance().getCacheFilesPath()
				+ String.format(context.getString(R.string.activity_member_list_export_signup_list_file_name), toFileNamePart(activityTitle)));

		ExcelWriter excelWriter = new ExcelWriter();
		CellPosition position = excelWriter.writeHeaderSheet(excelFile, headers, sheetTitle, new CellPosition(1, 1));

		if (null == position) {
			if (excelFile.exists()) {
				excelFile.delete();
			}
			return null;
		}

		String[][] data = buildSignupRows(signupList, memberList, headers.size());
		if (null == data) {
			if (excelFile.exists()) {
				excelFile.delete();
			}
			return null;
		}

		if (!excelWriter.writeRows(excelFile, data, position)) {
			if (excelFile.exists()) {
				excelFile.delete();
			}
			return null;
		}

		return excelFile;
	}

	/**
	 * Column order must match buildMemberRows: number, name, phone and enroll time, then one
	 * column per activity enrollment field in list order. For example, an activity with two fields
	 * yields six headers.
	 */
	private List<String> buildMemberHeaders() {
		List<String> result = new ArrayList<String>();

		result.add(context.getString(R.string.activity_member_list_export_col_name_index));
		result.add(context.getString(R.string.activity_member_list_export_col_name_name));
		result.add(context.getString(R.string.activity_member_list_export_col_name_phone));
		result.add(context.getString(R.string.activity_member_list_export_col_name_enroll_time));

		ActivityInfo activityInfo = publishInfo.getActivityInfo();
		if (null == activityInfo || null == activityInfo.getEnrollInfos() || null == activityInfo.getEnrollInfos()) {
			return result;
		}

		for (ActivityEnrollInfoItem enrollInfo : activityInfo.getEnrollInfos()) {
			String name = enrollInfo.getDisplayName(context);
			result.add(name);
		}

		return result;
	}

	/**
	 * Fills column 4 onward with the member's enrollment values by position, not by matching
	 * field, so they are taken to follow the activity's field order. Values beyond columnCount are
	 * dropped, and missing ones leave null cells, which ExcelWriter writes as empty text. For
	 * example, with columnCount 6 and three values, columns 4 and 5 are filled and the third value
	 * is skipped.
	 */
	private String[][] buildMemberRows(final List<ActivityMemberInfo> memberList, int columnCount) {
		if (null == memberList || memberList.isEmpty()) {
			return null;
		}

		String[][] data = new String[memberList.size()][columnCount];

		int index = 0;
		for (ActivityMemberInfo memberInfo : memberList) {
			// The row number is 1-based, so the first member gets "1".
			data[index][0] = String.valueOf(index + 1);
			data[index][1] = memberInfo.getDisplayName();
			data[index][2] = memberInfo.getPhoneNum();
			data[index][3] = formatTime(memberInfo.createTime);

			int itemIndex = 4;

			if (memberInfo.enrollInfos != null) {
				for (ActivityEnrollInfoItem item : memberInfo.enrollInfos) {
					if (itemIndex < columnCount) {
						data[index][itemIndex] = item.getDisplayValueString();
						++itemIndex;
					}
					else {
						break;
					}
				}
			}

			++index;
		}

		return data;
	}

	/**
	 * Same layout as buildMemberHeaders, except that column 3 holds the sign-in time instead of
	 * the enroll time; buildSignupRows relies on this order.
	 */
	private List<String> buildSignupHeaders() {
		List<String> result = new ArrayList<String>();

		result.add(context.getString(R.string.activity_member_list_export_col_name_index));
		result.add(context.getString(R.string.activity_member_list_export_col_name_name));
		result.add(context.getString(R.string.activity_member_list_export_col_name_phone));
		result.add(context.getString(R.string.activity_member_list_export_col_name_signin_time));

		ActivityInfo activityInfo = publishInfo.getActivityInfo();
		if (null == activityInfo || null == activityInfo.getEnrollInfos() || null == activityInfo.getEnrollInfos()) {
			return result;
		}

		for (ActivityEnrollInfoItem enrollInfo : activityInfo.getEnrollInfos()) {
			String name = enrollInfo.getDisplayName(context);
			result.add(name);
		}

		return result;
	}

	private String[][] buildSignupRows(final List<WZSignupUser> signupList, final List<ActivityMemberInfo> memberList, int columnCount) {
		if (null == signupList || signupList.isEmpty()) {
			return null;
		}

		// Maps user id to member record so each signup can pick up that member's phone and
		// enrollment values. Members without userInfo are skipped, and if two members share a user
		// id, the later one wins.
		Map<Long, ActivityMemberInfo> memberInfoMap = new HashMap<Long, ActivityMemberInfo>();

		if (null != memberList) {
			for (ActivityMemberInfo memberInfo : memberList) {
				if (memberInfo.userInfo != null) {
					memberInfoMap.put(memberInfo.userInfo.getUserId(), memberInfo);
				}
			}
		}

		String[][] data = new String[signupList.size()][columnCount];

		int index = 0;
		for (WZSignupUser user : signupList) {
			ActivityMemberInfo memberInfo = memberInfoMap.get(user.getUser().getUserId());
			data[index][0] = String.valueOf(index + 1);
			data[index][1] = user.getUser().getDisplayName();
			// Prefers the member record's phone and falls back to the signup user's own phone when
			// no member matches.
			data[index][2] = memberInfo != null ? memberInfo.getPhoneNum() : user.getUser().getPhone();
			// Signed users show their formatted record time, while every unsigned row gets the
			// localized not-checked-in text instead.
			if (user.getSigned()) {
				data[index][3] = formatTime(user.getCreateTime());
			}
			else {
				data[index][3] = context.getString(R.string.activity_check_in_unchecked_in);
			}

			// Enrollment columns are filled only when a matching member with values exists, using
			// the same positional, capped copy as buildMemberRows.
			if (null != memberInfo && memberInfo.enrollInfos != null) {
				int itemIndex = 4;

				for (ActivityEnrollInfoItem item : memberInfo.enrollInfos) {
					if (itemIndex < columnCount) {
						data[index][itemIndex] = item.getDisplayValueString();
						++itemIndex;
					}
					else {
						break;
					}
				}
			}

			++index;
		}

		return data;
	}

	/**
	 * Replaces path separators so the text stays a single file name inside the cache directory.
	 */
	private static String toFileNamePart(final String name) {
		// Null passes through unchanged; for example, "A/B" becomes "A_B".
		return null == name ? null : name.replace('/', '_').replace('\\', '_');
	}

	/**
	 * Parses an ISO time string and reformats it as year-month-day hour:minute, dropping seconds.
	 * An empty or null input yields null, which ends up as an empty cell.
	 */
	private String formatTime(final String isoTime) {
		if (TextUtils.isEmpty(isoTime)) {
			return null;
		}

		Date date = DateUtils.parseIsoDate(isoTime);
		return DateUtils.formatDate(date, "yyyy'-'MM'-'dd HH':'mm");
	}
}
