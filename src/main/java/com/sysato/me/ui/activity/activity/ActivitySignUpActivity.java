/*
 * Lets a user check in to an activity by typing a four-digit code on an on-screen keypad, or by
 * opening a QR scanner. onCreate takes the WZActivityCheckIn from saved state or the launching
 * Intent and registers resultHandler with the shared PublishManager; onDestroy unregisters it.
 * Each keypad tap goes through onClick to inputDigit, which fills the four slots left to right.
 * When the fourth slot is filled, inputDigit joins the slots with getCode and calls checkInByCode.
 * The handler then either finishes the screen or shows an error and resets the slots with
 * clearDigits, and it ignores results for other activity ids.
 */
package com.sysato.me.ui.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.model.vo.WZActivityCheckIn;
import com.sysato.me.ui.activity.common.QRScanActivity;
import com.sysato.me.ui.activity.common2.ActivityErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.ToastUtils;

public class ActivitySignUpActivity extends WZActivity implements View.OnClickListener {

    // ActivityCreate FailedMessage View
    private TextView failedMessageView;
    /**
     * One layout per code slot; a slot's layout is visible only while that slot holds a digit.
     */
    private LinearLayout digitOneLayout;
    private LinearLayout digitTwoLayout;
    private LinearLayout digitThreeLayout;
    private LinearLayout digitFourLayout;

    // Lock Digit Edit View
    private ImageView lockOneView;
    /**
     * Placeholder icons that are the inverse of the digit layouts: visible while a slot is empty
     * and hidden once a digit is entered.
     */
    private ImageView lockTwoView;
    private ImageView lockThreeView;
    private ImageView lockFourView;

    // Digit Text View
    private TextView digitOneView;
    /**
     * Holds the entered digits. Whether a view's text is empty is the only record of which slots
     * are filled; there is no separate counter.
     */
    private TextView digitTwoView;
    private TextView digitThreeView;
    private TextView digitFourView;

    // Back Button
    private Button backButton;

    // Number Buttons and Delete Button
    private TextView zeroButton;
    private TextView oneButton;
    private TextView twoButton;
    private TextView threeButton;
    private TextView fourButton;
    private TextView fiveButton;
    private TextView sixButton;
    private TextView sevenButton;
    private TextView eightButton;
    private TextView nineButton;
    private TextView deleteButton;

    /**
     * Shared manager that performs the check-in request and reports back through resultHandler
     * while it is registered.
     */
    private PublishManager checkInManager;
    /**
     * The check-in being answered; its id is compared with the id in each result so that results
     * for other check-ins are ignored.
     */
    private WZActivityCheckIn checkInInfo;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the activity, and results are handled there.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Check-in succeeded
                case 300085:
                    // A success result carries the activity id as a Long. The manager is shared,
                    // so the id must match before the loading dialog is dismissed and the screen
                    // is closed.
                    if (msg.obj instanceof Long) {
                        long activityId = ((Long)msg.obj).longValue();
                        if (activityId == checkInInfo.getId()) {
                            dismissLoading();
                            finish();
                        }
                    }
                    break;

                // Check-in failed
                case 300086:
                    if (msg.obj instanceof Bundle) {
                        Bundle data = (Bundle)msg.obj;
                        // A failure result carries a Bundle. A missing id reads as -1 and a
                        // missing error code reads as -1.
                        long activityId = data.getLong("activity_check_id", -1);
                        if (activityId == checkInInfo.getId()) {
                            int error = data.getInt("publish_error", -1);
                            // Error 1000004 gets its own device-conflict message. Every other code
                            // goes through ActivityErrorInfo, with the generic check-in-failed
                            // string as the fallback.
                            if (error == 1000004){
                                ToastUtils.showToast(R.string.alert_info_sign_up_device_conflict);
                            }else{
                                String errorMessage = new ActivityErrorInfo(error, getBaseContext()).getErrorMessage(R.string.alert_info_sign_up_check_in_failed);
                                ToastUtils.showToast(errorMessage);
                            }
                            dismissLoading();
                            // Empties all four slots so the user retypes the whole code instead of
                            // editing the rejected one.
                            clearDigits();
                        }
                    }
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkInManager = PublishManager.getInstance();
        // Registered before the layout is set, so the handler is attached even when the screen
        // immediately finishes below; onDestroy removes it in both cases.
        checkInManager.addListener(resultHandler);

        setContentView(R.layout.activity_sign_up_activity_checkin);

