/*
 * Wraps one ad object from the server together with the slot type it fills, and prepares what is
 * needed to show and track it. Bitmap loads register with a Loader so that requestLoad can notify
 * a listener when they are done, which means initLoader must run before any load call or
 * requestLoad. buildImpressions and buildClickTrackUrls produce tracking URLs by substituting
 * location, ad size and click coordinates into macro placeholders. Until those builders run, the
 * matching getters fall back to unsubstituted or empty-valued data. resolveLayout chooses the
 * layout HTML for the slot type from LayoutCache and falls back to a per-slot default.
 */
package com.teltenor.dam.ad.core;

import android.graphics.Bitmap;

import com.teltenor.dam.device.DamDeviceBuilder;
import com.teltenor.dam.layout.cache.LayoutCache;
import com.teltenor.dam.layout.cache.LayoutCache.AdSlot;
import com.teltenor.dam.config.DebugFlags;
import com.teltenor.dam.geometry.PointD;
import com.teltenor.dam.geometry.PointI;
import com.teltenor.dam.models.rest.DamAdobjExtInfo;
import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.device.DeviceUtils;
import com.teltenor.device.Loader;
import com.teltenor.device.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdWrapper {

  /**
   * Stays null until buildImpressions runs, and getImpressions checks for that null to build a
   * fallback list.
   */
  public ArrayList<AdImpression> impressions;
  /**
   * Stays null until buildClickTrackUrls runs, and getClickTrackUrls then returns the raw
   * detection URLs instead.
   */
  public ArrayList<String> clickTrackUrls;
  /**
   * Set only by buildClickTrackUrls; getClickUrl falls back to the ad's clkurl while this is
   * empty.
   */
  public String clickUrl;
  public String uuid;

  private DamModels.Adobj adObj;
  private AdSlotType slotType;
  /**
   * Created by initLoader; every load method and requestLoad dereference it, so initLoader has to
   * be called first.
   */
  private Loader loader;
  private Bitmap iconBitmap;
  private Bitmap imageBitmap;
  private Bitmap crtImageBitmap;
  /**
   * Holds the result of the last resolveLayout call and is returned unchanged by getLayoutHtml.
   */
  private String layoutHtml;

  // Constructential methods
  public AdWrapper(DamModels.Adobj obj, AdSlotType slotType) {
    uuid = UUID.randomUUID().toString();
    clickUrl = null;
    clickTrackUrls = null;
    
    adObj = obj;
    this.slotType = slotType;
  }

  // Public static methods
  public static boolean isSingleImageAd(DamModels.Adobj obj) {
    // True only for a non-null object whose adtype equals 1.
    return obj != null ? obj.getAdtype() == 1 : false;
  }
  
  /**
   * Parses the object's extinfo JSON into DamAdobjExtInfo and returns its file_md5. It returns
   * null when there is no object or no extinfo, and ApkDownloadManager then installs without a
   * checksum check.
   */
  public static String getFileMd5(DamModels.Adobj obj) {
    String md5 = null;
    if (obj != null && obj.hasExtinfo()) {
      String extInfo = obj.getExtinfo();
      DamAdobjExtInfo adobjExt = DamAdobjExtInfo.fromJsonString(
          DamAdobjExtInfo.class, extInfo);
      md5 = adobjExt.file_md5;
    }
    
    return md5;
  }

  /**
   * Copies the download-start tracking list into a new array. It returns null for a null object or
   * a null list, and an empty array for an empty list. The three methods below follow the same
   * pattern for their own tracking lists.
   */
  public static String[] getDownloadStartUrls(DamModels.Adobj obj) {
    String[] urls = null;
    if (obj != null) {
      List<String> list =  obj.getExttracking().getDownloadStartList();
      if (list != null) {
        urls = new String[list.size()];
        list.toArray(urls);
      }
    }
    return urls;
  }

    public static String[] getDownloadCompleteUrls(DamModels.Adobj obj) {
        String[] urls = null;
        if (obj != null) {
          List<String> list =  obj.getExttracking().getDownloadCompleteList();
            if (list != null) {
                urls = new String[list.size()];
                list.toArray(urls);
            }
        }
        return urls;
    }

    public static String[] getInstallStartUrls(DamModels.Adobj obj) {
        String[] urls = null;
        if (obj != null) {
            List<String> list =  obj.getExttracking().getInstallationStartList();
            if (list != null) {
                urls = new String[list.size()];
                list.toArray(urls);
            }
        }
        return urls;
    }

    public static String[] getInstallCompleteUrls(DamModels.Adobj obj) {
        String[] urls = null;
        if (obj != null) {
            List<String> list =  obj.getExttracking().getInstallationCompleteList();
            if (list != null) {
                urls = new String[list.size()];
                list.toArray(urls);
            }
        }
        return urls;
    }

  // Private methods 
  private ArrayList<DamModels.AdImpurl> getImpurls() {
    ArrayList<DamModels.AdImpurl> list = new ArrayList<DamModels.AdImpurl>();
    if (adObj != null) {
      list.addAll(adObj.getImpurlsetList());
    }
    if (list.size() == 0) {
      list.add(DamModels.AdImpurl.newBuilder()
          .setTimeoffset(0)
          .setUrl(adObj.getImpurl())
          .build());
    }
    return list;
  }

  /**
   * Returns a fresh copy of the click detection URLs with their macros still in place, so callers
   * can change the list without affecting the ad.
   */
  private ArrayList<String> getClickDetectUrls() {
    ArrayList<String> list = new ArrayList<String>();
    if (adObj != null) {
      list.addAll(adObj.getClkdetectionurlsList());
    }
    return list;
  }

  // Public methods
  public String getClickUrl() {
    String url = clickUrl;
    if (StringUtils.isEmpty(url)) {
      url = adObj.getClkurl();
    }
    return url;
  }

  /**
   * Builds the icon URL with the timeout and calls startTask before the async load. The callback
   * stores the bitmap and calls finishTask, so the Loader sees both the start and the end of this
   * load. The bitmap getter returns null until the callback has run.
   */
  public void loadIcon(int timeout) {
    String iconUrl = DeviceUtils.buildImageUrl(adObj.getIconurl(), timeout);
    loader.startTask();
    DeviceUtils.loadBitmap(iconUrl, new DeviceUtils.BitmapCallback() {
      @Override
      public void onBitmapLoaded(Bitmap bitmap) {
        iconBitmap = bitmap;
        loader.finishTask();
      }
    });
  }

  /**
   * Builds one AdImpression for each impression URL and captures the current location and the ad
   * size as strings for macro substitution later. A zero coordinate becomes an empty string rather
   * than "0.0". For example, xCoord 0, yCoord 31.2 and a 320 by 50 ad give lon "", lat "31.2", adw
   * "320" and adh "50".
   */
  public void buildImpressions(int width, int height) {
    PointD geo = DamDeviceBuilder.getInstance().getLocation();
    this.impressions = new ArrayList<AdImpression>();
    for (DamModels.AdImpurl impurl : this.getImpurls()) {
      String lon = "";
      if (geo.xCoord != 0) {
        lon += geo.xCoord;
      }
      String lat = "";
      if (geo.yCoord != 0) {
        lat += geo.yCoord;
      }
      String adw = "" + width;
      String adh = "" + height;
      this.impressions.add(new AdImpression(impurl, lon, lat, adw, adh));
    }
  }

  /**
   * Fills clickUrl and replaces the macros in every click detection URL straight away. The click
   * point fills the DOWN macros and adX and adY fill the UP macros. For example, clickX 120 turns
   * $$DOWNX$$ into 120. Lon and lat are blanked for zero coordinates, the same way
   * buildImpressions does it.
   */
  public void buildClickTrackUrls(int clickX, int clickY, int adX, int adY, int width, int height) {
    PointD geo = DamDeviceBuilder.getInstance().getLocation();
    String lon = "";
    if (geo.xCoord != 0) {
      lon += geo.xCoord;
    }
    String lat = "";
    if (geo.yCoord != 0) {
      lat += geo.yCoord;
    }
    
    String downX = "" + clickX;
    String downY = "" + clickY;
    String upX = "" + adX;
    String upY = "" + adY;
    String adw = "" + width;
    String adh = "" + height;

    clickUrl = adObj.getClkurl();
    this.clickTrackUrls = new ArrayList<String>();
    for (String clkdetecturl : this.getClickDetectUrls()) {
      String clickTrackUrl = MacroReplacer.replaceMacros(clkdetecturl, lon, lat, downX, downY, upX, upY, adw, adh);
      this.clickTrackUrls.add(clickTrackUrl);
    }
    
  } 

  /**
   * The listener is handed to the Loader's completion callback, so it is tied to the tasks started
   * by loadIcon, loadImage and loadCrtImage on this wrapper's loader.
   */
  public void requestLoad(final AdReadyListener listener) {
    loader.whenComplete(new Loader.CompletionListener() {
      @Override
      public void onComplete() {
        listener.onLoaded();
      }
    });
  }

  public ArrayList<String> getClickTrackUrls() {
    // Before buildClickTrackUrls runs, this returns the detection URLs with their macros left in
    // place.
    return this.clickTrackUrls == null ? getClickDetectUrls() : clickTrackUrls;
  }

  public void loadImage(int timeout) {
    String imageUrl = DeviceUtils.buildImageUrl(adObj.getImgpath(), timeout);
    loader.startTask();
    DeviceUtils.loadBitmap(imageUrl, new DeviceUtils.BitmapCallback() {
      @Override
      public void onBitmapLoaded(Bitmap bitmap) {
        imageBitmap = bitmap;
        loader.finishTask();
      }
    });
  }

  public ArrayList<AdImpression> getImpressions() {
    ArrayList<AdImpression> list = this.impressions;
    // Without buildImpressions, the fallback impressions carry null location and size, so
    // getMacroReplacedUrl replaces those macros with empty strings.
    if (list == null) {
      list = new ArrayList<AdImpression>();
      for (DamModels.AdImpurl impurl : this.getImpurls()) {
        list.add(new AdImpression(impurl, null, null, null, null));
      }
    }
    return list;
  }

  /**
   * Follows the same start/finish pairing as loadIcon, using the creative image URL.
   */
  public void loadCrtImage(int timeout) {
    String crtImageUrl = DeviceUtils.buildImageUrl(adObj.getCrtimgurl(), timeout);
    loader.startTask();
    DeviceUtils.loadBitmap(crtImageUrl, new DeviceUtils.BitmapCallback() {
      @Override
      public void onBitmapLoaded(Bitmap bitmap) {
        crtImageBitmap = bitmap;
        loader.finishTask();
      }
    });
  }

  public void initLoader() {
    this.loader = new Loader();
  }

  /**
   * Each slot type asks LayoutCache for a layout and falls back to that slot's default when the
   * result is empty. Native, Banner and InterstitialFull pass the ad's own layout URL only while
   * their DebugFlags switch is on, and pass "" otherwise. Focus and Interstitial always pass "".
   * The boolean argument is true for Native and Focus and false for the other slots. For slot type
   * None, layoutHtml is left as it was.
   */
  public String resolveLayout() {
    if (slotType == AdSlotType.Native) {
      String layoutUrl = "";
      if (DebugFlags.isNativeEnabled()) {
        layoutUrl = adObj.getLayout();
      }
      layoutHtml = LayoutCache.getInstance().getLayoutOrDownload(layoutUrl, true);
      if (StringUtils.isEmpty(layoutHtml)) {
        layoutHtml = LayoutCache.getInstance().getDefaultLayout(AdSlot.Native);
      }
    } else if (slotType == AdSlotType.Focus) {
      layoutHtml = LayoutCache.getInstance().getLayoutOrDownload("", true);
      if (StringUtils.isEmpty(layoutHtml)) {
        layoutHtml = LayoutCache.getInstance().getDefaultLayout(AdSlot.Focus);
      }
    } else if (slotType == AdSlotType.Banner) {
      String layoutUrl = "";
      if (DebugFlags.isBannerEnabled()) {
        layoutUrl = adObj.getAdbannerlayouturl();
      }
      layoutHtml = LayoutCache.getInstance().getLayoutOrDownload(layoutUrl, false);
      if (StringUtils.isEmpty(layoutHtml)) {
        layoutHtml = LayoutCache.getInstance().getDefaultLayout(AdSlot.Banner);
      }
    } else if (slotType == AdSlotType.Interstitial) {
      layoutHtml = LayoutCache.getInstance().getLayoutOrDownload("", false);
      if (StringUtils.isEmpty(layoutHtml)) {
        layoutHtml = LayoutCache.getInstance().getDefaultLayout(AdSlot.Interstitial);
      }
    } else if (slotType == AdSlotType.InterstitialFull) {
      String layoutUrl = "";
      if (DebugFlags.isSplashEnabled()) {
        layoutUrl = adObj.getAdimaxlayouturl();
      }
      layoutHtml = LayoutCache.getInstance().getLayoutOrDownload(layoutUrl, false);
      if (StringUtils.isEmpty(layoutHtml)) {
        layoutHtml = LayoutCache.getInstance().getDefaultLayout(AdSlot.InterstitialFull);
      }
    }

    return layoutHtml;
  }

  public Bitmap getIconBitmap() {
    return iconBitmap;
  }

  public Bitmap getCrtImageBitmap() {
    return crtImageBitmap;
  }

  public Bitmap getImageBitmap() {
    return imageBitmap;
  }

  public String getLayoutHtml() {
    return layoutHtml;
  }

  public String getAdTitle() {
    return adObj != null ? adObj.getAdtitle() : null;
  }

  public String getSubtitle() {
    return adObj != null ? adObj.getSubtitle() : null;
  }

  public String getAdContent() {
    return adObj != null ? adObj.getAdcontent() : null;
  }
  
  public int getAdType() {
    return adObj != null ? adObj.getAdtype() : 0;
  }
  
  public String getDeeplink() {
    return adObj != null ? adObj.getDeeplink() : null;
  }

  public ArrayList<String> getDeeplinkEvokeUrls() {
    ArrayList<String> urls = new ArrayList<String>();
    if (adObj != null && adObj.getExttracking() != null) {
      urls.addAll(adObj.getExttracking().getDeeplinkEvokeList());
    }

    return urls;
  }
  
  /**
   * Returns the default layout for the slot without consulting the ad. For None it returns null.
   */
  public String getSlotLayoutName() {
    String slotLayout = null;
    if (slotType == AdSlotType.Native) {
      slotLayout = LayoutCache.getInstance().getDefaultLayout(AdSlot.Native);
    } else if (slotType == AdSlotType.Focus) {
      slotLayout = LayoutCache.getInstance().getDefaultLayout(AdSlot.Focus);
    } else if (slotType == AdSlotType.Banner) {
      slotLayout = LayoutCache.getInstance().getDefaultLayout(AdSlot.Banner);
    } else if (slotType == AdSlotType.Interstitial) {
      slotLayout = LayoutCache.getInstance().getDefaultLayout(AdSlot.Interstitial);
    } else if (slotType == AdSlotType.InterstitialFull) {
      slotLayout = LayoutCache.getInstance().getDefaultLayout(AdSlot.InterstitialFull);
    }
    
    return slotLayout;
  }

  public float getStayOffset() {
    return adObj != null ? adObj.getStayoffset() : 0;
  }

  public String getAdId() {
    return adObj != null ? adObj.getAdid() : null;
  }

  /**
   * Returns 0,0 unless the ad has both a width and a height; a single set dimension is ignored.
   */
  public PointI getAdSize() {
    PointI size;
    if (adObj.hasWidth() && adObj.hasHeight()) {
      size = new PointI(adObj.getWidth(), adObj.getHeight());
    } else {
      size = new PointI(0, 0);
    }
    return size;
  }



  //Inner classes
  public class AdImpression {
    private DamModels.AdImpurl impurl;
    private String lon;
    private String lat;
    private String adWidth;
    private String adHeight;

    public AdImpression(DamModels.AdImpurl impurl, String lon, String lat, String adWidth, String adHeight) {
      this.impurl = impurl;
      this.lon = lon;
      this.lat = lat;
      this.adWidth = adWidth;
      this.adHeight = adHeight;
    }

    public String getUrl() {
      return this.impurl.getUrl();
    }

    public float getTimeoffset() {
      return this.impurl.getTimeoffset();
    }

    /**
     * An impression has no click, so the four DOWN and UP macros always become empty strings here.
     */
    public String getMacroReplacedUrl() {
      return MacroReplacer.replaceMacros(this.impurl.getUrl(), this.lon, this.lat, null, null, null, null, this.adWidth, this.adHeight);
    }

  }

  /**
   * Performs literal, non-regex replacement of every occurrence of each macro, and turns a null
   * value into an empty string. For example, "a=$$ADW$$&b=$$ADH$$" with adw "320" and adh null
   * becomes "a=320&b=". A null URL returns null, and placeholders without a match are left as they
   * are.
   */
  private static class MacroReplacer {
    static String replaceMacros(String url, String lon, String lat,
        String downx, String downy, String upx, String upy, String adw,
        String adh) {
      if (url == null) {
        return null;
      }

      url = url.replace("$$LON$$", (lon == null) ? "" : lon);
      url = url.replace("$$LAT$$", (lat == null) ? "" : lat);
      url = url.replace("$$DOWNX$$", (downx == null) ? "" : downx);
      url = url.replace("$$DOWNY$$", (downy == null) ? "" : downy);
      url = url.replace("$$UPX$$", (upx == null) ? "" : upx);
      url = url.replace("$$UPY$$", (upy == null) ? "" : upy);
      url = url.replace("$$ADW$$", (adw == null) ? "" : adw);
      url = url.replace("$$ADH$$", (adh == null) ? "" : adh);

      return url;
    }
  }

  public static interface AdReadyListener {
    public void onLoaded();
  }

  public static enum AdSlotType {
    None, Banner, InterstitialFull, Interstitial, Native, Focus
  }

}
