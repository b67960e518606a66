/*
 * Composes an event post (title, description, images, cover, start/end/deadline times, address,
 * member limit, phone, enrollment fields, visible groups and three switches) and keeps it in a
 * PublishInfo that is saved across recreation. An ActivityEditor, chosen by the "is_edit" extra,
 * handles the pickers, time validation, focus-lost handling and the final publish or cancel, while
 * this class moves values between views and publishInfo. onCreate builds or restores the data and
 * calls initViews, and the first onResume then fills the views through fillFromInfo. Results from
 * child screens come back by request code in onActivityResult, and group updates from GroupManager
 * arrive through messageHandler.
 */
package com.sysato.me.ui.activity.log;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.model.ImageItem;
import com.selnevo.image.model.ImagePickerConfig;
import com.selnevo.image.picker.ImagePicker;
import com.selnevo.image.picker.ImagePickerListener;
import com.kyleduo.switchbutton.SwitchButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.account.AccountManager;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.response.PermissionGroup;
import com.sysato.me.model.vo.ActivityEnrollInfo;
import com.sysato.me.model.vo.ActivityEnrollInfoItem;
import com.sysato.me.model.vo.ActivityEnrollInfoOption;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.SelectAdderssInfo;
import com.sysato.me.model.vo.SexType;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.activity.CreateActivityEnrollTagActivity;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.BytesLimitEditText;
import com.sysato.me.ui.view.tagview.TagGroup;
import com.sysato.me.ui.view.tagview.TagItem;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.UrlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every view click registered with this listener is routed through onClick, which first calls
 * resetFocus so that any edit field loses focus and reports it to the editor.
 */
public class ActivityCreateActivity extends WZActivity implements View.OnClickListener {
    private ScrollView scrollView;
    private View contentLayout;

    private TextView titleText;
    private BytesLimitEditText topicEdit;
    private BytesLimitEditText descEdit;
    private LinearLayout imageLayout;
    private ImagePicker imagePicker;
    private TextView charCountText;

    private TextView startTimeText;
    private TextView endTimeText;
    private TextView locationText;

    private RelativeLayout advancedLayout;
    private LinearLayout advancedOptionsLayout;
    private TextView deadlineText;
    private TextView phoneEdit;
    private EditText memberCountEdit;

    private TagGroup enrollTagGroup;

    private TextView permissionText;
    private SwitchButton shareSwitch;
    private SwitchButton recommendSwitch;
    private SwitchButton verifySwitch;

    private RelativeLayout coverLayout;
    private ImageView coverImage;
    private TextView coverLabel;

    private RelativeLayout rootLayout;

    /**
     * Single source of truth for the post being edited; saved under "activity_info" in
     * onSaveInstanceState and read back under the same key in onCreate.
     */
    private PublishInfo publishInfo;
    /**
     * DefaultActivityEditor for a new post and ModifyActivityEditor when "is_edit" is true;
     * released in onDestroy.
     */
    private ActivityEditor publishPresenter;
    private SelectAdderssInfo selectedAddress;

    /**
     * Makes fillFromInfo and the guide or focus setup run on the first onResume only, so later
     * resumes do not overwrite what the user typed.
     */
    private boolean firstResume = true;

    private ImageItem addPhotoItem;
    /**
     * Backing list handed to imagePicker: one item per image in publishInfo plus, while there are
     * fewer than 9, addPhotoItem at the end.
     */
    private ArrayList<ImageItem> imageItems;
    /**
     * Groups currently chosen for visibility; publishInfo.getSharedGroups holds their ids and is
     * kept in step wherever this list changes.
     */
    private ArrayList<PermissionGroup> selectedGroups = new ArrayList<PermissionGroup>();
    /**
     * A separate list from the one inside ActivityInfo, so saveEnrollItems can clear
     * ActivityInfo's list without losing the tags shown here.
     */
    private List<ActivityEnrollInfoItem> enrollItems;
    private GroupManager permissionManager;
    private String coverUrl;
    private ImageLoader imageLoader;

