/*
 * Builds a post from text, one voice clip and up to nine images, and holds it in a single
 * PublishInfo that every editor writes into. onCreate takes that PublishInfo from saved state,
 * from the intent, or creates a fresh one; initViews then wires the views, and loadPublishData
 * fills them and drops images whose files are gone. Image, voice and permission changes edit the
 * PublishInfo's media files or shared group ids, then redraw through refreshImageList,
 * refreshVoiceView or updatePermissionText. Leaving by back or the create button first runs
 * saveTextContent, then finishes, offers a draft dialog, or hands the PublishInfo to
 * PublishManager.
 */
package com.sysato.me.ui.activity.log;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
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
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.account.AccountManager;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.model.response.PermissionGroup;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.common.PhotoPickerActivity;
import com.sysato.me.ui.activity.show.DiscoverShowListActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.BytesLimitEditText;
import com.sysato.me.ui.view.PublishVoicePlayView;
import com.sysato.me.ui.view.PublishVoiceView;
import com.sysato.me.ui.view.WzAlertDialog;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.MediaFileConverter;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.audio.AudioPlayer;
import com.sysato.me.audio.AudioRecorder;
import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.audio.RecordingMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the back, create and permission views, as the voice view's
 * listener for recording changes, and as the play view's listener for play taps.
 */
public class PublishCreateActivity extends WZActivity implements View.OnClickListener, PublishVoiceView.OnPublishVoiceListener, PublishVoicePlayView.PlayActionListener {

    private static final String logTag = PublishCreateActivity.class.getSimpleName();
    /**
     * Bundle key under which onSaveInstanceState stores publishInfo and onCreate reads it back; it
     * is prefixed with the simple class name.
     */
    private static final String publishInfoKey = logTag + ".publish_info";
    
    /**
     * Shared group source; messageHandler is registered with it in onCreate and removed in
     * onDestroy, so the listener does not outlive the screen.
     */
    private GroupManager groupManager;
    /**
     * Screen-dim wake lock created in onCreate and handed to both the voice view and the playback
     * tracker; this class never acquires or releases it itself.
     */
    private PowerManager.WakeLock wakeLock;
    
    private TextView titleView;
    private BytesLimitEditText contentEditText;
    private PublishVoiceView voiceView;
    private RelativeLayout voicePlayLayout;
    private PublishVoicePlayView voicePlayView;
    private LinearLayout imageLayout;
    private ImagePicker imagePicker;
    private TextView imageCountInfo;
    private LinearLayout permissionLayout;
    private TextView permissionText;
    private LinearLayout activityShowPermissionLayout;
    private SwitchButton activityShowPermissionSwitch;
    /**
     * Placeholder tile appended after the real images; initViews gives it checked=true and
     * index=1, which is how onImagesChanged and onItemClick tell it apart from photos.
     */
    private ImageItem addPhotoItem;
    
    /**
     * List handed to the picker; refreshImageList rebuilds it from publishInfo's images and adds
     * the placeholder when there are fewer than nine.
     */
    private ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
    private AudioRecorder voiceRecorder = new AudioRecorder();
    /**
     * The two trackers report isRecording and isPlaying, which onPause, onRecordStarted and
     * onPlayClick check before stopping the recorder or player.
     */
    private RecordingMonitor recordingController = new RecordingMonitor();
    private AudioPlayer audioPlayer = new AudioPlayer();
    private PlaybackTracker audioPlayerListener = new PlaybackTracker();
    /**
     * The draft being edited; text, image, voice and group changes are all written here, and this
     * object is what gets saved in the bundle and submitted.
     */
    private PublishInfo publishInfo;
    /**
     * Groups shown in the permission row and passed to the permission screen; the first entry
     * decides whether updatePermissionText shows one private name or a joined list.
     */
    private ArrayList<PermissionGroup> selectedGroups = new ArrayList<PermissionGroup>();
    
