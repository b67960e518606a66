/*
 * Shows one group's profile to the current user and lets them act on it according to their
 * membership: join, quit, hand over ownership, edit details, share, mute notifications or clear
 * chat history. The screen starts from a GroupInfo passed in the intent or restored from saved
 * state. It then reloads the group and the user's membership row in the background through
 * refreshGroupData, and redraws everything in updateViews. Requests go to the GroupManager
 * singleton, and its replies come back as Messages to the registered handler, where
 * handleGroupMessage hides the loading view and usually triggers another refresh. The groupInfo
 * and memberInfo fields are shared by all these paths and are only read or written on the UI
 * thread.
 */
package com.sysato.me.ui.activity.group;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.selnevo.image.model.ImageItem;
import com.selnevo.image.model.ImagePickerConfig;
import com.selnevo.image.picker.CustGridView;
import com.selnevo.image.picker.ImagePicker;
import com.selnevo.image.picker.ImagePickerListener;
import com.kyleduo.switchbutton.SwitchButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.sysato.me.config.AppSettings;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.account.AccountManager;
import com.sysato.me.chat.message.ChatMessageManager;
import com.sysato.me.chat.message.NotifySetting;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.GroupShareObject;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.common.PhotoPreviewHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.WzAlertDialog.AlertButtonListener;
import com.sysato.me.ui.view.WzAlertDialog.WzAlertDialogBuilder;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.ShareHelper;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Needs a Serializable GroupInfo under the extra "group_info", or one saved under GROUP_INFO_KEY;
 * without either it finishes during onCreate. Child screens get the same group through the same
 * extra key.
 */
public class GroupDetailActivity extends WZActivity implements View.OnClickListener {
    
    private static final String TAG = GroupDetailActivity.class.getSimpleName();
    
    /**
     * Built from the simple class name, so the key is "GroupDetailActivity.group_info"; it is
     * written in onSaveInstanceState and read back in onCreate.
     */
    private static final String GROUP_INFO_KEY = TAG + ".group_info";
    
    private CircleImageView groupIconView;
    private TextView        groupNameView;
    private TextView        memberCountView;
    private TextView        nickNameView;
    private TextView        descriptionView;
    private LinearLayout    imageDescLayout;
    private LinearLayout    nickNameLayout;
    private ImageView       memberIconView;
    private LinearLayout    adminVisibleLayout;
    private LinearLayout    memberVisibleLayout;
    private LinearLayout    applicationLayout;
    private LinearLayout    newMemberReviewLayout;
    private ImageView       shareButton;
    private Button          bottomButton;
    private GroupManager    groupManager;
    /**
     * The group on screen; it is replaced by fresher copies from refreshGroupData and from several
     * handler messages, and most group messages are matched against its id.
     */
    private GroupInfo       groupInfo;
    /**
     * The current user's membership in this group; null means no membership row has been loaded,
     * and the bottom button then offers joining.
     */
    private GroupMemberInfo memberInfo;
    private SwitchButton    memberReviewSwitch;
    private SwitchButton    disturbSwitch;
    private ImageView       applicationRemindView;
    
    private PhotoPreviewHelper imagePreviewHelper;
    
    /**
     * Reused list that is handed to the image picker; updateImageDesc clears and refills it rather
     * than replacing it.
     */
    private ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
    
    private ImagePicker imagePicker;
    
    // 分享相关
    private UMSocialService shareService;
    private ShareHelper     shareHelper;
    /**
     * Cached once the manager replies with a share URL, so later share clicks skip the network
     * request.
     */
    private String          shareUrl;
    