    /**
     * Created on the main thread, so it delivers GroupManager messages and the delayed runnables
     * posted below on the UI thread; every message goes to handleMessage2.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            handleMessage2(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_create_activity, null);
        setContentView(rootLayout);

        permissionManager = GroupManager.getInstance();
        // Registered before any request is made so the reply to requestPermissionGroups in
        // fillFromInfo is not missed; it is unregistered in onDestroy.
        permissionManager.addListener(messageHandler);

        boolean mIsEdit = getIntent().getBooleanExtra("is_edit", false);
        if (!mIsEdit) {
            publishPresenter = new DefaultActivityEditor(this);
        } else {
            publishPresenter = new ModifyActivityEditor(this);
        }

        // Saved state takes priority over the intent extra so that a recreated screen keeps the
        // user's edits rather than the original input.
        if (savedInstanceState != null) {
            publishInfo = (PublishInfo) savedInstanceState.get("activity_info");
        } else {
            publishInfo = (PublishInfo) this.getIntent().getSerializableExtra("activity_info");
        }

        // With no input, a fresh PublishInfo is made for the current user with the user's phone
        // pre-filled, and the default enrollment fields are attached with only the phone field
        // selected.
        if (publishInfo == null) {
            UserInfo currentUser = AccountManager.getInstance().getCurrentUser();
            publishInfo = publishPresenter.createPublishInfo(currentUser);
            publishInfo.getActivityInfo().setPhoneNo(currentUser.getPhone());


            List<ActivityEnrollInfoItem> enrollInfoItems = createDefaultEnrollItems();
            for (ActivityEnrollInfoItem item : enrollInfoItems) {
                if (item.isPhoneNumItem()) {
                    item.setSelected(true);
                }
                publishInfo.getActivityInfo().addEnrollInfos(item);
            }
        } else {
            // The editor receives the restored or passed-in PublishInfo; in the fresh case it
            // created the object itself in createPublishInfo.
            publishPresenter.setPublishInfo(publishInfo, null);
        }

        imageItems = new ArrayList<ImageItem>();

        enrollItems = new ArrayList<ActivityEnrollInfoItem>();
        // Copies the items into enrollItems instead of sharing the list. In the fresh case the
        // defaults added above are found here, so the phone item stays selected; in edit mode
        // every existing item is marked selected.
        List<ActivityEnrollInfoItem> existEnrollItems = publishInfo.getActivityInfo().getEnrollInfos();
        if (existEnrollItems == null || existEnrollItems.isEmpty()) {
            enrollItems = createDefaultEnrollItems();
        } else {
            for (ActivityEnrollInfoItem item : existEnrollItems) {
                if (mIsEdit) {
                    item.setSelected(true);
                }
                enrollItems.add(item);
            }
        }


        // Views are found and wired here but stay empty until onResume calls fillFromInfo.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;

            fillFromInfo();

            // The topic gets focus, with the cursor at the end, only when the guide is not being
            // shown, since the guide moves focus to the title.
            if (!clearLoadingState()) {
                topicEdit.requestFocus();
                topicEdit.setSelection(topicEdit.getText().toString().length());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so GroupManager stops posting to a screen that is going
        // away; the editor is released last.
        permissionManager.removeListener(messageHandler);

        super.onDestroy();

        publishPresenter.release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("activity_info", publishInfo);
    }

    @Override
    public void onBackPressed() {
        // The current tag selection is written into publishInfo before the editor handles the
        // cancel.
        saveEnrollItems();

        publishPresenter.onCancelClick(null);
    }

    // Shows the first-use guide overlay once; returns true if it was shown.
    private boolean clearLoadingState() {
        boolean created = false;

        // The flag is cleared as soon as it is read, so the guide appears on only one screen open.
        // The 20 ms post lets the first layout finish, which makes getTop, getBottom and
        // getMeasuredHeight valid.
        if (AccountManager.getInstance().isCreateActivityGuideShown()) {
            AccountManager.getInstance().setCreateActivityGuideShown(false);

            titleText.requestFocus();
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    final View guide = LayoutInflater.from(ActivityCreateActivity.this.getBaseContext()).inflate(R.layout.layout_user_guide_create_activity, null);
                    guide.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rootLayout.removeView(guide);
                        }
                    });

                    View imageView = guide.findViewById(R.id.create_activity_guide_image);

                    imageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int imageHeight = imageView.getMeasuredHeight();
                    // Vertical centre of the "advanced" row, measured from the top of the scroll
                    // content.
                    int atLineTop = (advancedLayout.getTop() + advancedLayout.getBottom()) / 2;

                    // Works out how much the bottom spacer must grow so that, with the content
                    // scrolled to its end, the row's centre sits half the guide image's height
                    // above the bottom. Example: image 400, content 1200, row centre 1100 gives
                    // 200 - 100 = 100 extra margin; a row centre of 1000 gives 0, and the margin
                    // is left alone.
                    int offset = imageHeight / 2 - (contentLayout.getMeasuredHeight() - atLineTop);
                    if (offset != 0) {
                        View bottomLayout = scrollView.findViewById(R.id.create_activity_bottom_margin_layout);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomLayout.getLayoutParams();
                        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + offset);

                        // The 230 ms delay lets the new margin take effect before scrolling to the
                        // new end and covering the screen with the guide.
                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                scrollView.scrollTo(0, contentLayout.getMeasuredHeight() - scrollView.getHeight());
                                rootLayout.addView(guide, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                            }
                        }, 230);
                    } else {
                        scrollView.scrollTo(0, contentLayout.getMeasuredHeight() - scrollView.getHeight());
                        rootLayout.addView(guide, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    }
                }
            }, 20);

            created = true;
        }

        return created;
    }

    private void initViews() {
        scrollView = (ScrollView) findViewById(R.id.create_activity_scroll_view);
        contentLayout = scrollView.findViewById(R.id.create_activity_layout);
        // Returning false leaves the touch to the ScrollView, so scrolling still works while a tap
        // anywhere hides the keyboard and takes focus off the fields.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        resetFocus();
                        break;
                }

                return false;
            }
        });

        ((Button) findViewById(R.id.create_activity_back_btn)).setOnClickListener(this);
        ((Button) findViewById(R.id.create_activity_publish_btn)).setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.create_activity_title);

        topicEdit = (BytesLimitEditText) findViewById(R.id.blet_create_activity_topic);
        topicEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes only real Enter key events, which keeps the topic on one line; IME
                // actions that arrive without a KeyEvent are not consumed.
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });

        // Limits are in bytes, not characters; the description's 7500 must match the total shown
        // by textCountWatcher.
        topicEdit.setMaxBytes(120);
        topicEdit.setOnFocusChangeListener(focusListener);

        startTimeText = (TextView) findViewById(R.id.tv_create_activity_start_time);
        startTimeText.setOnClickListener(this);

        endTimeText = (TextView) findViewById(R.id.tv_create_activity_end_time);
        endTimeText.setOnClickListener(this);
        // While ActivityInfo has no deadline of its own, the deadline field shows the end time,
        // the same fallback that showDeadline uses.
        endTimeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (publishInfo.getActivityInfo() == null || publishInfo.getActivityInfo().getDeadline() == null) {
                    deadlineText.setText(s.toString());
                }
            }
        });

        locationText = (TextView) findViewById(R.id.tv_create_activity_location);
        locationText.setOnClickListener(this);

        descEdit = (BytesLimitEditText) findViewById(R.id.blet_create_activity_text_desc);
        descEdit.setMaxBytes(7500);
        descEdit.setOnFocusChangeListener(focusListener);
        descEdit.addTextChangedListener(textCountWatcher);

        imageLayout = (LinearLayout) findViewById(R.id.ll_create_activity_selected_image_layout);
        imageLayout.removeAllViews();
        charCountText = (TextView) findViewById(R.id.tv_create_activity_charactor_count);

        advancedLayout = (RelativeLayout) findViewById(R.id.rl_create_activity_advanced);
        advancedLayout.setOnClickListener(this);
        // The advanced options start collapsed; onMoreClicked toggles the row's selected state and
        // the panel's visibility together.
        advancedLayout.setSelected(false);
        advancedOptionsLayout = (LinearLayout) findViewById(R.id.ll_create_activity_advanced_options);
        advancedOptionsLayout.setVisibility(advancedLayout.isSelected() ? View.VISIBLE : View.GONE);

        deadlineText = (TextView) findViewById(R.id.tv_create_activity_enroll_deadline);
        deadlineText.setOnClickListener(this);

        phoneEdit = (EditText) findViewById(R.id.et_create_activity_phone_num);
        phoneEdit.setOnFocusChangeListener(focusListener);
        memberCountEdit = (EditText) findViewById(R.id.et_create_activity_member_count);
        memberCountEdit.setOnFocusChangeListener(focusListener);

        View enrollAdvancePanel = findViewById(R.id.ll_create_activity_enroll_advance);
        // When the editor does not support drafts, the enrollment panel is hidden, and
        // saveEnrollItems then leaves ActivityInfo with no enrollment items.
        if (!publishPresenter.isDraftSupported()) {
            enrollAdvancePanel.setVisibility(View.GONE);
        }

        enrollTagGroup = (TagGroup) findViewById(R.id.tg_create_activity_enroll_advance);
        enrollTagGroup.setListener(tagListener);
        enrollTagGroup.setAddEnable(true);
        enrollTagGroup.setTags(enrollItems);

        View permissionLayout = findViewById(R.id.rl_create_activity_access_permission);
        if (!publishPresenter.isPublishSupported()) {
            permissionLayout.setVisibility(View.GONE);
        }

        permissionLayout.setOnClickListener(this);
        permissionText = (TextView) findViewById(R.id.tv_create_activity_access_permission);

        shareSwitch = (SwitchButton) findViewById(R.id.swb_create_activity_sharable);
        // Each switch passes its new state straight to the editor; this class keeps no copy of
        // these flags.
        shareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                publishPresenter.setAllowInvite2(buttonView, isChecked);
            }
        });

        recommendSwitch = (SwitchButton) findViewById(R.id.swb_create_activity_recommendable);
        recommendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                publishPresenter.setRecommendToFriends2(buttonView, isChecked);
            }
        });

        verifySwitch = (SwitchButton) findViewById(R.id.swb_create_activity_join_in_verrification);
        verifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                publishPresenter.setReview2(buttonView, isChecked);
            }
        });

        ImagePickerConfig config = publishPresenter.createImageConfig();

        imageLayout = (LinearLayout) findViewById(R.id.ll_create_activity_selected_image_layout);
        // The picker shows imageItems and reports taps and changes through pickerCallback; it
        // needs the fragment manager set just below.
        imagePicker = new ImagePicker(imageLayout, config, pickerCallback);

        imagePicker.setFragmentManager(getSupportFragmentManager());

        // Initialize add photo item
        addPhotoItem = new ImageItem();
        addPhotoItem.checked = true;
        addPhotoItem.index = 1;
        addPhotoItem.thumbnail = getResources().getDrawable(R.drawable.btn_publish_add_photo);

        coverLayout = (RelativeLayout) findViewById(R.id.rl_create_activity_cover_layout);
        coverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publishPresenter.pickCoverImage(v, (WZMediaFile)null);
            }
        });
        coverImage = (ImageView) findViewById(R.id.iv_create_activity_cover);
        coverLabel = (TextView) findViewById(R.id.tv_create_activity_cover_label);

        // Cover area keeps a 16:9 ratio of the screen width
        int screenWidth = DisplayUtils.getScreenWidth(this);
        // Example: a 1080 px wide screen gives 1080 * 9 / 16 = 607 px of height, since integer
        // division drops the .5.
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(screenWidth, screenWidth * 9 / 16);
        coverLayout.setLayoutParams(coverParams);
    }

    private void fillFromInfo() {
        // Drops media that has neither an existing local file nor a remote URL. The items are
        // collected first and removed afterwards because removing while iterating the same list
        // would throw ConcurrentModificationException.
        if (publishInfo.getMediaFiles() != null && publishInfo.getMediaFiles().size() > 0) {
            ArrayList<WZMediaFile> mediaFiles = new ArrayList<WZMediaFile>();
            for (WZMediaFile mediaFile : publishInfo.getMediaFiles()) {
                if (!FileUtils.isFileExists(mediaFile.getLocalUrl()) && TextUtils.isEmpty(mediaFile.getUrl())) {
                    mediaFiles.add(mediaFile);
                }
            }

            for (WZMediaFile mediaFile : mediaFiles) {
                publishInfo.getMediaFiles().remove(mediaFile);
            }
        }

        topicEdit.setText(publishInfo.getTitle());
        descEdit.setText(publishInfo.getTextContent());
        refreshImageGrid();

        ActivityInfo contentInfo = publishInfo.getActivityInfo();
        showTimes(contentInfo);

        locationText.setText(contentInfo.getAddress());
        phoneEdit.setText(contentInfo.getPhoneNo());
        // A maximum of 0 or less is left out, so the field stays empty rather than showing "0".
        if (contentInfo.getMaxCount() > 0) {
            memberCountEdit.setText(String.valueOf(contentInfo.getMaxCount()));
        }

        // Uses whatever groups GroupManager already holds; if no saved id matches, the first group
        // becomes the default and its id is written back to publishInfo, so the post is never left
        // without a group.
        ArrayList<PermissionGroup> permissionGroups = permissionManager.getPermissionGroups();
        if (permissionGroups != null && !permissionGroups.isEmpty()) {
            restoreSharedGroups(permissionGroups);
            if (selectedGroups.isEmpty()) {
                selectedGroups.add(permissionGroups.get(0));
                ArrayList<Long> sharedGroupIds = new ArrayList<Long>();
                sharedGroupIds.add(permissionGroups.get(0).getId());
                publishInfo.setSharedGroups(sharedGroupIds);
            }
            updatePermissionText();
        }

        refreshEnrollTags();

        shareSwitch.setChecked(contentInfo.isAllowInvite());
        // A stored original review value, when present, wins over the current review flag.
        if (contentInfo.getOriginReview() != null) {
            verifySwitch.setChecked(contentInfo.getOriginReview());
        } else {
            verifySwitch.setChecked(contentInfo.isReview());
        }
        recommendSwitch.setChecked(contentInfo.isRecommendToFriends());

        // The reply is handled in handleMessage2, which applies the same default only when nothing
        // has been selected yet.
        permissionManager.requestPermissionGroups();

        if (publishInfo.getCover() != null) {
            showCover(publishInfo.getCover().getThumbnailUrl());
        }
    }

    private void showTimes(ActivityInfo contentInfo) {
        showStartTime(contentInfo);
        showEndTime(contentInfo);
        showDeadline(contentInfo);
    }

    private void showStartTime(ActivityInfo contentInfo) {
        if (contentInfo != null) {
            // Reads the start time from publishInfo's ActivityInfo; a missing or unparseable value
            // shows an empty field.
            Date startTime = DateUtils.parseIsoDate(publishInfo.getActivityInfo().getStartTime());
            CharSequence startTimeText = startTime != null ? DateFormat.format("yyyy-MM-dd kk:mm", startTime) : "";
            this.startTimeText.setText(startTimeText);
        }
    }

    private void showEndTime(ActivityInfo contentInfo) {
        if (contentInfo != null) {
            Date endTime = DateUtils.parseIsoDate(contentInfo.getEndTime());
            CharSequence endTimeText = endTime != null ? DateFormat.format("yyyy-MM-dd kk:mm", endTime) : "";
            this.endTimeText.setText(endTimeText);
        }
    }

    /**
     * Shows the deadline, or falls back to the end time when there is none; if neither parses, the
     * field is emptied.
     */
    private void showDeadline(ActivityInfo contentInfo) {
        if (contentInfo != null) {
            Date deadlineTime = DateUtils.parseIsoDate(contentInfo.getDeadline());
            Date endTime = DateUtils.parseIsoDate(contentInfo.getEndTime());
            CharSequence deadlineText = "";
            if (deadlineTime != null) {
                deadlineText = DateFormat.format("yyyy-MM-dd kk:mm", deadlineTime);
            } else if (endTime != null) {
                deadlineText = DateFormat.format("yyyy-MM-dd kk:mm", endTime);
            }

            this.deadlineText.setText(deadlineText);
        }
    }