        // Saved state takes precedence; the Intent is read only when nothing was restored.
        if (savedInstanceState != null) {
            checkInInfo = (WZActivityCheckIn) savedInstanceState.getSerializable("activity_check_in_info");
        }
        if (checkInInfo == null) {
            Intent intent = getIntent();
            checkInInfo = (WZActivityCheckIn) intent.getSerializableExtra("activity_check_in_info");
        }

        // Without check-in data there is nothing to submit, so the screen closes and initViews is
        // skipped, leaving all view fields null.
        if (checkInInfo == null) {
            finish();
        } else {
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters so the shared manager stops posting results to this destroyed screen.
        checkInManager.removeListener(resultHandler);

        super.onDestroy();
    }

    /**
     * Binds the views and routes the back, QR and dialpad buttons to this activity's onClick.
     */
    private void initViews() {

        backButton = (Button) findViewById(R.id.create_group_face_to_face_back_btn);
        backButton.setOnClickListener(this);

        findViewById(R.id.activity_sign_up_qr_btn).setOnClickListener(this);

        zeroButton = (TextView) findViewById(R.id.dialpad_zero);
        zeroButton.setOnClickListener(this);

        oneButton = (TextView) findViewById(R.id.dialpad_one);
        oneButton.setOnClickListener(this);

        twoButton = (TextView) findViewById(R.id.dialpad_two);
        twoButton.setOnClickListener(this);

        threeButton = (TextView) findViewById(R.id.dialpad_three);
        threeButton.setOnClickListener(this);

        fourButton = (TextView) findViewById(R.id.dialpad_four);
        fourButton.setOnClickListener(this);

        fiveButton = (TextView) findViewById(R.id.dialpad_five);
        fiveButton.setOnClickListener(this);

        sixButton = (TextView) findViewById(R.id.dialpad_six);
        sixButton.setOnClickListener(this);

        sevenButton = (TextView) findViewById(R.id.dialpad_seven);
        sevenButton.setOnClickListener(this);

        eightButton = (TextView) findViewById(R.id.dialpad_eight);
        eightButton.setOnClickListener(this);

        nineButton = (TextView) findViewById(R.id.dialpad_nine);
        nineButton.setOnClickListener(this);

        deleteButton = (TextView) findViewById(R.id.dialpad_delete);
        deleteButton.setOnClickListener(this);

        lockOneView = (ImageView) findViewById(R.id.group_face_to_face_lock_btn_one);
        lockTwoView = (ImageView) findViewById(R.id.group_face_to_face_lock_btn_two);
        lockThreeView = (ImageView) findViewById(R.id.group_face_to_face_lock_btn_three);
        lockFourView = (ImageView) findViewById(R.id.group_face_to_face_lock_btn_four);

        digitOneView = (TextView) findViewById(R.id.group_face_to_face_digital_one);
        digitTwoView = (TextView) findViewById(R.id.group_face_to_face_digital_two);
        digitThreeView = (TextView) findViewById(R.id.group_face_to_face_digital_three);
        digitFourView = (TextView) findViewById(R.id.group_face_to_face_digital_four);

        digitOneLayout = (LinearLayout) findViewById(R.id.group_face_to_face_digital_layout_one);
        digitTwoLayout = (LinearLayout) findViewById(R.id.group_face_to_face_digital_layout_two);
        digitThreeLayout = (LinearLayout) findViewById(R.id.group_face_to_face_digital_layout_three);
        digitFourLayout = (LinearLayout) findViewById(R.id.group_face_to_face_digital_layout_four);

        failedMessageView = (TextView) findViewById(R.id.face_to_face_create_failed_message_text);

    }

    /**
     * Fills the first empty slot, checking slots one to four in order; a tap when all four are
     * full does nothing. For example, after 5, 2 and 8 the slots hold "5", "2", "8" and an empty
     * fourth; tapping 1 fills it, getCode gives "5281" and the check-in request is sent.
     */
    private void inputDigit(int number) {
        if (TextUtils.isEmpty(digitOneView.getText())){
            // The failure message is hidden only when a new code is started in the first slot.
            failedMessageView.setVisibility(View.GONE);
            digitOneLayout.setVisibility(View.VISIBLE);
            digitOneView.setText(String.valueOf(number));
            lockOneView.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(digitTwoView.getText())) {
            digitTwoLayout.setVisibility(View.VISIBLE);
            digitTwoView.setText(String.valueOf(number));
            lockTwoView.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(digitThreeView.getText())) {
            digitThreeLayout.setVisibility(View.VISIBLE);
            digitThreeView.setText(String.valueOf(number));
            lockThreeView.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(digitFourView.getText())) {
            digitFourLayout.setVisibility(View.VISIBLE);
            digitFourView.setText(String.valueOf(number));
            lockFourView.setVisibility(View.GONE);
            // Submission happens only here, once the fourth slot has been filled.
            String code = getCode();
            if (! TextUtils.isEmpty(code)) {
                // The loading dialog stays up until resultHandler receives a matching success or
                // failure and dismisses it.
                showLoading();
                checkInManager.checkInByCode(checkInInfo.getId(), code);
            }
        }
    }

