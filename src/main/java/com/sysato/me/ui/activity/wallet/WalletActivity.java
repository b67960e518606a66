/*
 * Shows the wallet balance with an alert icon for pending events and a full-width ad banner, and
 * opens the balance-details and red-packet screens. The balance is redrawn from the wallet
 * manager's current values on every resume and whenever BalanceHandler receives its refresh
 * message, while a wallet refresh is requested only on the first resume. EventBus IntValue events
 * update only the alert icon. The handler and EventBus registrations made in onCreate are undone
 * in onDestroy.
 */
package com.sysato.me.ui.activity.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.teltenor.lib.DamFocus;
import com.sysato.me.config.WooApplication;
import com.sysato.me.wallet.IntValue;
import com.sysato.me.wallet.WalletManager;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketSendActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;

import de.greenrobot.event.EventBus;

public class WalletActivity extends WZActivity implements View.OnClickListener {

	private TextView balanceText;
	private ImageView balanceAlertIcon;
	
	private WalletManager walletManager;
	private BalanceHandler walletHandler;
	
	/**
	 * True until the first onResume, so refreshWallet runs once per activity instance while
	 * refreshBalance runs on every resume.
	 */
	private boolean firstResume;
	
	/** DamFocus ad banner */
	private RelativeLayout adContainer;
	private DamFocus damFocus;
	private DamFocus.DamFocusContent adContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_wallet);
		
		WindowManager windowManager = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
		int admgrWidth = windowManager.getDefaultDisplay().getWidth();
		// The ad is the screen width wide and width×9/16 high; for example, 1080 px wide gives 607
		// px high (607.5 truncated).
		damFocus = new DamFocus(this, admgrWidth, (int)(admgrWidth * 9 / 16.0f));
		damFocus.setAdUnitID(WooApplication.getSenaryKey());
		damFocus.requestReadyContent(new DamFocus.ContentLoadingCallback() {
			@Override
			public void damFocusDidPreparedAd(DamFocus damFocus, DamFocus.DamFocusContentLoadResult resultContent) {
				// Content is bound only for a non-null result with error 0; otherwise the
				// container stays empty.
				if (resultContent != null && resultContent.error == 0) {
					adContent = resultContent.content;
					adContent.bind(adContainer);
				}
			}
		});
		
		this.walletHandler = new BalanceHandler();
		this.walletManager = WalletManager.getInstance();
		this.walletManager.addListener(walletHandler);
		this.walletManager.setWalletHotNew(false);
		
		this.firstResume = true;
		
		EventBus.getDefault().register(this);
		
		this.initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.refreshBalance();
		if( this.firstResume ) {
			this.firstResume = false;
			this.walletManager.refreshWallet();
		}
	}
	
	@Override
	protected void onDestroy() {
		this.walletManager.removeListener(this.walletHandler);

		EventBus.getDefault().unregister(this);
		
		super.onDestroy();
	}
	
	/**
	 * EventBus calls this on the main thread for each posted IntValue; the event's value is
	 * unused, and the icon is recomputed from the manager.
	 */
	public void onEventMainThread(IntValue event) {
		this.balanceAlertIcon.setVisibility(this.walletManager.hasPendingEvents() ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public void onClick(View view) {
		switch( view.getId() ) {
		case R.id.ll_user_wallet_wallet_balance_layout:
			Intent intent = new Intent(this, WalletDetailActivity.class);
			this.startActivity(intent);
			break;
			
		// Opens the red-packet sender in CREATE mode; as the last case it needs no break.
		case R.id.ll_user_wallet_red_packet_layout:
			/** 跳转到红包界面 */
			RedPacketSendActivity.launch(RedPacketSendActivity.SendSource.CREATE, this);
			
		}
	}
	
	private void initViews() {
		NavBarView navBar = (NavBarView) this.findViewById(R.id.user_wallet_nav_bar);
		navBar.setBackBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		this.balanceText = (TextView) this.findViewById(R.id.tv_user_wallet_wallet_amount);
		this.balanceAlertIcon = (ImageView) this.findViewById(R.id.iv_user_wallet_wallet_balance_alert_icon);
		this.findViewById(R.id.ll_user_wallet_wallet_balance_layout).setOnClickListener(this);
		this.findViewById(R.id.ll_user_wallet_red_packet_layout).setOnClickListener(this);
		
		/** Ad container sized to a full-width 16:9 banner */
		WindowManager windowManager = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
		adContainer = (RelativeLayout) findViewById(R.id.focus_ad_container);
		// The cast requires the container's parent to be a LinearLayout; the params are set to the
		// same 16:9 size used for the ad request.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
		layoutParams.width = windowManager.getDefaultDisplay().getWidth();
		layoutParams.height = (int)(windowManager.getDefaultDisplay().getWidth()*9 / 16.0f);
	}
	
	private void refreshBalance() {
		// Shows the amount in yuan through the balance_format string, with the alert icon kept in
		// step.
		this.balanceText.setText(String.format(this.getString(R.string.balance_format), this.walletManager.getAmountYuan()));
		this.balanceAlertIcon.setVisibility(this.walletManager.hasPendingEvents() ? View.VISIBLE : View.INVISIBLE);
	}
	
	private class BalanceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what ) {
			// This is the only message acted on; any other what value is ignored.
			case 1000001:
				
				refreshBalance();
				
				break;
			}
		}
	}
	
}