    /**
     * Builds one unselected item per enrollment type except USER_DEFINE. SEX gets male and female
     * options, and PHONE is inserted at index 0 so it always comes first, e.g. types [NAME, PHONE,
     * SEX] give [PHONE, NAME, SEX].
     */
    private List<ActivityEnrollInfoItem> createDefaultEnrollItems() {
        List<ActivityEnrollInfoItem> enrollInfoItems = new ArrayList<ActivityEnrollInfoItem>();
        for (ActivityEnrollInfoItem.EnrollInfoType type : ActivityEnrollInfoItem.EnrollInfoType.values()) {
            if (type != ActivityEnrollInfoItem.EnrollInfoType.USER_DEFINE) {
                ActivityEnrollInfoItem enrollItem = new ActivityEnrollInfoItem(type.getDisplayStr(getBaseContext()));
                enrollItem.setInfoType(type);
                if (type == ActivityEnrollInfoItem.EnrollInfoType.SEX) {
                    enrollItem.addOption(new ActivityEnrollInfoOption(SexType.MALE.getDisplayStr(this)));
                    enrollItem.addOption(new ActivityEnrollInfoOption(SexType.FEMALE.getDisplayStr(this)));
                }
                if (type == ActivityEnrollInfoItem.EnrollInfoType.PHONE) {
                    enrollInfoItems.add(0, enrollItem);
                } else {
                    enrollInfoItems.add(enrollItem);
                }
            }
        }

        return enrollInfoItems;
    }

