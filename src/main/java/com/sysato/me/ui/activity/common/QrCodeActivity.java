/*
 * Displays a QR code for one share object, which is an activity, an activity check-in or a user,
 * and lets the user save it as an image. The object comes from saved state or the launch intent,
 * and the screen closes if there is none. After the views are bound, loadQrCode asks the shared
 * AccountManager for the object's QR URL. The URL or an error comes back on messageHandler, which
 * then draws the code with ZXing or shows the retry button.
 */
package com.sysato.me.ui.activity.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.account.AccountManager;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.config.WooApplication;
import com.sysato.me.model.vo.ActivityCheckinQRShare;
import com.sysato.me.model.vo.ActivityQRShare;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.QRShareObject;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.UserQRShare;
import com.sysato.me.model.vo.WZActivityCheckIn;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.BitmapUtils;
import com.sysato.me.util.NetworkUtils;
import com.sysato.me.util.ToastUtils;

import java.util.Hashtable;

public class QrCodeActivity extends WZActivity implements View.OnClickListener {

    /**
     * Everything on this screen describes this object; it is never null after onCreate passes its
     * null check.
     */
    private QRShareObject shareObject;

    private TextView  titleView;
    private View      infoLayout;
    private ImageView objectTitleIcon;
    private CircleImageView avatarIcon;
    private TextView  objectTitleView;
    private ImageView qrImageView;
    private View      retryButton;
    private TextView  alertInfoView;
    private View  saveButton;

    /**
     * A shared instance, so messageHandler can receive results meant for other screens and has to
     * filter them by object type and id.
     */
    private AccountManager qrShareManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        qrShareManager = AccountManager.getInstance();
        qrShareManager.addListener(messageHandler);

        this.setContentView(R.layout.activity_qr_code);

        Intent intent = this.getIntent();
        // Restored state takes priority; the intent extras are read only when nothing was
        // restored.
        if (savedInstanceState != null) {
            shareObject = (QRShareObject) savedInstanceState.getSerializable("qr_share_object");
        }

        if (shareObject == null) {
            // If several extras are present, activity_info wins, then activity_check_in_info, then
            // user_info.
            PublishInfo activityInfo = (PublishInfo) intent.getSerializableExtra("activity_info");
            WZActivityCheckIn activityCheckInInfo = (WZActivityCheckIn) intent.getSerializableExtra("activity_check_in_info");
            UserInfo userInfo = (UserInfo) intent.getSerializableExtra("user_info");

            if (activityInfo != null) {
                shareObject = new ActivityQRShare(activityInfo);
            } else if (activityCheckInInfo != null) {
                shareObject = new ActivityCheckinQRShare(activityCheckInInfo);
            } else if (userInfo != null) {
                shareObject = new UserQRShare(userInfo);
            }
        }