    /**
     * Handler given to GroupManager; every message it receives is passed to
     * handlePermissionMessage on the thread the Handler was created on.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            handlePermissionMessage(msg);
        }
    };
    
    private ImagePickerListener imagePickerListener = new ImagePickerListener() {
        
        @Override
        public void onImagesChanged(ArrayList<ImageItem> items) {              
            // Removes every current image from the media files first, so the loop below can re-add
            // exactly the items now in the list; the voice clip is left in place.
            if (publishInfo.hasImage()) {
                for (WZMediaFile file : publishInfo.getImages()) {
                    publishInfo.getMediaFiles().remove(file);
                }
            }   
                       
            Log.d(logTag, "Need upload " + (imageItems.size() - 1)+ " media files.");
            
            // Real images have checked unset; the placeholder has checked=true, so it never
            // becomes a media file. For example, three photos plus the placeholder give three
            // addMedia calls.
            for (ImageItem imageItem : imageItems) {
                if (!imageItem.checked) {
                    WZMediaFile mediaFile = MediaFileConverter.toMediaFile(imageItem);
                    publishInfo.addMedia(mediaFile);
                    // enabled carries forceUseOriginFile as set in buildImageItems, so the log
                    // shows whether the original or a processed copy is uploaded.
                    Log.d(logTag, "Upload [" + (imageItem.enabled ? "origin" : "processed") + "] image: [" + mediaFile.getLocalUrl() + "]");
                }
            }
                       
            // Rebuilds imageItems from publishInfo, so the placeholder comes back once the count
            // drops below nine.
            refreshImageList();
        }
        
        @Override
        public void onItemClick(ImageItem item) {
            // index 1 marks the "add photo" placeholder item
            if (item.index == 1) {
                Intent intent = new Intent(PublishCreateActivity.this, PhotoPickerActivity.class);
                intent.putExtra("pick_action", 2);
                // The photo picker's limit is nine minus the images already attached; for example,
                // 4 attached allows 5 more, and a null image list allows 9.
                intent.putExtra("max_photo_count", publishInfo.getImages() != null ? (9 - publishInfo.getImages().size()) : 9);
                
                // Request code 1 is handled in onActivityResult, which appends the returned
                // photos.
                PublishCreateActivity.this.startActivityForResult(intent, 1);
            }
        }
        
        @Override
        public void onItemAction(ImagePicker imagePicker, int index, String path) {
            // Only removes the tile from the picker; publishInfo is not changed in this method.
            imagePicker.removeImage(index);
        }

        @Override
        public void onCancel() {
            
        }

        @Override
        public void onImagesSelected(ArrayList<ImageItem> item) {
            
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_publish_create);
        
        groupManager = GroupManager.getInstance();
        // Registered before loadPublishData calls requestPermissionGroups, so the reply can reach
        // handlePermissionMessage.
        groupManager.addListener(messageHandler);
        
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is only created here; PublishVoiceView and PlaybackTracker receive it in
        // initViews.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, logTag);
        
        Intent intent = getIntent();
        PublishInfo inputPublish = (PublishInfo) intent.getSerializableExtra("publish_info");
        PublishInfo savedPublish = null;
        if (savedInstanceState != null) {
            savedPublish = (PublishInfo) savedInstanceState.get(publishInfoKey);
        }
        
        // Saved state takes precedence over the intent extra. A recreated activity started with
        // publish_info reloads the saved copy instead of that extra.
        if (savedPublish != null) {
            this.publishInfo = savedPublish;
        }
        else if (inputPublish != null) {
            this.publishInfo = inputPublish;
        }
        else {
            // With neither saved state nor an extra, a new post is made for the current user, and
            // an optional activity_info extra links it to a parent activity, which later hides the
            // group picker.
            this.publishInfo = PublishInfo.createPublishHealthBlog(AccountManager.getInstance().getCurrentUser());
            PublishInfo parentActivity = (PublishInfo) intent.getSerializableExtra("activity_info");
            if (parentActivity != null) {
                this.publishInfo.setParentActivity(parentActivity);
            }
        }
        
        // initViews must run first, because loadPublishData writes into the views it looks up.
        initViews();
        loadPublishData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Stores the whole draft, so a recreated screen keeps its images, voice and group choices.
        outState.putSerializable(publishInfoKey, this.publishInfo);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Detaches voiceView from the two trackers it was added to in initViews, and the handler
        // from GroupManager.
        recordingController.removeListener(voiceView);
        audioPlayerListener.removeListener(voiceView);
        groupManager.removeListener(messageHandler);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Stops an ongoing recording or playback when the screen leaves the foreground, judging by
        // the trackers' state.
        if (recordingController.isRecording()) {
            voiceRecorder.stop();
        }
        
        if (audioPlayerListener.isPlaying()) {
            audioPlayer.stop();
        }
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.publish_create_title_tv);
        
        Button backBtn = (Button) findViewById(R.id.publish_create_back_btn);
        backBtn.setOnClickListener(this);

        Button btnCreate = (Button)findViewById(R.id.publish_create_btn);
        btnCreate.setOnClickListener(this);
        
        ScrollView layoutCreatePublish = (ScrollView) findViewById(R.id.layout_create_publish);
        // Any touch on the scroll area commits the trimmed text into publishInfo and hides the
        // keyboard; returning false lets the scroll view still handle the event.
        layoutCreatePublish.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                saveTextContent();
                return false;
            }
        });
        
        voiceView = (PublishVoiceView) findViewById(R.id.publish_create_voice_layout);
        // The recorder, the player, their trackers and this activity as listener are all set
        // before hideRecordPanel, so the view starts with its panel closed.
        voiceView.setWakeLock(this.wakeLock);
        
        voiceView.setRecorder(voiceRecorder);
        voiceView.setRecorderListener(recordingController);
        
        voiceView.setAudioPlayer(audioPlayer);
        voiceView.setAudioPlayerListener(audioPlayerListener);
        voiceView.setOnPublishVoiceListener(this);
        voiceView.hideRecordPanel();
        
        // voiceView follows recording and playback state through these registrations; onDestroy
        // removes both.
        recordingController.addListener(voiceView);
        audioPlayerListener.addListener(voiceView);
        
        voicePlayLayout = (RelativeLayout) findViewById(R.id.create_publish_voice_play_layout);
        audioPlayerListener.setWakeLock(this.wakeLock);
        voicePlayView = (PublishVoicePlayView) findViewById(R.id.create_publish_voice_play_view);
        voicePlayView.setAudioPlayerListener(audioPlayerListener);
        voicePlayView.setVoiceActionListener(this);
        
        contentEditText = (BytesLimitEditText) findViewById(R.id.create_publish_text_content);
        // Limits the text by byte count, not character count, to 7500 bytes.
        contentEditText.setMaxBytes(7500);
        
        imageLayout = (LinearLayout) findViewById(R.id.create_publish_image_layout);
        imageCountInfo = (TextView) findViewById(R.id.create_publish_image_count_info);
                
        permissionLayout = (LinearLayout) findViewById(R.id.create_publish_permission_layout);
        permissionLayout.setOnClickListener(this);
        permissionText = (TextView) findViewById(R.id.create_publish_permission_tv);
        
        activityShowPermissionLayout = (LinearLayout) findViewById(R.id.create_publish_activity_show_permission_layout);
        activityShowPermissionSwitch = (SwitchButton) findViewById(R.id.create_publish_activity_show_permission_switch);
        
        ImagePickerConfig config = new ImagePickerConfig(getResources().getDisplayMetrics());
        configureImagePicker(config);
        
        // The picker draws into imageLayout and reports to imagePickerListener; the placeholder
        // below is built before loadPublishData first calls refreshImageList.
        imagePicker = new ImagePicker(imageLayout, config, imagePickerListener);
        imagePicker.setFragmentManager(getSupportFragmentManager());
        
        addPhotoItem = new ImageItem();
        addPhotoItem.checked = true;
        addPhotoItem.index = 1;
        addPhotoItem.thumbnail = getResources().getDrawable(R.drawable.btn_publish_add_photo);
    }

    private void configureImagePicker(ImagePickerConfig config) {
        // View-and-delete mode with selection off and five tiles per row.
        config.setViewMode(ImagePickerConfig.ViewMode.ViewAndDelete);
        config.setSelectable(false);
        config.setColumnCount(5);
        
        config.setDefaultImage(getResources().getDrawable(R.drawable.image_default_icon));
        config.setBackDrawable(getResources().getDrawable(R.drawable.nav_back_btn_deprecated));
        config.setDeleteDrawable(getResources().getDrawable(R.drawable.btn_image_preview_delete));
        config.setDoneText(getResources().getString(R.string.btn_info_select_photo_done));
        config.setSelectDrawable(getResources().getDrawable(R.drawable.btn_select_photo_item));
        config.setCheckDrawable(getResources().getDrawable(R.drawable.btn_select_photo_item));
        config.setOriginImageText(getResources().getString(R.string.tv_origin_image_info));
        config.setTitleBarColor(getResources().getColor(R.color.nav_bar_bg));
        config.setTitleBarTranslucentColor(getResources().getColor(R.color.nav_bar_bg_clarity));
    }
    
    private void loadPublishData() {
        contentEditText.setText(this.publishInfo.getTextContent());
        // Clearing and then requesting focus leaves the text field focused after setText.
        contentEditText.clearFocus();
        contentEditText.requestFocus();
        
        // Drops images whose local files no longer exist, for example in a draft whose photos were
        // deleted; missing ones are collected first and then removed from getMediaFiles().
        if (this.publishInfo.getImages() != null && this.publishInfo.getImages().size() > 0) {
            ArrayList<WZMediaFile> invalidImages = new ArrayList<WZMediaFile>();
            for (WZMediaFile imageFile : this.publishInfo.getImages()) {
                if (!FileUtils.isFileExists(imageFile.getLocalUrl())) {
                    invalidImages.add(imageFile);
                }
            }
            
            for (WZMediaFile imageFile : invalidImages) {
                this.publishInfo.getMediaFiles().remove(imageFile);
            }
        }
        
        refreshVoiceView();
        refreshImageList();
        
        // A post tied to a parent activity shows the participant-only switch in place of the group
        // picker; otherwise the switch is hidden and groups are loaded.
        if (publishInfo.getParentActivity() != null) {
            permissionLayout.setVisibility(View.GONE);
            
            activityShowPermissionSwitch.setChecked(publishInfo.isOnlyParticipatorVisible());
            activityShowPermissionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    publishInfo.setOnlyParticipatorVisible(isChecked);
                }
            });
        }
        else {
            activityShowPermissionLayout.setVisibility(View.GONE);
            
            // Uses cached groups when there are any: it restores the selection from the saved ids,
            // or picks the first group and stores its id as the only shared group.
            ArrayList<PermissionGroup> groups = groupManager.getPermissionGroups();
            if (groups != null && !groups.isEmpty()) {
                restoreSelectedGroups(groups);
                
                if (this.selectedGroups.isEmpty()) {
                    this.selectedGroups.add(groups.get(0));
                    
                    ArrayList<Long> shareGroupIds = new ArrayList<Long>();
                    shareGroupIds.add(groups.get(0).getId());
                    publishInfo.setSharedGroups(shareGroupIds);
                }
                
                updatePermissionText();
            }
            
            // Always asks for fresh groups, even when cached ones were shown; the reply comes back
            // through messageHandler.
            groupManager.requestPermissionGroups();
        }
    }
    
    /**
     * Adds to selectedGroups, in the order of groups, each group whose id is among publishInfo's
     * shared ids; an id with no matching group is not shown but stays in publishInfo. The map
     * serves only for id lookup.
     */
    private void restoreSelectedGroups(ArrayList<PermissionGroup> groups) {
        if (this.publishInfo.getSharedGroups() != null && !this.publishInfo.getSharedGroups().isEmpty()) {
            Map<Long, Long> sharedGroupIdMap = new HashMap<Long, Long>();
            for (Long groupId : this.publishInfo.getSharedGroups()) {
                sharedGroupIdMap.put(groupId, groupId);
            }
            
            for (PermissionGroup group : groups) {
                if (sharedGroupIdMap.containsKey(group.getId())) {
                    selectedGroups.add(group);
                }
            }
        }
    }
    
