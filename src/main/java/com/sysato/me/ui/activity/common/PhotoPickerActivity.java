/*
 * Lets the user pick photos from the gallery or the camera, then either returns them directly or
 * sends one through ImageCropActivity first. The "pick_action" extra chooses the mode: 2 allows
 * several photos, 1, 3 and 4 open the cropper at 1:1, 16:9 and 54:25, and any other value returns
 * a single pick. Camera shots use request code 1 and crops use request code 2, and
 * onActivityResult routes both. Results go back as "selected_photos", a list of WZMediaFile, or
 * after cropping as "photo_path".
 */
package com.sysato.me.ui.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.LinearLayout;

import cn.intracircle.cnt.R;

import com.selnevo.image.model.ImageItem;
import com.selnevo.image.model.ImagePickerConfig;
import com.selnevo.image.model.ImagePickerConfig.ViewMode;
import com.selnevo.image.picker.ImagePicker;
import com.selnevo.image.picker.ImagePickerListener;
import com.selnevo.image.util.ImageUtils;
import com.sysato.me.util.MediaFileConverter;
import com.sysato.me.util.ImageCaptureUtils;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.base.WZActivity;

import java.util.ArrayList;

/**
 * 相册内图片选择
 */
public class PhotoPickerActivity extends WZActivity {

    // 数据变量
    private String cameraPhotoPath = null;
    /**
     * Defaults to 0, which means a single pick returned without cropping.
     */
    private int pickAction = 0;