        // With no recognised extra there is nothing to show, so the screen closes before any view
        // is touched.
        if (shareObject == null) {
            this.finish();
        } else {
            this.clearLoadingState();
            this.bindViews();
            this.loadQrCode();
        }
    }

    /**
     * Caches every view the other methods use and routes the back, retry and save buttons to
     * onClick.
     */
    private void clearLoadingState() {
        this.findViewById(R.id.qr_code_back_btn).setOnClickListener(this);

        this.titleView = (TextView) this.findViewById(R.id.qr_code_title);
        this.infoLayout = this.findViewById(R.id.qr_code_info_layout);
        this.objectTitleIcon = (ImageView) this.findViewById(R.id.qr_code_object_title_icon);
        this.avatarIcon = (CircleImageView) this.findViewById(R.id.qr_code_avatar_icon);
        this.objectTitleView = (TextView) this.findViewById(R.id.qr_code_object_title);
        this.qrImageView = (ImageView) this.findViewById(R.id.qr_code_image);
        this.alertInfoView = (TextView) this.findViewById(R.id.qr_code_alert_info);

        this.retryButton = this.findViewById(R.id.qr_code_retry_btn);
        this.retryButton.setOnClickListener(this);

        this.saveButton = this.findViewById(R.id.qr_code_save_btn);
        this.saveButton.setOnClickListener(this);
    }

    private void bindViews() {
        this.titleView.setText(shareObject.getNavigationTitleRes());

        // Object type 1 shows the round avatar loaded from the UserInfo thumbnail; other types
        // show the share object's fixed icon resource instead.
        if (shareObject.getObjectType() == 1) {
            this.avatarIcon.setVisibility(View.VISIBLE);
            this.objectTitleIcon.setVisibility(View.INVISIBLE);

            UserInfo userInfo = null;

            Object object = shareObject.getObject();
            if (object != null && object instanceof UserInfo) {
                userInfo = (UserInfo) object;
            }

            // A non-UserInfo object leads to a null URL, and the image loader is then left to show
            // its default for that option set.
            String iconUrl = userInfo != null ? userInfo.getThumbnailUrl() : null;
            ImageLoader.getInstance().displayImage(iconUrl, this.avatarIcon, ImageLoaderConfig.userAvatarOptions);
        } else {
            this.avatarIcon.setVisibility(View.INVISIBLE);
            this.objectTitleIcon.setVisibility(View.VISIBLE);
            this.objectTitleIcon.setImageResource(shareObject.getQRIconRes());
        }

        this.objectTitleView.setText(shareObject.getTitle(this));
        this.alertInfoView.setText(shareObject.getQRAlertInfoRes());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        qrShareManager.removeListener(messageHandler);
    }

    /**
     * Draws the code as a square bitmap whose side is the image view's measured width, so it
     * relies on the view having been laid out first. It then shows the image, hides retry, enables
     * saving and clears the loading state.
     */
    private void generateQrCode(String url) {
        int qrWidth = this.qrImageView.getMeasuredWidth();
        int qrHeight = qrWidth;

        QRCodeWriter writer = new QRCodeWriter();

        // 把输入的文本转为二维码
        BitMatrix martix;

        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
        // Declaring UTF-8 keeps non-ASCII characters in the URL intact in the encoded code.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

        try {
            martix = writer.encode(url, BarcodeFormat.QR_CODE, qrWidth, qrHeight, hints);

            // The pixels are stored row by row, with index y*width+x. For example, with width 300
            // the module at x=5, y=2 lands at index 605. Set modules become opaque black and the
            // rest opaque white.
            int[] pixels = new int[qrWidth * qrHeight];
            for (int y = 0; y < qrHeight; y++) {
                for (int x = 0; x < qrWidth; x++) {
                    if (martix.get(x, y)) {
                        pixels[y * qrWidth + x] = 0xff000000;
                    } else {
                        pixels[y * qrWidth + x] = 0xffffffff;
                    }

                }
            }

            Bitmap bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);

            this.qrImageView.setImageBitmap(bitmap);

        } catch (WriterException e) {
            e.printStackTrace();
        }

        this.qrImageView.setVisibility(View.VISIBLE);
        this.retryButton.setVisibility(View.INVISIBLE);
        this.saveButton.setEnabled(true);

        this.dismissLoading();
    }

    /**
     * Hides the retry button before reloading; loadQrCode shows it again if the network is still
     * down.
     */
    private void retryLoad() {
        this.retryButton.setVisibility(View.GONE);
        this.loadQrCode();
    }

    /**
     * Disables saving and shows loading, then captures infoLayout's drawing cache on a worker
     * thread and writes it as a JPEG. The file name is the title plus "_qrcode" and the current
     * milliseconds, for example "Party_qrcode1700000000000.jpg". On success the image is also
     * inserted into MediaStore and a media scan is broadcast. Loading is cleared and the button
     * re-enabled back on the UI thread.
     */
    private void saveQrCode() {
        this.saveButton.setEnabled(false);

        this.showLoading();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                infoLayout.setDrawingCacheEnabled(true);
                infoLayout.buildDrawingCache();
                Bitmap bitmap = infoLayout.getDrawingCache();

                String title = String.valueOf(shareObject.getTitle(QrCodeActivity.this));
                title += "_qrcode" + System.currentTimeMillis();

                String filename = WooApplication.getInstance().getImageSaveDir() + title + ".jpg";
                // A quality of 100 asks for the least lossy compression.
                if (BitmapUtils.saveBitmapWithQuality(bitmap, filename, 100)) {
                    MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, title, title);

                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                    sendBroadcast(intent);

                    ToastUtils.showToast(R.string.alert_info_save_qr_code_success);

                } else {
                    ToastUtils.showToast(R.string.alert_info_save_qr_code_failed);
                }

                // Frees the cached bitmap once it has been written; the capture runs again on
                // every save.
                infoLayout.destroyDrawingCache();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        saveButton.setEnabled(true);
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Without a network connection it makes no request and shows only a toast and the retry
     * button. Otherwise the answer arrives on messageHandler as 700021 with the URL or 700022 with
     * an error.
     */
    private void loadQrCode() {
        if (shareObject != null) {
            if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
                ToastUtils.showToast(R.string.common_no_internet);
                this.retryButton.setVisibility(View.VISIBLE);
            } else {
                showLoading();

                qrShareManager.generateQrCode(shareObject);
            }
        }
    }

    /**
     * Hides the code, shows retry and disables saving, so a stale image cannot be saved after a
     * failure.
     */
    private void showError(int errorCode) {
        this.dismissLoading();
        this.qrImageView.setVisibility(View.INVISIBLE);
        this.retryButton.setVisibility(View.VISIBLE);
        this.saveButton.setEnabled(false);

        ToastUtils.showToast(this.getResources().getString(R.string.alert_info_get_qr_code_failed));
    }

    /**
     * The URL is stored on the share object before drawing, so it travels with the object if that
     * object is saved.
     */
    private void handleQrUrl(String url) {
        shareObject.setQRUrl(url);
        this.generateQrCode(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qr_code_back_btn:
                this.onBackPressed();
                break;

            case R.id.qr_code_retry_btn:
                this.retryLoad();
                break;

            case R.id.qr_code_save_btn:
                this.saveQrCode();
                break;
        }
    }

    /**
     * Results are matched by both object type and object id, so an answer for another object from
     * the shared manager leaves this screen unchanged.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                case 700021:
                    if (msg.obj instanceof QRShareObject) {
                        QRShareObject qrShareObject = (QRShareObject) msg.obj;
                        if (qrShareObject.getObjectType() == shareObject.getObjectType() && qrShareObject.getObjectId() == shareObject.getObjectId()) {
                            handleQrUrl(qrShareObject.getQRUrl());
                        }
                    }
                    break;

                case 700022:
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        // Error results carry the object under "share_object" so they can be
                        // matched the same way as successful ones.
                        QRShareObject qrShareObject = (QRShareObject) bundle.getSerializable("share_object");
                        if (qrShareObject.getObjectType() == shareObject.getObjectType() && qrShareObject.getObjectId() == shareObject.getObjectId()) {
                            int errorCode = bundle.getInt("error_code", -1);
                            showError(errorCode);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

}
