/*
 * Builds the screen for sending a fixed-amount red packet, where the sender enters a packet count
 * and a per-packet amount in yuan. Both inputs take input only from an in-page number keyboard,
 * not the system one. They share one text watcher, so every edit re-runs validation, redraws the
 * shown total and enables or disables the send button. The per-packet text is parsed to a double
 * and rounded to fen, and the count is parsed to an int; empty or unparsable text counts as zero.
 * clearLoadingState combines those two values with the chosen comment and cover into the returned
 * RedPacket.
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

/**
 * Handles clicks from the nav bar, the count area, the design area and the send button in onClick.
 */
public class NormalRedPacketSendActivity extends BaseRedPacketSendActivity implements View.OnClickListener {

    private NavBarView navBar;
    private TextView amountAlert;
    private EditText bonusCountInput;

    private EditText amountEachInput;
    private TextView preAmountAlert;

    private TextView designText;

    private TextView amountText;

    /**
     * Shared by both inputs: whichever input gains focus points it at itself and sets its key
     * style, INT for the count and DOUBLE for the per-packet amount.
     */
    private NumberKeyboardView numberKeyboard;

    /**
     * One watcher instance is registered on both inputs, so a change to either one calls
     * createTradeOrder.
     */
    private TextWatcher amountWatcher;
    private View sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus_send_normal);
        // initTextWatcher must run before createWalletOrder, because createWalletOrder registers
        // amountWatcher on both inputs and ends with a createTradeOrder call.
        initTextWatcher();
        createWalletOrder();
    }

    @Override
    protected RedPacket clearLoadingState() {
        long amount = confirmOrder();
        int count = onOrderSuccess();

        RedPacket sendBonus = tradeService.createNormal(amount, count);
        String comment = getRedPacketComment();
        sendBonus.setDesc(TextUtils.isEmpty(comment) ? getString(R.string.bonus_comment) : comment);

        sendBonus.setCover(getRedPacketCover());

        return sendBonus;
    }

    @Override
    protected long getAmountFen() {
        int count = onOrderSuccess();
        long amount = confirmOrder();
        return amount * count;
    }

    @Override
    protected void onRedPacketDetailsChanged() {
        String comment = getRedPacketComment();

        if (getRedPacketCover() != null) {
            designText.setText(R.string.bonus_design_customize);
        } else if (TextUtils.isEmpty(comment)) {
            designText.setText(R.string.bonus_design_default);
        } else {
            designText.setText(comment);

        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the nav bar or the count area only closes the keyboards and moves focus to the
        // title. The send button does the same before showing payment selection, so neither input
        // keeps focus.
        switch (view.getId()) {
            case R.id.nbv_bonus_send_normal_nav_bar:
            case R.id.ll_bonus_send_normal_bonus:
                initListeners();
                break;
            case R.id.ll_bonus_send_normal_design:
                openRedPacketDesign();
                break;
            case R.id.tv_bonus_send_send_normal_btn:
                initListeners();
                showPaymentSelect();
                break;
            default:
                break;
        }
    }

    private void initTextWatcher() {
        // Only onTextChanged does work; it fires on each edit of either input.
        amountWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                createTradeOrder();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    /**
     * Binds the views and wires their listeners, then calls createTradeOrder once so the total and
     * the send button match the empty inputs.
     */
    private void createWalletOrder() {
        navBar = (NavBarView) findViewById(R.id.nbv_bonus_send_normal_nav_bar);
        navBar.setOnClickListener(this);
        navBar.setBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NormalRedPacketSendActivity.this.onBackPressed();
            }
        });
        navBar.setRightBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent _intent = new Intent();
                Uri uri = Uri.parse("intracircle://forward_network/?url=http://test.app.example/help/bonus/question/index.html");
                _intent.setData(uri);
                startActivity(_intent);
            }
        });

        amountAlert = (TextView) findViewById(R.id.tv_bonus_send_send_normal_amount_alert);
        findViewById(R.id.ll_bonus_send_normal_bonus).setOnClickListener(this);
        bonusCountInput = (EditText) findViewById(R.id.et_bonus_send_normal_bonus_count);
        // The system soft input is disabled here, so the custom keyboard is the only way to type.
        // The touch listener below consumes every touch by returning true. A tap on an unfocused
        // input only hides any keyboard and moves focus, and the focus listener then shows the
        // custom keyboard.
        InputHelper.disableSoftInput(bonusCountInput, this);
        InputHelper.addIntegerWatcher(bonusCountInput);
        bonusCountInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!bonusCountInput.isFocused()) {
                    hideKeyboard();
                    bonusCountInput.requestFocus();
                }
                return true;
            }
        });
        bonusCountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // On focus the shared keyboard is bound to this input in integer style and made
                // visible 150 ms later; losing focus hides it at once.
                if (hasFocus) {
                    numberKeyboard.setEditText(bonusCountInput);
                    numberKeyboard.setStyle(NumberKeyboardView.KeyboardStyle.INT);
                    bonusCountInput.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            numberKeyboard.setVisibility(View.VISIBLE);
                        }
                    }, 150);
                } else {
                    numberKeyboard.setVisibility(View.GONE);
                }
            }
        });
        bonusCountInput.addTextChangedListener(amountWatcher);
        preAmountAlert = (TextView) findViewById(R.id.tv_bonus_send_normal_pre_amount_alert);
        // The per-packet maximum is shown in whole yuan; the int cast drops any fraction.
        preAmountAlert.setText(String.format(getString(R.string.alert_info_bonus_amount_each), (int) (tradeService.getOpenAmountYuan())));
        amountEachInput = (EditText) findViewById(R.id.et_bonus_send_normal_bonus_amount_each);
        InputHelper.setDecimalFilter(amountEachInput, 2, 10);
        InputHelper.disableSoftInput(amountEachInput, this);
        InputHelper.addDecimalWatcher(amountEachInput);
        amountEachInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!amountEachInput.isFocused()) {
                    hideKeyboard();
                    amountEachInput.requestFocus();
                }
                return true;
            }
        });
        amountEachInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same as the count input, but the keyboard uses decimal style.
                if (hasFocus) {
                    numberKeyboard.setEditText(amountEachInput);
                    numberKeyboard.setStyle(NumberKeyboardView.KeyboardStyle.DOUBLE);
                    amountEachInput.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            numberKeyboard.setVisibility(View.VISIBLE);
                        }
                    }, 150);
                } else {
                    numberKeyboard.setVisibility(View.GONE);
                }
            }
        });
        amountEachInput.addTextChangedListener(amountWatcher);
        findViewById(R.id.ll_bonus_send_normal_design).setOnClickListener(this);
        designText = (TextView) findViewById(R.id.tv_bonus_send_normal_design);
        amountText = (TextView) findViewById(R.id.tv_bonus_send_normal_amount);
        numberKeyboard = (NumberKeyboardView) findViewById(R.id.bonus_send_send_normal_num_keyboard);
        ViewGroup.LayoutParams numberKeyBoardParams = numberKeyboard.getLayoutParams();
        // The keyboard height is fixed to a third of the screen height.
        numberKeyBoardParams.height = DisplayUtils.getScreenHeight(this) / 3;
        numberKeyboard.setLayoutParams(numberKeyBoardParams);
        sendButton = findViewById(R.id.tv_bonus_send_send_normal_btn);
        sendButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_bonus_send_send_normal_bonus_expored_alert))
                .setText(String.format(getString(R.string.alert_info_bonus_timeout), tradeService.getMaxLength()));
        // With both inputs empty, this shows a zero total and leaves the send button disabled,
        // because the total is not above zero.
        createTradeOrder();
    }


    /**
     * Runs on every edit: redraws the total text and sets the send button's enabled state from
     * payByWeChat.
     */
    private void createTradeOrder() {
        amountText.setText(String.format(getString(R.string.balance_format), getAmountYuan()));
        sendButton.setEnabled(payByWeChat());
    }


    /**
     * Checks the inputs in a fixed order and reports only the first rule broken: total above the
     * allowed total, count above the maximum, a non-zero per-packet amount below the minimum, or a
     * per-packet amount above the maximum. A broken rule shows the alert, colors the offending
     * field orange and returns false. Only when all checks pass are the colors reset and the alert
     * hidden. The result is then true only if the total is above zero, so empty input disables
     * sending without an alert.
     */
    private boolean payByWeChat() {
        boolean enabled = false;
        int bonusCount = onOrderSuccess();
        long totalAmount = confirmOrder() * bonusCount;
        long amountEach = confirmOrder();
        boolean amountValid = totalAmount > 0;
        if (totalAmount > tradeService.getAmountFen()) {
            amountAlert.setVisibility(View.VISIBLE);
            amountAlert.setText(String.format(getString(R.string.alert_info_bonus_max_total_amount), (int) tradeService.getAmountYuan()));
            amountText.setTextColor(getResources().getColor(R.color.main_theme_orange_color));
        } else if (bonusCount > tradeService.getMaxCount()) {
            amountAlert.setVisibility(View.VISIBLE);
            amountAlert.setText(String.format(getString(R.string.alert_info_bonus_max_total_count), tradeService.getMaxCount()));
            bonusCountInput.setTextColor(getResources().getColor(R.color.main_theme_orange_color));
        } else if (amountEach > 0 && amountEach < tradeService.getHelperAmountFen()) {
            amountAlert.setVisibility(View.VISIBLE);
            amountAlert.setText(String.format(getString(R.string.alert_info_bonus_min_pre_amount), tradeService.getHelperAmountYuan()));
            amountEachInput.setTextColor(getResources().getColor(R.color.main_theme_orange_color));
        } else if (amountEach > tradeService.getOpenAmountFen()) {
            amountAlert.setVisibility(View.VISIBLE);
            amountAlert.setText(String.format(getString(R.string.alert_info_bonus_max_pre_amount), (int) tradeService.getOpenAmountYuan()));
            amountEachInput.setTextColor(getResources().getColor(R.color.main_theme_orange_color));
        } else {
            amountEachInput.setTextColor(Color.BLACK);
            amountText.setTextColor(Color.BLACK);
            bonusCountInput.setTextColor(Color.BLACK);
            amountAlert.setVisibility(View.GONE);
            enabled = amountValid;
        }
        return enabled;
    }


    /**
     * Reads the per-packet amount in yuan. Empty text yields 0, and so does unparsable text such
     * as a lone decimal point, because NumberFormatException is caught.
     */
    private double continuePayment() {
        double _amount = 0;
        String amount = amountEachInput.getText().toString().trim();
        try {
            _amount = TextUtils.isEmpty(amount) ? 0 : Double.valueOf(amount);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return _amount;
    }

    private long confirmOrder() {
        // Converts yuan to fen, rounding to the nearest fen. For example, 2.5 becomes 250.
        return Math.round(continuePayment() * 100);
    }

    /**
     * Reads the packet count. Empty text yields 0, and so does a value too large for an int,
     * because Integer.valueOf throws NumberFormatException and it is caught.
     */
    private int onOrderSuccess() {
        int count = 0;
        String bonusCount = bonusCountInput.getText().toString().trim();
        try {
            count = TextUtils.isEmpty(bonusCount) ? 0 : Integer.valueOf(bonusCount);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Closes the keyboards and moves focus to the nav bar title, so the inputs lose focus and
     * their focus listeners hide the custom keyboard.
     */
    private void initListeners() {
        hideKeyboard();
        navBar.requestTitleFocus();
    }

    /**
     * Also hides the custom keyboard; the null check covers calls made before createWalletOrder
     * has bound it.
     */
    @Override
    protected void hideKeyboard() {
        super.hideKeyboard();
        if (numberKeyboard != null && numberKeyboard.getVisibility() == View.VISIBLE) {
            numberKeyboard.setVisibility(View.GONE);
        }
    }

}
