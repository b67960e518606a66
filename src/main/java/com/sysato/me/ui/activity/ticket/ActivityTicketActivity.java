/*
 * Shows the entry ticket for one activity publish: a QR code built from the ticket's web URL, a
 * status stamp, the join code and an expiry date. The publish comes from saved state or the
 * "activity_info" extra; when it is missing, the screen finishes. loadTicket asks the shared
 * PublishManager for the publish detail when no join code is known yet, and otherwise for the
 * ticket detail by join code. Results come back as messages on the handler: a detail update
 * replaces the publish and loads again, a ticket whose join code matches is drawn, and a matching
 * failure shows the retry state. An EventBus reminder of type 14 for this publish fetches the
 * ticket again, and the retry button runs loadTicket again.
 */
package com.sysato.me.ui.activity.ticket;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.model.vo.ActivityRemind;
import com.sysato.me.model.vo.ActivityTicketDeatilInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.ui.activity.log.PublishDetailActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ActivityCodeView;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.NetworkUtils;
import com.sysato.me.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

public class ActivityTicketActivity extends WZActivity implements View.OnClickListener {
    private TextView        titleView;
    private TextView        expiresView;
    private ImageView       qrCodeView;
    private TextView        retryButton;
    private ImageView       statusView;
    private LinearLayout    codeLayout;
    private ActivityCodeView codeView;
    private TextView codeTextView;