    private void refreshEnrollTags() {
        enrollTagGroup.refresh();
    }

    /**
     * Appends to selectedGroups, without clearing it, every known group whose id appears in
     * publishInfo's shared ids. The map is used only for lookup, so duplicate ids count once and
     * the result follows permissionGroups' order.
     */
    private void restoreSharedGroups(ArrayList<PermissionGroup> permissionGroups) {
        List<Long> sharedGroupIds = publishInfo.getSharedGroups();
        if (sharedGroupIds == null || sharedGroupIds.isEmpty()) {
            return;
        }

        Map<Long, Long> idMap = new HashMap<Long, Long>();
        for (Long id : sharedGroupIds) {
            idMap.put(id, id);
        }

        for (PermissionGroup permissionGroup : permissionGroups) {
            if (idMap.containsKey(permissionGroup.getId())) {
                selectedGroups.add(permissionGroup);
            }
        }
    }

    /**
     * A remote URL takes priority. A local path becomes a file URI, and the item's enabled flag
     * carries forceUseOriginFile so the picker can show and toggle it.
     */
    private List<ImageItem> buildImageItems() {
        ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();

        ArrayList<WZMediaFile> mediaFiles = publishInfo.getImages();
        if (mediaFiles == null || mediaFiles.isEmpty()) {
            return imageItems;
        }

        for (WZMediaFile mediaFile : mediaFiles) {
            ImageItem item = new ImageItem();

            if (!TextUtils.isEmpty(mediaFile.getUrl())) {
                item.uri = mediaFile.getUrl();
            } else {
                item.uri = FileUtils.toFileUri(mediaFile.getLocalUrl());
                item.enabled = mediaFile.forceUseOriginFile;
            }

            imageItems.add(item);
        }

        return imageItems;
    }

