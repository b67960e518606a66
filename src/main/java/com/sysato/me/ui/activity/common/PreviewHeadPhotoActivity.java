/*
 * Shows one avatar image full screen, taken from the "avatar_uri" intent extra, and lets the user
 * save it to the device gallery. onCreate applies the theme and fullscreen window flags, then
 * hooks the PhotoView listeners and loads the image through the shared ImageLoader. A tap closes
 * the screen. A long press on an http or https URI opens an action sheet whose single item
 * downloads the image through MediaDownloader, inserts the result into MediaStore and reports the
 * outcome with a toast. avatarUri is the state shared by loading, the long-press check and the
 * save path.
 */
package com.sysato.me.ui.activity.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;

import cn.intracircle.cnt.R;

import com.baoyz.actionsheet.ActionSheet;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.d.mediadownload.MediaDownloadCallback;
import com.sysato.me.d.mediadownload.MediaDownloader;
import com.sysato.me.d.mediadownload.MediaFileSource;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewHeadPhotoActivity extends WZActivity {

    private PhotoView photoView;

    /**
     * Shared loader singleton; the avatar display options come from the app-wide config, so
     * caching and placeholders match other avatar views.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = ImageLoaderConfig.userAvatarOptions;

    private String avatarUri;

    /**
     * Any tap on the photo closes the preview; there is no separate close button.
     */
    private PhotoViewAttacher.OnPhotoTapListener photoTapListener = new PhotoViewAttacher.OnPhotoTapListener() {

        @Override
        public void onPhotoTap(View view, float x, float y) {
            PreviewHeadPhotoActivity.this.finish();
        }
    };

    // Only remote images offer the "save to phone" action
    private OnLongClickListener longClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            boolean result = false;
            // Scheme.ofUri classifies the URI by its prefix. For a file or content URI neither
            // branch matches, so the method returns false and the long press is left unconsumed.
            if (Scheme.HTTP == Scheme.ofUri(PreviewHeadPhotoActivity.this.avatarUri)
                    || Scheme.HTTPS == Scheme.ofUri(PreviewHeadPhotoActivity.this.avatarUri)) {
                PreviewHeadPhotoActivity.this.showSaveActionSheet();
                result = true;
            }
            return result;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme, title and fullscreen flags are set before super.onCreate and setContentView;
        // Android requires requestWindowFeature before content is set.
        super.setTheme(R.style.ActionSheetStyleIOS7);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile_header);

        // setupPhotoView must run first because loadAvatar displays into photoView and the
        // long-click listener reads avatarUri, which is set there.
        setupPhotoView();
        loadAvatar();
    }

    private void setupPhotoView() {
        this.photoView = (PhotoView) findViewById(R.id.profile_header_pv);

        this.photoView.setOnPhotoTapListener(this.photoTapListener);
        this.photoView.setOnLongClickListener(this.longClickListener);
    }

    private void loadAvatar() {
        this.avatarUri = getIntent().getStringExtra("avatar_uri");
        this.imageLoader.displayImage(avatarUri, this.photoView, this.displayOptions);
    }

    private void showSaveActionSheet() {
        com.baoyz.actionsheet.ActionSheetItem[] sheetItems = new com.baoyz.actionsheet.ActionSheetItem[1];
        // The item id 1 is what onItemClick switches on below.
        sheetItems[0] = new com.baoyz.actionsheet.ActionSheetItem(getString(R.string.save_image_to_phone), 1);

        ActionSheet.createBuilder(getApplicationContext(), getSupportFragmentManager())
                .setCancelButtonTitle(getString(R.string.common_cancel))
                .setItems(sheetItems)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    }

                    @Override
                    public void onItemClick(ActionSheet actionSheet, int position, int id) {
                        // The sheet is closed before the save starts, so the loading indicator is
                        // not covered by it.
                        actionSheet.close();
                        switch (id) {
                            case 1:
                                saveAvatarToPhone();
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }

    private void saveAvatarToPhone() {
        // The loading indicator shown here is dismissed in both download callbacks.
        showLoading();
        downloadAndSave(this.avatarUri);
    }

    private void downloadAndSave(String remoteUrl) {
        MediaDownloader.getInstance().downloadMedia(new SingleMediaFileSource(remoteUrl),
                new MediaDownloadCallback() {

                    @Override
                    public void onDownloadSuccess(MediaFileSource source) {
                        // The source is a SingleMediaFileSource, so its list has one entry and
                        // index 0 is the downloaded file.
                        String localFilePath = source.getMediaFiles().get(0).getLocalUrl();
                        boolean saveResult = saveToGallery(localFilePath);

                        // Loading is dismissed before the toast, whether the gallery insert
                        // succeeded or not.
                        dismissLoading();
                        if (saveResult) {
                            ToastUtils.showToast(getResources().getString(
                                    R.string.vote_save_image_phone_success));
                        } else {
                            ToastUtils.showToast(getResources().getString(
                                    R.string.vote_save_image_phone_failed));
                        }
                    }

                    @Override
                    public void onDownloadFailed(MediaFileSource source, int errorCode) {
                        dismissLoading();
                        ToastUtils.showToast(getResources().getString(
                                R.string.vote_save_image_phone_failed));
                    }
                });
    }

    /**
     * Decodes the downloaded file into a bitmap, inserts it into MediaStore with the file name as
     * title and description, then asks the media scanner to scan external storage. Any exception
     * during these steps makes the method return false.
     */
    private boolean saveToGallery(String filePath) {
        boolean result = true;

        File sourceFile = new File(filePath);
        try {
            // 把文件插入到系统图库
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            MediaStore.Images.Media.insertImage(getContentResolver(), bitmap,
                    sourceFile.getName(), sourceFile.getName());

            // 最后通知图库更新
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                    .parse("file://" + Environment.getExternalStorageDirectory())));
        } catch (Exception e) {
            result = false;

            e.printStackTrace();
        }

        return result;
    }

    /**
     * Adapts one URL to the MediaFileSource interface. Each call to getMediaFiles builds a new
     * one-element list, but it always holds the same WZMediaFile instance, so changes made to that
     * object stay visible on later calls.
     */
    private class SingleMediaFileSource implements MediaFileSource {

        private WZMediaFile mediaFile = new WZMediaFile();

        public SingleMediaFileSource(String uri) {
            this.mediaFile.setUrl(uri);
        }

        @Override
        public ArrayList<WZMediaFile> getMediaFiles() {
            ArrayList<WZMediaFile> mediaFiles = new ArrayList<WZMediaFile>();
            mediaFiles.add(this.mediaFile);

            return mediaFiles;
        }
    }
}