    private ImagePicker picker;
    private LinearLayout pickerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera path is restored because the activity can be recreated while the camera app
        // is in front; without it onActivityResult would work on a null path.
        if (savedInstanceState != null) {
            cameraPhotoPath = savedInstanceState.getString("camera_photo_path");
        }
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_photo_picker);

        Intent intent = getIntent();
        pickAction = intent.getIntExtra("pick_action", 0);
        ImagePickerConfig theConfig = new ImagePickerConfig(getResources().getDisplayMetrics());
        configurePicker(theConfig);

        pickerLayout = (LinearLayout) this.findViewById(R.id.photo_picker_layout);

        picker = new ImagePicker(pickerLayout, theConfig, pickerListener);
        picker.setFragmentManager(getSupportFragmentManager());

        // The take-photo tile is added first and marked checked, followed by the device's gallery
        // images.
        ArrayList<ImageItem> localImages = new ArrayList<ImageItem>();
        ImageItem osTakePhotoItem = new ImageItem();
        osTakePhotoItem.checked = true;
        osTakePhotoItem.thumbnail = getResources().getDrawable(R.drawable.icon_take_photo);
        localImages.add(osTakePhotoItem);
        localImages.addAll(ImageUtils.getLocalImages(getContentResolver()));
        picker.setImages(localImages);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera path across recreation; onCreate reads it back.
        outState.putString("camera_photo_path", cameraPhotoPath);
    }

    private void configurePicker(ImagePickerConfig config) {
        // Only action 2 allows a multiple pick, capped by "max_photo_count", which defaults to 9.
        if (pickAction != 2) {
            config.setViewMode(ViewMode.Pick_Single);
        } else {
            int maxSelection = getIntent().getIntExtra("max_photo_count", 9);
            config.setViewMode(ViewMode.Pick_Multiple);
            config.setMaxCount(maxSelection);
        }

        Resources resources = getResources();
        config.setSelectDrawable(resources.getDrawable(R.drawable.btn_select_photo_item));
        config.setCheckDrawable(resources.getDrawable(R.drawable.btn_select_photo_item));
        config.setDefaultImage(resources.getDrawable(R.drawable.image_default_icon));
        config.setBackDrawable(resources.getDrawable(R.drawable.nav_back_btn_deprecated));
        config.setTitle(resources.getString(R.string.activity_title_select_photo));
        config.setMaxSelectionAlert(getResources().getString(R.string.alert_info_max_selection));
        config.setDoneText(resources.getString(R.string.btn_info_select_photo_done));
        config.setTitleBarColor(resources.getColor(R.color.nav_bar_bg));
        config.setTitleBarTranslucentColor(resources.getColor(R.color.nav_bar_bg_clarity));
        config.setOriginImageText(resources.getString(R.string.tv_origin_image_info));
    }

    ImagePickerListener pickerListener = new ImagePickerListener() {

        @Override
        public void onImagesChanged(ArrayList<ImageItem> itemList) {

        }

        @Override
        public void onImagesSelected(ArrayList<ImageItem> itemList) {
            // An empty selection returns RESULT_CANCELED. A non-empty one is returned for every
            // action except the crop actions 1, 3 and 4, which leave the screen open.
            int selectedCount = itemList.size();
            if (selectedCount <= 0) {
                PhotoPickerActivity.this.setResult(Activity.RESULT_CANCELED);
                PhotoPickerActivity.this.finish();
                return;
            } else if (selectedCount > 0) {
                if (pickAction != 1 && pickAction != 3 && pickAction != 4) {
                    returnSelectedPhotos(MediaFileConverter.toMediaFiles(itemList));
                }
            }
        }

        @Override
        public void onCancel() {
            PhotoPickerActivity.this.setResult(RESULT_CANCELED);
            PhotoPickerActivity.this.finish();
        }

        @Override
        public void onItemClick(ImageItem selectedItem) {
            // Starts the camera with request code 1 and keeps the file path it returns for
            // onActivityResult.
            cameraPhotoPath = ImageCaptureUtils.startCameraCapture(PhotoPickerActivity.this, 1);
        }

        @Override
        public void onItemAction(ImagePicker picker, int index, String url) {
            if (pickAction == 1) {
                String imgPath = url.replace("file://", "");
                startSquareCrop(imgPath);
            } else if (pickAction == 3) {
                String imgPath = url.replace("file://", "");
                startWideCrop(imgPath);
            } else if (pickAction == 4) {
                String imgPath = url.replace("file://", "");
                startBannerCrop(imgPath);
            } else {
                // For non-crop actions a tapped item is shown full-size at its index instead.
                picker.showImage(index);
            }
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 1:
            // A camera result other than RESULT_OK does nothing, and the picker stays open.
            if (resultCode == Activity.RESULT_OK) {
                if (pickAction == 1) {
                    startSquareCrop(cameraPhotoPath);
                } else if (pickAction == 3) {
                    startWideCrop(cameraPhotoPath);
                } else if (pickAction == 4) {
                    startBannerCrop(cameraPhotoPath);
                } else {
                    // Non-crop actions return the camera shot as a one-item list, including in
                    // multiple-pick mode.
                    ArrayList<WZMediaFile> photos = new ArrayList<WZMediaFile>();
                    photos.add(WZMediaFile.createLocalImageFile(cameraPhotoPath));
                    returnSelectedPhotos(photos);
                }
            }

            break;
        case 2: {
            if (resultCode == Activity.RESULT_OK) {
                String photoPath = null;
                if (data != null) {
                    photoPath = data.getStringExtra("image_cropped_path");
                }

                // A missing or empty crop path leaves the picker open without setting a result.
                if (!TextUtils.isEmpty(photoPath)) {
                    Intent resultData = new Intent();
                    resultData.putExtra("photo_path", photoPath);
                    setResult(Activity.RESULT_OK, resultData);
                    this.finish();
                }
            }
            break;
        }
        }
    }

    /**
     * Shared exit for direct picks: the media files go back under "selected_photos" with
     * RESULT_OK.
     */
    private void returnSelectedPhotos(ArrayList<WZMediaFile> photos) {
        Intent data = new Intent();
        data.putExtra("selected_photos", photos);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void startSquareCrop(String imagePath) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("image_width_weight", 1);
        intent.putExtra("image_hight_weight", 1);
        // All three crop launchers share request code 2, and their weight keys must match the ones
        // ImageCropActivity reads.
        startActivityForResult(intent, 2);
    }

    private void startWideCrop(String imagePath) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("image_width_weight", 16);
        intent.putExtra("image_hight_weight", 9);
        startActivityForResult(intent, 2);
    }

    private void startBannerCrop(String imagePath) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("image_width_weight", 54);
        intent.putExtra("image_hight_weight", 25);
        startActivityForResult(intent, 2);
    }
}