    /**
     * Registered with GroupManager in onCreate and removed in onDestroy; because it is created on
     * the main thread, every group event is handled on the UI thread.
     */
    private Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            handleGroupMessage(msg);
        }
        
    };
    
    /**
     * The ImagePicker constructor requires a listener; none of these callbacks act, so taps on
     * description images are handled by the item-action listener set in initViews.
     */
    private ImagePickerListener imagePickerListener = new ImagePickerListener() {
        
        @Override
        public void onItemClick(ImageItem imageItem) {
            
        }
        
        @Override
        public void onImagesSelected(ArrayList<ImageItem> mList) {
            
        }
        
        @Override
        public void onImagesChanged(ArrayList<ImageItem> mList) {
            
        }
        
        @Override
        public void onCancel() {
            
        }
        
        @Override
        public void onItemAction(ImagePicker layout, int position, String action) {
            
        }
        
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        
        // The handler is registered before requestGroupInfo below, so the reply to that request
        // can reach this screen.
        groupManager = GroupManager.getInstance();
        groupManager.addListener(handler);

        // The intent extra takes priority; saved state is used only when the intent carries no
        // group, for example after the process was recreated.
        GroupInfo info = (GroupInfo)getIntent().getSerializableExtra("group_info");
        
        if (info == null && savedInstanceState != null) {
            info = (GroupInfo)savedInstanceState.getSerializable(GROUP_INFO_KEY);
        }
        
        if (info == null) {
            // The return stops onCreate here, because every later step reads groupInfo.
            finish();
            return;
        } else {
            groupInfo = info;
        }
        
        imagePreviewHelper = new PhotoPreviewHelper(this);
        
        initViews();
        // The first draw runs with memberInfo still null, so the non-member layout shows until
        // refreshGroupData loads the membership.
        updateViews();
        
        // Only this entry action shows a loading view while the group is fetched; case 400027 in
        // handleGroupMessage checks the same action before showing a failure toast.
        if ("com.sysato.me.ui.activity.group.VIEW_SHARE_GROUP_INTRACIRCLE_MARKET".equals(getIntent().getAction())) {
            showLoading();
        }
        groupManager.requestGroupInfo(this.groupInfo);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // onPause drops shareHelper, so a new one is created on each resume; shareService is
        // overwritten with the new helper's service.
        if (null == shareHelper) {
            shareHelper = new ShareHelper();
            shareService = shareHelper.getShareService(this);
        }
        // Runs on every resume, so changes made in child screens (nickname, description, members)
        // appear when the user comes back.
        refreshGroupData();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        if (null != shareHelper) {
            // While shareHelper is null, shareGroup does nothing, so a share URL that arrives
            // after the screen is paused is stored but not shown.
            shareHelper = null;
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate recover the group if the activity is recreated with an intent that has no
        // group extra.
        outState.putSerializable(GROUP_INFO_KEY, this.groupInfo);
    }
    
    @Override
    protected void onDestroy() {
        // Unregisters the handler first, so no group event reaches handleGroupMessage after the
        // views are gone.
        groupManager.removeListener(handler);
        
        super.onDestroy();
    }
    
    private void initViews() {
        
        // 返回按钮
        Button backButton = (Button)findViewById(R.id.group_detail_back_btn);
        backButton.setOnClickListener(this);
        
        // 分享按钮
        this.shareButton = (ImageView)findViewById(R.id.group_detail_share_btn);
        this.shareButton.setOnClickListener(this);
        
        // 群组头像
        this.groupIconView = (CircleImageView)findViewById(R.id.group_profile_group_icon);
        this.groupIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's full image is previewed from the group's icon value, not from the
                // thumbnail URL that updateViews loads into the view.
                if (groupInfo != null) {
                    imagePreviewHelper.previewHeadPhoto(groupInfo.getIcon());
                }
            }
        });
        
        // 群组名称
        this.groupNameView = (TextView)findViewById(R.id.group_profile_group_name);
        
        // 加入该群组申请
        this.applicationLayout = (LinearLayout)findViewById(R.id.group_profile_group_application_layout);
        this.applicationLayout.setOnClickListener(this);
        this.applicationRemindView = (ImageView) findViewById(R.id.group_profile_group_application_remind);
        this.applicationRemindView.setVisibility(View.GONE);
        
        // 群昵称
        this.nickNameLayout = (LinearLayout)findViewById(R.id.group_profile_group_nick_name_layout);
        this.nickNameLayout.setOnClickListener(this);
        this.nickNameView = (TextView)findViewById(R.id.group_profile_group_nick_name);
        
        // 群成员
        LinearLayout memberLayout = (LinearLayout)findViewById(R.id.group_profile_group_member_layout);
        memberLayout.setOnClickListener(this);
        this.memberCountView = (TextView)findViewById(R.id.group_profile_group_member);
        this.memberIconView = (ImageView)findViewById(R.id.group_profile_view_group_member_icon);
        
        // 群简介
        LinearLayout descLayout = (LinearLayout)findViewById(R.id.group_profile_group_desc_layout);
        descLayout.setOnClickListener(this);
        this.descriptionView = (TextView)findViewById(R.id.group_profile_group_desc);
        this.imageDescLayout = (LinearLayout)findViewById(R.id.group_profile_group_image_desc_layout);
        
        // 作为管理员可见部分
        this.adminVisibleLayout = (LinearLayout)findViewById(R.id.group_profile_admin_visible_layout);
        // 群成员可见部分
        this.memberVisibleLayout = (LinearLayout)findViewById(R.id.group_profile_member_visible_layout);
        
        // 编辑群简介按钮
        LinearLayout descEditLayout = (LinearLayout)findViewById(R.id.group_profile_group_desc_edit_layout);
        descEditLayout.setOnClickListener(this);

        // 新成员申请部分
        this.newMemberReviewLayout = (LinearLayout)findViewById(R.id.group_profile_new_member_review_layout);
        // 新成员审核开关
        this.memberReviewSwitch = (SwitchButton)findViewById(R.id.group_profile_new_member_review_switch);
        
        // 群消息免打扰
        this.disturbSwitch = (SwitchButton)findViewById(R.id.group_profile_message_disturb_switch);
        
        // 清空聊天记录
        LinearLayout ClearChatHistory = (LinearLayout)findViewById(R.id.group_profile_clear_message_history);
        ClearChatHistory.setOnClickListener(this);
        
        // bottom btn
        this.bottomButton = (Button)findViewById(R.id.group_profile_bottom_btn);
        this.bottomButton.setOnClickListener(this);
        
        // The config is sized from the screen's display metrics and must be filled in before the
        // picker is built, since it is passed to the constructor.
        ImagePickerConfig config = new ImagePickerConfig(getResources().getDisplayMetrics());
        configureImagePicker(config);
        
        imagePicker = new ImagePicker(imageDescLayout, config, imagePickerListener);
        imagePicker.setFragmentManager(getSupportFragmentManager());
        imagePicker.setOnItemActionListener(new CustGridView.OnItemActionListener() {
            
            @Override
            public boolean onItemAction(int position) {
                // Only position 1 opens the description screen; returning true for every position
                // marks every action as consumed, including those that do nothing here.
                if (position == 1) {
                    openDescription();
                }
            
                return true;
            }
        });
        
    }
    
    @SuppressWarnings("deprecation")
    private void configureImagePicker(ImagePickerConfig config) {
        // The picker is view-and-delete only and cannot select new images; the limit of 4 matches
        // the cap applied in buildImageItems.
        config.setViewMode(ImagePickerConfig.ViewMode.ViewAndDelete);
        config.setSelectable(false);
        config.setMaxCount(4);
        config.setDefaultImage(this.getResources().getDrawable(R.drawable.image_default_icon));
        config.setBackDrawable(this.getResources().getDrawable(R.drawable.nav_back_btn_deprecated));
        config.setDeleteDrawable(this.getResources().getDrawable(R.drawable.btn_image_preview_delete));
        config.setDoneText(getResources().getString(R.string.btn_info_select_photo_done));
    }
    
    private void refreshGroupData() {
        // Both lookups run off the UI thread; the array holds the group at index 0 and the current
        // user's membership at index 1, and onPostExecute unpacks them on the UI thread.
        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(Void... params) {
                Object[] results = new Object[2];
                
                results[0] = groupManager.getGroup(groupInfo.getId());
                // The membership is looked up by the stored user id together with this group's id.
                results[1] = groupManager.getGroupMember(AppSettings.getInstance().getUserId(), groupInfo.getId());
                
                return results;
            }

            @Override
            protected void onPostExecute(Object[] results) {
                super.onPostExecute(results);
                
                // A null lookup keeps the previous value instead of clearing it, so leaving a
                // group is not shown here by itself; case 400005 clears memberInfo before it
                // refreshes.
                if (null != results[0]) {
                    groupInfo = (GroupInfo)results[0];
                }
                
                if (null != results[1]) {
                    memberInfo = (GroupMemberInfo)results[1];
                }
                
                updateViews();
            }
            
        }.execute();
    }
    
    private void updateViews() {
        if (null != groupInfo) {
            String imageUrl = groupInfo.getThumbnailUrl();
            // The image is reloaded only when the view's tag is empty or differs from the current
            // thumbnail URL; any pending load is cancelled first so an older URL cannot overwrite
            // the new one.
            String url = (String)groupIconView.getTag();
            if (TextUtils.isEmpty(url) || !url.equals(imageUrl)) {
                ImageLoader.getInstance().cancelDisplayTask(groupIconView);
                ImageLoader.getInstance().displayImage(imageUrl, groupIconView, ImageLoaderConfig.groupAvatarOptions);
            }
        } else {
            ImageLoader.getInstance().cancelDisplayTask(groupIconView);
            ImageLoader.getInstance().displayImage(null, groupIconView, ImageLoaderConfig.groupAvatarOptions);
        }
        
        // 更新群组信息：群组名称、群成员、群描述
        if (null != groupInfo) {
            this.groupNameView.setText(groupInfo.getName());
            
            // Shown as current over maximum, e.g. 12 members with a cap of 100 gives "12/100".
            this.memberCountView.setText(groupInfo.getMemberCount() + "/" + groupInfo.getMaxMember());
            if (TextUtils.isEmpty(groupInfo.getDescription())) {
                this.descriptionView.setVisibility(View.GONE);
            } else {
                this.descriptionView.setVisibility(View.VISIBLE);
                this.descriptionView.setText(groupInfo.getDescription());
            }
            
            ArrayList<WZMediaFile> imageList = groupInfo.getImageDesc();
            // The image area is shown only when the group has at least one description image; a
            // null list and an empty list both hide it.
            if ((null != imageList) && (!imageList.isEmpty())) {
                this.imageDescLayout.setVisibility(View.VISIBLE);
                updateImageDesc();
            } else {
                this.imageDescLayout.setVisibility(View.GONE);
            }
            
            this.memberReviewSwitch.setChecked(groupInfo.isGroupReviewOn());
        } else {
            this.groupNameView.setText("");
            this.memberCountView.setText("");
            this.descriptionView.setVisibility(View.GONE);
            this.imageDescLayout.setVisibility(View.GONE);
        }
        
        // 更新加入群成员信息（状态 0：已加入，2：等待审核）
        if ((null != memberInfo) && (0 == memberInfo.getStatus())) {
            this.shareButton.setVisibility(View.VISIBLE);
            
            this.memberIconView.setVisibility(View.VISIBLE);
            
            this.nickNameLayout.setVisibility(View.VISIBLE);
            this.nickNameView.setText(memberInfo.getAlias());
            
            // Owners and admins both see the admin section, the new-member review switch and the
            // join-request entry.
            if (memberInfo.isGroupOwner() || memberInfo.isGroupAdmin()) {
                this.adminVisibleLayout.setVisibility(View.VISIBLE);
                this.newMemberReviewLayout.setVisibility(View.VISIBLE);
                this.applicationLayout.setVisibility(View.VISIBLE);
            } else {
                this.adminVisibleLayout.setVisibility(View.GONE);
                this.newMemberReviewLayout.setVisibility(View.GONE);
                this.applicationLayout.setVisibility(View.GONE);
            }
            
            this.memberVisibleLayout.setVisibility(View.VISIBLE);
            
            // Change listeners are attached only in this branch, so the switches save nothing for
            // a user who is not a member.
            memberReviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveGroupReviewOn(isChecked);
                }
                
            });
            
            // The mute switch takes its state from the membership row, while the review switch
            // above takes it from the group.
            this.disturbSwitch.setChecked(memberInfo.isDisturbTurnOn());
            this.disturbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveDisturbMode(isChecked); 
                }
                
            });
            
            // For a member the bottom button always reads as quit; onClick sends it to quitGroup
            // because memberInfo is non-null.
            this.bottomButton.setEnabled(true);
            this.bottomButton.setText(R.string.group_detail_quit_btn_text);
        } else {
            this.shareButton.setVisibility(View.INVISIBLE);
            
            this.memberIconView.setVisibility(View.INVISIBLE);
            
            this.nickNameView.setText("");
            this.nickNameLayout.setVisibility(View.GONE);

            this.adminVisibleLayout.setVisibility(View.GONE);
            this.memberVisibleLayout.setVisibility(View.GONE);
            this.applicationLayout.setVisibility(View.GONE);
            
            // A pending application disables the button, so the user cannot apply twice; any other
            // non-member state can apply.
            if ((null != memberInfo) && (2 == memberInfo.getStatus())) {
                this.bottomButton.setEnabled(false);
                this.bottomButton.setText(R.string.group_detail_wating_approve_btn_text);
            } else {
                this.bottomButton.setEnabled(true);
                this.bottomButton.setText(R.string.group_detail_apply_btn_text);
            }
        }
        
        // The red dot appears only when the manager reports at least one pending application for
        // this group; case 400054 redraws the same dot when that count changes.
        if (this.groupManager.getApplyCount(this.groupInfo.getId()) > 0) {
            this.applicationRemindView.setVisibility(View.VISIBLE);
        } else {
            this.applicationRemindView.setVisibility(View.GONE);
        }
    }

    /**
     * The items are rebuilt from groupInfo on every call, so the picker always shows the group's
     * current image list and no stale entries.
     */
    private void updateImageDesc() {
        List<ImageItem> imageItems = buildImageItems();
        this.imageItems.clear();
        this.imageItems.addAll(imageItems);
        
        imagePicker.setImages(this.imageItems);
    }
    
    /**
     * Each media file becomes one ImageItem, using a file URI when a local copy exists and the
     * remote URL otherwise. For example, a group with 6 description images yields the first 4
     * items; a null or empty list yields an empty one.
     */
    private List<ImageItem> buildImageItems() {
        ArrayList<ImageItem> list = new ArrayList<ImageItem>();
        ArrayList<WZMediaFile> mediaList = groupInfo.getImageDesc();
        
        if ((null != mediaList) && (!mediaList.isEmpty())) {
            int count = 0;
            for (WZMediaFile media : mediaList) {
                
                // 最多显示 4 张图片
                if (count >= 4) {
                    break;
                }
                
                ImageItem item = new ImageItem();
                if (FileUtils.isFileExists(media.getLocalUrl())) {
                    item.uri = FileUtils.toFileUri(media.getLocalUrl());
                } else {
                    item.uri = media.getUrl();
                }
                list.add(item);
                ++count;
            }
        }
        
        return list;
    }
        
    /**
     * The flag is set on the local groupInfo before the whole group is sent, so the screen shows
     * the new value while the update runs; the reply arrives through the handler, which hides the
     * loading view.
     */
    private void saveGroupReviewOn(boolean reviewOn) {
        if (null != memberInfo) {
            showLoading();
            groupInfo.setGroupReviewOn(reviewOn);
            groupManager.updateGroupInfo(groupInfo, "");
        }
    }
    
    /**
     * Both fields change together: muting sets message mode RECEIVE_BUT_NOT_NOTIFY and unmuting
     * sets RECEIVE_AND_NOTIFY, and the whole membership row is then sent to the manager.
     */
    private void saveDisturbMode(boolean disturbTurnOn) {
        if (null != memberInfo) {
            showLoading();
            memberInfo.setDisturbOn(disturbTurnOn);
            memberInfo.setMsgMode((disturbTurnOn ? 
                    NotifySetting.RECEIVE_BUT_NOT_NOTIFY : NotifySetting.RECEIVE_AND_NOTIFY).getValue());
            groupManager.updateMemberInfo(memberInfo);
        }
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.group_detail_back_btn:
            finish();
            break;
        case R.id.group_detail_share_btn:
            onShareClicked();
            break;
        case R.id.group_profile_group_application_layout:
            openApplyMembers();
            break;
        case R.id.group_profile_group_nick_name_layout:
            openNickNameEdit();
            break;
        case R.id.group_profile_group_member_layout:
            openMemberList();
            break;
        case R.id.group_profile_group_desc_layout:
            openDescription();
            break;
        case R.id.group_profile_group_desc_edit_layout:
            openProfileEdit();
            break;
        case R.id.group_profile_clear_message_history:
            confirmClearHistory();
            break;
        case R.id.group_profile_bottom_btn:
            // Chosen only by whether a membership row exists: null means join, anything else means
            // quit.
            if (null == memberInfo) {
                joinGroup();
            } else {
                quitGroup();
            }
            break;
        default:
            break;
        }
    }
    
    private void openApplyMembers() {
        Intent intent = new Intent(this, GroupApplyMembersActivity.class);
        intent.putExtra("group_info", groupInfo);
        // The member list screen receives the group plus a "view_from" value of 1.
        intent.putExtra("view_from", 1);
        startActivity(intent);
    }

    /**
     * Needs both a live helper (it is null between onPause and onResume) and a cached URL; without
     * either the call does nothing.
     */
    private void shareGroup() {
        if (null != shareHelper) {
            if (!TextUtils.isEmpty(shareUrl)) {
                // The share payload pairs this group with the signed-in user from AccountManager.
                GroupShareObject obj = new GroupShareObject(groupInfo, AccountManager.getInstance().getCurrentUser());
                shareHelper.showShareDialog(obj, this, shareUrl);
            }
        }
    }
    
    // 处理群组管理器发来的消息
    public void handleGroupMessage(Message message) {
        // Most cases hide the loading view and, when the event concerns this group (matched by
        // id), reload data or show a toast. Events for other groups are ignored, since the manager
        // broadcasts to every registered listener.
        switch (message.what) {
        case 400001:
            dismissLoading();
            refreshGroupData();
            break;
        case 400002:
            dismissLoading();
            break;
        case 400003:
        case 400028:
            dismissLoading();
            if (message.obj instanceof GroupInfo) {
                GroupInfo group = (GroupInfo)message.obj;
                // A newer copy of this group is shown at once, then refreshGroupData also reloads
                // the membership row.
                if (group != null && group.getId() == this.groupInfo.getId()) {
                    this.groupInfo = group;
                    updateViews();
                    refreshGroupData();
                }
            }
            break;
        case 400004:
            // This case does not hide the loading view; it leaves the screen with a toast when the
            // event names this group.
            if (message.obj instanceof GroupInfo) {
                GroupInfo groupInfo = (GroupInfo)message.obj;
                if (this.groupInfo.getId() == groupInfo.getId()) {
                    ToastUtils.showToast(getString(R.string.alert_group_disband));
                    finish();
                }
            }
            break;
        case 400005:
            if (message.obj instanceof android.os.Bundle) {
                Bundle bundle = (Bundle)message.obj;
                GroupInfo group = (GroupInfo)bundle.getSerializable("group_info");
                if (group != null && group.getId() == this.groupInfo.getId()) {
                    // Cleared explicitly because refreshGroupData keeps the old membership when
                    // the lookup returns null.
                    memberInfo = null;
                    refreshGroupData();
                }
            }
            break;
        case 400012:
            dismissLoading();
            if (message.obj instanceof GroupInfo) {
                // Unlike the cases above, this one replaces groupInfo without checking the id.
                this.groupInfo = (GroupInfo)message.obj;
                refreshGroupData();
            }
            break;
        case 400014:
            dismissLoading();
            finish();
            break;
        case 400015:
            dismissLoading();
            if (message.obj instanceof Integer) {
                // Only an Integer payload is passed on; handleErrorCode acts on a single code and
                // ignores the rest.
                handleErrorCode((Integer)message.obj);
            }
            break;
        case 400020:
            dismissLoading();
            if (message.obj instanceof GroupMemberInfo) {
                GroupMemberInfo info = (GroupMemberInfo)message.obj;
                // Only changes to the current user's own membership row trigger a reload.
                if (memberInfo != null && info.getId() == memberInfo.getId()) {
                    refreshGroupData();
                }
            }
            break;
        case 400021:
            dismissLoading();
            if (message.obj instanceof android.os.Bundle) {
                Bundle bundle = (Bundle)message.obj;
                GroupMemberInfo info = (GroupMemberInfo)bundle.getSerializable("group_member_info");
                // Same check as above, but the row arrives inside a Bundle under
                // "group_member_info", so a null row is also rejected.
                if (memberInfo != null && info != null && info.getId() == memberInfo.getId()) {
                    refreshGroupData();
                }
            }
            break;
        case 400027:
            dismissLoading();
            if ("com.sysato.me.ui.activity.group.VIEW_SHARE_GROUP_INTRACIRCLE_MARKET".equals(getIntent().getAction())) {
                ToastUtils.showToast(R.string.alert_info_get_group_detail_failed);
            }
            break;
        case 400031:
            dismissLoading();
            if (message.obj instanceof Bundle) {
                Bundle bundle = (Bundle) message.obj;
                GroupInfo group = (GroupInfo) bundle.getSerializable("group_info");
                // The URL is cached before sharing, so later share clicks reuse it without another
                // request.
                if (group.getId() == this.groupInfo.getId()) {
                    shareUrl = bundle.getString("group_share_url");
                    shareGroup();
                }
            }
            break;
        case 400032:
            dismissLoading();
            if (message.obj instanceof Bundle) {
                Bundle bundle = (Bundle) message.obj;
                GroupInfo group = (GroupInfo) bundle.getSerializable("group_info");
                if (group.getId() == this.groupInfo.getId()) {
                    ToastUtils.showToast(R.string.alert_info_get_group_share_url_failed);
                }
            }
            break;
        case 400034:
            dismissLoading();
            if (message.obj instanceof GroupMemberInfo) {
                GroupMemberInfo info = (GroupMemberInfo)message.obj;
                // Matched by the row's group id rather than the member id, so a change to any
                // member of this group reloads the screen.
                if (info != null && groupInfo.getId() == info.getGroupId()) {
                    refreshGroupData();
                }
            }
            break;
        case 400035:
            dismissLoading();
            if (message.obj instanceof Bundle) {
                Bundle bundle = (Bundle)message.obj;
                GroupInfo group = (GroupInfo)bundle.getSerializable("group_info");
                if (group != null && this.groupInfo.getId() == group.getId()) {
                    ToastUtils.showToast(R.string.alert_info_group_apply_failed);
                }
            }
            break;
        case 400041:
            dismissLoading();
            // On success the screen saves its own membership row and shows a confirmation dialog.
            showTransferSuccess();
            break;
        case 400042:
            dismissLoading();
            ToastUtils.showToast(R.string.alert_info_transfter_group_failed);
            break;
        case 400054:
            if (message.obj instanceof Long) {
                // The payload is a group id; only the application badge is redrawn, without a full
                // refresh.
                long groupId = (Long)message.obj;
                if (this.groupInfo.getId() == groupId) {
                    if (this.groupManager.getApplyCount(this.groupInfo.getId()) > 0) {
                        this.applicationRemindView.setVisibility(View.VISIBLE);
                    } else {
                        this.applicationRemindView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    private void openMemberList() {
        // Uses the member icon's visibility as the membership test; updateViews shows that icon
        // only for joined members.
        if (View.VISIBLE == memberIconView.getVisibility()) {
            Intent intent = new Intent(this, GroupMemberListActivity.class);
            intent.putExtra("group_info", groupInfo);
            startActivity(intent);
        }
    }
    
    private void openTransferMembers() {
        Intent intent = new Intent(this, TransfterGroupMemberListActivity.class);
        intent.putExtra("group_info", groupInfo);
        // Request code 4352 is matched in onActivityResult to read back the member chosen for the
        // ownership transfer.
        startActivityForResult(intent, 4352);
    }

    private void openNickNameEdit() {
        // Started by action string rather than by class; the target receives the current
        // membership row under "member_info".
        Intent intent = new Intent("com.sysato.me.ui.activity.group.UPDATE_GROUP_NICK_NAME_INTRACIRCLE_MARKET");
        intent.putExtra("member_info", memberInfo);
        startActivity(intent);
    }
    
    private void openDescription() {
        Intent intent = new Intent(this, GroupDescriptionActivity.class);
        intent.putExtra("group_info", groupInfo);
        startActivity(intent);
    }
    
    private void openProfileEdit() {
        Intent intent = new Intent(this, GroupProfileEditActivity.class);
        intent.putExtra("group_info", groupInfo);
        startActivity(intent);
    }
    
    private void joinGroup() {
        // When review is on, the user goes to a verification screen; otherwise the application is
        // sent directly with no message, and the reply arrives through the handler.
        if ((null != groupInfo) && groupInfo.isGroupReviewOn()) {
            Intent intent = new Intent(this, GroupVerifyActivity.class);
            intent.putExtra("group_info", groupInfo);
            startActivity(intent);
        } else {
            showLoading();
            groupManager.applyToGroup(groupInfo, null);
        }
    }
    
    private void onShareClicked() {
        if (groupInfo != null) {      
            // The first click fetches a share URL, and the dialog opens when case 400031 delivers
            // it; later clicks share straight from the cache.
            if (TextUtils.isEmpty(shareUrl)) {
                showLoading();
                this.groupManager.requestShareUrl(this.groupInfo);
            } else {
                shareGroup();
            }
        }
    }

    
    /**
     * Reads the group from the manager's local store to get a current member count; if the lookup
     * returns null the click does nothing.
     */
    private void quitGroup() {
        GroupInfo group = this.groupManager.getGroup(this.groupInfo.getId());
        
        if (null != group) {
            
            int memberCount = group.getMemberCount();
            if (memberInfo.isGroupOwner()) {
                
                // 群主退出时，成员多于 3 人需要先转让群组
                if (3 < memberCount) {
                    showTransferConfirm();
                } else {
                    new WzAlertDialogBuilder(this).setMessage(this.getString(R.string.group_quit_description))
                                                  .setCancelable(true)
                                                  .setLeftButtonRes(R.string.group_disband_confirm, new AlertButtonListener() {
                                                      
                                                      @Override
                                                      public void onClick(Dialog dialog, View view) {
                                                          dialog.dismiss();
                                                          quitGroupDirectly();
                                                      }
                                                  }).setRightButtonRes(R.string.common_cancel, new AlertButtonListener() {
                                                      
                                                      @Override
                                                      public void onClick(Dialog dialog, View view) {
                                                          dialog.dismiss();
                                                      }
                                                  }).show();
                }
            } else {
                // Non-owners leave without any confirmation dialog.
                quitGroupDirectly();
            }
        }
    }
    
    private void handleErrorCode(Integer errorCode) {
        // Only this server code leads to the transfer prompt; any other code is dropped without
        // feedback.
        if (2050005 == errorCode) {
            showTransferConfirm();
        }
    }
    
    private void showTransferConfirm() {
        new WzAlertDialogBuilder(this).setMessage(this.getString(R.string.group_quit_transfter_description))
                                      .setCancelable(true)
                                      .setLeftButtonRes(R.string.group_quit_transfter_title, new AlertButtonListener() {
                                          
                                          @Override
                                          public void onClick(Dialog dialog, View view) {
                                              dialog.dismiss();
                                              // Choosing transfer opens the member picker for a
                                              // result; the choice is applied in onActivityResult.
                                              openTransferMembers();
                                          }
                                      }).setRightButtonRes(R.string.common_no, new AlertButtonListener() {
                                          
                                          @Override
                                          public void onClick(Dialog dialog, View view) {
                                              dialog.dismiss();
                                          }
                                      }).show();
    }
    
    private void quitGroupDirectly() {
        // The result arrives through the handler; case 400014 finishes the screen.
        showLoading();
        groupManager.quitGroup(this.groupInfo);
    }
    
    private void confirmClearHistory() {
        new WzAlertDialogBuilder(this).setMessage(this.getString(R.string.common_alert_empty_chats_info))
                                      .setCancelable(true)
                                      .setLeftButtonRes(R.string.common_yes, new AlertButtonListener() {
                                          
                                          @Override
                                          public void onClick(Dialog dialog, View view) {
                                              dialog.dismiss();
                                              // The history is cleared only after the user
                                              // confirms, and off the UI thread through
                                              // ClearChatHistoryTask.
                                              new ClearChatHistoryTask().execute();
                                          }
                                      }).setRightButtonRes(R.string.common_no, new AlertButtonListener() {
                                          
                                          @Override
                                          public void onClick(Dialog dialog, View view) {
                                              dialog.dismiss();
                                          }
                                      }).show();

    }
    
    /**
     * Shows the loading view, clears this group's chat thread in the background, then hides the
     * loading view and shows a success toast; the result is always true, so the success toast is
     * always shown.
     */
    private class ClearChatHistoryTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ChatMessageManager.getInstance().clearThread(groupInfo.getId());

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            dismissLoading();
            ToastUtils.showToast(R.string.common_empty_chats_successful);
        }
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sign-in results for sharing are passed to the matching SSO handler first; shareService
        // is rebuilt here if needed, because this callback can arrive before onResume.
        super.onActivityResult(requestCode, resultCode, data);
        
        if (this.shareService == null) {
            this.shareService = new ShareHelper().getShareService(this);
        }
        UMSsoHandler ssoHandler = this.shareService.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
           ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        
        switch (requestCode) {
        case 4352:
           // A result code of 0 (RESULT_CANCELED) does nothing. Only 4353 carries a chosen member,
           // and the transfer is started only if that member has user info.
           if (resultCode != 0) {
               if (4353 == resultCode) {
                   GroupMemberInfo memberToTransfter = (GroupMemberInfo)data.getSerializableExtra("member_info");
                   if ((null != memberToTransfter) && (null != memberToTransfter.getUserInfo())) {
                       groupManager.transferOwner(this.groupInfo, memberToTransfter);
                   }
               }
           }
           break;
        default:
           break;
        }
    }
    
    private void showTransferSuccess() {
        // The membership row is saved right away, and the confirmation dialog needs only one
        // button to dismiss it.
        this.groupManager.updateMemberInfo(memberInfo);
        new WzAlertDialogBuilder(this).setMessage(getString(R.string.alert_info_transfter_group_success))
                .setCancelable(true).setSingleButtonMode(true)
                .setCenterButtonRes(R.string.common_ok, new AlertButtonListener() {
                    
                    @Override
                    public void onClick(Dialog dialog, View view) {
                        dialog.dismiss();
                    }
                }).show();
    }
    
}
