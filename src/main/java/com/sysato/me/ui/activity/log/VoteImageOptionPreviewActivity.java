/*
 * Shows each image option of a vote in a swipeable pager, lets the user pick options and submit a
 * vote, and shows vote counts once voting is closed. onCreate restores the vote info and page
 * index, registers a handler with PublishManager and chooses between selection mode and result
 * mode. loadOptions scans the options on a worker thread, then fills the pager on the UI thread.
 * Each page change runs onPageChanged, which refreshes the title, the option details and the
 * original-image label. Picks are kept both in selectedOptions and in the static VoteOptionCache,
 * keyed by vote id; submitVote sends them, and the outcome comes back through handleVoteMessage.
 */
package com.sysato.me.ui.activity.log;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.baoyz.actionsheet.ActionSheet;
import com.baoyz.actionsheet.ActionSheetItem;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.sysato.me.d.mediadownload.MediaDownloadCallback;
import com.sysato.me.d.mediadownload.MediaDownloader;
import com.sysato.me.d.mediadownload.MediaFileSource;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.model.vo.WZVoteOption;
import com.sysato.me.ui.activity.common2.DefaultErrorInfo;
import com.sysato.me.ui.activity.common2.VoteOptionCache;
import com.sysato.me.ui.base.AnimationBuilder;
import com.sysato.me.ui.base.BasePhotoPreviewActivity;
import com.sysato.me.ui.view.PhotoPreview;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VoteImageOptionPreviewActivity extends BasePhotoPreviewActivity implements OnClickListener {

    /**
     * Progress drawables picked by option index modulo the array length in refreshOption, so
     * colours repeat after ten options; for example, option index 12 uses entry 2,
     * vote_option_bg_03.
     */
    private static int[] optionBackgrounds = new int[] {
        R.drawable.vote_option_bg_01, R.drawable.vote_option_bg_02, R.drawable.vote_option_bg_03,
        R.drawable.vote_option_bg_04, R.drawable.vote_option_bg_05, R.drawable.vote_option_bg_06,
        R.drawable.vote_option_bg_07, R.drawable.vote_option_bg_08, R.drawable.vote_option_bg_09,
        R.drawable.vote_option_bg_10
    };

    private PublishInfo voteInfo;
    /**
     * Picked options keyed by option id. LinkedHashMap keeps insertion order, so submitVote sends
     * options in the order they were picked. Kept in step with VoteOptionCache, which is read when
     * options load and when a page refreshes.
     */
    private Map<Long, WZVoteOption> selectedOptions;
    /**
     * Non-empty thumbnail URIs in option order, built on the worker thread in loadOptions and read
     * by position in saveImage.
     */
    private List<String> thumbnailUris;

    // 标题
    private Button voteButton;
    private View navBar;
    private TextView titleView;
    // 选项内容
    private View optionInfoLayout;
    private TextView optionDescView;
    private ImageView optionDescIcon;
    private ImageView optionSelector;
    private RelativeLayout resultLayout;

    /**
     * Largest vote count among the options, used as the progress maximum so the leading option
     * fills its bar; for counts 3, 7 and 5 the maximum is 7, and the option with 5 shows 5 of 7.
     */
    private int maxVoteCount = 0;
    private ProgressBar percentBar;
    private TextView countView;

    private View bottomBar;

    private PublishManager voteManager;

    /**
     * True in result mode. Set from isVoteClosed in onCreate and again after a successful vote in
     * handleVoteMessage.
     */
    private boolean hasVoted = false;

    private Button downloadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place before any layout is inflated.
        setTheme(R.style.ActionSheetStyleIOS7);
        super.onCreate(savedInstanceState);

        // A fresh launch reads the intent extras; a recreated activity reads the same keys that
        // onSaveInstanceState writes, so the key strings must match.
        if (savedInstanceState == null) {
            voteInfo = (PublishInfo) getIntent().getSerializableExtra("vote_info");
            currentIndex = getIntent().getIntExtra("option_index", 0);
        } else {
            voteInfo = (PublishInfo) savedInstanceState.getSerializable("vote_info");
            currentIndex = savedInstanceState.getInt("option_index", 0);
        }

        // With no vote info or options there is nothing to page through. voteManager stays null on
        // this path, which onDestroy checks.
        if (voteInfo == null || voteInfo.getVoteOptions() == null) {
            finish();
            return;
        }

        voteManager = PublishManager.getInstance();
        // The handler receives the vote success and failure messages; it is removed again in
        // onDestroy.
        voteManager.addListener(handler);

        selectedOptions = new LinkedHashMap<Long, WZVoteOption>();
        imageUrls = new ArrayList<String>();

        hasVoted = isVoteClosed();

        // Any status other than 2 hides the vote button, even when voting is still open.
        if (voteInfo.getStatus() != 2) {
            voteButton.setVisibility(View.GONE);
        }

        if (hasVoted) {
            voteButton.setVisibility(View.GONE);
            optionSelector.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
        } else {
            resultLayout.setVisibility(View.GONE);
            optionSelector.setVisibility(View.VISIBLE);
        }

        loadOptions();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("vote_info", voteInfo);
        outState.putInt("option_index", currentIndex);
    }

    @Override
    protected void onDestroy() {
        // the manager is not set when the activity finished early in onCreate
        if (voteManager != null) {
            voteManager.removeListener(handler);
        }
        super.onDestroy();
    }

    /**
     * Gathers thumbnails, cached selections and the top count off the UI thread, then posts back
     * to the UI thread for every view and pager update.
     */
    private void loadOptions() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<WZVoteOption> voteOptions = voteInfo.getVoteOptions();

                thumbnailUris = new ArrayList<String>();

                for (WZVoteOption option : voteOptions) {
                    String scaleUrl = option.getThumbnailUri();
                    if (!TextUtils.isEmpty(scaleUrl)) {
                        thumbnailUris.add(scaleUrl);
                    }

                    // Restores picks made earlier for this vote from the cache, so the selection
                    // is not lost when the screen is reopened.
                    if (VoteOptionCache.containsOption(option.getId(), voteInfo.getId())) {
                        selectedOptions.put(option.getId(), option);
                    }

                    if (maxVoteCount < option.getCount()) {
                        maxVoteCount = option.getCount();
                    }
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The vote button is enabled only when at least one restored pick exists.
                        voteButton.setEnabled(!selectedOptions.isEmpty());
                        percentBar.setMax(maxVoteCount);

                        imageUrls.clear();
                        imageUrls.addAll(thumbnailUris);

                        // Clamps an index past the end of the list; a saved index of 5 with 3 URLs
                        // becomes 2. An index of 0 is left as is, even for an empty list.
                        if (currentIndex > 0 && currentIndex >= imageUrls.size()) {
                            currentIndex = imageUrls.size() - 1;
                        }

                        initPager();

                        // Called directly so the title, option details and download label match
                        // the starting page.
                        onPageChanged();
                    }
                });

            }
        }).start();
    }

    /**
     * Reads the option at currentIndex from the full option list. It shows the name only when
     * non-empty, then either the count bar (result mode) or the selector state (selection mode).
     */
    private void refreshOption() {
        WZVoteOption voteOption = voteInfo.getVoteOptions().get(currentIndex);

        String optionName = voteOption.getName();

        if (TextUtils.isEmpty(optionName)) {
            optionDescView.setVisibility(View.GONE);
        } else {
            optionDescView.setVisibility(View.VISIBLE);
            optionDescView.setText(optionName);
        }

        // The check icon marks options this user voted for, and only when the vote info says the
        // user has voted.
        if (voteInfo.isVoted() && voteOption.isVoted(voteInfo.getVotedOptionsIds())) {
            optionDescIcon.setVisibility(View.VISIBLE);
        } else {
            optionDescIcon.setVisibility(View.GONE);
        }

        if (hasVoted) {
            percentBar.setProgressDrawable(getResources().getDrawable(
                                               optionBackgrounds[currentIndex % optionBackgrounds.length]));
            percentBar.setProgress(voteOption.getCount());
            countView.setText(String.valueOf(voteOption.getCount()));
        } else {
            // The selector state comes from VoteOptionCache for this vote id, not from
            // selectedOptions.
            optionSelector.setSelected(VoteOptionCache.containsOption(voteOption.getId(), voteInfo.getId()));
        }
    }

    /**
     * Voting is closed once the user has voted, or when an end time exists that is not after the
     * current time. The two ISO time strings are compared with String.compareTo, so an end time
     * equal to now already counts as closed.
     */
    private boolean isVoteClosed() {
        return ( voteInfo.isVoted() ||
                 (voteInfo.getVoteEndTime() != null && 
                  voteInfo.getVoteEndTime().compareTo(DateUtils.getCurrentIsoTime()) <= 0) );
    }

    /**
     * Does nothing when nothing is picked. Otherwise it shows the loading indicator and disables
     * the button; the result arrives asynchronously through the handler, and only a failure for
     * this vote re-enables the button.
     */
    private void submitVote() {
        if (!selectedOptions.isEmpty()) {

            showLoading();
            voteButton.setEnabled(false);

            ArrayList<WZVoteOption> voteOptions = new ArrayList<WZVoteOption>();

            for (Map.Entry<Long, WZVoteOption> entry : selectedOptions.entrySet()) {
                voteOptions.add(entry.getValue());
            }

            PublishManager.getInstance().sendVote(voteInfo, voteOptions);
        }
    }

    /**
     * Code 300026 carries the updated PublishInfo and code 300027 carries a Bundle. Messages for
     * other votes are ignored by comparing ids.
     */
    private void handleVoteMessage(Message msg) {
        switch(msg.what) {
        // Success
        case 300026:

            dismissLoading();

            Object data = msg.obj;
            
            if (data instanceof PublishInfo) {
                PublishInfo voteInfo = (PublishInfo) data;
                
                if (voteInfo.getId() == this.voteInfo.getId()) {
                    // Takes the server's updated info, recomputes the maximum from the fresh
                    // counts, then switches the screen to result mode and redraws the current
                    // page.
                    this.voteInfo = voteInfo;

                    maxVoteCount = 0;
                    for (WZVoteOption option : voteInfo.getVoteOptions()) {
                        if (maxVoteCount < option.getCount()) {
                            maxVoteCount = option.getCount();
                        }
                    }
                    percentBar.setMax(maxVoteCount);

                    voteButton.setVisibility(View.GONE);
                    optionSelector.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.VISIBLE);
                    hasVoted = true;
                    
                    refreshOption();
                }
            }

            break;

        // failed
        case 300027:

            dismissLoading();

            if (msg.obj instanceof Bundle) {
                Bundle bundle = (Bundle) msg.obj;
                PublishInfo voteInfo = (PublishInfo) bundle.getSerializable("publish");

                // Only failures for this vote re-enable the button and show a toast.
                if (voteInfo.getId() == this.voteInfo.getId()) {
                    voteButton.setEnabled(true);

                    int errorCode = bundle.getInt("publish_error");
                    // Error 1000004 gets its own message. Any other code is resolved by
                    // DefaultErrorInfo, with alert_vote_failed as the fallback text.
                    if (errorCode == 1000004) {
                        ToastUtils.showToast(getString(R.string.alert_vote_only_one));
                    } else {
                        DefaultErrorInfo errorInfo = new DefaultErrorInfo(errorCode, this);
                        ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_vote_failed));
                    }
                }
            }

            break;

        default:
            break;
        }
    }

    /**
     * Created as a field initializer, so it binds to the looper of the thread constructing the
     * activity and delivers messages on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            handleVoteMessage(msg);
        }

    };

    /**
     * Binds the views; the activity itself handles clicks on the back button, the vote button and
     * the option selector.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.activity_vote_image_preview);

        Button backButton = (Button) findViewById(R.id.vote_preview_back_btn);
        backButton.setOnClickListener(this);

        voteButton = (Button) findViewById(R.id.vote_preview_vote_btn);
        voteButton.setOnClickListener(this);

        navBar = findViewById(R.id.vote_preview_nav_bar);
        titleView = (TextView) findViewById(R.id.vote_preview_title);
        viewPager = (ViewPager) findViewById(R.id.vote_preview_image_view_pager);

        optionInfoLayout = findViewById(R.id.vote_preview_option_info_layout);
        optionDescView = (TextView) findViewById(R.id.vote_image_option_desc);
        optionDescIcon = (ImageView) findViewById(R.id.vote_image_option_desc_icon);

        optionSelector = (ImageView) findViewById(R.id.vote_image_option_selector);
        optionSelector.setOnClickListener(this);

        resultLayout = (RelativeLayout) findViewById(R.id.vote_image_option_result_layout);
        percentBar = (ProgressBar) findViewById(R.id.vote_image_option_count_percent);
        countView = (TextView) findViewById(R.id.vote_image_option_count);

        bottomBar = findViewById(R.id.image_preview_bottom_bar);
        
        downloadButton = (Button)findViewById(R.id.image_preivew_download_origin_image);
        downloadButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The page view is found by its tag, which must equal currentIndex. The full-size
                // image from getImageUri is then loaded into it in place of the thumbnail.
                PhotoPreview view = (PhotoPreview)viewPager.findViewWithTag(currentIndex);
                WZVoteOption option = voteInfo.getVoteOptions().get(currentIndex);
                view.loadImage2(option.getImageUri());
            }

        });
    }

    @Override
    protected void onPageChanged() {
        if (imageUrls == null) {
            titleView.setText("");
        } else {
            // Shows a one-based position; currentIndex 0 with 4 images reads "1/4".
            titleView.setText(
                (new StringBuilder()).append(currentIndex + 1).append("/").append(imageUrls.size()).toString());
        }
        
        refreshOption();
        
        showOriginalImageInfo();
    }
    
    /**
     * Shows the original file size in kilobytes by integer division; 2,560,000 bytes shows as
     * 2500.
     */
    private void showOriginalImageInfo() {
        WZVoteOption option = voteInfo.getVoteOptions().get(currentIndex);
        long imageSize = option.getMedia_files().getSize() / 1024;
        String info = String.format(getString(R.string.tv_origin_image_info), imageSize);
        downloadButton.setText(info);
    }

    /**
     * Toggles the chrome. The first tap slides the nav bar up and the bottom bar and option
     * details down, and fillAfter keeps them there; the next tap runs the reverse animations.
     * isInitialized tracks which state is showing.
     */
    @Override
    protected void onImageClick(int position) {
        if (!isInitialized) {
            new AnimationBuilder(getApplicationContext(), R.anim.translate_up)
            .setInterpolator(new LinearInterpolator()).setFillAfter(true).start(navBar);

            new AnimationBuilder(getApplicationContext(), R.anim.translate_down)
            .setInterpolator(new LinearInterpolator()).setFillAfter(true).start(bottomBar);

            new AnimationBuilder(getApplicationContext(), R.anim.translate_down)
            .setInterpolator(new LinearInterpolator()).setFillAfter(true).start(optionInfoLayout);

            isInitialized = true;
        } else {
            new AnimationBuilder(getApplicationContext(), R.anim.translate_down_current)
            .setInterpolator(new LinearInterpolator()).setFillAfter(true).start(navBar);

            new AnimationBuilder(getApplicationContext(), R.anim.translate_up_current)
            .setInterpolator(new LinearInterpolator()).setFillAfter(true).start(bottomBar);

            new AnimationBuilder(getApplicationContext(), R.anim.translate_up_current)
            .setInterpolator(new LinearInterpolator()).setFillAfter(true).start(optionInfoLayout);

            isInitialized = false;
        }
    }

    @Override
    protected boolean onImageLongClick(final int position) {
        // Offers a single item with value 1. Choosing it closes the sheet and saves the image at
        // the pressed position; returning true consumes the long press.
        ActionSheetItem[] items = new ActionSheetItem[1];

        items[0] = new ActionSheetItem(getString(R.string.save_image_to_phone), 1);

        ActionSheet.createBuilder(this, getSupportFragmentManager())
        .setCancelButtonTitle(getString(R.string.common_cancel)).setItems(items).setCancelableOnTouchOutside(true)
        .setListener(new ActionSheet.ActionSheetListener() {

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }

            @Override
            public void onItemClick(ActionSheet actionSheet, int item, int value) {
                switch (value) {
                case 1:
                    actionSheet.close();
                    saveImage(position);
                    break;

                default:
                    break;
                }
            }

        }).show();

        return true;
    }

    /**
     * HTTP and HTTPS URIs are downloaded first, while file URIs are saved from their local path on
     * an AsyncTask. Other schemes, and positions beyond the thumbnail list, do nothing.
     */
    private void saveImage(int position) {
        if (position < thumbnailUris.size()) {
            String imageUri = thumbnailUris.get(position);

            if (Scheme.HTTP == Scheme.ofUri(imageUri) || Scheme.HTTPS == Scheme.ofUri(imageUri)) {
                showLoading();
                downloadAndSaveImage(imageUri);
            } else if (Scheme.FILE == Scheme.ofUri(imageUri)) {
                final String filePath = Scheme.FILE.crop(imageUri);
                // A missing local file shows a toast instead of starting the save.
                if (FileUtils.isFileExists(filePath)) {
                    (new AsyncTask() {

                        @Override
                        protected Object doInBackground(Object... params) {
                            // Decoding and the MediaStore insert run off the UI thread;
                            // onPostExecute then shows the outcome toast and hides the loading
                            // indicator.
                            return saveInBackground((Void[]) params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            showSaveResult((Boolean) result);
                        }

                        @Override
                        protected void onPreExecute() {
                            showLoading();

                            super.onPreExecute();
                        }

                        protected Boolean saveInBackground(Void... params) {
                            return saveImageToGallery(filePath);
                        }

                        protected void showSaveResult(Boolean result) {
                            if (result) {
                                ToastUtils.showToast(getString(R.string.vote_save_image_phone_success));
                            } else {
                                ToastUtils.showToast(getString(R.string.vote_save_image_phone_failed));
                            }

                            dismissLoading();
                            super.onPostExecute(result);
                        }

                    }).execute(new Void[0]);
                } else {
                    ToastUtils.showToast(getString(R.string.alert_error_info_file_not_exist));
                }

            }
        }
    }

    private void downloadAndSaveImage(String imageUri) {
        // Wraps the URL in a one-item source. On success, the first and only media file's local
        // path is saved to the gallery.
        MediaDownloader.getInstance().downloadMedia(new SingleMediaSource(imageUri), new MediaDownloadCallback() {

            @Override
            public void onDownloadSuccess(MediaFileSource mediaFileSource) {
                ArrayList<WZMediaFile> mediaFiles = mediaFileSource.getMediaFiles();

                WZMediaFile mediaFile = mediaFiles.get(0);
                String filePath = mediaFile.getLocalUrl();

                boolean result = saveImageToGallery(filePath);

                if (result) {
                    ToastUtils.showToast(getString(R.string.vote_save_image_phone_success));
                } else {
                    ToastUtils.showToast(getString(R.string.vote_save_image_phone_failed));
                }

                dismissLoading();
            }

            @Override
            public void onDownloadFailed(MediaFileSource mediaFileSource, int errorCode) {
                dismissLoading();
                ToastUtils.showToast(getString(R.string.vote_save_image_phone_failed));
            }
        });
    }

    /**
     * Decodes the file to a bitmap and inserts it into MediaStore, using the file name as both
     * title and description. It then broadcasts a media scan of the external storage root. Any
     * exception is printed and reported as false.
     */
    private boolean saveImageToGallery(String filePath) {
        File file = new File(filePath);

        try {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, file.getName(), file.getName());

            sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                           Uri.parse("file://" + Environment.getExternalStorageDirectory())));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.vote_preview_back_btn:
            finish();
            break;

        case R.id.vote_preview_vote_btn:
            submitVote();
            break;

        case R.id.vote_image_option_selector:

            // The tap asks for the opposite of the selector's current state.
            boolean selected = optionSelector.isSelected() ? false : true;

            // The option is taken from the pager's current item, not from currentIndex.
            int optionIndex = viewPager.getCurrentItem();
            WZVoteOption voteOption = voteInfo.getVoteOptions().get(optionIndex);
            if (selected) {
                // For single-choice votes, earlier picks are cleared from both the cache and the
                // map, so the new pick replaces them.
                if (!voteInfo.isMutilChoice()) {
                    VoteOptionCache.removeOptions(voteInfo.getId());
                    selectedOptions.clear();
                }

                // A pick is added only while below the maximum number of choices. At the limit the
                // tap is ignored and the selector stays unselected; with a maximum of 2 and 2
                // picked, a third tap has no effect.
                if (selectedOptions.size() < voteInfo.getMaxChoice()) {
                    VoteOptionCache.addOption(voteOption, voteInfo.getId());
                    selectedOptions.put(voteOption.getId(), voteOption);

                    optionSelector.setSelected(selected);
                }
            } else {
                VoteOptionCache.removeOption(voteOption.getId(), voteInfo.getId());
                selectedOptions.remove(voteOption.getId());
                optionSelector.setSelected(selected);
            }

            // Re-evaluated after every toggle, so the vote button is enabled only while something
            // is picked.
            voteButton.setEnabled(!selectedOptions.isEmpty());

            break;

        default:
            break;
        }
    }

    /**
     * A media source holding one file built from a single URL, used to hand that URL to
     * MediaDownloader.
     */
    private class SingleMediaSource implements MediaFileSource {

        private WZMediaFile mediaFile = new WZMediaFile();

        public SingleMediaSource(String url) {
            mediaFile.setUrl(url);
        }

        @Override
        public ArrayList<WZMediaFile> getMediaFiles() {
            ArrayList<WZMediaFile> mediaFiles = new ArrayList<WZMediaFile>();
            mediaFiles.add(mediaFile);

            return mediaFiles;
        }

    }

}
