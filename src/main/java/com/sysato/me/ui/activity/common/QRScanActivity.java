/*
 * Runs a camera scanning screen that decodes QR codes inside an on-screen crop frame and acts on
 * the decoded text. The camera is opened only once a preview surface exists: either immediately in
 * onResume or later from surfaceCreated. It is released in onPause. initCamera maps the crop frame
 * into camera coordinates and creates the capture handler that the decoder uses to deliver results
 * to handleDecode. Network results for check-in and ticket scans come back from the shared
 * PublishManager through messageHandler. Each failure path calls restartPreviewDelayed so scanning
 * resumes on the same screen.
 */
package com.sysato.me.ui.activity.common;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.intracircle.cnt.R;

import com.sysato.me.pinyin.UrlParams;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.model.vo.ActivityTicketDeatilInfo;
import com.sysato.me.model.vo.WZActivityCheckIn;
import com.sysato.me.ui.activity.HomeActivity;
import com.sysato.me.ui.activity.common2.ActivityErrorInfo;
import com.sysato.me.ui.activity.account.WebLoginActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.AlertDialogHelper;
import com.sysato.me.util.ToastUtils;
import com.zbar.lib.b.CameraManager;
import com.zbar.lib.c.InactivityTimer;

import java.io.IOException;

/**
 * Scanner screen. Decoded text arrives in handleDecode(String) and is routed by URL type. Check-in and ticket
 * requests go through PublishManager, and their results come back on messageHandler. A rejected
 * scan schedules a preview restart after 4 seconds instead of closing the screen.
 */
public class QRScanActivity extends WZActivity implements SurfaceHolder.Callback, com.zbar.lib.CaptureScreen {

    /**
     * True only after initCamera has mapped the crop frame into camera coordinates; the decoder
     * reads it through the CaptureScreen getters.
     */
    private boolean      cropReady;
    /**
     * The crop rectangle in camera preview pixels, not view pixels; all four values stay 0 until
     * initCamera runs.
     */
    private int          cropX         = 0;
    private int          cropY         = 0;
    private int          cropWidth     = 0;
    private int          cropHeight    = 0;
    /**
     * Records whether the preview surface currently exists, so onResume knows whether to open the
     * camera now or wait for surfaceCreated.
     */
    private boolean      hasSurface;
    private InactivityTimer inactivityTimer;
    private MediaPlayer  mediaPlayer;
    private boolean      playBeep;
    private boolean      shouldVibrate;
    /**
     * Exists only between a successful initCamera and the next onPause; while it is null,
     * getHandler returns null and delayed preview restarts are dropped.
     */
    private com.zbar.lib.c.CaptureActivityHandler captureHandler;

    private RelativeLayout captureContainer = null;
    private RelativeLayout cropLayout       = null;
    
    private PublishManager checkInManager;
    /**
     * When non-null, the screen was opened for one specific check-in, so every non-empty scan is
     * treated as a check-in and must carry the same id.
     */
    private WZActivityCheckIn checkInInfo;
    
    private AlertDialogHelper confirmDialog;
    
    private boolean scanEnabled = true;
    
    @Override
    public boolean isCropReady() {
        return cropReady;
    }

    public void setCropReady(boolean cropReady) {
        this.cropReady = cropReady;
    }

    @Override
    public int getCropX() {
        return cropX;
    }

    public void setCropX(int cropX) {
        this.cropX = cropX;
    }

    @Override
    public int getCropY() {
        return cropY;
    }

    public void setCropY(int cropY) {
        this.cropY = cropY;
    }

    @Override
    public int getCropWidth() {
        return cropWidth;
    }

    public void setCropWidth(int cropWidth) {
        this.cropWidth = cropWidth;
    }

    @Override
    public int getCropHeight() {
        return cropHeight;
    }

    public void setCropHeight(int cropHeight) {
        this.cropHeight = cropHeight;
    }