    private PublishInfo     publishInfo;
    private PublishManager  manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_ticket);

        manager = PublishManager.getInstance();
        // Registered before the publish is checked, so onDestroy can always remove it, even when
        // the screen finishes at once.
        manager.addListener(handler);

        // Saved state takes precedence over the intent, so a recreated screen keeps a publish
        // already replaced by a detail update.
        if (savedInstanceState != null) {
            publishInfo = (PublishInfo) savedInstanceState.getSerializable("activity_info");
        } else {
            publishInfo = (PublishInfo) this.getIntent().getSerializableExtra("activity_info");
        }

        // Registered before the possible finish; onDestroy unregisters in either case.
        EventBus.getDefault().register(this);

        if (publishInfo == null) {
            finish();
        } else {
            initViews();
            showTitle();
            loadTicket();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        manager.removeListener(handler);

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current publish, which the handler may have replaced, so recreation restores
        // it.
        outState.putSerializable("activity_info", (Serializable) publishInfo);
    }

    /**
     * EventBus calls this on the main thread because of the method name; type 14 for this publish
     * re-requests the ticket and reads the join code without a null check, so the publish must
     * already carry activity info.
     */
    public void onEventMainThread(ActivityRemind remind) {
        if (remind != null) {
            switch (remind.getType()) {
            case 14:
                if (remind.getActivity() != null) {
                    if (remind.getActivity().getId() == publishInfo.getId()) {
                        manager.getTicketDetailByCode(publishInfo.getId(), publishInfo
                                .getActivityInfo().getJoinCode());
                    }
                }
                break;

            }
        }
    }

    private void initViews() {

        findViewById(R.id.activity_ticket_detail_back_btn).setOnClickListener(this);
        findViewById(R.id.ll_activity_ticket_activity_title).setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.activity_ticket_detail_title);
        expiresView = (TextView) findViewById(R.id.activity_ticket_detail_expires);
        qrCodeView = (ImageView) findViewById(R.id.activity_ticket_detail_qr_code);
        retryButton = (TextView) findViewById(R.id.activity_ticket_detail_retry_btn);
        retryButton.setOnClickListener(this);
        statusView = (ImageView) findViewById(R.id.activity_ticket_detail_status);
        codeLayout = (LinearLayout) findViewById(R.id.activity_ticket_code_ll);
        codeTextView = (TextView) findViewById(R.id.activity_ticket_code_tv);
        codeView = (ActivityCodeView) findViewById(R.id.activity_ticket_detail_code_view);
    }

    private void showTitle() {

        titleView.setText(publishInfo.getTitle());
    }

    /**
     * Draws the QR code first; that call also hides the retry button and dismisses the loading
     * indicator.
     */
    private void showTicketInfo(ActivityTicketDeatilInfo detail) {

        showQrCode(detail.getWebUrl());

        ActivityTicketDeatilInfo.Status status = detail.getStatus();
        // A canceled activity turns a valid ticket into an invalid one; other statuses are kept,
        // e.g. VALIED on a canceled activity gets the invalid stamp.
        if (publishInfo.getActivityInfo().isCanceled()) {
            if (status == ActivityTicketDeatilInfo.Status.VALIED) {
                status = ActivityTicketDeatilInfo.Status.INVALIED;
            }
        }

        if (status == ActivityTicketDeatilInfo.Status.VALIED) {
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.VISIBLE);
            // Any status other than expired or used, including INVALIED, gets the invalid stamp.
            switch (status) {
            case EXPRIED:
                statusView.setImageResource(R.drawable.stamp_icon_expried);
                break;
            case USED:
                statusView.setImageResource(R.drawable.stamp_icon_used);
                break;
            default:
                statusView.setImageResource(R.drawable.stamp_icon_invalid);
                break;
            }
        }

        // Width left for the code digits is the row width minus the label width, e.g. 600 - 150 =
        // 450 px; both are measured sizes and read 0 before layout.
        int maxWidth = codeLayout.getMeasuredWidth() - codeTextView.getMeasuredWidth();
        if (detail.getJoinCode() != null) {
            codeView.setJoinCode(detail.getJoinCode());
            codeView.setView(maxWidth);
        }
        
        // Prefers the ticket's own expiry time, then the activity end time; if both are empty the
        // expiry text is left unchanged.
        String expireTime = null;
        if (!TextUtils.isEmpty(detail.getExpireTime())) {
            expireTime = detail.getExpireTime();
        } else if (!TextUtils.isEmpty(publishInfo.getActivityInfo().getEndTime())) {
            expireTime = publishInfo.getActivityInfo().getEndTime();
        }
        
        if (!TextUtils.isEmpty(expireTime)) {
            // Parsed as an ISO date and shown with the pattern taken from the string resources.
            Date date = DateUtils.parseIsoDate(expireTime);
            expiresView.setText(DateUtils.formatDate(date, getString(R.string.activity_ticket_ticket_date)));
        }
    }

    private void loadTicket() {
        // When offline, only a toast and the retry button appear; no loading indicator is shown.
        if (!NetworkUtils.isNetworkConnected(this.getApplicationContext())) {
            ToastUtils.showToast(R.string.common_no_internet);
            retryButton.setVisibility(View.VISIBLE);
        } else {
            showLoading();
            // Without activity info or a join code, the full publish is fetched first; its 300012
            // message replaces publishInfo and calls loadTicket again, which then goes by join
            // code if one has arrived.
            if (publishInfo.getActivityInfo() == null || publishInfo.getActivityInfo().getJoinCode() == null) {
                manager.getPublishDetail(publishInfo);
            } else {
                manager.getTicketDetailByCode(publishInfo.getId(),
                        publishInfo.getActivityInfo().getJoinCode());
            }
        }
    }

    private void retryLoad() {
        retryButton.setVisibility(View.GONE);
        loadTicket();
    }
    
    private void showQrCode(final String ticketStr) {
        Bitmap bitmap = null;
        // Both sides use the view's measured width, so the bitmap is square and as wide as the
        // view.
        int qrWidth = qrCodeView.getMeasuredWidth();
        int qrHeight = qrCodeView.getMeasuredWidth();
        // 用于设置QR二维码参数
        Hashtable<EncodeHintType, Object> qrParam = new Hashtable<EncodeHintType, Object>();
        // 设置字符编码为utf-8
        qrParam.put(EncodeHintType.CHARACTER_SET, "utf-8");

        QRCodeWriter writer = new QRCodeWriter();
        // 参数顺序分别为：编码内容，编码类型，生成图片宽度，生成图片高度，设置参数
        try {
            BitMatrix encode = writer.encode(ticketStr, BarcodeFormat.QR_CODE, qrWidth,
                    qrHeight, qrParam);
            int w = qrWidth;
            int h = qrHeight;

            // One ARGB int per pixel in row-major order, so pixel (x, y) is at y * w + x; e.g.
            // with w = 300, pixel (10, 2) is index 610.
            int[] data = new int[w * h];

            // 通过像素数组生成bitmap
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (encode.get(x, y)) {
                        // Set modules are opaque black and the rest opaque white.
                        data[y * w + x] = 0xff000000;
                    } else {
                        data[y * w + x] = 0xffffffff;
                    }

                }
            }
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(data, 0, w, 0, 0, w, h);
            qrCodeView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // On an encoding error only the stack trace is printed; the code below still shows the
            // view and dismisses loading, keeping any earlier bitmap.
            e.printStackTrace();
        }

        qrCodeView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the button's space in the layout, unlike the GONE used in retryLoad.
        retryButton.setVisibility(View.INVISIBLE);
        dismissLoading();
    }

    private void showLoadFailed() {
        dismissLoading();
        qrCodeView.setVisibility(View.INVISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        ToastUtils.showToast(getResources().getString(R.string.activity_ticket_get_failed));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.activity_ticket_detail_back_btn:
            this.onBackPressed();
            break;
        case R.id.ll_activity_ticket_activity_title: {
            // An already open screen for this publish is brought forward instead of opening a
            // second detail screen.
            Activity activity = activityRegistry.findActivity(this.publishInfo);
            if (activity != null) {
                activityRegistry.bringToFront(activity);
            } else {
                Intent intent = new Intent(this, PublishDetailActivity.class);
                intent.putExtra("publish_info", (Serializable) this.publishInfo);
                this.startActivity(intent);
            }
        }
            break;
        case R.id.activity_ticket_detail_retry_btn:
            retryLoad();
            break;
        }
    }

    private Handler handler = new Handler() {

                                  @Override
                                  public void handleMessage(Message msg) {

                                      // event codes posted by PublishManager
                                      switch (msg.what) {
                                      case 300012:
                                          if (msg.obj instanceof PublishInfo) {
                                              PublishInfo publishInfo = (PublishInfo) msg.obj;
                                              if (publishInfo.getId() == ActivityTicketActivity.this.publishInfo
                                                      .getId()) {
                                                  // Adopts the updated publish and loads again, now
                                                  // possibly by join code.
                                                  ActivityTicketActivity.this.publishInfo = publishInfo;
                                                  loadTicket();
                                              }
                                          }
                                          break;
                                      case 300013:
                                          if (msg.obj instanceof Bundle) {
                                              final Bundle bundle = (Bundle) msg.obj;
                                              final PublishInfo publishInfo = (PublishInfo) bundle
                                                      .getSerializable("publish");
                                              if (publishInfo != null) {
                                                  if (publishInfo.getId() == ActivityTicketActivity.this.publishInfo
                                                          .getId()) {
                                                      // Failures for other publishes are ignored.
                                                      showLoadFailed();
                                                  }
                                              }
                                          }
                                          break;
                                      case 300097:
                                          if (msg.obj instanceof ActivityTicketDeatilInfo) {
                                              ActivityTicketDeatilInfo detail = (ActivityTicketDeatilInfo) msg.obj;
                                              // Compared through longValue, so boxed codes match
                                              // by value; only the ticket for this publish's join
                                              // code is drawn.
                                              if (detail.getJoinCode().longValue() == publishInfo
                                                      .getActivityInfo().getJoinCode().longValue()) {
                                                  showTicketInfo(detail);
                                              }
                                          }
                                          break;
                                      case 300098:
                                          if (msg.obj instanceof Bundle) {
                                              Bundle bundle = (Bundle) msg.obj;
                                              // A missing code reads as -1; only a failure for
                                              // this publish's join code shows the retry state.
                                              long code = bundle.getLong("activity_ticket_code", -1);
                                              if (code == publishInfo
                                                      .getActivityInfo().getJoinCode()) {
                                                  showLoadFailed();
                                              }
                                          }
                                          break;
                                      }
                                  }
                              };
}
