/*
 * Pages through the photos passed as "photo_list", starting at "photo_index", using viewPager,
 * imageUrls, currentIndex and isInitialized from BasePhotoPreviewActivity. onCreate reads the
 * extras, and loadPhotoList collects the thumbnail URLs on a worker thread. Back on the UI thread
 * it fills imageUrls, clamps the index, builds the pager and refreshes the title. The overridden
 * hooks update the "n/total" title and original-size button per page, toggle the bars on tap and
 * offer a save on long press. The save copies the image loader's cached file into the app's save
 * directory in an AsyncTask. Pager pages are found by a tag equal to their index.
 */
package com.sysato.me.ui.activity.common;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.baoyz.actionsheet.ActionSheet;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.sysato.me.config.WooApplication;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.base.AnimationBuilder;
import com.sysato.me.ui.base.BasePhotoPreviewActivity;
import com.sysato.me.ui.view.PhotoPreview;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewPhotoActivity extends BasePhotoPreviewActivity implements OnClickListener {

    private View navBar;
    private TextView titleView;
    private Button downloadOriginButton;

    private View bottomBar;

    /**
     * Indexed in step with imageUrls: entry i supplies the thumbnail shown on page i, plus the
     * full URL and size used for that page.
     */
    private ArrayList<WZMediaFile> photoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.ActionSheetStyleIOS7);
        super.onCreate(savedInstanceState);

        photoList = getIntent().getParcelableArrayListExtra("photo_list");
        currentIndex = getIntent().getIntExtra("photo_index", 0);

        // Created empty here so the UI-thread callback in loadPhotoList can clear and refill it.
        imageUrls = new ArrayList<String>();
        loadPhotoList();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_image_preview);

        Button backButton = (Button) findViewById(R.id.image_preview_back_btn);
        backButton.setOnClickListener(this);

        navBar = findViewById(R.id.image_preview_nav_bar);
        titleView = (TextView) findViewById(R.id.image_preview_title);
        viewPager = (ViewPager) findViewById(R.id.image_preview_view_pager);

        bottomBar = findViewById(R.id.image_preview_bottom_bar);
        downloadOriginButton = (Button) findViewById(R.id.image_preivew_download_origin_image);
        downloadOriginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Looks up the visible page by its index tag and swaps the thumbnail for the
                // full-size URL of the same entry.
                PhotoPreview photoPreview = (PhotoPreview) viewPager.findViewWithTag(currentIndex);
                photoPreview.loadImage2(photoList.get(currentIndex).getUrl());
            }
        });
    }

    private void loadPhotoList() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final List<String> urls = new ArrayList<String>();
                // Only thumbnail URLs go to the pager; the full image is loaded on demand by the
                // button above.
                for (int i = 0; i < photoList.size(); i++) {
                    urls.add(photoList.get(i).getThumbnailUrl());
                }

                // imageUrls and the pager are only changed on the UI thread; the worker just
                // builds the local list.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        imageUrls.clear();
                        imageUrls.addAll(urls);

                        // Clamps an index past the end to the last page, e.g. 3 photos with index
                        // 5 gives 2. Index 0 and negative indexes are left unchanged.
                        if (currentIndex > 0 && currentIndex >= imageUrls.size()) {
                            currentIndex = imageUrls.size() - 1;
                        }

                        // The pager is built before onPageChanged so the title and size text match
                        // the clamped index.
                        initPager();
                        onPageChanged();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onPageChanged() {
        if (null == imageUrls) {
            this.titleView.setText("");
        } else {
            // Title is one-based, e.g. currentIndex 0 of 5 photos shows "1/5".
            this.titleView.setText((this.currentIndex + 1) + "/" + this.imageUrls.size());

            this.updateOriginInfo();
        }
    }

    private void updateOriginInfo() {
        // Integer division to KB, e.g. 153600 bytes gives 150; files under 1024 bytes show 0.
        long imageSize = this.photoList.get(this.currentIndex).getSize() / 1024;

        String info = String.format(getResources().getString(R.string.tv_origin_image_info),
                imageSize);

        this.downloadOriginButton.setText(info);
    }

    @Override
    protected void onImageClick(int index) {
        // isInitialized works as a toggle here: the first tap slides the nav bar up and the bottom
        // bar down, the next tap slides them back. setFillAfter keeps each bar at its end position
        // between taps.
        if (!isInitialized) {
            new AnimationBuilder(getApplicationContext(), R.anim.translate_up)
                    .setInterpolator(new LinearInterpolator()).setFillAfter(true).start(navBar);
            new AnimationBuilder(getApplicationContext(), R.anim.translate_down)
                    .setInterpolator(new LinearInterpolator()).setFillAfter(true).start(bottomBar);

            isInitialized = true;

        } else {

            new AnimationBuilder(getApplicationContext(), R.anim.translate_down_current)
                    .setInterpolator(new LinearInterpolator()).setFillAfter(true).start(navBar);
            new AnimationBuilder(getApplicationContext(), R.anim.translate_up_current)
                    .setInterpolator(new LinearInterpolator()).setFillAfter(true).start(bottomBar);

            isInitialized = false;
        }
    }

    @Override
    protected boolean onImageLongClick(final int index) {
        com.baoyz.actionsheet.ActionSheetItem[] sheetItems = new com.baoyz.actionsheet.ActionSheetItem[1];
        // Item id 1 is the case handled in onItemClick.
        sheetItems[0] = new com.baoyz.actionsheet.ActionSheetItem(getString(R.string.save_image_to_phone), 1);

        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(getString(R.string.common_cancel))
                .setItems(sheetItems)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onItemClick(ActionSheet actionSheet, int position, int id) {
                        actionSheet.close();
                        switch (id) {
                            case 1:
                                // The long-pressed index is captured as a final parameter so the
                                // save targets that page even if the user swipes afterwards.
                                saveImageAsync(index);
                                break;
                            default:
                                break;
                        }
                    }
                }).show();

        // Returning true consumes the long press.
        return true;
    }

    /**
     * Runs inside doInBackground. It rebuilds the disk-cache file path for the URL the page
     * currently targets (thumbnail or full image) and copies that file to the save directory. If
     * the cached file is missing or unreadable it returns false without copying or broadcasting.
     */
    private boolean savePhotoToGallery(int index) {
        boolean result = false;

        PhotoPreview preview = (PhotoPreview) this.viewPager.findViewWithTag(index);
        String imageUri = preview.getCurrentTargetImageUrl();

        // The image loader's disk cache stores the file under a generated name
        FileNameGenerator nameGenerator = DefaultConfigurationFactory.createFileNameGenerator();
        // Uses the same default generator the image loader uses for its disk cache, so the name
        // matches the cached file.
        String cacheFileName = nameGenerator.generate(imageUri);

        String cacheDirPath = WooApplication.getInstance().getImageCachePath();
        String cacheFilePath = cacheDirPath + "/" + cacheFileName;
        File cacheFile = new File(cacheFilePath);
        if (cacheFile.isFile() && cacheFile.canRead()) {
            String saveFileName = this.buildSaveFileName(imageUri);
            String saveDirPath = WooApplication.getInstance().getImageSaveDir();
            String saveFilePath = saveDirPath + File.separator + saveFileName;

            // The result reports only whether the copy succeeded.
            result = FileUtils.copyFile(cacheFilePath, saveDirPath, saveFileName);

            LogManager.info("PreviewPhotoActivity", "Save image [" + cacheFilePath + "] to ["
                    + saveFilePath + "]");

            // 最后通知图库更新
            Uri uri = Uri.fromFile(new File(saveFilePath));
            // A file-scan broadcast makes the gallery index the new copy.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }

        return result;
    }

    private String buildSaveFileName(String fileUrl) {
        String fileName = "SampleApp-" + System.currentTimeMillis() + "-"
                + extractFileName(fileUrl);

        return fileName;
    }

    // Strips any "@..." suffix and returns the last path segment
    private String extractFileName(String fileUrl) {
        String result = "";

        if (!TextUtils.isEmpty(fileUrl)) {
            int idx = fileUrl.indexOf("@");
            if (-1 != idx) {
                fileUrl = fileUrl.substring(0, idx);
            }

            idx = fileUrl.lastIndexOf(File.separator);
            if (-1 != idx) {
                result = fileUrl.substring(idx + 1);
            } else {
                result = fileUrl;
            }
        }

        return result;
    }

    private void saveImageAsync(final int index) {
        // onPreExecute and onPostExecute run on the UI thread, so loading and toasts are shown
        // there; only the file copy runs in the background.
        AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                showLoading();

                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return savePhotoToGallery(index);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                showSaveResult(result);

                super.onPostExecute(result);
            }

            protected void showSaveResult(Boolean result) {
                // The Boolean from doInBackground is unboxed here.
                if (result) {
                    ToastUtils.showToast(getResources().getString(
                            R.string.vote_save_image_phone_success));
                } else {
                    ToastUtils.showToast(getResources().getString(
                            R.string.vote_save_image_phone_failed));
                }

                dismissLoading();
            }

        };
        task.execute();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener; the download button has its own.
        switch (v.getId()) {
            case R.id.image_preview_back_btn:
                finish();
                break;
            default:
                break;
        }

    }
}
