/*
 * Shows the service policy in a WebView, fetched through the shared SystemManager. The activity
 * registers its handler with the manager before asking for the policy and removes it in onDestroy.
 * When the reply arrives, the handler either loads it as a URL or renders it as HTML, or shows a
 * toast if the fetch failed.
 */
package com.sysato.me.ui.activity.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.intracircle.cnt.R;

import com.sysato.me.notification.SystemManager;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.ToastUtils;

public class ServicePolicyActivity extends WZActivity implements View.OnClickListener {

	private String url;
	private WebView webView;
	
	private SystemManager policyManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.policyManager = SystemManager.getInstance();
		// Registered before fetchServicePolicy is called, so the reply message has a listener to
		// reach.
		this.policyManager.addListener(handler);

		setContentView(R.layout.activity_service_policy);
		// Must run before the fetch, because the handler writes into webView, which is only looked
		// up here.
		clearLoadingState();
		policyManager.fetchServicePolicy();
		
	}
	
	@Override
	protected void onDestroy() {
		policyManager.removeListener(handler);
		super.onDestroy();
	}
	
	// 初始化界面
		private void clearLoadingState() {
			Button backButton = (Button) findViewById(R.id.settings_service_back_btn);
			backButton.setOnClickListener(this);
			this.webView = (WebView) findViewById(R.id.service_policy_webview);
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}

			});

		}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_service_back_btn:
			finish();
			break;
		}
	}
	

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 510001:
				url = (String) msg.obj;
				// 返回内容可能是链接，也可能是HTML正文
				if(url.startsWith("http://") || url.startsWith("https://")) {
					webView.loadUrl(url);
				} else {
					webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
				}
				
				break;
			case 510002:
				
				ToastUtils.showToast(R.string.alert_get_service_policy_failed);
				break;
			}
		}

	};

}
