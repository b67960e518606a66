/*
 * ShareObject for sharing a group. It builds title and content text from the group and the sharing
 * user, picking string resources by the share source code, and hands the GroupInfo over as the
 * share data.
 */
package com.sysato.me.model.vo;

import android.content.Context;
import android.text.TextUtils;

import cn.intracircle.cnt.R;

public class GroupShareObject extends ShareObject {

	private static final long serialVersionUID = -7926238736389477842L;
	private GroupInfo           mGroupInfo;
	private UserInfo            mShareUserInfo;

	public GroupShareObject(GroupInfo groupInfo,
			UserInfo shareUserInfo) {

		mGroupInfo = groupInfo;
		mShareUserInfo = shareUserInfo;
	}

	@Override
	public String getTitle(Context context, int shareSource) {        

		String title = mGroupInfo.getName();

		// Source 2 formats name and description into one title, and source 6 uses a template with
		// the name only. Every other source names both the sharing user and the group.
		switch (shareSource) {

		case 2:

			title = String.format(context.getString(R.string.group_share_content_on_title_content), mGroupInfo.getName(), mGroupInfo.getDescription());
			// With an empty description, the last character of the formatted title is cut off.
			if (TextUtils.isEmpty(mGroupInfo.getDescription()))
			{
				title = title.substring(0, title.length() -1);
			}
			break;

		case 6:

			title = String.format(context.getString(R.string.group_share_title_quanerli), mGroupInfo.getName());
			break;

		default:

			title = String.format(context.getString(R.string.group_share_title),
					mShareUserInfo.getNickName(), mGroupInfo.getName());
			break;
		}

		return title;
	}

	@Override
	public String getContent(Context context, int shareSource) {

		String content = mGroupInfo.getDescription();

		// Only source 7 replaces the description, using the same user-and-group sentence as the
		// default title.
		switch (shareSource) {

		case 7:

			content = String.format(context.getString(
					R.string.group_share_title),
					mShareUserInfo.getNickName(), mGroupInfo.getName());
			break;
		}

		return content;
	}

	@Override
	public String getImageIconUrl() {

		// Returns an empty string when there is no group.
		return mGroupInfo == null ? "" : mGroupInfo.getIcon();
	}

	@Override
	public Object getShareData() {

		return mGroupInfo;
	}

}
