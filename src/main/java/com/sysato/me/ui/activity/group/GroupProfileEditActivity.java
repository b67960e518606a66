/*
 * Edits a group's profile: head image, description and a set of images, with the name changed in a
 * separate screen. groupInfo is a working copy that is changed in place: saveDescription writes
 * the description, and picker results call addMedia or setImageDesc. newIconPath holds a newly
 * chosen icon. Both survive activity recreation through the saved-state bundle. Done commits the
 * description and sends groupInfo with newIconPath to GroupManager.updateGroupInfo, and
 * messageHandler closes the screen or shows a toast when the result arrives. Image changes flow
 * from onActivityResult or the picker listener into groupInfo, then refreshPhotos rebuilds what
 * the picker shows.
 */
package com.sysato.me.ui.activity.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.model.ImageItem;
import com.selnevo.image.model.ImagePickerConfig;
import com.selnevo.image.circle.CircleImageView;
import com.selnevo.image.picker.ImagePicker;
import com.selnevo.image.picker.ImagePickerListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.common.PhotoPickerActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.BytesLimitEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupProfileEditActivity extends WZActivity implements View.OnClickListener {

    private TextView                        titleView;
    private CircleImageView                 headImageView;
    private TextView                        nameView;
    private BytesLimitEditText              descriptionView;

    private LinearLayout                    photoLayout;
    private TextView                        photoCountView;
    private ImagePicker                     photoPicker;

    /**
     * Trailing "add image" tile. buildPhotoItems sets neither checked nor index on real photos, so
     * onImagesChanged skips this tile by checked and onItemClick recognises it by index 1.
     */
    private ImageItem                       addPhotoItem;
    /**
     * Items handed to the picker: one per stored image, followed by the add tile when there is
     * room.
     */
    private ArrayList<ImageItem>            photoItems = new ArrayList<ImageItem>();

    /**
     * Local path of a head image picked but not yet submitted. It is null or empty until one is
     * chosen, and loadHeadImage prefers it over the stored thumbnail.
     */
    private String                          newIconPath;
    private GroupInfo                       groupInfo;
    private GroupManager                    groupService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_data_update);

        groupService = GroupManager.getInstance();
        groupService.addListener(messageHandler);

        if (savedInstanceState != null) {
            groupInfo = (GroupInfo) savedInstanceState.getSerializable("group_info");
            // Restoring the pending icon means a head image picked before recreation is not lost.
            newIconPath = savedInstanceState.getString("GroupProfileEditActivity.new_icon");

        } else {
            Intent intent = getIntent();
            groupInfo = (GroupInfo) intent.getSerializableExtra("group_info");
        }

        if (groupInfo == null) {
            finish();
            return;
        }

        initViews();

        loadGroupInfo();

        titleView.clearFocus();
        titleView.requestFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies the typed description into groupInfo before it is written to the bundle.
        saveDescription();

        outState.putSerializable("group_info", groupInfo);
        outState.putString("GroupProfileEditActivity.new_icon", newIconPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        groupService.removeListener(messageHandler);
    }

    private void initViews() {
        LinearLayout rootView = (LinearLayout) findViewById(R.id.group_data_update_layout);
        // Touches on the background, head row and name row all commit the description first.
        // Returning false lets the click still go through.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                saveDescription();
                return false;
            }
        });

        titleView = (TextView) findViewById(R.id.group_data_update_title_tv);

        Button button = (Button) findViewById(R.id.group_data_update_back_btn);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.group_data_update_done_btn);
        button.setOnClickListener(this);

        LinearLayout layout = (LinearLayout) findViewById(R.id.group_data_update_head_layout);
        layout.setOnClickListener(this);
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                saveDescription();
                return false;
            }
        });
        headImageView = (CircleImageView) findViewById(R.id.group_data_update_head_image);

        layout = (LinearLayout) findViewById(R.id.group_data_update_name_layout);
        layout.setOnClickListener(this);
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                saveDescription();
                return false;
            }
        });
        nameView = (TextView) findViewById(R.id.group_data_update_name_tv);

        descriptionView = (BytesLimitEditText) findViewById(R.id.group_data_update_description_tv);
        descriptionView.setMaxBytes(1500);
        descriptionView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the parent from taking the touch, so the description field can scroll its
                // own text.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // 图片
        photoLayout = (LinearLayout) findViewById(R.id.group_data_update_photo_view);
        photoCountView = (TextView) findViewById(R.id.group_data_update_photo_num_tv);

        ImagePickerConfig config = new ImagePickerConfig(getResources().getDisplayMetrics());
        configurePhotoPicker(config);

        photoPicker = new ImagePicker(photoLayout, config, photoPickerListener);
        photoPicker.setFragmentManager(getSupportFragmentManager());

        addPhotoItem = new ImageItem();
        addPhotoItem.checked = true;
        addPhotoItem.index = 1;
        addPhotoItem.thumbnail = getResources().getDrawable(R.drawable.btn_publish_add_photo);
    }

    private void loadGroupInfo() {
        nameView.setText(groupInfo.getName());
        descriptionView.setText(groupInfo.getDescription());

        loadHeadImage();
        refreshPhotos();
    }

    private void refreshPhotos() {
        List<ImageItem> photos = buildPhotoItems();

        photoItems.clear();
        photoItems.addAll(photos);

        // The add tile is appended only below 9 images. Example: 8 images give 9 items, and 9
        // images give no tile.
        if (photoItems.size() < 9) {
            photoItems.add(addPhotoItem);
        }

        photoPicker.setImages(photoItems);
        updatePhotoCount();
    }

    private void updatePhotoCount() {
        // The hint, formatted with 9, appears only while the group has no images.
        if (groupInfo.getImageDesc() == null || groupInfo.getImageDesc().isEmpty()) {
            photoCountView.setVisibility(View.VISIBLE);
            photoCountView.setText(String.format(getString(R.string.create_activity_imgae_desc_hint), 9));

        } else {
            photoCountView.setVisibility(View.GONE);
        }
    }

    private List<ImageItem> buildPhotoItems() {
        List<ImageItem> items = new ArrayList<ImageItem>();

        ArrayList<WZMediaFile> medias = groupInfo.getImageDesc();
        if (medias == null || medias.isEmpty()) {
            return items;
        }

        for (WZMediaFile media : medias) {
            ImageItem item = new ImageItem();
            // A local copy is shown when one exists; otherwise the remote URL is used.
            if (FileUtils.isLocalFile(media.getLocalUrl())) {
                item.uri = FileUtils.toFileUri(media.getLocalUrl());

            } else {
                item.uri = media.getUrl();
            }

            items.add(item);
        }

        return items;
    }

    private void configurePhotoPicker(ImagePickerConfig config) {
        config.setViewMode(ImagePickerConfig.ViewMode.ViewAndDelete);
        config.setSelectable(false);
        config.setMaxCount(5);
        config.setDefaultImage(getResources().getDrawable(R.drawable.image_default_icon));
        config.setBackDrawable(getResources().getDrawable(R.drawable.nav_back_btn_deprecated));
        config.setDeleteDrawable(getResources().getDrawable(R.drawable.btn_image_preview_delete));
        config.setDoneText(getResources().getString(R.string.btn_info_select_photo_done));
    }

    /**
     * Trims the text and rewrites the field only when trimming removed characters. Every call also
     * moves focus to the title and hides the keyboard.
     */
    private void saveDescription() {
        String text = descriptionView.getText().toString().trim();
        if (text.length() != descriptionView.length()) {
            descriptionView.setText(text);
        }

        groupInfo.setDescription(text);

        titleView.clearFocus();
        titleView.requestFocus();

        hideKeyboard();
    }

    /**
     * The last URL displayed is kept in the view's tag, so the same URL (ignoring case) is not
     * loaded again. A different one cancels any pending load first.
     */
    private void loadHeadImage() {
        String url = null;
        if (!TextUtils.isEmpty(newIconPath)) {
            url = FileUtils.toFileUri(newIconPath);

        } else if (groupInfo != null) {
            url = groupInfo.getThumbnailUrl();
        }

        String dataTag = (String) headImageView.getTag();
        if (dataTag == null || !dataTag.equalsIgnoreCase(url)) {
            ImageLoader.getInstance().cancelDisplayTask(headImageView);
            ImageLoader.getInstance().displayImage(url, headImageView, ImageLoaderConfig.groupAvatarOptions);

            headImageView.setTag(url);
        }
    }

    private void pickHeadImage() {
        saveDescription();

        Intent intent = new Intent(this, PhotoPickerActivity.class);
        intent.putExtra("pick_action", 1);
        // Request code 2 is handled by the head-image case in onActivityResult.
        startActivityForResult(intent, 2);
    }

    /**
     * Commits the description first, so the typed text is sent even if the field never lost focus.
     */
    private void submitChanges() {
        saveDescription();

        showLoading();
        groupService.updateGroupInfo(groupInfo, newIconPath);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.group_data_update_back_btn:
            finish();
            break;

        case R.id.group_data_update_done_btn:
            submitChanges();
            break;

        case R.id.group_data_update_head_layout:
            pickHeadImage();
            break;

        case R.id.group_data_update_name_layout: {
            // Opens the name editor through an action string, with request code 14001, handled in
            // onActivityResult.
            Intent intent = new Intent("com.sysato.me.ui.activity.group.UPDATE_GROUP_NAME_INTRACIRCLE_MARKET");
            intent.putExtra("group_info", groupInfo);
            startActivityForResult(intent, 14001);
            break;
        }

        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // 添加图片
        case 1:
            // The result is used only for RESULT_OK with a path that is a local file. The image is
            // appended to groupInfo and the grid is rebuilt.
            if (resultCode == Activity.RESULT_OK) {
                String path = data.getStringExtra("photo_path");
                if (FileUtils.isLocalFile(path)) {
                    WZMediaFile media = WZMediaFile.createLocalImageFile(path);
                    groupInfo.addMedia(media);

                    refreshPhotos();
                }
            }
            break;

        // 选择群头像
        case 2:
            if (resultCode == Activity.RESULT_OK) {
                String path = data.getStringExtra("photo_path");
                if (FileUtils.isLocalFile(path)) {
                    newIconPath = path;
                    loadHeadImage();
                }
            }
            break;

        // 修改群名称
        case 14001:
            // Any result other than cancel is accepted. A returned GroupInfo replaces the working
            // copy entirely, and all views reload from it.
            if (resultCode != Activity.RESULT_CANCELED) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    GroupInfo info = (GroupInfo) bundle.getSerializable("group_info");
                    if (info != null) {
                        groupInfo = info;
                        loadGroupInfo();
                    }
                }
            }

            break;

        default:
            break;
        }
    }

    private ImagePickerListener photoPickerListener = new ImagePickerListener() {

        @Override
        public void onImagesSelected(ArrayList<ImageItem> imageItems) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onItemClick(ImageItem item) {
            // Only the add tile opens the photo picker. Taps on real photos do nothing here.
            if (item.index == 1) {
                Intent intent = new Intent(GroupProfileEditActivity.this, PhotoPickerActivity.class);
                intent.putExtra("pick_action", 3);
                startActivityForResult(intent, 1);
            }
        }

        @Override
        public void onImagesChanged(ArrayList<ImageItem> imageItems) {
            Map<String, WZMediaFile> downloadedMediaFiles = new HashMap<String, WZMediaFile>();
            for (WZMediaFile file : groupInfo.getImageDesc()) {
                if (FileUtils.isLocalFile(file.getLocalUrl())) {
                    continue;
                }

                downloadedMediaFiles.put(file.getUrl(), file);
            }

            ArrayList<WZMediaFile> photoFiles = new ArrayList<WZMediaFile>();

            for (ImageItem item : photoItems) {
                if (item.checked) {
                    continue;
                }

                String uri = item.uri;
                if (ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.FILE) {
                    photoFiles.add(WZMediaFile.createLocalImageFile(ImageDownloader.Scheme.FILE.crop(uri)));

                } else {
                    WZMediaFile possibleFile = downloadedMediaFiles.get(uri);
                    if (possibleFile != null) {
                        photoFiles.add(possibleFile);
                    }
                }
            }

            groupInfo.setImageDesc(photoFiles);
            refreshPhotos();
        }

        @Override
        public void onItemAction(ImagePicker imagePicker, int pos, String path) {
            // The delete action on a preview removes that image from the picker.
            imagePicker.removeImage(pos);
        }
    };

    /**
     * Receives GroupManager result messages, matched on msg.what. On success the screen closes; on
     * failure the loading indicator is dismissed and a toast is shown.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            // 群资料更新完成
            case 400012:
                dismissLoading();
                finish();
                break;

            // 群资料更新失败
            case 400013:
                dismissLoading();
                ToastUtils.showToast(R.string.group_data_update_failed);
                break;

            default:
                break;
            }
        };
    };

}
