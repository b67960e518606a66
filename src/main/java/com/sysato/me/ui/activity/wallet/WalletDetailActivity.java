/*
 * Shows the balance with top-up, withdraw and help actions, plus a nav-bar button to the
 * transaction history whose alert dot reflects pending wallet events. Like the wallet screen, it
 * redraws from the wallet manager on every resume and on the handler's refresh message, and
 * requests a wallet refresh only on the first resume. Withdrawal is started for a result, and a
 * successful return posts a confirmation dialog. The handler and EventBus registrations made in
 * onCreate are removed in onDestroy.
 */
package com.sysato.me.ui.activity.wallet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.wallet.IntValue;
import com.sysato.me.wallet.WalletManager;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.AlertDialogBuilder;
import com.sysato.me.ui.view.NavBarView;

import de.greenrobot.event.EventBus;

public class WalletDetailActivity extends WZActivity implements View.OnClickListener {

	private NavBarView navBar;
	private TextView balanceText;
	private TextView withdrawButton;
	
	private WalletManager walletManager;
	private BalanceHandler balanceHandler;
	
	/**
	 * True until the first onResume, so refreshWallet is requested once while refreshBalance runs
	 * on every resume.
	 */
	private boolean firstResume;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_detail);
		
		this.balanceHandler = new BalanceHandler();
		this.walletManager = WalletManager.getInstance();
		this.walletManager.addListener(this.balanceHandler);
		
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
		this.walletManager.removeListener(this.balanceHandler);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	/**
	 * Called by EventBus on the main thread; the event's value is unused, and the nav-bar dot uses
	 * GONE rather than INVISIBLE when there is nothing pending.
	 */
	public void onEventMainThread(IntValue event) {
		this.navBar.setRightAlertVisibility(this.walletManager.hasPendingEvents() 
				? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View view) {
		switch( view.getId() ) {
		case R.id.tv_wallet_detail_top_up_btn:
			Intent topUpIntent = new Intent(this, WalletTopUpBalanceActivity.class);
			this.startActivity(topUpIntent);
			break;
		case R.id.tv_wallet_detail_withdraw_btn:
			Intent withdrawIntent = new Intent(this, WalletWithdrawActivity.class);
			// Request code 1 is the one onActivityResult checks for the withdrawal confirmation.
			this.startActivityForResult(withdrawIntent, 1);
			break;
		case R.id.tv_wallet_detail_common_issue:
			// An implicit intent carrying only a URI, so the system picks the receiving screen by
			// the URI's scheme.
			Intent  actionIntent = new Intent();
			actionIntent.setData(Uri.parse("intracircle://forward_network/?url=http://test.helpcenter.example/help/withdraw/question/index.html"));
			this.startActivity(actionIntent);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request code 1 is handled, and the dialog appears only for RESULT_OK; a cancelled
		// withdrawal shows nothing.
		switch( requestCode ) {
		case 1:
			// 从提现界面返回
			if( resultCode == Activity.RESULT_OK ) {
				// Posted through the activity's handler rather than shown directly, so the dialog
				// is built after the current callback returns.
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						new AlertDialogBuilder(WalletDetailActivity.this)
							.setIconDrawable(WalletDetailActivity.this.getResources().getDrawable(R.drawable.report_icon))
							.setTitleText(WalletDetailActivity.this.getString(R.string.wallet_withdraw_committed))
							.setContent(WalletDetailActivity.this.getString(R.string.wallet_withdraw_alert_info))
							.show();
					}
				});
			}
			break;
		}
	}
	
	private void initViews() {
		this.navBar = (NavBarView) this.findViewById(R.id.nbv_wallet_detail);
		this.navBar.setBackBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		this.navBar.setRightBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WalletDetailActivity.this, 
						WalletTranscationHistoryActivity.class);
				startActivity(intent);
			}
		});
		
		this.balanceText = (TextView) this.findViewById(R.id.tv_wallet_detail_blance);
		this.findViewById(R.id.tv_wallet_detail_top_up_btn).setOnClickListener(this);
		this.withdrawButton = (TextView) this.findViewById(R.id.tv_wallet_detail_withdraw_btn);
		this.withdrawButton.setOnClickListener(this);
		this.findViewById(R.id.tv_wallet_detail_common_issue).setOnClickListener(this);
	}
	
	private void refreshBalance() {
		this.balanceText.setText(String.format(
				this.getString(R.string.balance_format), this.walletManager.getAmountYuan()));
		// The withdraw button is visible only for a positive balance in fen; at 0 it is INVISIBLE
		// and keeps its layout space.
		this.withdrawButton.setVisibility(this.walletManager.getAmountFen() > 0 ? View.VISIBLE : View.INVISIBLE);
		this.navBar.setRightAlertVisibility(this.walletManager.hasPendingEvents() 
				? View.VISIBLE : View.GONE);
	}
	
	private class BalanceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what ) {
			case 1000001:
				// Redraws the balance, the withdraw button and the alert dot from the manager's
				// current values.
				refreshBalance();
				break;
			}
		}
	}
	
}