    private void refreshImageGrid() {
        List<ImageItem> imageItemList = buildImageItems();

        imageItems.clear();
        imageItems.addAll(imageItemList);

        // The add tile appears only while there are fewer than 9 images: 8 images give 9 tiles,
        // and 9 images give 9 tiles with no add tile.
        if (imageItems.size() < 9) {
            imageItems.add(addPhotoItem);
        }

        imagePicker.setImages(imageItems);
    }

    /**
     * A null url shows the placeholder label with inset margins and clears the bitmap. Otherwise
     * the label is hidden, the image fills the area with zero margins, and any pending load into
     * coverImage is cancelled so an older request cannot replace the new cover.
     */
    private void showCover(String url) {
        coverUrl = url;
        RelativeLayout.LayoutParams coverParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (coverUrl == null) {
            coverLabel.setVisibility(View.VISIBLE);
            coverParam.leftMargin = getResources().getDimensionPixelSize(R.dimen.create_activity_left_right_margin);
            coverParam.rightMargin = getResources().getDimensionPixelSize(R.dimen.create_activity_left_right_margin);
            coverParam.bottomMargin = getResources().getDimensionPixelSize(R.dimen.create_activity_left_right_margin);
            coverParam.topMargin = getResources().getDimensionPixelSize(R.dimen.create_activity_left_right_margin);

            coverImage.setImageBitmap(null);
        } else {
            coverLabel.setVisibility(View.GONE);
            if (imageLoader == null) {
                imageLoader = ImageLoader.getInstance();
            }

            imageLoader.cancelDisplayTask(coverImage);
            imageLoader.displayImage(coverUrl, coverImage);
        }

        coverImage.setLayoutParams(coverParam);
    }

