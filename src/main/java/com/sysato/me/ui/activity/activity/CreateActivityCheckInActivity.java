/*
 * Form for creating a check-in for an activity: a title limited to 36 bytes and a code of exactly
 * four characters. onCreate builds a WZActivityCheckIn from the PublishInfo in the Intent, or
 * restores both from saved state, and registers with PublishManager. Each edit field copies its
 * text into checkInInfo when it loses focus, so submitCreate first moves focus to the title view
 * and then calls checkInActivity. The handler opens ActivityCheckInDetailActivity on success and
 * shows a toast on failure.
 */
package com.sysato.me.ui.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZActivityCheckIn;
import com.sysato.me.ui.activity.common2.ActivityErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.BytesLimitEditText;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;

public class CreateActivityCheckInActivity extends WZActivity implements View.OnClickListener {

    private static final String TAG = CreateActivityCheckInActivity.class.getSimpleName();

    // Title View
    private TextView titleView;

    // Title Edit View
    private BytesLimitEditText titleEdit;

    // Code Edit View
    private EditText codeEdit;

    // Create Activity Button
    private View createButton;

    private WZActivityCheckIn checkInInfo;
    private PublishInfo activityInfo;

    private PublishManager checkInManager;

    /**
     * Unlike the sign-up screen, it does not check which check-in a result belongs to; any create
     * result from the shared manager is acted on.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // Check-in created
                case 300077:
                    // A success result carries the created check-in, which is passed on to the
                    // detail screen.
                    WZActivityCheckIn checkInInfo = (WZActivityCheckIn) msg.obj;
                    onCreateSucceeded(checkInInfo);
                    break;

                // Check-in creation failed
                case 300078:
                    LogManager.verbose(TAG, "CREATE_ACTIVITY_CHECK_IN_FAILED");
                    // A failure result carries the error code as an Integer.
                    onCreateFailed(((Integer) (msg.obj)).intValue());
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkInManager = PublishManager.getInstance();
        checkInManager.addListener(resultHandler);

        setContentView(R.layout.activity_create_activity_check_in);

        // On restore, both objects come from the saved Bundle; otherwise a fresh check-in is
        // derived from the activity in the Intent, and without that activity the screen closes.
        if (savedInstanceState != null) {
            checkInInfo = (WZActivityCheckIn) savedInstanceState.get("check_in_info");
            activityInfo = (PublishInfo) savedInstanceState.get("activity_info");
        } else {
            Intent intent = getIntent();
            activityInfo = (PublishInfo) intent.getSerializableExtra("activity_info");

            if (activityInfo == null) {
                finish();
                return;
            } else {
                checkInInfo = WZActivityCheckIn.createActivityCheckIn(activityInfo);
            }
        }

        if (checkInInfo == null) {
            finish();
        } else {
            initViews();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Moving focus off the edit fields fires their focus listeners, which copy the current
        // text into checkInInfo before it is saved below.
        titleView.requestFocus();

        outState.putSerializable("check_in_info", this.checkInInfo);
        outState.putSerializable("activity_info", this.activityInfo);
    }

    @Override
    protected void onDestroy() {
        checkInManager.removeListener(resultHandler);

        super.onDestroy();
    }

    private void initViews() {

        // Back Button
        View backButton = findViewById(R.id.create_activity_check_in_back_btn);
        backButton.setOnClickListener(this);

        // Title View
        titleView = (TextView) findViewById(R.id.create_activity_check_in_title_textview);

        // Create Activity Button
        createButton = findViewById(R.id.create_activity_check_in_create_btn);
        createButton.setOnClickListener(this);

        View parentView = findViewById(R.id.activity_check_in_bg_layout);
        // Tapping the background hides the keyboard and commits the edits by moving focus. It
        // returns false, so the touch is not consumed.
        parentView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                titleView.requestFocus();

                return false;
            }
        });

        // Title Edit View
        titleEdit = (BytesLimitEditText) findViewById(R.id.create_activity_check_in_title);
        // The title is limited by encoded byte size (36), not by character count.
        titleEdit.setMaxBytes(36);
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkInInfo.setReason(titleEdit.getText().toString().trim());
                }
            }
        });

        // Code Edit View
        codeEdit = (EditText) findViewById(R.id.create_activity_check_in_code);
        // The code is capped at four characters; with the watcher below, create is enabled only at
        // exactly four non-blank-edged characters. For example, "123 " trims to length 3, so
        // create stays disabled.
        codeEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        codeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkInInfo.setCode(codeEdit.getText().toString().trim());
                }
            }
        });
        codeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() >= 4) {
                    createButton.setEnabled(true);
                } else {
                    createButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // Init View
        titleEdit.setText(checkInInfo.getReason());
        codeEdit.setText(checkInInfo.getCode());
    }

    private void submitCreate() {
        // Moving focus to the title view commits both edit fields into checkInInfo before it is
        // sent.
        hideKeyboard();
        titleView.requestFocus();

        showLoading();

        checkInManager.checkInActivity(checkInInfo);
    }

    private void onCreateFailed(int errorCode) {
        String errorMessage = new ActivityErrorInfo(errorCode, this)
                .getErrorMessage(R.string.alert_activity_create_activity_check_in_failed);
        ToastUtils.showToast(errorMessage);

        dismissLoading();
    }

    /**
     * The parameter shadows the field: the detail screen receives the check-in returned by the
     * manager. The form then closes, so going back does not return to it.
     */
    private void onCreateSucceeded(WZActivityCheckIn checkInInfo) {
        dismissLoading();

        Intent intent = new Intent(this, ActivityCheckInDetailActivity.class);
        intent.putExtra("activity_info", activityInfo);
        intent.putExtra("check_info", checkInInfo);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.create_activity_check_in_back_btn:
                finish();
                break;

            case R.id.create_activity_check_in_create_btn:
                submitCreate();
                break;
        }
    }

}
