/*
 * Shows one pending group-join application, lets the viewer read and reply to its comment thread,
 * and offers an approve action. onCreate reads the GroupNewMember passed as "member_info",
 * registers the handler with the shared GroupManager and asks for the member's comments. Every
 * server result comes back as a message to the handler. The handler stores comments, rebinds the
 * screen, finishes after approval or shows a toast on failure. The comments list is only appended
 * to. Each rebind redraws the last three entries, so a sent reply shows up at the bottom.
 */
package com.sysato.me.ui.activity.group;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.AppSettings;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.response.GroupAllNewMember;
import com.sysato.me.model.response.GroupAllNewMemberListResponse;
import com.sysato.me.model.response.GroupNewMember;
import com.sysato.me.model.response.GroupNewMemberComment;
import com.sysato.me.model.response.ReplyJoinedGroupCommentResponse;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.WzAlertDialog;
import com.sysato.me.ui.view.WzAlertDialog.AlertButtonListener;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupApplyMemberDetailActivity extends WZActivity
	implements OnClickListener {

	/**
	 * Static, so every instance of this screen shares the same image loader and avatar options;
	 * the group options further down are per instance.
	 */
	private static DisplayImageOptions userIconOptions = ImageLoaderConfig.userAvatarOptions;
	private static ImageLoader imageLoader = ImageLoader.getInstance();

	private DisplayImageOptions groupIconOptions = ImageLoaderConfig.groupAvatarOptions;

	private TextView titleText;
	private Button backButton;
	private CircleImageView iconView;
	private RelativeLayout detailLayout;
	private LinearLayout applyLayout;

	private LinearLayout messageOneLayout;
	private LinearLayout messageTwoLayout;
	private LinearLayout messageThreeLayout;

	private TextView nameText;
	private TextView messageOneText;
	private TextView messageTwoText;
	private TextView messageThreeText;
	private TextView joinedGroupTitle;
	private TextView applyButton;
	private TextView approveButton;

	/**
	 * The application being shown. It comes from the launching intent, and its id keys both the
	 * comment fetch and the reply request.
	 */
	private GroupNewMember member;

	private GroupManager groupService;
	private GroupInfo group;
	/**
	 * Grows as comments are fetched and replies are confirmed, and is never cleared. showComments
	 * reads only its last three entries.
	 */
	private ArrayList<GroupNewMemberComment> comments = new ArrayList<GroupNewMemberComment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_group_member_new_apply);

		Intent intent = this.getIntent();
		if(intent != null) {
			member = (GroupNewMember)intent.getSerializableExtra("member_info");
		}

		this.groupService = GroupManager.getInstance();
		// The handler field is initialised before onCreate runs, so it is non-null here. onDestroy
		// removes it again so the manager stops posting to a finished screen.
		this.groupService.addListener(this.handler);

		this.clearLoadingState();
		// Kept so that a failure result can be matched by group id. The comment request below
		// answers through the handler, which then calls bindMemberInfo.
		this.group = new GroupInfo(member.getGroup());
		this.groupService.requestNewMemberComments(member.getId());
	}

	/**
	 * Looks up and wires the views, then hides the apply block and all three message rows. They
	 * stay hidden until bindMemberInfo and showComments reveal them with fetched data.
	 */
	private void clearLoadingState() {
		this.titleText = (TextView) this.findViewById(R.id.group_member_new_apply_title_tv);

		this.backButton = (Button) this.findViewById(R.id.group_member_new_apply_back_btn);
		this.backButton.setOnClickListener(this);

		this.applyLayout = (LinearLayout) this.findViewById(R.id.group_member_new_apply_layout);
		this.applyLayout.setVisibility(View.GONE);

		this.detailLayout = (RelativeLayout) this.findViewById(R.id.group_member_detail_layout);

		this.iconView = (CircleImageView) this.findViewById(R.id.group_member_new_apply_icon);
		this.nameText = (TextView) this.findViewById(R.id.group_member_new_apply_name);

		this.messageOneLayout = (LinearLayout) this.findViewById(R.id.group_member_new_apply_message_one_layout);
		this.messageTwoLayout = (LinearLayout) this.findViewById(R.id.group_member_new_apply_message_two_layout);
		this.messageThreeLayout = (LinearLayout) this.findViewById(R.id.group_member_new_apply_message_three_layout);

		this.messageOneText = (TextView) this.findViewById(R.id.group_member_new_apply_message_one);
		this.messageTwoText = (TextView) this.findViewById(R.id.group_member_new_apply_message_two);
		this.messageThreeText = (TextView) this.findViewById(R.id.group_member_new_apply_message_three);
		this.joinedGroupTitle = (TextView) this.findViewById(R.id.joined_group_title);
		this.applyButton = (TextView) this.findViewById(R.id.apply_btn);
		this.applyButton.setOnClickListener(this);

		this.approveButton = (TextView) this.findViewById(R.id.approve_btn);
		this.approveButton.setOnClickListener(this);

		this.messageOneLayout.setVisibility(View.GONE);
		this.messageTwoLayout.setVisibility(View.GONE);
		this.messageThreeLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		this.groupService.removeListener(this.handler);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.group_member_new_apply_back_btn:
			this.finish();
			break;
		case R.id.apply_btn:
		    showReplyDialog();
		    break;
		case R.id.approve_btn:
		    this.approveMember();
		    break;
		}
	}
	
	/**
	 * Builds fresh GroupInfo and UserInfo objects from the member and hands them to
	 * transferOwnerToUser. The loading indicator is closed by the handler's success or failure
	 * branch.
	 */
	private void approveMember() {
	    this.showLoading();
	    if(member != null) {
	        GroupInfo group = new GroupInfo(member.getGroup());
	        UserInfo user = new UserInfo(member.getUser());
	        groupService.transferOwnerToUser(group, user);
	    }
	}
	
	/**
	 * Inflates an input view into a WzAlertDialog. The right button only dismisses; the left
	 * (send) button validates and sends.
	 */
	private void showReplyDialog() {
		final View b = LayoutInflater.from(this).inflate(R.layout.reply_joined_group_dialog_layout, null);

		new WzAlertDialog.WzAlertDialogBuilder(GroupApplyMemberDetailActivity.this)
		.setMessage(this.getString(R.string.group_quit_description))
		.setContentView2(b)
		.setCancelable(true)
		.setRightButtonRes(R.string.common_cancel,new AlertButtonListener() {
			@Override
			public void onClick(Dialog dlg, View view) {
				dlg.dismiss();
			}

		})
		.setLeftButtonRes(R.string.common_text_send,new AlertButtonListener() {

			@Override
			public void onClick(Dialog dlg, View view) {
				EditText et =  (EditText) b.findViewById(R.id.reply_joined_group_dialog_et);
				// Text is trimmed before the check, so a reply of only spaces shows the
				// empty-content toast and leaves the dialog open.
				if (et.getText().toString().trim().length() <= 0){
					ToastUtils.showToast(R.string.group_new_member_approve_content_empty);
				}else{
					dlg.dismiss();
					String content = et.getText().toString().trim();
					// The dialog closes before the request is sent. The new comment arrives later
					// through the handler, which appends it and rebinds.
					GroupApplyMemberDetailActivity.this.groupService.replyNewMemberComment(member.getId(), content);
				}
			}

		}).show();
	}
	
	/**
	 * Hides the keyboard and moves focus onto the title text, so no input view keeps focus after a
	 * rebind.
	 */
	private void clearInputFocus() {
		this.hideKeyboard();
		this.titleText.clearFocus();
		this.titleText.requestFocus();
	}

	/**
	 * Fills the header from the member and then redraws the comments. It is called after each
	 * comment fetch and each reply, so it has to stay safe to run repeatedly.
	 */
	private void bindMemberInfo() {
		this.clearInputFocus();
		this.applyLayout.setVisibility(View.VISIBLE);
		
		long userId = AppSettings.getInstance().getUserId();

		final GroupInfo group = new GroupInfo(this.member.getGroup());
		final UserInfo user = new UserInfo(this.member.getUser());
        // The header is set only for status 0. If the signed-in user is not the applicant, the
        // applicant's avatar, name and approve button show and a tap opens their profile. If the
        // user is the applicant, the group's icon and name show and a tap opens the group instead.
        if(this.member.getStatus() == 0){
            if(userId != user.getUserId()) {
                this.loadUserIcon(user.getIconUrl());
                this.approveButton.setVisibility(View.VISIBLE);
                this.nameText.setText(user.getNickName());
                this.detailLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GroupApplyMemberDetailActivity.this.openUserDetail(user);
                    }
                });
            }else{
                this.loadGroupIcon(group.getIcon());
                this.nameText.setText(group.getName());
                this.detailLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GroupApplyMemberDetailActivity.this.openGroupDetail(group);
                    }
                });
            }
        }
        // The title is set for every status, with the group name put into the format string, and a
        // tap on it opens the group detail.
        this.joinedGroupTitle.setText(String.format(getResources().getString(R.string.group_approve_joined_group_name), group.getName()));
        this.joinedGroupTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupApplyMemberDetailActivity.this.openGroupDetail(group);
            }
        });
		
		this.showComments();
	}

	/**
	 * Judges only the part after the first colon. For example, "Ann:hi" gives "hi", which is not
	 * empty, while "Ann:" gives "", which is empty. A string without a colon, or null, is tested
	 * whole.
	 */
	private boolean isEmptyContent(final String str) {
		if(str != null && str.contains(":")) {
			return TextUtils.isEmpty(str.substring(str.indexOf(':') + 1));
		} else {
			return TextUtils.isEmpty(str);
		}
	}

	/**
	 * Returns early on an empty list, so all three rows keep their current visibility.
	 */
	private void showComments() {
		if(this.comments == null || this.comments.isEmpty()) return;

		List<String> commentTexts = new ArrayList<String>();

		// Only the first comment is formatted as "nick:text". Later ones get the reply label
		// between the nickname and the colon. A comment with no author or empty text becomes null.
		for(int i = 0; i < this.comments.size(); ++i) {
			String text = i == 0 ? this.formatComment(this.comments.get(0)) :
					this.formatReplyComment(this.comments.get(i));
			commentTexts.add(text);
		}

		// Maps the last three texts onto the rows: third-to-last goes to row one, second-to-last
		// to row two and last to row three. With five comments, that is indices 2, 3 and 4. A null
		// or content-empty text leaves its row as it was.
		if(commentTexts.size() >= 3) {
			if(commentTexts.get(commentTexts.size() - 3) != null &&
					!isEmptyContent(commentTexts.get(commentTexts.size() - 3))) {
				if(TextUtils.isEmpty(commentTexts.get(commentTexts.size() - 3))) {
					this.messageOneLayout.setVisibility(View.GONE);
				} else {
					this.messageOneLayout.setVisibility(View.VISIBLE);
					this.messageOneText.setText(commentTexts.get(commentTexts.size() - 3));
				}
			}
		}

		if(commentTexts.size() >= 2) {
			if(commentTexts.get(commentTexts.size() - 2) != null &&
					!isEmptyContent(commentTexts.get(commentTexts.size() - 2))) {
				if(TextUtils.isEmpty(commentTexts.get(commentTexts.size() - 2))) {
					this.messageTwoLayout.setVisibility(View.GONE);
				} else {
					this.messageTwoLayout.setVisibility(View.VISIBLE);
					this.messageTwoText.setText(commentTexts.get(commentTexts.size() - 2));
				}
			}
		}

		if(commentTexts.size() >= 1) {
			if(commentTexts.get(commentTexts.size() - 1) != null &&
					!isEmptyContent(commentTexts.get(commentTexts.size() - 1))) {
				if(TextUtils.isEmpty(commentTexts.get(commentTexts.size() - 1))) {
					this.messageThreeLayout.setVisibility(View.GONE);
				} else {
					this.messageThreeLayout.setVisibility(View.VISIBLE);
					this.messageThreeText.setText(commentTexts.get(commentTexts.size() - 1));
				}
			}
		}
	}

	/**
	 * Returns null instead of a string when the comment, its author or its text is missing, and
	 * showComments skips those entries.
	 */
	private String formatReplyComment(final GroupNewMemberComment comment) {
		if(comment == null || comment.getAuthor() == null || TextUtils.isEmpty(comment.getText()))
			return null;

		return comment.getAuthor().getNickname() + this.getResources().getString(R.string.group_new_member_apply_reply) +
				":" + comment.getText();
	}

	private String formatComment(final GroupNewMemberComment comment) {
		if(comment == null || comment.getAuthor() == null || TextUtils.isEmpty(comment.getText()))
			return null;

		return comment.getAuthor().getNickname() + ":" + comment.getText();
	}

	/**
	 * The view's tag holds the URL last requested. The same URL, compared ignoring case, is not
	 * reloaded. A new one cancels any pending load on the view first, so a late image cannot
	 * overwrite it. The tag is shared with loadGroupIcon because both load into the same view.
	 */
	private void loadUserIcon(final String iconUrl) {
		String loadingIconUrl = (String)this.iconView.getTag();
		if(loadingIconUrl == null || !loadingIconUrl.equalsIgnoreCase(iconUrl)) {
			imageLoader.cancelDisplayTask(this.iconView);
			imageLoader.displayImage(iconUrl, this.iconView, userIconOptions);
			this.iconView.setTag(iconUrl);
		}
	}

	private void loadGroupIcon(final String iconUrl) {
		String loadingIconUrl = (String)this.iconView.getTag();
		if(loadingIconUrl == null || !loadingIconUrl.equalsIgnoreCase(iconUrl)) {
			imageLoader.cancelDisplayTask(this.iconView);
			imageLoader.displayImage(iconUrl, this.iconView, this.groupIconOptions);
			this.iconView.setTag(iconUrl);
		}
	}

	/**
	 * Handles results posted by GroupManager, switching on message code and reading payloads from
	 * a Bundle in msg.obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// 批准加群
			case 400045:
				GroupApplyMemberDetailActivity.this.dismissLoading();
				GroupApplyMemberDetailActivity.this.finish();
				break;

			case 400046:
				GroupApplyMemberDetailActivity.this.dismissLoading();
				if (msg.obj instanceof Bundle) {
					Bundle data = (Bundle) msg.obj;
					GroupInfo dealGroup = (GroupInfo) data.getSerializable("group_info");
					// The failure toast shows only when the failed group's id matches this
					// screen's group, so failures for other groups are ignored. The loading
					// indicator is dismissed in either case.
					if (null != dealGroup && group.getId() == dealGroup.getId()) {
						ToastUtils.showToast(R.string.alert_info_group_apply_failed);
					}
				}
				break;
			// 回复申请留言
			case 400049:
				GroupApplyMemberDetailActivity.this.clearInputFocus();
				if (msg.obj instanceof Bundle) {
					Bundle data = (Bundle) msg.obj;
					ReplyJoinedGroupCommentResponse groupNewMemberRespones = (ReplyJoinedGroupCommentResponse) data
							.get("group_new_member_respones");
					// The reply response's data is appended only when it is non-null, and the
					// screen is rebound either way.
					GroupNewMemberComment newData = groupNewMemberRespones.getData();
					if (newData != null) {
						comments.add(newData);
					}
					GroupApplyMemberDetailActivity.this.bindMemberInfo();
				}
				break;

			case 400050:
				GroupApplyMemberDetailActivity.this.clearInputFocus();
				if (msg.obj instanceof Bundle) {
					Bundle data = (Bundle) msg.obj;
					int code = data.getInt("group_errorCode");
					// Of the error codes, only this one gives a toast (the no-internet message).
					// Other codes fail silently apart from clearing focus.
					if(code == 20000001) {
						ToastUtils.showToast(R.string.common_no_internet);
					}
				}
				break;

			// 获取申请留言
			case 400051:
				if (msg.obj instanceof Bundle) {
					Bundle data = (Bundle) msg.obj;
					GroupAllNewMemberListResponse response = (GroupAllNewMemberListResponse) data
							.get("group_new_member_respones");

					GroupAllNewMember newData = response.getData();
					if(newData != null) {
						// Every comment in the fetched array is appended in array order, after any
						// already held, and bindMemberInfo then shows the header and the last
						// three.
						GroupNewMemberComment[] cs = newData.getComments();
						for(int i = 0; i < cs.length; i++){
							comments.add(cs[i]);
						}
						
					}

					GroupApplyMemberDetailActivity.this.bindMemberInfo();
				}
				break;

			case 400052:
				if (msg.obj instanceof Bundle) {
					Bundle data = (Bundle) msg.obj;
					int code = data.getInt("group_errorCode");
					if(code == 20000001) {
						ToastUtils.showToast(R.string.common_no_internet);
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Opens group detail through an implicit intent action, not a class reference, passing the
	 * group as "group_info".
	 */
	private void openGroupDetail(GroupInfo group) {
        Intent intent = new Intent(
                "com.sysato.me.ui.activity.group.GROUP_DETAIL_INTRACIRCLE_MARKET");
        intent.putExtra("group_info", group);
        this.startActivity(intent);
    }
	
	private void openUserDetail(UserInfo user) {
        Intent intent = new Intent(this, FriendInfoActivity.class);
        intent.putExtra("user_info", user);

        this.startActivity(intent);
    }

}