    /**
     * Clears the last filled slot, scanning from the fourth back to the first; when all slots are
     * empty it does nothing.
     */
    private void deleteDigit() {
        if (! TextUtils.isEmpty(digitFourView.getText())) {
            digitFourView.setText("");
            digitFourLayout.setVisibility(View.GONE);
            lockFourView.setVisibility(View.VISIBLE);
        } else if (! TextUtils.isEmpty(digitThreeView.getText())) {
            digitThreeView.setText("");
            digitThreeLayout.setVisibility(View.GONE);
            lockThreeView.setVisibility(View.VISIBLE);
        } else if (! TextUtils.isEmpty(digitTwoView.getText())) {
            digitTwoView.setText("");
            digitTwoLayout.setVisibility(View.GONE);
            lockTwoView.setVisibility(View.VISIBLE);
        } else if (! TextUtils.isEmpty(digitOneView.getText())) {
            digitOneView.setText("");
            digitOneLayout.setVisibility(View.GONE);
            lockOneView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets every slot unconditionally, unlike deleteDigit, which clears one slot.
     */
    private void clearDigits() {
        digitFourView.setText("");
        digitFourLayout.setVisibility(View.GONE);
        lockFourView.setVisibility(View.VISIBLE);

        digitThreeView.setText("");
        digitThreeLayout.setVisibility(View.GONE);
        lockThreeView.setVisibility(View.VISIBLE);

        digitTwoView.setText("");
        digitTwoLayout.setVisibility(View.GONE);
        lockTwoView.setVisibility(View.VISIBLE);

        digitOneView.setText("");
        digitOneLayout.setVisibility(View.GONE);
        lockOneView.setVisibility(View.VISIBLE);
    }

    /**
     * Joins the four slot texts in order. It returns an empty string if any getText is null, and
     * the caller then skips submission. inputDigit calls it only after filling the fourth slot, so
     * a normal result is four characters.
     */
    private String getCode() {
        if (digitOneView.getText() == null || digitTwoView.getText() == null ||
                digitThreeView.getText() == null || digitFourView.getText() == null) {
            return "";
        } else {
            return "".concat(digitOneView.getText().toString()).concat(digitTwoView.getText().toString()).
                    concat(digitThreeView.getText().toString()).concat(digitFourView.getText().toString());
        }
    }

    @Override
    public void onClick(View v) {
        // Dialpad ids map to the digit values 0–9; delete removes one digit and back closes the
        // screen.
        switch (v.getId()) {
            case R.id.create_group_face_to_face_back_btn:
                finish();
                break;

            case R.id.dialpad_one:
                inputDigit(1);
                break;

            case R.id.dialpad_two:
                inputDigit(2);
                break;

            case R.id.dialpad_three:
                inputDigit(3);
                break;

            case R.id.dialpad_four:
                inputDigit(4);
                break;

            case R.id.dialpad_five:
                inputDigit(5);
                break;

            case R.id.dialpad_six:
                inputDigit(6);
                break;

            case R.id.dialpad_seven:
                inputDigit(7);
                break;

            case R.id.dialpad_eight:
                inputDigit(8);
                break;

            case R.id.dialpad_nine:
                inputDigit(9);
                break;

            case R.id.dialpad_zero:
                inputDigit(0);
                break;

            case R.id.dialpad_delete:
                deleteDigit();
                break;

            case R.id.activity_sign_up_qr_btn:
                // Hands the check-in to the scanner under the key "activity_check_in", which
                // differs from the "activity_check_in_info" key this screen reads. This screen
                // stays open underneath.
                Intent intent = new Intent(this, QRScanActivity.class);
                intent.putExtra("activity_check_in", checkInInfo);
                startActivity(intent);
                break;
        }
    }

}
