/*
 * Pops up a centred card for one split red packet, showing the original sender, the sharing user
 * and the packet title. Depending on the record, it offers either an open button or a detail
 * button together with a closed or expired notice. showFor stores the record and listener and then
 * shows the popup. onCreateContent sizes the card from the screen width and the background image's
 * proportions, and bindContent fills the views on each resume or refreshView call. Button taps are
 * forwarded to the OpenActionListener, or simply close the popup when no listener is set.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.ui.base.PopFragment;
import com.sysato.me.ui.view.UserAvatarView;
import com.sysato.me.util.BitmapUtils;

public class SplitRedPacketOpenView extends PopFragment implements View.OnClickListener {

    /**
     * Callbacks for the two action buttons. They receive the popup itself, and the popup is not
     * dismissed before either is called.
     */
    public interface OpenActionListener {
        public void onOpenClick(SplitRedPacketOpenView dialog, RedPacketRecord redPacket);
        public void onDetailClick(SplitRedPacketOpenView dialog, RedPacketRecord redPacket);
    }

    private UserAvatarView senderAvatar;
    private UserAvatarView ownerAvatar;
    private TextView       shareInfoView;
    private TextView       senderInfoView;
    /**
     * openLayout and detailLayout are alternatives: bindContent always shows exactly one of them.
     */
    private View          openLayout;
    private View           openButton;
    private View          detailLayout;
    private TextView       cannotOpenInfoView;
    private View           detailButton;

    /** 红包信息 */
    private RedPacketRecord redPacket;

    private OpenActionListener listener;

    /**
     * A null record makes this a no-op, so the popup is never shown without data.
     */
    public void showFor(FragmentManager manager, RedPacketRecord redPacket, OpenActionListener listener) {
        if (null != redPacket) {
            this.redPacket = redPacket;
            this.listener = listener;
            super.showWithGravity(manager, Gravity.CENTER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Content is bound on every resume, after onCreateContent has created the views that
        // bindContent writes to.
        bindContent();
    }

    /**
     * Rebinds the stored record while the popup stays open, using the same path as onResume.
     */
    public void refreshView() {
        bindContent();
    }

    @Override
    protected View onCreateContent() {
        // Clears the cancelable flag inherited from PopFragment, so closing goes through the close
        // button or the action callbacks.
        cancelable = false;
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_bonus_split_open_view, null);

        int bMarginLeft = 25;
        int bWidth = BitmapUtils.getResourceWidth(getResources(), R.drawable.bonus_view_bg);
        int bHeight = BitmapUtils.getResourceHeight(getResources(), R.drawable.bonus_view_bg);
        // The card width is the screen width minus a 25dp margin on each side. For example, on a
        // 1080px screen at density 3, this gives 1080 - 75 * 2 = 930px.
        int viewWidth = DisplayUtils.getScreenWidth(getActivity()) - DisplayUtils.dpToPx(getActivity(), bMarginLeft) * 2;
        // The height keeps the background's aspect ratio. Multiplying before dividing limits
        // integer truncation: a 600x800 background with width 930 gives 800 * 930 / 600 = 1240.
        int viewHeight = bHeight * viewWidth / bWidth;
        contentView.setLayoutParams(new LinearLayout.LayoutParams(viewWidth, viewHeight));

        View closeButton = contentView.findViewById(R.id.iv_split_bonus_open_view_close_btn);
        closeButton.setOnClickListener(this);

        senderAvatar = (UserAvatarView) contentView.findViewById(R.id.uav_split_bonus_open_view_sender);
        ownerAvatar = (UserAvatarView) contentView.findViewById(R.id.uav_split_bonus_open_view_owner);
        // The sender avatar is 22.7% of the card width, and its top margin is 12.9% of the height.
        // For 930x1240 this gives 211px and 159px, and the owner avatar is half the sender's size,
        // 105px.
        int avatarSize = (int)(viewWidth * 0.227);
        // These casts assume both avatars sit directly inside a LinearLayout in the inflated
        // layout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) senderAvatar.getLayoutParams();
        params.width = avatarSize;
        params.height = avatarSize;
        params.topMargin = (int)(viewHeight * 0.129);
        params = (LinearLayout.LayoutParams) ownerAvatar.getLayoutParams();
        params.width = avatarSize / 2;
        params.height = params.width;

        shareInfoView = (TextView) contentView.findViewById(R.id.tv_split_bonus_open_view_share_info);
        senderInfoView = (TextView) contentView.findViewById(R.id.tv_split_bonus_open_view_sender_info);
        openLayout = contentView.findViewById(R.id.ll_split_bonus_open_view_open);
        openButton = contentView.findViewById(R.id.tv_split_bonus_open_view_open_btn);
        openButton.setOnClickListener(this);
        detailLayout = contentView.findViewById(R.id.ll_split_bonus_open_view_view_detail);
        cannotOpenInfoView = (TextView) contentView.findViewById(R.id.tv_split_bonus_open_view_can_not_open_info);
        detailButton = contentView.findViewById(R.id.tv_split_bonus_open_view_detail_btn);
        detailButton.setOnClickListener(this);

        setEnterAnimation(new RedPacketPopAnimation().create());            
        return contentView;
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_split_bonus_open_view_close_btn: {
                dismiss();
                break;
            }
            case R.id.tv_split_bonus_open_view_open_btn: {
                // With no listener the buttons act as close buttons, so the popup can never be
                // left without a way to close.
                if (null != listener) {
                    listener.onOpenClick(this, redPacket);
                } else {
                    dismiss();
                }
                break;
            }
            case R.id.tv_split_bonus_open_view_detail_btn: {
                if (null != listener) {
                    listener.onDetailClick(this, redPacket);
                } else {
                    dismiss();
                }
                break;
            }
        }
    }

    private void bindContent() {
        // An instance reaching onResume without a record, having never gone through showFor,
        // closes itself instead of binding null.
        if (null == redPacket) {
            dismiss();
        } else {
            senderAvatar.setUserInfo(redPacket.getRedPacketSender());
            ownerAvatar.setUserInfo(redPacket.getSender());
            shareInfoView.setText(String.format(
                    getString(R.string.bonus_dialog_view_share_from), redPacket.getSenderName()));
            senderInfoView.setText(String.format(getString(R.string.bonus_dialog_view_bonus_from),
                    redPacket.getRedPacketTitle(), getString(redPacket.getType().getTitleRes())));
            // A normal packet can be opened; otherwise the detail button is shown, and hasFlag2
            // chooses between the closed and the expired notice.
            if (redPacket.isNormal()) {
                openLayout.setVisibility(View.VISIBLE);
                detailLayout.setVisibility(View.GONE);
            } else {
                openLayout.setVisibility(View.GONE);
                detailLayout.setVisibility(View.VISIBLE);
                cannotOpenInfoView.setText(redPacket.hasFlag2() ? R.string.alert_info_split_open_closed
                        : R.string.alert_info_split_open_expired);
            }
        }
    }
}