    private void saveTextContent() {
        // Trims the text and writes it back only if trimming changed the length; for example, "
        // hi " (length 5) becomes "hi" (length 2) and is rewritten, while "hi" is left untouched.
        String text = contentEditText.getText().toString().trim();
        if (text.length() != contentEditText.length()) {
            contentEditText.setText(text);
        }
        
        this.publishInfo.setTextContent(text);
        
        // Moves focus to the title view, so the editor loses focus before the keyboard is hidden.
        titleView.clearFocus();
        titleView.requestFocus();
        
        hideKeyboard();
    }
    
    private void refreshVoiceView() {
        WZMediaFile audioFile = this.publishInfo.getAudio();
        // The play row shows whenever publishInfo has audio, even if its file is missing; the
        // recorder view gets the path only when the file exists.
        if (audioFile != null) {
            if (FileUtils.isFileExists(audioFile.getLocalUrl())) {
                voiceView.setPublishVoice(audioFile.getLocalUrl());
            }
            
            voicePlayView.setPublish(this.publishInfo);
            voicePlayLayout.setVisibility(View.VISIBLE);
        }
        else {
            voicePlayLayout.setVisibility(View.GONE);
        }
    }
    
    private void refreshImageList() {
        List<ImageItem> imageList = buildImageItems();
        imageItems.clear();
        imageItems.addAll(imageList);
        
        // The placeholder is added only below nine real items, which caps the grid at nine; for
        // example, 8 images give 9 tiles, and 9 images give 9 tiles with no add button.
        if(imageItems.size() < 9) {
            imageItems.add(addPhotoItem);
        }
        
        imagePicker.setImages(imageItems);        
        refreshImageCountInfo();
    }
    
