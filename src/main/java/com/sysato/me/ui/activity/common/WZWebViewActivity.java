/*
 * Shows an in-app browser for a link that arrives as the url query parameter of an intent Uri with
 * the intracircle scheme. onCreate looks up the views and extracts the url, then either finishes
 * at once when there is none or enables JavaScript and loads it. The WebChromeClient shares
 * pageTitle with the progress callback, so the title appears only when loading reaches 100.
 * Followed links stay inside this WebView, and back presses walk its history before the activity
 * closes.
 */
package com.sysato.me.ui.activity.common;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.ui.base.WZActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用Web浏览页面
 */
public class WZWebViewActivity extends WZActivity implements OnClickListener {

    /**
     * Only its scheme is used to recognise incoming intents. The host part is never compared.
     */
    private static final Uri forwardNetworkUri = Uri.parse("intracircle://forward_network");
    private Button backButton;
    private TextView titleView;
    private ProgressBar progressBar;
    private WebView webView;
    private String url;
    private String pageTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_view);

        // Looks up the views and wires the back button. It must run before setupWebView, which
        // uses webView, titleView and progressBar.
        clearLoadingState();
        readIntentUrl();
        
        // An intent without the matching scheme or without a url parameter leaves url null or
        // empty, so the activity closes without showing anything.
        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
            setupWebView();
        }
    }

    /**
     * 初始化视图组件.
     */
    private void clearLoadingState() {
        backButton = (Button) findViewById(R.id.activity_web_view_back_btn);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.activity_web_view_title_tv);

        webView = (WebView) findViewById(R.id.activity_web_view);

        progressBar = (ProgressBar) findViewById(R.id.activity_web_view_loading);
    }

    /**
     * 读取Intent中的URL.
     */
    private void readIntentUrl() {
        Uri intentUrl = getIntent().getData();
        // intentUrl不为null，并且带有intracircle协议前缀
        if (intentUrl != null && forwardNetworkUri.getScheme().equals(intentUrl.getScheme())) {
            url = intentUrl.getQueryParameter("url");
            if (!TextUtils.isEmpty(url) && !isHttpUrl()) {
                url = "http://" + url;
            }
        }
    }

    /**
     * 建立WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                pageTitle = title;
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Each progress tick hides the title and shows the bar. At 100 the bar is hidden
                // and the title last received by onReceivedTitle is shown.
                titleView.setText("");
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress * 100);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    titleView.setText(pageTitle);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation in this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
        case R.id.activity_web_view_back_btn:
            finish();
            break;

        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the activity only when there is no
        // history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private boolean isHttpUrl() {
        // Only the start of url is tested, using exactly the listed spellings, so http, https and
        // rtsp prefixes pass. Anything after the prefix is accepted.
        String regex = "^(http|https|Http|Https|rtsp|Rtsp).*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        return matcher.matches();
    }
}
