/*
 * Opens an ad's landing URL in one of two ways: download links go straight to a downloader, and
 * any other URL starts this activity, which shows the page in a full-screen WebView. displayInfo
 * packs the URL, the title, the ad model and the optional close action, unit id and click session
 * into intent extras. onCreate unpacks them into the fields that the WebView's download listener
 * and the share menu read later. The close action is a broadcast action string. It is sent when a
 * download path completes or is confirmed, and again when this activity is destroyed. Downloads
 * that finish with a valid id are enqueued with ApkDownloadManager.
 */
package com.teltenor.dam.ad.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.teltenor.dam.config.DebugFlags;
import com.teltenor.dam.ad.download.DownloadConfirmer;
import com.teltenor.dam.models.download.DamDownloadTaskModel;
import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.device.AppContext;
import com.teltenor.device.DeviceUtils;
import com.teltenor.device.EncodingUtils;
import com.teltenor.device.FileDownloader;
import com.teltenor.device.Logger;
import com.teltenor.device.PermissionChecker;
import com.teltenor.device.StringUtils;
import com.teltenor.device.TimeUtils;

import java.io.File;

public class AdInfoDisplayer extends Activity
{
  /**
   * Return values of displayInfo: 1 when the URL was handed to a downloader, 2 when this activity
   * was started to show it.
   */
  public static final int DisplayInfoStyleDownload = 1;
  public static final int DisplayInfoStyleWeb = 2;

  private WebView mWebView;

  private String mAdTitle;

  /**
   * Landing URL from the INFO_URL extra; it is also recorded as the origin URL of downloads
   * started from inside the page.
   */
  private String mAdURL;

  /**
   * Broadcast action sent from onDestroy; it is null when the launcher passed an empty value.
   */
  private String mAdCloseAction;

  private String mAdUnitId;

  private String mAdClkSession;

  /**
   * Ad decoded from the INFO_MODE extra; it stays null when decoding fails, and then the adid and
   * the shared URL fall back to an empty string.
   */
  private DamModels.Adobj mAd;

  /**
   * Chooses between downloading and showing the page by whether DeviceUtils treats the URL as a
   * download link, and returns which path was taken.
   */
  public static int displayInfo(
      final Context context,
      final String url,
      final DamModels.Adobj ad,
      final String unitId,
      final String closeAction,
      final String clkSession)
  {
    String adTitle = ad.getAdtitle();

    if (DeviceUtils.isDownloadUrl(url)) {
      if (DebugFlags.isBuiltinDownloaderEnabled()) {
        // With the built-in downloader, the full tracking task goes to DownloadConfirmer, and the
        // close action is broadcast only once the user confirms.
        DownloadConfirmer.startDownload(
            context,
            new DamDownloadTaskModel.Builder()
                .setUrl(url)
                .setOriginUrl(url)
                .setSlotid(unitId)
                .setAdid(ad.getAdid())
                .setSession(clkSession)
                .setFileMD5(AdWrapper.getFileMd5(ad))
                .setDownloadBeginTrackingUrls(AdWrapper.getDownloadStartUrls(ad))
                .setDownloadCompleteTrackingUrls(AdWrapper.getDownloadCompleteUrls(ad))
                .setInstallBeginTrackingUrls(AdWrapper.getInstallStartUrls(ad))
                .setInstallCompleteTrackingUrls(AdWrapper.getInstallCompleteUrls(ad))
                .build(),
            new DownloadConfirmer.DownloadCallback()
            {
              @Override
              public void onConfirmed()
              {
                sendAdInfoCloseAction(context, closeAction);
              }
            }
        );
      } else {
        // The callback-based download is used only when the SD card is mounted, both storage
        // permissions are granted and an external cache directory exists. If any check fails, the
        // URI-only overload is called instead; it takes no callback, so nothing is observed and no
        // close action is sent.
        if (!DeviceUtils.isSdCardMounted()
            || !PermissionChecker.hasStoragePermission(context)
            || !PermissionChecker.hasWriteStoragePermission(context)
            || context.getExternalCacheDir() == null)
        {
          FileDownloader.download(context, Uri.parse(url));
        } else {
          FileDownloader.download(
              context,
              url,
              adTitle,
              new FileDownloader.DownloadCallback() {
                @Override
                public void onComplete(long downloadId) {
                  // A download id of -1 marks a download that was not started, so there is nothing
                  // to observe; the close action is sent either way.
                  if (downloadId != -1) {
                    observerFileDownloadState(context, downloadId, ad, unitId);
                  }
                  sendAdInfoCloseAction(context, closeAction);
                }
              });
        }
      }

      return DisplayInfoStyleDownload;
    }

    // On the web path the activity is started with FLAG_ACTIVITY_NEW_TASK, because the context
    // passed in may not be an activity.
    Intent intent = new Intent(context, AdInfoDisplayer.class);

    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("INFO_URL", url);
    intent.putExtra("INFO_NAME", adTitle);
    // The ad is carried as Base64 of its protobuf bytes so it fits in a string extra; onCreate
    // reverses this with parseFrom.
    intent.putExtra("INFO_MODE", EncodingUtils.encodeBase64(ad.toByteArray()));

    // Optional extras are set only when non-empty, so onCreate reads null for any that were
    // skipped.
    if (!StringUtils.isEmpty(closeAction)) {
      intent.putExtra("INFO_CLOSE_ACTION", closeAction);
    }

    if (!StringUtils.isEmpty(unitId)) {
      intent.putExtra("INFO_UNITID", unitId);
    }

    if (!StringUtils.isEmpty(clkSession)) {
      intent.putExtra("INFO_SESSION", clkSession);
    }

    context.startActivity(intent);

    return DisplayInfoStyleWeb;
  }