    private void refreshImageCountInfo() {
        // The hint with the limit of 9 shows only while no image is attached.
        if (this.publishInfo.getImages() == null || this.publishInfo.getImages().isEmpty()) {
            imageCountInfo.setVisibility(View.VISIBLE);
            imageCountInfo.setText(String.format(getString(R.string.create_publish_imgae_desc_hint), 9));
        }
        else {
            imageCountInfo.setVisibility(View.GONE);
        }
    }
    
    private List<ImageItem> buildImageItems() {
        ArrayList<ImageItem> imageList = new ArrayList<ImageItem>();
        
        ArrayList<WZMediaFile> mediaFiles = this.publishInfo.getImages();
        if (mediaFiles == null || mediaFiles.isEmpty()) {
            return imageList;
        }
        
        for (WZMediaFile media : mediaFiles) {
            ImageItem item = new ImageItem();
            item.uri = FileUtils.toFileUri(media.getLocalUrl());
            // Copies the original-file flag onto the item's enabled field, which the log in
            // onImagesChanged reports.
            item.enabled = media.forceUseOriginFile;
            imageList.add(item);
        }
        
        return imageList;
    }
    
    /**
     * Cancel finishes without saving; OK dismisses the dialog, calls saveDraft, then finishes.
     */
    private void showSaveDraftDialog(String alertMsg) {
        new WzAlertDialog.WzAlertDialogBuilder(this) 
        .setMessage(alertMsg).setTitleHidden(true).setCancelable(true)
        .setLeftButtonRes(R.string.common_cancel, new WzAlertDialog.AlertButtonListener() {
            @Override
            public void onClick(Dialog dialog, View view) {
                PublishCreateActivity.this.finish();
            }
        })
        .setRightButtonRes(R.string.common_ok, new WzAlertDialog.AlertButtonListener() {
            @Override
            public void onClick(Dialog dialog, View view) {
                dialog.dismiss();
                saveDraft();
                PublishCreateActivity.this.finish();
            }
        }).show();
        
    }
    
