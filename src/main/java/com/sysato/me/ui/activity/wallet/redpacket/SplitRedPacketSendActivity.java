/*
 * Screen for sending a split red packet, where the user enters a share count and a total amount in
 * yuan through an in-app number keyboard. Each edit re-validates the input against the
 * tradeService limits and enables or disables the send button. Amounts are parsed from text to
 * yuan and rounded to fen for all comparisons. Tapping send hides the keyboard and calls
 * showPaymentSelect. clearLoadingState builds the RedPacket from the same parsed amount and count
 * plus the cover and the comment, or a default comment, while comment and cover changes update the
 * design label through onRedPacketDetailsChanged.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.wallet.RedPacket;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.ui.base.InputHelper;
import com.sysato.me.ui.view.NavBarView;
import com.sysato.me.ui.view.keyboard.NumberKeyboardView;

public class SplitRedPacketSendActivity extends BaseRedPacketSendActivity implements View.OnClickListener {
    private NavBarView navBar;

    private TextView amountAlert;
    private EditText countInput;
    private EditText amountInput;

    private View sendButton;
    private TextView designLabel;
    private TextView balanceText;

    private NumberKeyboardView keyboard;

    /**
     * Shared by both inputs, so any change to the count or the amount re-runs updateSendView.
     */
    private TextWatcher textWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus_send_split);

        // initViews attaches this watcher to both inputs, so it has to be created first.
        initTextWatcher();
        initViews();
    }

    @Override
    protected RedPacket clearLoadingState() {
        // Reads the current field values, so the fen and count checked by validateInput are the
        // ones the packet is created with.
        RedPacket packet = tradeService.createSplit(parseAmountFen(), parseCount());

        String text = getRedPacketComment();
        // A null or empty comment is replaced by the default comment string before it is set on
        // the packet.
        if (TextUtils.isEmpty(text)) {
            text = getString(R.string.bonus_comment);
        }
        packet.setDesc(text);
        packet.setCover(getRedPacketCover());

        return packet;
    }

    @Override
    protected long getAmountFen() {
        return parseAmountFen();
    }

    @Override
    protected void onRedPacketDetailsChanged() {
        String comment = getRedPacketComment();

        // A custom cover takes priority over the comment; with neither, the default label is
        // shown.
        if (getRedPacketCover() != null) {
            designLabel.setText(R.string.bonus_design_customize);
        } else if (TextUtils.isEmpty(comment)) {
            designLabel.setText(R.string.bonus_design_default);
        } else {
            designLabel.setText(comment);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            // Tapping the nav bar or the packet area moves focus away from the inputs and hides
            // the number keyboard.
            case R.id.nbv_bonus_send_split_nav_bar:
            case R.id.ll_bonus_send_split_bonus:
                focusNavBar();
                break;
            case R.id.ll_bonus_send_split_design:
                openRedPacketDesign();
                break;

            case R.id.tv_bonus_send_send_split_btn:
                // Focus leaves the inputs first, so the keyboard is hidden before the payment
                // choice appears.
                focusNavBar();
                showPaymentSelect();
                break;
        }
    }

    private void initTextWatcher() {
        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                updateSendView();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
    }

    private void initViews() {
        navBar = (NavBarView)findViewById(R.id.nbv_bonus_send_split_nav_bar);
        navBar.setOnClickListener(this);
        navBar.setBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        navBar.setRightBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(Uri.parse("intracircle://forward_network/?url=http://test.helpsite.example/help/bonus/question/index.html"));
                startActivity(intent);
            }
        });


        amountAlert = (TextView)findViewById(R.id.tv_bonus_send_send_split_amount_alert);

        findViewById(R.id.ll_bonus_send_split_bonus).setOnClickListener(this);
        countInput = (EditText)findViewById(R.id.et_bonus_send_split_bonus_count);
        // The system soft keyboard is suppressed for both inputs, and NumberKeyboardView is used
        // instead.
        InputHelper.disableSoftInput(countInput, this);
        InputHelper.addIntegerWatcher(countInput);
        // Returning true consumes the touch, so the EditText's own touch handling does not run.
        // The first touch only hides whichever keyboard is showing and moves focus here, which
        // triggers the focus listener below.
        countInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!countInput.isFocused()) {
                    hideKeyboard();
                    countInput.requestFocus();
                }
                return true;
            }
        });
        countInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // On gaining focus the shared keyboard is pointed at this field in integer style
                // and made visible after 150 ms; losing focus hides it.
                if (b) {
                    keyboard.setEditText(countInput);
                    keyboard.setStyle(NumberKeyboardView.KeyboardStyle.INT);
                    countInput.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            keyboard.setVisibility(View.VISIBLE);
                        }
                    }, 150);
                } else {
                    keyboard.setVisibility(View.GONE);
                }
            }
        });
        countInput.addTextChangedListener(textWatcher);

        amountInput = (EditText)findViewById(R.id.et_bonus_send_split_bonus_amount);
        InputHelper.setDecimalFilter(amountInput, 2, 10);
        InputHelper.disableSoftInput(amountInput, this);
        InputHelper.addDecimalWatcher(amountInput);
        amountInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!amountInput.isFocused()) {
                    hideKeyboard();
                    amountInput.requestFocus();
                }
                return true;
            }
        });
        amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    keyboard.setEditText(amountInput);
                    // Uses the same keyboard as the count, switched to decimal style for yuan
                    // amounts.
                    keyboard.setStyle(NumberKeyboardView.KeyboardStyle.DOUBLE);
                    amountInput.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            keyboard.setVisibility(View.VISIBLE);
                        }
                    }, 150);
                } else {
                    keyboard.setVisibility(View.GONE);
                }
            }
        });
        amountInput.addTextChangedListener(textWatcher);

        findViewById(R.id.ll_bonus_send_split_design).setOnClickListener(this);
        designLabel = (TextView)findViewById(R.id.tv_bonus_send_split_design);

        balanceText = (TextView)findViewById(R.id.tv_bonus_send_split_amount);
        keyboard = (NumberKeyboardView)findViewById(R.id.bonus_send_send_split_num_keyboard);
        ViewGroup.LayoutParams params = keyboard.getLayoutParams();
        // The keyboard takes a third of the screen height, for example 640 px on a 1920 px screen.
        params.height = DisplayUtils.getScreenHeight(this) / 3;
        keyboard.setLayoutParams(params);

        sendButton = findViewById(R.id.tv_bonus_send_send_split_btn);
        sendButton.setOnClickListener(this);

        TextView expiredText = (TextView)findViewById(R.id.tv_bonus_send_send_split_bonus_expored_alert);
        expiredText.setText(String.format(getString(R.string.alert_info_bonus_timeout), tradeService.getMaxLength()));

        // Runs once with empty inputs; a zero count and total give a per-share amount of 0, so the
        // send button starts disabled.
        updateSendView();
    }

    private void updateSendView() {
        double amount = parseAmountYuan();
        // balanceText shows the entered total in yuan, not an account balance.
        balanceText.setText(String.format(getString(R.string.balance_format), amount));
        sendButton.setEnabled(validateInput());
    }

    // Amounts are compared in fen; shows the first violated limit and highlights the affected inputs
    private boolean validateInput() {
        int count = parseCount();
        long total = parseAmountFen();

        // Per-share amount in fen by integer division, so 1000 fen over 3 shares gives 333. It
        // stays 0 when either the count or the total is not positive, which alone makes the input
        // invalid.
        long amount = 0;
        if (count > 0 && total > 0) {
            amount = total / count;
        }

        boolean valid = amount > 0;

        // Checks run in this order and only the first failing one sets the alert. Colours are
        // reset to black only when every check passes, so a highlight from an earlier edit stays
        // until then.
        if (total > tradeService.getAmountFen()) {
            amountAlert.setVisibility(View.VISIBLE);
            // The yuan limit is cast to int for the message, so 199.99 shows as 199.
            amountAlert.setText(String.format(getString(R.string.alert_info_bonus_max_total_amount), (int)tradeService.getAmountYuan()));
            amountInput.setTextColor(getResources().getColor(R.color.main_theme_orange_color));
            balanceText.setTextColor(getResources().getColor(R.color.main_theme_orange_color));
            valid = false;
        } else if (count > tradeService.getMaxCount()) {
            amountAlert.setVisibility(View.VISIBLE);
            amountAlert.setText(String.format(getString(R.string.alert_info_bonus_max_total_count), tradeService.getMaxCount()));
            countInput.setTextColor(getResources().getColor(R.color.main_theme_orange_color));
            valid = false;
        } else if (total > 0 && count > 0 && amount < tradeService.getHelperAmountFen()) {
            amountAlert.setVisibility(View.VISIBLE);
            amountAlert.setText(String.format(getString(R.string.alert_info_bonus_min_pre_amount), tradeService.getHelperAmountYuan()));
            countInput.setTextColor(getResources().getColor(R.color.main_theme_orange_color));
            amountInput.setTextColor(getResources().getColor(R.color.main_theme_orange_color));
            valid = false;
        } else if (amount > tradeService.getOpenAmountFen()) {
            amountAlert.setVisibility(View.VISIBLE);
            amountAlert.setText(String.format(getString(R.string.alert_info_bonus_max_pre_amount), (int)tradeService.getOpenAmountYuan()));
            countInput.setTextColor(getResources().getColor(R.color.main_theme_orange_color));
            amountInput.setTextColor(getResources().getColor(R.color.main_theme_orange_color));
            valid = false;
        } else {
            amountInput.setTextColor(Color.BLACK);
            balanceText.setTextColor(Color.BLACK);
            countInput.setTextColor(Color.BLACK);
            amountAlert.setVisibility(View.GONE);
        }

        return valid;
    }

    private double parseAmountYuan() {
        String text = amountInput.getText().toString().trim();
        double amount = 0;

        // Empty or unparsable text yields 0, which later fails validation.
        try {
            if (!TextUtils.isEmpty(text)) {
                amount = Double.valueOf(text);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return amount;
    }

    private long parseAmountFen() {
        // Rounding absorbs binary error from the double: 0.29 times 100 is just under 29, and it
        // rounds to 29 fen instead of truncating to 28.
        return Math.round(parseAmountYuan() * 100);
    }

    private int parseCount() {
        String text = countInput.getText().toString().trim();
        int count = 0;

        // Empty or non-integer text, including values outside the int range, yields a count of 0.
        try {
            if (!TextUtils.isEmpty(text)) {
                count = Integer.valueOf(text);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return count;
    }

    private void focusNavBar() {
        hideKeyboard();
        navBar.requestTitleFocus();
    }

    @Override
    protected void hideKeyboard() {
        // After the base behaviour, the in-app number keyboard is hidden as well; the null check
        // covers calls made before initViews has found it.
        super.hideKeyboard();

        if (keyboard != null && keyboard.getVisibility() == View.VISIBLE) {
            keyboard.setVisibility(View.GONE);
        }
    }
}
