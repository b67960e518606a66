/*
 * Pop-up picker for a payment channel, wallet or WeChat, built on PopFragment. Every show overload
 * ends in show(manager, type, gravity), which stores the preselected channel (WALLET when null or
 * not given) and uses the gravity (BOTTOM when not given) before calling the superclass. The
 * content view shows the wallet balance from WalletManager and a check icon for the preselected
 * channel. Tapping a channel row dismisses the pop-up and reports the channel to the optional
 * listener, while the close icon only dismisses.
 */
package com.sysato.me.ui.activity.wallet;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.wallet.WalletManager;
import com.sysato.me.ui.base.PopFragment;

public class PaymentSelectView extends PopFragment implements View.OnClickListener {

    private WalletManager paymentManager;

    private TextView walletBalanceText;
    private ImageView walletSelectIcon;

    private ImageView wechatSelectIcon;

    /**
     * Read when the content is built; any value other than WECHAT, including null, marks the
     * wallet.
     */
    private TradeConstants.PayChannel selectedType;

    /**
     * Optional; when null, choosing a row still dismisses but reports nothing.
     */
    private PaymentSelectListener listener;

    public interface PaymentSelectListener {
        public void onPaymentSelected(TradeConstants.PayChannel type);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        paymentManager = WalletManager.getInstance();
    }

    @Override
    protected View onCreateContent() {
        return createContentView();
    }

    @Override
    public void show(FragmentManager manager) {
        show(manager, TradeConstants.PayChannel.WALLET);
    }

    @Override
    public void showWithGravity(FragmentManager manager, int gravity) {
        // Routes through show so the default type is set. That method calls super.showWithGravity
        // directly, so there is no loop back into this override.
        show(manager, TradeConstants.PayChannel.WALLET, gravity);
    }

    public void show(FragmentManager manager, TradeConstants.PayChannel type) {
        show(manager, type, Gravity.BOTTOM);
    }

    public void show(FragmentManager manager, TradeConstants.PayChannel type, int gravity) {

        if (type == null) {
            selectedType = TradeConstants.PayChannel.WALLET;
        } else {
            selectedType = type;
        }

        super.showWithGravity(manager, gravity);
    }

    public void setListener(PaymentSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_payment_select_view_close: {
                dismiss();
                break;
            }
            case R.id.ll_payment_select_view_wallet_item: {
                dismiss();
                if (listener != null) {
                    listener.onPaymentSelected(TradeConstants.PayChannel.WALLET);
                }
                break;
            }
            case R.id.ll_payment_select_view_wechat_item: {
                dismiss();
                if (listener != null) {
                    listener.onPaymentSelected(TradeConstants.PayChannel.WECHAT);
                }
                break;
            }
            default:
                break;
        }
    }

    private View createContentView() {

        // Inflated with a null root, so the layout root's own layout params are not applied;
        // params are supplied below when it is added to the container.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.payment_select_view, null);

        // Registering the root makes taps on its blank area land here; unless its id matches a
        // case, they reach the default branch and do nothing.
        view.setOnClickListener(this);

        view.findViewById(R.id.iv_payment_select_view_close).setOnClickListener(this);

        walletBalanceText = (TextView) view.findViewById(R.id.tv_payment_select_view_wallet_balance);
        view.findViewById(R.id.ll_payment_select_view_wallet_item).setOnClickListener(this);
        walletSelectIcon = (ImageView) view.findViewById(R.id.iv_payment_select_view_wallet_select_icon);

        view.findViewById(R.id.ll_payment_select_view_wechat_item).setOnClickListener(this);
        wechatSelectIcon = (ImageView) view.findViewById(R.id.iv_payment_select_view_wechat_select_icon);

        createSlideInAnimation();
        // The icons set from getWalletType are replaced by the selectedType check below, which
        // decides what is finally shown.
        updateSelectIcons(paymentManager.getWalletType());

        // Wrapping the content in a RelativeLayout with a full-width, bottom-aligned rule pins it
        // to the container's bottom edge.
        RelativeLayout containerLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        containerLayout.addView(view, params);

        if (selectedType == TradeConstants.PayChannel.WECHAT) {
            updateSelectIcons(TradeConstants.PayChannel.WECHAT);
        } else {
            updateSelectIcons(TradeConstants.PayChannel.WALLET);
        }

        return containerLayout;
    }

    private void createSlideInAnimation() {
        // Fills the wallet balance line by formatting getAmountYuan into the string resource.
        walletBalanceText.setText(String.format(getString(R.string.payment_wallet_balance),
                paymentManager.getAmountYuan()));
    }

    private void updateSelectIcons(TradeConstants.PayChannel type) {
        // Exactly one icon shows for WALLET or WECHAT; any other channel leaves both invisible.
        walletSelectIcon.setVisibility(type == TradeConstants.PayChannel.WALLET ? View.VISIBLE : View.INVISIBLE);
        wechatSelectIcon.setVisibility(type == TradeConstants.PayChannel.WECHAT ? View.VISIBLE : View.INVISIBLE);
    }

}