    private void handleBack() {
        saveTextContent();
        
        // Leaves at once when both the text and the media list are empty; otherwise it asks
        // whether to keep a draft.
        if (TextUtils.isEmpty(this.publishInfo.getTextContent()) && (this.publishInfo.getMediaFiles() == null || this.publishInfo.getMediaFiles().isEmpty())) {
            finish();
        }
        else {
            showSaveDraftDialog(getString(R.string.alert_save_to_draft));
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.publish_create_back_btn:
            handleBack();
            break;
            
        case R.id.publish_create_btn:
            publish();
            break;
            
        case R.id.create_publish_permission_layout:
            openPermissionPicker();
            break;
        }
    }
    
    private void openPermissionPicker() {
        // Opens the permission screen through an implicit action with the current selection; its
        // result returns as request 8001.
        Intent selectIntent = new Intent("com.sysato.me.ui.activity.log.SET_PERMISSION_INTRACIRCLE_MARKET");
        selectIntent.putExtra("permissions", selectedGroups);
        startActivityForResult(selectIntent, 8001);
    }

    private void publish() {
        saveTextContent();
        
        // Re-reads the field after saveTextContent has trimmed it, then puts the cursor at the end
        // of non-empty text.
        String text = contentEditText.getText().toString().trim();
        contentEditText.setText(text);
        if (!TextUtils.isEmpty(text)) {
            contentEditText.setSelection(text.length());
        }
        
        // Same emptiness test as handleBack: nothing is sent without text or at least one media
        // file.
        if (TextUtils.isEmpty(this.publishInfo.getTextContent()) && (this.publishInfo.getMediaFiles() == null || this.publishInfo.getMediaFiles().isEmpty())) {
            ToastUtils.showToast(R.string.alert_info_input_content_to_create_blog);
        }
        else {
            // finish follows submission at once; submitPublish may first start the discovery list.
            submitPublish();
            finish();
        }        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {
                // Photos come back as a parcelable list under selected_photos, and each one is
                // appended; the count was bounded by the limit passed in onItemClick.
                Bundle bundle = data.getExtras();
                ArrayList<WZMediaFile> images = bundle.getParcelableArrayList("selected_photos");
                if (images == null || images.isEmpty()) {
                    return;
                }
                
                for (WZMediaFile file : images) {
                    publishInfo.addMedia(file);
                }
                
                refreshImageList();
            }
            break;
            
        case 8001:
            // Result code 8101, not RESULT_OK, marks a confirmed choice; the selection is
            // replaced, and its ids, in the same order, become publishInfo's shared groups.
            if (resultCode == 8101) {
                @SuppressWarnings("unchecked")
                ArrayList<PermissionGroup> groups = (ArrayList<PermissionGroup>) data.getSerializableExtra("permissions");
                selectedGroups.clear();
                selectedGroups.addAll(groups);
                
                ArrayList<Long> selectedIds = new ArrayList<Long>();
                for (PermissionGroup group : selectedGroups) {
                    selectedIds.add(group.getId());
                }
                this.publishInfo.setSharedGroups(selectedIds);
                
                updatePermissionText();
            }
            break;
        }
    }
    
    public void handlePermissionMessage(Message msg) {
        switch(msg.what) {
        // Only message code 400022 is handled; it picks the first cached group when nothing is
        // selected yet, or asks again if the cache is still empty.
        case 400022:
            if (this.selectedGroups.isEmpty()) {
                ArrayList<PermissionGroup> groups = groupManager.getPermissionGroups();
                if (groups != null && !groups.isEmpty()) {
                    this.selectedGroups.add(groups.get(0));
                }
                else {
                    groupManager.requestPermissionGroups();
                }
                
                updatePermissionText();
            }
            break;
        }
    }
    
    /**
     * Builds the permission label. For example, public A, public B and private P give "A/B/" plus
     * the group_permission text; P listed first gives only P's name; an empty selection gives the
     * default text.
     */
    private void updatePermissionText() {
        if (selectedGroups.isEmpty()) {
            permissionText.setText(R.string.common_default);
        }
        else {
            PermissionGroup firstGroup = selectedGroups.get(0);
            if (firstGroup.isPrivateGroup()) {
                permissionText.setText(firstGroup.getGroup_name());
            }
            else {
                List<PermissionGroup> publicGroupList = new ArrayList<PermissionGroup>();
                boolean isPrivateGroupExists = false;
                for (PermissionGroup group : selectedGroups) {
                    if (group.isPublicGroup()) {
                        publicGroupList.add(group);
                    }
                    else {
                        isPrivateGroupExists = true;
                    }
                }
                
                int count = 0;
                StringBuilder publicGroupNames = new StringBuilder();
                if (!publicGroupList.isEmpty()) {
                    for (PermissionGroup group : publicGroupList) {
                        if (count != 0) {
                            publicGroupNames.append("/");
                        }
                        publicGroupNames.append(group.getGroup_name());
                        count ++;
                    }
                    
                    // The separator before the private label is added only when public names come
                    // before it.
                    if (isPrivateGroupExists) {
                        publicGroupNames.append("/");
                    }
                }
                
                if (isPrivateGroupExists) {
                    publicGroupNames.append(getString(R.string.group_permission));
                }
                
                permissionText.setText(publicGroupNames.toString());
            }
        }
    }
    
    private void submitPublish() {
        // Records the event, hands the draft to PublishManager, and for posts without a parent
        // activity opens the discovery list.
        EventTracker.trackCreateBlog(getBaseContext(), this.publishInfo);
        
        PublishManager.getInstance().createPublish(this.publishInfo);
        
        Intent intent;
        if (this.publishInfo.getParentActivity() == null) {
            intent = new Intent(PublishCreateActivity.this, DiscoverShowListActivity.class);
            startActivity(intent);
        }        
    }

    private void saveDraft() {
        // Reached only from the OK button of the draft dialog, just before the screen finishes.
        PublishManager.getInstance().markPublishSent(this.publishInfo);
    }

    @Override
    public void onVoiceChanged(String filePath) {
        voiceView.hideRecordPanel();
        
        // Replaces any existing audio: the old clip is removed first, and a new one is added only
        // if the path points to an existing file, so a missing path leaves no voice.
        WZMediaFile audioFile = this.publishInfo.getAudio();
        if (audioFile != null) {
            this.publishInfo.getMediaFiles().remove(audioFile);
        }
        
        if (FileUtils.isFileExists(filePath)) {
            this.publishInfo.addMedia(WZMediaFile.createLocalAudioFile(filePath));
        }
        
        refreshVoiceView();
    }
    
    @Override
    public void onRecordStarted() {
        // Stops playback before recording begins, so the two never run together.
        if (audioPlayerListener.isPlaying()) {
            audioPlayer.stop();
        }
    }

    @Override
    public void onPlayClick() {
        // A tap toggles playback: it stops if the tracker reports playing, and otherwise plays the
        // stored clip, with audioPlayerListener tracking it.
        if (audioPlayerListener.isPlaying()) {
            audioPlayer.stop();
        }
        else if (this.publishInfo.getAudio() != null) {
            audioPlayer.play(this.publishInfo.getAudio().getLocalUrl(), audioPlayerListener);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open record panel; only a second press runs handleBack, which
        // finishes or shows the draft dialog. Both paths consume the event.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (voiceView.isPanelVisible()) {
                voiceView.hideRecordPanel();
                return true;
            }
            
            handleBack();
            return true;
        }
        
        // Other keys go on to super.onKeyDown.
        return super.onKeyDown(keyCode, event);
    }
}