  private static boolean installApk(Context context, Uri uri) {
    boolean result = false;
    try {
      Intent i_install = new Intent(Intent.ACTION_VIEW);
      i_install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i_install.setAction("android.intent.action.VIEW");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Uri uriForFile = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(uri.getPath()));
        i_install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i_install.setDataAndType(uriForFile, "application/vnd.android.package-archive");
      } else {
        i_install.setDataAndType(uri, "application/vnd.android.package-archive");
      }
      context.startActivity(i_install);
      result = true;
    } catch (Exception e) {
      e.printStackTrace();
      Logger.error("Install apk " + uri + " failed " + e);
    }
    return result;
  }

  private static void observerFileDownloadState(final Context context, long downloadId, DamModels.Adobj ad, String slotId) {
    // Uses the process-wide application context when it is set, and falls back to the caller's
    // context otherwise.
    Context targetContext = (AppContext.appContext == null ? context : AppContext.appContext);
    ApkDownloadManager.getInstance().enqueue(targetContext, ad, downloadId, slotId);
  }

  /**
   * Broadcasts an intent whose action is the close action string; a null or empty value sends
   * nothing.
   */
  private static void sendAdInfoCloseAction(Context context, String closeAction)
  {
    if (!StringUtils.isEmpty(closeAction)) {
      context.sendBroadcast(new Intent(closeAction));
    }
  }

  private void setupViews()
  {
    RelativeLayout rootView = new RelativeLayout(this);
    setContentView(rootView, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    mWebView = new WebView(this);
    mWebView.getSettings().setDomStorageEnabled(true);
    mWebView.getSettings().setAppCacheEnabled(true);
    mWebView.getSettings().setJavaScriptEnabled(true);

    // File-URL access is switched off explicitly; these two settings exist only from API 16.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
      mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Pages with invalid certificates are not loaded
        handler.cancel();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
          if (url.startsWith("intent://")) {
            Logger.warn("暂不支持 intent:// 协议处理: " + url);
          } else if (!url.startsWith("http")) {
            try {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(intent);
            } catch (Exception e) {
              e.printStackTrace();
              Toast.makeText(AdInfoDisplayer.this, "即将打开的应用未安装", Toast.LENGTH_SHORT).show();
            }
            return true;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        return super.shouldOverrideUrlLoading(view, url);
      }

    });

    mWebView.setDownloadListener(new DownloadListener()
    {
      @Override
      public void onDownloadStart(
          String url,
          String userAgent,
          String contentDisposition,
          String mimeType,
          long contentLength)
      {
        // Downloads started from within the page reuse the ad's tracking data. The task URL is the
        // file link, while the origin URL is the landing page.
        if (DebugFlags.isBuiltinDownloaderEnabled()) {
          DamDownloadTaskModel task = new DamDownloadTaskModel.Builder()
              .setUrl(url)
              .setOriginUrl(mAdURL)
              .setSlotid(mAdUnitId)
              .setAdid(mAd != null ? mAd.getAdid() : "")
              .setSession(mAdClkSession)
              .setFileMD5(AdWrapper.getFileMd5(mAd))
              .setDownloadBeginTrackingUrls(AdWrapper.getDownloadStartUrls(mAd))
              .setDownloadCompleteTrackingUrls(AdWrapper.getDownloadCompleteUrls(mAd))
              .setInstallBeginTrackingUrls(AdWrapper.getInstallStartUrls(mAd))
              .setInstallCompleteTrackingUrls(AdWrapper.getInstallCompleteUrls(mAd))
              .build();

          // Passing a null callback means no close action is broadcast for in-page downloads; it
          // is sent from onDestroy instead.
          DownloadConfirmer.startDownload(AdInfoDisplayer.this, task, null);
        } else {
          // Without the built-in downloader, the system download is named after the ad title, or
          // after a time-based default title when the ad has none.
          String fileTitle = mAdTitle;

          if (StringUtils.isEmpty(fileTitle)) {
            fileTitle = TimeUtils.getDefaultTitle();
          }

          FileDownloader.download(
                  AdInfoDisplayer.this,
                  url,
                  fileTitle,
                  new FileDownloader.DownloadCallback() {
                    @Override
                    public void onComplete(long downloadId) {
                      if (downloadId != -1) {
                        observerFileDownloadState(AdInfoDisplayer.this, downloadId, mAd, mAdUnitId);
                      }
                    }
                  });
        }
      }
    });

    rootView.addView(
        mWebView, new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Views are built first so that mWebView exists before loadUrl below.
    setupViews();

    Intent intent = getIntent();

    if (intent != null) {
      mAdURL = intent.getStringExtra("INFO_URL");
      mAdTitle = intent.getStringExtra("INFO_NAME");
      mAdCloseAction = intent.getStringExtra("INFO_CLOSE_ACTION");
      mAdUnitId = intent.getStringExtra("INFO_UNITID");
      mAdClkSession = intent.getStringExtra("INFO_SESSION");

      // A missing or corrupt INFO_MODE extra only leaves mAd null; the page still loads.
      try {
        mAd = DamModels.Adobj.parseFrom(EncodingUtils.decodeBase64(intent.getStringExtra("INFO_MODE")));
      } catch (Exception e) {
        e.printStackTrace();
        Logger.error("Parse ad model from bytes failed " + e);
      }
    }

    if (mAdURL != null) {
      mWebView.loadUrl(mAdURL);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    menu.add("分享");
    return true;
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // On the web path, the close action is sent when the activity is torn down after the user
    // leaves the page.
    sendAdInfoCloseAction(this, mAdCloseAction);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getTitle() == "分享") {
      // Shares the ad's click URL, not the page currently loaded; with no ad the URL is empty and
      // only a warning is logged.
      String sharedUrl = mAd == null ? "" : mAd.getClkurl();

      if (!StringUtils.isEmpty(sharedUrl)) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, sharedUrl);

        startActivity(Intent.createChooser(intent, "分享"));
      } else {
        Logger.warn("Cannot shared an empty URL!");
      }
    }

    return super.onOptionsItemSelected(item);
  }
}