    /**
     * The listener is registered here and removed in onDestroy, so check-in and ticket results
     * reach messageHandler for the whole life of the screen.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        checkInManager = PublishManager.getInstance();
        checkInManager.addListener(messageHandler);
        
        this.checkInInfo = (WZActivityCheckIn) getIntent().getSerializableExtra("activity_check_in");

        setContentView(R.layout.activity_qr_scan);
        
        this.clearLoadingState();
    }
    
    /**
     * Wires the back button, initialises CameraManager with the application context, creates the
     * inactivity timer, caches the two layouts used for crop mapping and starts the scan-line
     * animation.
     */
    private void clearLoadingState() {
        this.findViewById(R.id.scan_qr_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QRScanActivity.this.finish();
            }
        }); 
        
        CameraManager.init(getApplication());
        
        this.hasSurface = false;
        this.inactivityTimer = new InactivityTimer(this);
        
        captureContainer = (RelativeLayout) findViewById(R.id.capture_containter);
        cropLayout = (RelativeLayout) findViewById(R.id.capture_crop_layout);

        ImageView scanLine = (ImageView) findViewById(R.id.capture_scan_line);
        
        // X stays fixed while Y moves from the top of the parent to 90% of its height, so the line
        // sweeps down the frame.
        TranslateAnimation animation = new TranslateAnimation(
               Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, 
               Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.9f);
        
        animation.setDuration(1500);
        // A repeat count of -1 is Animation.INFINITE; with REVERSE the line goes down in 1500 ms
        // and back up in 1500 ms, a 3000 ms cycle.
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());
        
        scanLine.setAnimation(animation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // A surface that survived a pause lets the camera reopen at once; otherwise initCamera
        // waits for the surfaceCreated callback.
        if (this.hasSurface) {
            this.initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            // Push-buffer surfaces are what older Android versions need for a camera preview;
            // newer versions ignore this setting.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // The beep is enabled only in normal ringer mode; in silent or vibrate mode initBeep
        // creates no player and playBeepAndVibrate skips the sound.
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }

        this.initBeep();
        // Vibration is re-enabled on every resume and nothing shown turns it off.
        this.shouldVibrate = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Quitting stops decoding before the camera closes, and nulling the field lets the next
        // initCamera create a fresh handler.
        if (this.captureHandler != null) {
            this.captureHandler.quit();
            this.captureHandler = null;
        }

        // Releases the camera so other apps can use it while this screen is paused.
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        this.inactivityTimer.shutdown();
        checkInManager.removeListener(messageHandler);
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Request code 1 is the web-login screen started by handleWebLoginQr; the scanner closes
        // only when that login reports RESULT_OK.
        switch (requestCode) {
            case 1: {
                if (resultCode == RESULT_OK) {
                    finish();
                }
            }
                break;
            default:
                break;
        }
    }

    @Override
    public void handleDecode(String result) {
        // Resets the inactivity countdown on every scan, including empty ones.
        this.inactivityTimer.onActivity();
        this.playBeepAndVibrate();
        if (TextUtils.isEmpty(result)) {
            this.restartPreviewDelayed(4000);
        } else {
            UrlParams params = new UrlParams(result);
            if (checkInInfo != null || params.isCheckinUrl()) {
                handleCheckInQr(params);
            } else if (params.isActivityUrl()) {
                handleActivityQr(params);
            } else if (params.isTicketUrl()) {
                handleTicketQr(params);
            } else if (params.isUserUrl()) {
                handleUserQr(params);
            } else if (params.isWbQrcodeUrl()) {
                handleWebLoginQr(params);
            } else if (params.isWebUrl()) {
                Intent i = new Intent();
                
                // The raw scan text is appended as-is to the app's own forwarding URI, and the
                // scanner closes once that screen is started.
                i.setData(Uri.parse("intracircle://forward_network/?url=" + result));
                
                startActivity(i);
                
                finish();
            } else {
                Intent intent = new Intent(this, QRInfoActivity.class);
                intent.putExtra("qr_info", result);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Needs a non-empty "id" parameter; HomeActivity then receives it as share_publish_uuid, and
     * this screen stays open.
     */
    private void handleActivityQr(UrlParams params) {
        String activityUuid = params.getParam("id");

        if (TextUtils.isEmpty(activityUuid)) {
            this.restartPreviewDelayed(4000);
            ToastUtils.showToast(R.string.alert_info_activity_qr_format_invalid);
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("share_publish_uuid", activityUuid);
            startActivity(intent);
        }
    }

    /**
     * Set just before a check-in request so the 300085 success branch can open that activity in
     * HomeActivity.
     */
    private String sharePublishUuid;
    
    /**
     * All of "cid", "id" and "code" must be non-empty, and "cid" must parse as a long. For
     * example, cid "42" becomes 42 and is sent with the code, while cid "4x2" throws
     * NumberFormatException and shows the format-invalid toast.
     */
    private void handleCheckInQr(UrlParams params) {
        String activityId = params.getParam("cid");
        String activityUuid = params.getParam("id");
        String checkInCode = params.getParam("code");
        if (!TextUtils.isEmpty(activityUuid) && !TextUtils.isEmpty(activityId) && !TextUtils.isEmpty(checkInCode)) {
            long checkInId;
            try {
                checkInId = Long.valueOf(activityId);
            } catch (NumberFormatException e) {
                this.restartPreviewDelayed(4000);
                ToastUtils.showToast(R.string.alert_info_activity_checkin_qr_format_invalid);
                return;
            }
            // For a screen opened for check-in 42, a code with cid 43 is rejected here and
            // scanning resumes 4 seconds later.
            if (this.checkInInfo != null && this.checkInInfo.getId() != checkInId) {
                this.restartPreviewDelayed(4000);
                ToastUtils.showToast(R.string.alert_info_activity_checkin_qr_not_match);
            } else {
                this.showLoading();
                this.sharePublishUuid = activityUuid;
                // The outcome arrives asynchronously on messageHandler as 300085 for success or
                // 300086 for failure; the loading indicator stays up until then.
                checkInManager.checkInByCode(checkInId, checkInCode);
            }
        } else {
            this.restartPreviewDelayed(4000);
            ToastUtils.showToast(R.string.alert_info_activity_checkin_qr_format_invalid);
        }
    }
    
    /**
     * Only the "id" parameter is needed; the detail lookup answers on messageHandler, and 300097
     * passes the ticket to showTicketDialog.
     */
    private void handleTicketQr(UrlParams params) {
        String uuid = params.getParam("id");
        if (TextUtils.isEmpty(uuid)) {
            ToastUtils.showToast(R.string.alert_info_qr_info_invalid);
            this.restartPreviewDelayed(4000);
            return;
        }
        this.showLoading();
        this.checkInManager.getTicketDetailByUuid(uuid);
    }
    
    /**
     * Always clears the loading state first; a null ticket builds no dialog. Confirming sends
     * verifyTicket, which answers as 300099 or 300100. Both buttons dismiss the dialog and
     * schedule a preview restart 4 seconds later.
     */
    private void showTicketDialog(final ActivityTicketDeatilInfo ticketDeatilInfo) {
        dismissLoading();
        if (ticketDeatilInfo != null) {
            confirmDialog = new AlertDialogHelper(this);
            String template = getString(R.string.activity_ticket_scan_alert_title);
            // The string resource is a format template whose single argument is the ticket's
            // activity title.
            String message = String.format(template, ticketDeatilInfo.getActivity().getTitle());
            confirmDialog.setMessage(message);
            confirmDialog.setSureButton(R.string.common_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading();
                    checkInManager.verifyTicket(ticketDeatilInfo.getUuid());
                    confirmDialog.dismiss();
                    restartPreviewDelayed(4000);
                }
            });
            confirmDialog.setCancelButton(R.string.common_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    restartPreviewDelayed(4000);
                }
            });
        }
    }
    
    /**
     * Needs a non-empty "id" parameter, which HomeActivity receives as share_user_uuid; this
     * screen stays open.
     */
    private void handleUserQr(UrlParams params) {
        String userUuid = params.getParam("id");
        if (TextUtils.isEmpty(userUuid)) {
            this.restartPreviewDelayed(4000);
            ToastUtils.showToast(R.string.alert_info_qr_info_invalid);
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("share_user_uuid", userUuid);
            startActivity(intent);
        }
    }

    /**
     * The code is only checked for presence; the full scanned URL is handed to WebLoginActivity.
     * Request code 1 is what onActivityResult matches to close the scanner after a successful
     * login.
     */
    private void handleWebLoginQr(UrlParams params) {
        String code = params.getCode();
        if (TextUtils.isEmpty(code)) {
            this.restartPreviewDelayed(4000);
            ToastUtils.showToast(R.string.alert_info_qr_info_invalid);
        } else {
            Intent webLogin = new Intent(this, WebLoginActivity.class);
            webLogin.putExtra("login_url", params.getUrl());
            this.startActivityForResult(webLogin, 1);
        }
    }

    /**
     * Opens the camera on the given surface and scales the crop layout's bounds from the
     * container's view size to camera resolution. Then, if none exists, it creates the capture
     * handler that starts decoding. If opening the camera fails, it returns before any handler is
     * created, so nothing is decoded until the next attempt.
     */
    private void initCamera(SurfaceHolder holder) {
        try {
            CameraManager.get().openDriver(holder);
            Point point = CameraManager.get().getCameraResolution();
            // The resolution's x and y are swapped because the preview is portrait while the
            // camera reports a landscape size. For example, a 1280x720 camera gives a width of 720
            // and a height of 1280.
            int screenWidth = point.y;
            int screenHeight = point.x;

            // Map the crop frame from view coordinates to camera preview coordinates
            int cropLeft = cropLayout.getLeft() * screenWidth / captureContainer.getWidth();
            // Multiplying before dividing keeps integer precision. For example, a crop left of 270
            // in a 1080-wide container with a preview width of 720 gives 270*720/1080 = 180.
            int cropTop = cropLayout.getTop() * screenHeight / captureContainer.getHeight();

            int cropWidth = cropLayout.getWidth() * screenWidth / captureContainer.getWidth();
            int cropHeight = cropLayout.getHeight() * screenHeight / captureContainer.getHeight();

            setCropX(cropLeft);
            setCropY(cropTop);
            setCropWidth(cropWidth);
            setCropHeight(cropHeight);

            setCropReady(true);
            
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        
        // After onPause has nulled the handler, this check lets a resumed camera get a new one,
        // and it stops a second handler being created while one is still running.
        if (this.captureHandler == null) {
            try {
                this.captureHandler = new com.zbar.lib.c.CaptureActivityHandler(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag guards against opening the camera twice if the callback repeats before the
        // surface is destroyed.
        if (!this.hasSurface) {
            this.hasSurface = true;
            this.initCamera(holder);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume register for surfaceCreated instead of opening
        // the camera on a dead surface.
        this.hasSurface = false;
    }

    /**
     * The decoder posts its messages through this handler; it is null until initCamera succeeds.
     */
    @Override
    public Handler getHandler() {
        return this.captureHandler;
    }

    /**
     * Sends the handler's restart_preview message after the delay. When no handler exists, for
     * example after onPause, the request is silently dropped.
     */
    private void restartPreviewDelayed(long delayMillis) {
        if (this.captureHandler != null) {
            this.captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMillis);
        }
    }

    /**
     * Builds the beep player at most once per activity and only when the beep is enabled. On
     * IOException the player is discarded, so scans proceed without sound.
     */
    private void initBeep() {
        if (this.playBeep) {
            if (this.mediaPlayer == null) {
                // Makes the hardware volume keys adjust the music stream that the beep plays on.
                this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                this.mediaPlayer = new MediaPlayer();
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                this.mediaPlayer.setOnCompletionListener(beepCompletionListener);

                AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
                try {
                    this.mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                    file.close();
                    this.mediaPlayer.setVolume(0.50f, 0.50f);
                    this.mediaPlayer.prepare();
                } catch (IOException e) {
                    this.mediaPlayer = null;
                }
            }
        }
    }

    /**
     * Rewinds after each beep so the next start plays the sound from its beginning.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.seekTo(0);
        }
    };

    /**
     * Plays the beep only if a player was prepared, then vibrates for 200 ms when vibration is
     * enabled.
     */
    private void playBeepAndVibrate() {
        if (this.playBeep && (this.mediaPlayer != null)) {
            this.mediaPlayer.start();
        }

        if (this.shouldVibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
    }
    
    /**
     * Receives results from the shared PublishManager. Each branch checks the payload type first
     * and ignores mismatched messages. Check-in failures (300086) and one ticket failure (300098)
     * restart scanning after 4 seconds, while ticket verification outcomes only clear the loading
     * state and show a toast.
     */
    private Handler messageHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 300085:
                    // After a successful check-in the screen always closes; only a screen not
                    // opened for a specific check-in first opens the scanned activity in
                    // HomeActivity.
                    if (msg.obj instanceof Long) {
                        QRScanActivity.this.dismissLoading();
                        if (QRScanActivity.this.checkInInfo == null) {
                            Intent intent = new Intent(getBaseContext(), HomeActivity.class);
                            intent.putExtra("share_publish_uuid", sharePublishUuid);
                            startActivity(intent);
                        }
                        QRScanActivity.this.finish();
                        return;
                    }
                    return;
                case 300086:
                    if (msg.obj instanceof Bundle) {
                        Bundle data = (Bundle) msg.obj;
                        // A missing error key reads as -1 and falls through to ActivityErrorInfo
                        // with the generic check-in-failed message.
                        int errorCode = data.getInt("publish_error", -1);
                        if (errorCode == 1000004) {
                            ToastUtils.showToast(R.string.alert_info_sign_up_device_conflict);
                        } else {
                            ActivityErrorInfo e = new ActivityErrorInfo(errorCode, QRScanActivity.this.getBaseContext());
                            // ActivityErrorInfo maps the error code to text and uses the given
                            // string resource as its fallback.
                            ToastUtils.showToast(e.getErrorMessage(R.string.alert_info_sign_up_check_in_failed));
                        }
                        QRScanActivity.this.dismissLoading();
                        QRScanActivity.this.restartPreviewDelayed(4000);
                        return;
                    }
                    return;
                    
                case 300097:
                    if (msg.obj instanceof ActivityTicketDeatilInfo) {
                        ActivityTicketDeatilInfo des = (ActivityTicketDeatilInfo) msg.obj;
                        showTicketDialog(des);    
                    }
                    break;
                case 300099:
                    QRScanActivity.this.dismissLoading();
                    ToastUtils.showToast(getString(R.string.activity_ticket_scan_success));
                    break;
                case 300100:
                    if (msg.obj instanceof Bundle) {
                        QRScanActivity.this.dismissLoading();
                        // Unlike the other branches, this one does not restart the preview, so the
                        // camera stays paused after a failed verification.
                        int errorCode = ((Bundle) msg.obj).getInt("publish_error");
                        ActivityErrorInfo e = new ActivityErrorInfo(errorCode, QRScanActivity.this.getApplicationContext());
                        String errorMessage = e.getErrorMessage(R.string.activity_ticket_no_permission);
                        ToastUtils.showToast(errorMessage);
                    }
                    break;
                case 300098:
                    if (msg.obj instanceof Bundle) {
                        QRScanActivity.this.dismissLoading();
                        QRScanActivity.this.restartPreviewDelayed(4000);
                        Bundle data = (Bundle)msg.obj;
                        int errorCode = data.getInt("publish_error");
                        
                        //没有参加活动权限
                        if (1000003 == errorCode) {
                            ToastUtils.showToast(R.string.activity_ticket_no_permission);
                            
                        } else {
                            ActivityErrorInfo e = new ActivityErrorInfo(errorCode, QRScanActivity.this.getApplicationContext());
                            String errorMessage = e.getErrorMessage(R.string.activity_ticket_no_permission);
                            ToastUtils.showToast(errorMessage);
                        }
                    }
                    break;
            }
        };

    };
    
}