    /**
     * Checks title, times (through the editor), address and description in that order, stopping at
     * the first failure. clearFocus followed by requestFocus forces a real focus change, so
     * focusListener moves the cursor to the end of an edit field. onClick has already called
     * resetFocus, so the fields have reported focus loss to the editor before publishInfo is read.
     */
    public void publish() {
        if (TextUtils.isEmpty(publishInfo.getTitle())) {
            ToastUtils.showToast(R.string.alert_activity_title);
            topicEdit.clearFocus();
            topicEdit.requestFocus();
            return;
        }


        if (!publishPresenter.validateTimes(null)) {
            return;
        }

        if (TextUtils.isEmpty(publishInfo.getActivityInfo().getAddress())) {
            ToastUtils.showToast(R.string.alert_activity_address);
            locationText.clearFocus();
            locationText.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(publishInfo.getTextContent())) {
            ToastUtils.showToast(R.string.alert_activity_desc);
            descEdit.clearFocus();
            descEdit.requestFocus();
            return;
        }

        // Enrollment selection is saved into publishInfo before tracking and publishing, so both
        // see the final list.
        saveEnrollItems();
        EventTracker.trackCreateActivity(getBaseContext(), publishInfo);

        publishPresenter.onPublishClick(null);
    }
    
    public void onMoreClicked() {
        advancedLayout.setSelected(!advancedLayout.isSelected());
        advancedOptionsLayout.setVisibility(advancedLayout.isSelected() ? View.VISIBLE : View.GONE);

        // The 100 ms delay lets the panel that was just made visible lay out, so the measured
        // height used to scroll to the bottom includes it.
        if (advancedLayout.isSelected()) {
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetFocus();
                    View contentLayout = scrollView.findViewById(R.id.create_activity_layout);
                    scrollView.scrollTo(0, contentLayout.getMeasuredHeight() - scrollView.getHeight());
                }
            }, 100);
        }
    }
    
    private void resetFocus() {
        hideKeyboard();
        titleText.requestFocus();
    }

    /**
     * Rebuilds ActivityInfo's enrollment list from the selected tags. Because enrollItems is a
     * separate list, clearing here does not empty the tag view.
     */
    private void saveEnrollItems() {
        ActivityInfo contentInfo = publishInfo.getActivityInfo();
        if (contentInfo.getEnrollInfos() != null) {
            contentInfo.getEnrollInfos().clear();
        }

        if (!publishPresenter.isDraftSupported()) {
            return;
        }

        for (TagItem item : enrollItems) {
            if (item.isSelected()) {
                contentInfo.addEnrollInfos((ActivityEnrollInfoItem)item);
            }
        }
    }

    /**
     * Every view given this listener is an EditText, which the cast relies on. Gaining focus puts
     * the cursor at the end, and losing it passes the field to the matching editor callback.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                EditText editText = (EditText) v;

                editText.setSelection(editText.getText().toString().length());
            } else if (v == topicEdit) {
                publishPresenter.onTopicFocusLost(v);
            } else if (v == descEdit) {
                publishPresenter.onDescFocusLost(v);
            } else if (v == memberCountEdit) {
                publishPresenter.onMemberCountFocusLost(null, v);
            } else if (v == phoneEdit) {
                publishPresenter.onPhoneFocusLost(null, v);
            }
        }
    };

    private ImagePickerListener pickerCallback = new ImagePickerListener() {
        @Override
        public void onItemClick(ImageItem item) {
            // Only an item whose index equals 1, as set on addPhotoItem, starts image picking.
            if (item.index == 1) {
                resetFocus();
                publishPresenter.pickImages(null, null, null);
            }
        }

        @Override
        public void onImagesChanged(ArrayList<ImageItem> items) {
            ArrayList<WZMediaFile> mediaFiles = publishInfo.getImages();
            ArrayList<String> originMediaList = new ArrayList<String>();
            if (publishInfo.hasImage()) {
                for (WZMediaFile mediaFile : mediaFiles) {
                    if (!TextUtils.isEmpty(mediaFile.getUrl())) {
                        originMediaList.add(mediaFile.getUrl());
                    } else if (!TextUtils.isEmpty(mediaFile.getLocalUrl())) {
                        originMediaList.add(mediaFile.getLocalUrl());
                    }
                }
            }

            for (ImageItem item : imageItems) {
                // addPhotoItem has checked set to true, so the add tile is never treated as an image.
                if (!item.checked) {
                    String id = item.uri;
                    if (ImageDownloader.Scheme.ofUri(id) == ImageDownloader.Scheme.FILE) {
                        id = ImageDownloader.Scheme.FILE.crop(id);
                    }

                    // With no image list yet, each grid image becomes a new local media file;
                    // matching against existing media is done only when a list exists.
                    if (mediaFiles == null) {
                        WZMediaFile wzMediaFile = WZMediaFile.createLocalImageFile(id);
                        wzMediaFile.forceUseOriginFile = item.enabled;
                        publishInfo.addMedia(wzMediaFile);
                    } else {
                        for (WZMediaFile mediaFile : mediaFiles) {
                            if (id.equals(mediaFile.getUrl()) || id.equals(mediaFile.getLocalUrl())) {
                                mediaFile.forceUseOriginFile = item.enabled;
                                originMediaList.remove(id);
                            }
                        }
                    }
                }
            }

            // Read again so the deletion pass works on the list as it is after any additions
            // above.
            mediaFiles = publishInfo.getImages();
            for (String deletedId : originMediaList) {
                for (WZMediaFile mediaFile : mediaFiles) {
                    if ((deletedId.equals(mediaFile.getUrl()) && !TextUtils.isEmpty(mediaFile.getUrl()))
                            || (deletedId.equals(mediaFile.getLocalUrl()) && !TextUtils.isEmpty(mediaFile.getLocalUrl()))) {
                        publishInfo.getMediaFiles().remove(mediaFile);
                        // Stops after the first match, which removes one media file per deleted id
                        // and avoids modifying the list while it is still being iterated.
                        break;
                    }
                }
            }

            refreshImageGrid();
        }

        @Override
        public void onCancel() { }

        @Override
        public void onImagesSelected(ArrayList<ImageItem> item) { }

        @Override
        public void onItemAction(ImagePicker picker, int index, String tag) {
            // Removes the tile at the reported position from the picker, whatever tag the action
            // carried.
            picker.removeImage(index);
        }
    };

    private TagGroup.Listener tagListener = new TagGroup.Listener() {
        @Override
        public void onTagClick(TagGroup tagGroup, TagItem item) {
            // Tapping a tag toggles whether it is included; saveEnrollItems copies only the
            // selected ones into ActivityInfo.
            item.setSelected(!item.isSelected());
            enrollTagGroup.refresh();
        }

        @Override
        public void onTagRemove(TagGroup tagGroup, TagItem item) {
            enrollItems.remove(item);
            enrollTagGroup.refresh();
        }

        @Override
        public void onAddClick(TagGroup tagGroup) {
            // Passes the current items so the next screen can see the existing fields; its result
            // comes back as request code 5, handled in onActivityResult.
            Intent intent = new Intent(getBaseContext(), CreateActivityEnrollTagActivity.class);
            ActivityEnrollInfo enrollInfo = new ActivityEnrollInfo(enrollItems);
            intent.putExtra("created_enroll_info", enrollInfo);

            startActivityForResult(intent, 5);
        }
    };

    private TextWatcher textCountWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Counts UTF-8 bytes, the same unit as descEdit's limit, so the counter reads e.g.
            // "120/7500" when the text is 120 bytes.
            int count = UrlUtils.getUtf8Length(s.toString());
            String text = String.format("%d/%d", count, 7500);
            charCountText.setText(text);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // A result code of 8101 carrying a "permissions" list replaces the whole selection
                // and rewrites the shared ids in the same order.
                if (resultCode == 8101) {
                    ArrayList<PermissionGroup> groups = (ArrayList<PermissionGroup>) data.getSerializableExtra("permissions");
                    selectedGroups.clear();
                    selectedGroups.addAll(groups);
                    ArrayList<Long> sharedGroups = new ArrayList<Long>();
                    for (PermissionGroup group : selectedGroups) {
                        sharedGroups.add(group.getId());
                    }

                    publishInfo.setSharedGroups(sharedGroups);
                    updatePermissionText();
                }

                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // Selected photos are appended to the existing media rather than replacing
                    // them, and the grid is then rebuilt from publishInfo.
                    ArrayList mediaFiles = bundle.getParcelableArrayList("selected_photos");
                    if (mediaFiles != null && mediaFiles.size() > 0) {
                        for (WZMediaFile file : (ArrayList<WZMediaFile>) mediaFiles) {
                            publishInfo.addMedia(file);
                        }

                        refreshImageGrid();
                    }
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    String path = data.getStringExtra("photo_path");
                    // The returned path is used as the cover only if the file exists; otherwise
                    // the old cover stays.
                    if (FileUtils.isFileExists(path)) {
                        publishInfo.setCover(WZMediaFile.createLocalImageFile(path));
                        showCover(publishInfo.getCover().getThumbnailUrl());
                    }
                }
                break;
            case 4:
                // Any result except a cancel is applied. A missing address clears the address and
                // both coordinates, and a coordinate of exactly 0 is stored as an empty string,
                // e.g. latitude 0.0 gives "" while 31.2 gives "31.2".
                if (resultCode != RESULT_CANCELED) {
                    ActivityInfo contentInfo = publishInfo.getActivityInfo();
                    if (contentInfo != null) {
                        selectedAddress = (SelectAdderssInfo) data.getSerializableExtra("address");
                        if (selectedAddress != null) {
                            contentInfo.setAddress(selectedAddress.getLocName());
                            if (selectedAddress.getLatitude() != 0) {
                                contentInfo.setLatitude(String.valueOf(selectedAddress.getLatitude()));
                            } else {
                                contentInfo.setLatitude("");
                            }

                            if (selectedAddress.getLongitude() != 0) {
                                contentInfo.setLongitude(String.valueOf(selectedAddress.getLongitude()));
                            } else {
                                contentInfo.setLongitude("");
                            }
                        } else {
                            contentInfo.setAddress("");
                            contentInfo.setLatitude("");
                            contentInfo.setLongitude("");
                        }

                        locationText.setText(contentInfo.getAddress());
                    }
                }

                break;
            case 5:
                // A returned field is added as selected, so it is included in the next
                // saveEnrollItems unless the user untaps it.
                if (resultCode != RESULT_CANCELED) {
                    ActivityEnrollInfoItem enrollInfoItem = (ActivityEnrollInfoItem) data.getSerializableExtra("enroll_info");
                    if (enrollInfoItem != null) {
                        enrollInfoItem.setSelected(true);
                        enrollItems.add(enrollInfoItem);
                        enrollTagGroup.refresh();
                    }
                }

                break;
            default:
                break;
        }
    }

    public void handleMessage2(Message msg) {
        switch (msg.what) {
            case 400022: {
                // Runs only while nothing is selected, so a selection restored in fillFromInfo or
                // chosen by the user is not overwritten when the group list arrives later.
                if (selectedGroups.isEmpty()) {
                    ArrayList<PermissionGroup> permissionGroups = permissionManager.getPermissionGroups();
                    if (permissionGroups != null && !permissionGroups.isEmpty()) {
                        restoreSharedGroups(permissionGroups);
                        if (selectedGroups.isEmpty()) {
                            selectedGroups.add(permissionGroups.get(0));
                            ArrayList<Long> sharedGroupIds = new ArrayList<Long>();
                            sharedGroupIds.add(permissionGroups.get(0).getId());
                            publishInfo.setSharedGroups(sharedGroupIds);
                        }
                        updatePermissionText();
                    }
                }
            }

            default:
                break;
        }
    }

    /**
     * If the first selected group is private, only its name is shown. Otherwise public group names
     * are joined with "/", and if any non-public group is selected the group_permission string is
     * appended, e.g. [A, B, non-public C] gives "A/B/" followed by that string. An empty selection
     * shows common_default.
     */
    private void updatePermissionText() {
        if (!selectedGroups.isEmpty()) {
            PermissionGroup firstGroup = selectedGroups.get(0);
            if (!firstGroup.isPrivateGroup()) {
                List<PermissionGroup> publicGroups = new ArrayList<PermissionGroup>();
                boolean hasPrivate = false;
                for (PermissionGroup group : selectedGroups) {
                    if (group.isPublicGroup()) {
                        publicGroups.add(group);
                    } else {
                        hasPrivate = true;
                    }
                }

                StringBuilder builder = new StringBuilder();
                int index = 0;
                if (!publicGroups.isEmpty()) {
                    for (PermissionGroup group : publicGroups) {
                        if (index != 0) {
                            builder.append("/");
                        }

                        builder.append(group.getGroup_name());
                        index++;
                    }

                    if (hasPrivate) {
                        builder.append("/");
                    }
                }

                if (hasPrivate) {
                    builder.append(getString(R.string.group_permission));
                }

                permissionText.setText(builder.toString());
            } else {
                permissionText.setText(firstGroup.getGroup_name());
            }
        } else {
            permissionText.setText(R.string.common_default);
        }
    }

    @Override
    public void onClick(View v) {
        // Focus is reset before every click so that the edit fields report focus loss, and the
        // keyboard is hidden before a picker or another screen opens.
        resetFocus();

        switch (v.getId()) {
            case R.id.create_activity_back_btn:
                onBackPressed();
                break;
            case R.id.create_activity_publish_btn:
                publish();
                break;
            case R.id.tv_create_activity_start_time:
                publishPresenter.pickStartDate(v);
                break;
            case R.id.tv_create_activity_end_time:
                publishPresenter.pickEndDate(v);
                break;
            case R.id.tv_create_activity_location:
                publishPresenter.selectAddress(v, selectedAddress);
                break;
            case R.id.rl_create_activity_advanced:
                onMoreClicked();
                break;
            case R.id.tv_create_activity_enroll_deadline:
                publishPresenter.pickDeadlineDate(v);
                break;
            case R.id.rl_create_activity_access_permission:
                publishPresenter.setPermissions(v, selectedGroups);
                break;
        }
    }
}
