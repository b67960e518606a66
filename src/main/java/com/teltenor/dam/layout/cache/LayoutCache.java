/*
 * Keeps an in-memory map from a layout URL, or a fixed default key, to layout JSON text, filled
 * from three sources: built-in layouts registered by registerDefaults, a remote layout
 * configuration fetched by loadLayouts, and single on-demand downloads from getLayoutOrDownload.
 * loadLayouts parses the configuration, then cacheLayoutConfig walks its items. It skips those
 * disabled for the matching SDK version, reuses an on-disk copy under the app files directory when
 * its MD5 matches the expected one, and otherwise downloads, writes and stores the body. Every
 * insertion goes through putLayout, and readers see only what is already in the map when they ask.
 */
package com.teltenor.dam.layout.cache;

import android.content.Context;

import com.teltenor.dam.config.EndpointUrls;
import com.teltenor.dam.download.HttpRequester;
import com.teltenor.dam.models.config.LayoutConfig;
import com.teltenor.dam.models.config.LayoutConfigExclude;
import com.teltenor.dam.models.config.LayoutConfigItem;
import com.teltenor.device.FileHashUtils;
import com.teltenor.device.FileUtils;
import com.teltenor.device.Logger;
import com.teltenor.device.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Process-wide singleton: the constructor is private, so every caller shares one map and one
 * HttpRequester through getInstance.
 */
public class LayoutCache {
    /**
     * Created lazily on the first getInstance call and never reset afterwards.
     */
    private static LayoutCache instance = null;

    /**
     * Keys are layout URLs or the default_* keys; values are raw layout JSON text. A later put for
     * the same key replaces the earlier text, and this class never removes entries.
     */
    private HashMap<String, String> layoutMap = new HashMap<String, String>();
    /**
     * Shared by every download this class starts: the configuration fetch, per-item refreshes and
     * on-demand layout loads.
     */
    private HttpRequester downloader;

    /**
     * Runs only from getInstance, so the downloader exists before any public method can use it.
     */
    private LayoutCache() {
        downloader = new HttpRequester();
    }

    /**
     * Synchronized on the class so that two threads calling at once cannot both see null and build
     * separate instances with separate maps.
     */
    public synchronized static LayoutCache getInstance() {
        if (instance == null) {
            instance = new LayoutCache();
        }
        return instance;
    }

    /**
     * Returns null when nothing is stored for the URL, for example before loadLayouts has
     * delivered its items.
     */
    private String getLayout(String url) {
        return layoutMap.get(url);
    }

    /**
     * Does nothing when the parsed configuration or its item list is null. For each usable item it
     * either loads the verified local file into the map, or starts a download whose callback
     * writes the file and stores the text.
     */
    private void cacheLayoutConfig(Context context, LayoutConfig layoutConfig) {
        if (layoutConfig != null && layoutConfig.data != null) {
            // One flat directory under the app's private files directory holds every cached
            // layout; mkdirs also creates any missing parent directories.
            String cacheDir = context.getFilesDir() + "/addam_cache/layout/";
            if (!new File(cacheDir).exists()) {
                new File(cacheDir).mkdirs();
            }
            // layout ids disabled for this SDK version
            LayoutConfigExclude excludeConfig = null;
            // Only the first entry whose sdk_version equals the literal below is used; because of
            // the break, later entries for the same version are never consulted. With no match,
            // excludeConfig stays null and no item is excluded.
            if (layoutConfig.android_disable != null) {
                for (LayoutConfigExclude e : layoutConfig.android_disable) {
                    // The comparison is exact against one fixed version literal, so entries for
                    // any other sdk_version have no effect here.
                    if (StringUtils.equals(e.sdk_version, "1.8.1")) {
                        excludeConfig = e;
                        break;
                    }
                }
            }
            // Items lacking either a URL or an expected MD5 are skipped without logging, because
            // neither the cache file name nor the content check could be formed.
            for (LayoutConfigItem item : layoutConfig.data) {
                if (!StringUtils.isEmpty(item.url) && !StringUtils.isEmpty(item.md5)) {
                    boolean exclude = false;
                    if (excludeConfig != null) {
                        // Linear scan of the disabled ids. For example, with data [3, 7], an item
                        // with id 7 is skipped, while an item with id 5 goes on to the file check.
                        for (int id : excludeConfig.data) {
                            if (item.id == id) {
                                exclude = true;
                                break;
                            }
                        }
                    }
                    if (exclude) {
                        // An excluded item gets neither a file check nor a download, and any map
                        // entry left from an earlier load stays in place.
                        Logger.debug("LayoutCache ignore this item(" + item.id + ") for this sdk version");
                        continue;
                    }

                    // The file name is the MD5 of the URL, so the same URL maps to the same file
                    // across runs. item.md5, by contrast, is the expected hash of the file's
                    // content, so the two hashes serve different purposes.
                    String path = cacheDir + FileHashUtils.md5(item.url);
                    boolean matched = false;
                    // A missing file leaves matched false, which sends the item to the download
                    // branch.
                    if (new File(path).exists()) {
                        Logger.debug("LayoutCache file exist: (" + item.url + ")");
                        String localFileMd5 = FileHashUtils.fileMd5(path);
                        // Compared without regard to letter case, so digests that differ only in
                        // case still count as a match.
                        matched = StringUtils.equalsIgnoreCase(localFileMd5, item.md5);
                        Logger.debug("LayoutCache checking the file md5: "+ localFileMd5 + " <---> " + item.md5);
                    }
                    // On a match, the stored file is used as the layout text and no network
                    // request is made. On a mismatch, including a stale file, the item is
                    // downloaded again and the file is overwritten.
                    if (matched) {
                        Logger.debug("LayoutCache file matched: (" + item.url + ")");
                        byte[] content = FileUtils.readFile(path);
                        // A null or empty read result adds nothing to the map. Because matched was
                        // true, it also starts no download, so that URL stays uncached until the
                        // next configuration load or an on-demand request.
                        if (content != null && content.length > 0) {
                            Logger.debug("LayoutCache put the file into cache: " + content.length + " bytes");
                            putLayout(new String(content), item.url);
                        }
                    } else {
                        Logger.debug("LayoutCache file not match: " + item.url + ")");
                        // The MD5 comparison covers only a file already on disk. A fresh body is
                        // written and stored as received, and it is compared against item.md5 when
                        // a later configuration load finds the file.
                        downloader.load(item.url, new HttpRequester.ResponseCallback() {
                            @Override
                            public void onResponse(byte[] body) {
                                // A null or empty body leaves both the file and the map untouched,
                                // so an older mismatched file stays on disk.
                                if (body != null && body.length > 0) {
                                    Logger.debug("LayoutCache create file: " + path + "  for url: " + item.url);
                                    // The map entry is added after the write whether or not the
                                    // write succeeded, since writeToFile reports failures only by
                                    // printing the stack trace.
                                    writeToFile(body, path);
                                    putLayout(new String(body), item.url);
                                    Logger.debug("LayoutCache download success write the file into cache: " + item.url);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * The single gate for map writes: an empty layout text or empty URL is dropped rather than
     * stored, so empty entries never reach the map through this class.
     */
    private void putLayout(String layout, String url) {
        if (!StringUtils.isEmpty(layout) && !StringUtils.isEmpty(url)) {
            layoutMap.put(url, layout);
        }
    }

    /**
     * Copies the whole byte array into the file at the given path. For example, a 2500-byte body
     * is written as chunks of 1024, 1024 and 452 bytes.
     */
    private void writeToFile(byte[] b, String decodeFileName) {
        try {
            File file = new File(decodeFileName);
            if (file.exists()) {
                file.createNewFile();
            }
            // Opening a FileOutputStream without append creates the file if it is absent and
            // truncates an existing one, so old cached content is replaced rather than added to.
            OutputStream out = new FileOutputStream(decodeFileName);
            InputStream sbs = new ByteArrayInputStream(b);
            int byteread;
            byte[] buffer = new byte[1024];
            while ((byteread = sbs.read(buffer)) != -1) {
                out.write(buffer, 0, byteread);
            }
            sbs.close();
            out.close();
        } catch (Exception e) {
            // Any I/O failure is printed and swallowed, so callers cannot tell whether the file
            // was written.
            e.printStackTrace();
        }
    }

    /**
     * Built-in banner layout on a 640x100 reference canvas. Its root View nests Image, Label and
     * View nodes, placed by parent alignment, margins and references to other nodes' ids. The bind
     * and src fields hold symbolic names rather than data.
     */
    private final String bannerLayoutJson = "{\"layout_version\":1,\"build\":1,\"refer_width\":640,\"refer_height\":100,\"description\":\"风格1\",\"content\":{\"type\":\"View\",\"description\":\"最外层视图\",\"id\":1000,\"background_color\":\"#FFFFFF\",\"sub_views\":[{\"type\":\"Image\",\"description\":\"右侧背景\",\"width\":212,\"height\":100,\"center_vertical\":true,\"align_parent_right\":true,\"bind\":\"AD_DEFAULT_BG\",\"scale\":\"scale_fill\",\"src\":\"DEFAULT_LEFT_TRIANGLE_ICON\"},{\"type\":\"Image\",\"description\":\"Logo图标\",\"id\":1001,\"width\":60,\"height\":60,\"center_vertical\":true,\"margin_left\":10,\"bind\":\"AD_LOGO_IMG\"},{\"type\":\"View\",\"description\":\"右侧下载图标\",\"id\":1002,\"width\":100,\"height\":36,\"align_parent_right\":true,\"align_parent_bottom\":true,\"margin_right\":15,\"margin_bottom\":14,\"background_color\":\"#4B8BE5\",\"bounds\":{\"color\":\"#BDBDBD\",\"radius\":18,\"width\":0},\"sub_views\":[{\"type\":\"Image\",\"description\":\"下载icon\",\"id\":1003,\"width\":20,\"height\":20,\"center_vertical\":true,\"margin_left\":12,\"src\":\"DEFAULT_DOWNLOAD_ARROWS_ICON\"},{\"type\":\"Label\",\"description\":\"立即查看\",\"id\":1004,\"text\":\"立即查看\",\"text_size\":14,\"text_center_vertical\":true,\"text_center_horizontal\":true,\"to_right\":1003,\"margin_left\":0,\"margin_right\":0,\"align_parent_right\":true,\"center_vertical\":true,\"width\":0,\"height\":0,\"text_color\":\"#FFFFFF\"}]},{\"type\":\"Label\",\"description\":\"广告语\",\"id\":1005,\"text_color\":\"#000000\",\"text_size\":22,\"text_single_line\":false,\"bind\":\"AD_CONTENT\",\"align_top\":1001,\"to_right\":1001,\"align_parent_right\":true,\"margin_left\":12,\"margin_right\":0,\"margin_top\":0},{\"type\":\"Label\",\"description\":\"广告标题\",\"id\":1006,\"text_color\":\"#000000\",\"text_size\":21,\"text_single_line\":true,\"bind\":\"AD_TITLE\",\"to_right\":1001,\"to_left\":1002,\"below\":1005,\"margin_left\":12,\"margin_right\":0,\"margin_top\":7},{\"type\":\"View\",\"description\":\"广告标识\",\"background_color\":\"#C3C3C3\",\"id\":1006,\"width\":92,\"height\":40,\"align_parent_right\":true,\"align_parent_top\":true,\"margin_right\":-46,\"margin_top\":-20,\"bounds\":{\"color\":\"#FFFFFF\",\"radius\":20,\"width\":0},\"sub_views\":[{\"type\":\"Label\",\"description\":\"广告标识文字\",\"id\":1007,\"text_color\":\"#FFFFFF\",\"text_center_vertical\":true,\"text_center_horizontal\":true,\"text\":\"广告\",\"text_size\":14,\"width\":46,\"height\":20,\"align_parent_left\":true,\"align_parent_bottom\":true}]}]}}";
    /**
     * Built-in interstitial layout on a 500x600 reference canvas, stored under
     * default_interstitial.
     */
    private final String interstitialLayoutJson = "{\"layout_version\":1,\"build\":0,\"refer_width\":500,\"refer_height\":600,\"content\":{\"type\":\"View\",\"description\":\"最外层\",\"id\":1000,\"background_color\":\"#FFFFFF\",\"sub_views\":[{\"type\":\"View\",\"description\":\"默认背景\",\"bind\":\"AD_DEFAULT_BG\",\"align_parent_left\":true,\"align_parent_right\":true,\"align_parent_top\":true,\"align_parent_bottom\":true,\"sub_views\":[{\"type\":\"Image\",\"description\":\"默认左侧背景图\",\"width\":155,\"height\":0,\"align_parent_top\":true,\"align_parent_left\":true,\"margin_top\":-40,\"margin_left\":0,\"src\":\"DEFAULT_RIGHT_TRIANGLE_ICON\"},{\"type\":\"Image\",\"description\":\"默认右侧背景图\",\"width\":155,\"height\":0,\"align_parent_right\":true,\"center_vertical\":true,\"margin_right\":0,\"src\":\"DEFAULT_LEFT_TRIANGLE_ICON\"}]},{\"type\":\"View\",\"description\":\"上半部分\",\"id\":1001,\"width\":500,\"height\":300,\"align_parent_top\":true,\"center_horizontal\":true,\"margin_top\":0,\"sub_views\":[{\"type\":\"Image\",\"description\":\"Logo图标\",\"id\":1002,\"width\":80,\"height\":80,\"center_vertical\":true,\"center_horizontal\":true,\"bind\":\"AD_LOGO_IMG\"},{\"type\":\"Label\",\"description\":\"标题\",\"id\":1003,\"center_horizontal\":true,\"below\":1002,\"margin_top\":22,\"width\":500,\"height\":0,\"text_center_horizontal\":true,\"text_single_line\":true,\"text_size\":25,\"text_color\":\"#000000\",\"bind\":\"AD_TITLE\"}]},{\"type\":\"View\",\"description\":\"中部分\",\"id\":1004,\"width\":500,\"height\":150,\"margin_top\":0,\"center_horizontal\":true,\"below\":1001,\"sub_views\":[{\"type\":\"View\",\"description\":\"查看按钮\",\"id\":1005,\"width\":140,\"height\":36,\"center_horizontal\":true,\"center_vertical\":true,\"background_color\":\"#4B8BE5\",\"bounds\":{\"color\":\"#4B8BE5\",\"radius\":18,\"width\":0},\"sub_views\":[{\"type\":\"Image\",\"description\":\"查看按钮-图标\",\"id\":1006,\"width\":20,\"height\":20,\"center_vertical\":true,\"margin_left\":18,\"src\":\"DEFAULT_DOWNLOAD_ARROWS_ICON\"},{\"type\":\"Label\",\"description\":\"查看按钮-文字\",\"id\":1007,\"text\":\"立即查看\",\"text_color\":\"#FFFFFF\",\"text_size\":16,\"text_center_vertical\":true,\"text_center_horizontal\":true,\"to_right\":1006,\"margin_left\":0,\"margin_right\":0,\"align_parent_right\":true,\"center_vertical\":true,\"width\":0,\"height\":0}]}]},{\"type\":\"View\",\"description\":\"下部分\",\"id\":1008,\"width\":500,\"height\":150,\"margin_top\":0,\"center_horizontal\":true,\"below\":1004,\"sub_views\":[{\"type\":\"Label\",\"description\":\"广告语\",\"id\":1009,\"text_color\":\"#6A6A6A\",\"text_size\":23,\"text_center_vertical\":true,\"text_center_horizontal\":true,\"text_single_line\":false,\"width\":500,\"height\":0,\"center_horizontal\":true,\"center_vertical\":true,\"bind\":\"AD_CONTENT\"},{\"type\":\"View\",\"description\":\"横线\",\"width\":0,\"height\":1,\"align_parent_top\":true,\"align_parent_left\":true,\"align_parent_right\":true,\"background_color\":\"#F6F6F6\"}]}]}}";
    /**
     * Built-in splash layout on a 750x1334 canvas. Unlike the others, its layout_version is a
     * string. It also carries a nested compat object holding a second, version "1" layout of the
     * same design with one extra corner node and its label.
     */
    private final String splashLayoutJson = "{\"layout_version\":\"2\",\"build\":0,\"refer_width\":750,\"refer_height\":1334,\"description\":\"风格1\",\"content\":{\"type\":\"View\",\"description\":\"最外层\",\"id\":1000,\"background_color\":\"#FFFFFF\",\"sub_views\":[{\"type\":\"View\",\"description\":\"默认背景\",\"bind\":\"AD_DEFAULT_BG\",\"align_parent_left\":true,\"align_parent_right\":true,\"align_parent_top\":true,\"align_parent_bottom\":true,\"sub_views\":[{\"type\":\"Image\",\"description\":\"默认左侧背景图\",\"width\":180,\"height\":0,\"align_parent_top\":true,\"align_parent_left\":true,\"margin_top\":230,\"margin_left\":0,\"src\":\"DEFAULT_RIGHT_TRIANGLE_ICON\"},{\"type\":\"Image\",\"description\":\"默认右侧背景图\",\"width\":180,\"height\":0,\"align_parent_bottom\":true,\"align_parent_right\":true,\"margin_bottom\":230,\"margin_right\":0,\"src\":\"DEFAULT_LEFT_TRIANGLE_ICON\"}]},{\"type\":\"View\",\"description\":\"上半部分\",\"id\":1001,\"width\":750,\"height\":667,\"align_parent_top\":true,\"center_horizontal\":true,\"sub_views\":[{\"type\":\"Image\",\"description\":\"图标\",\"id\":1002,\"width\":130,\"height\":130,\"center_vertical\":true,\"center_horizontal\":true,\"bind\":\"AD_LOGO_IMG\"},{\"type\":\"Label\",\"description\":\"标题\",\"id\":1003,\"center_horizontal\":true,\"below\":1002,\"margin_top\":60,\"width\":750,\"height\":0,\"text_center_horizontal\":true,\"text_single_line\":true,\"text_size\":40,\"text_color\":\"#000000\",\"bind\":\"AD_TITLE\"}]},{\"type\":\"View\",\"description\":\"下部分\",\"id\":1008,\"width\":750,\"height\":667,\"margin_bottom\":0,\"center_horizontal\":true,\"align_parent_bottom\":true,\"sub_views\":[{\"type\":\"View\",\"description\":\"居中基准线\",\"id\":1009,\"width\":750,\"height\":1,\"center_horizontal\":true,\"center_vertical\":true},{\"type\":\"Label\",\"description\":\"广告语\",\"id\":1010,\"above\":1009,\"width\":700,\"height\":0,\"margin_bottom\":58,\"center_horizontal\":true,\"text_single_line\":false,\"text_center_vertical\":true,\"text_center_horizontal\":true,\"text_size\":36,\"text_color\":\"#9F9F9F\",\"bind\":\"AD_CONTENT\"},{\"type\":\"View\",\"description\":\"查看按钮\",\"id\":1011,\"width\":225,\"height\":62,\"below\":1009,\"margin_top\":58,\"center_horizontal\":true,\"background_color\":\"#4B8BE5\",\"bounds\":{\"color\":\"#4B8BE5\",\"radius\":31,\"width\":0},\"sub_views\":[{\"type\":\"Image\",\"description\":\"查看按钮-图标\",\"id\":1012,\"width\":38,\"height\":38,\"center_vertical\":true,\"margin_left\":28,\"src\":\"DEFAULT_DOWNLOAD_ARROWS_ICON\"},{\"type\":\"Label\",\"description\":\"立即查看\",\"id\":1013,\"text\":\"立即查看\",\"text_color\":\"#FFFFFF\",\"text_size\":28,\"text_center_vertical\":true,\"text_center_horizontal\":true,\"to_right\":1012,\"align_parent_right\":true,\"center_vertical\":true,\"margin_left\":0,\"margin_right\":0,\"width\":0,\"height\":0}]}]}]},\"compat\":{\"layout_version\":\"1\",\"build\":0,\"refer_width\":750,\"refer_height\":1334,\"description\":\"风格1, 兼容旧版本SDK, 包含广告标识\",\"content\":{\"type\":\"View\",\"description\":\"最外层\",\"id\":1000,\"background_color\":\"#FFFFFF\",\"sub_views\":[{\"type\":\"View\",\"description\":\"默认背景\",\"bind\":\"AD_DEFAULT_BG\",\"align_parent_left\":true,\"align_parent_right\":true,\"align_parent_top\":true,\"align_parent_bottom\":true,\"sub_views\":[{\"type\":\"Image\",\"description\":\"默认左侧背景图\",\"width\":180,\"height\":0,\"align_parent_top\":true,\"align_parent_left\":true,\"margin_top\":230,\"margin_left\":0,\"src\":\"DEFAULT_RIGHT_TRIANGLE_ICON\"},{\"type\":\"Image\",\"description\":\"默认右侧背景图\",\"width\":180,\"height\":0,\"align_parent_bottom\":true,\"align_parent_right\":true,\"margin_bottom\":230,\"margin_right\":0,\"src\":\"DEFAULT_LEFT_TRIANGLE_ICON\"}]},{\"type\":\"View\",\"description\":\"上半部分\",\"id\":1001,\"width\":750,\"height\":667,\"align_parent_top\":true,\"center_horizontal\":true,\"sub_views\":[{\"type\":\"Image\",\"description\":\"图标\",\"id\":1002,\"width\":130,\"height\":130,\"center_vertical\":true,\"center_horizontal\":true,\"bind\":\"AD_LOGO_IMG\"},{\"type\":\"Label\",\"description\":\"标题\",\"id\":1003,\"center_horizontal\":true,\"below\":1002,\"margin_top\":60,\"width\":750,\"height\":0,\"text_center_horizontal\":true,\"text_single_line\":true,\"text_size\":40,\"text_color\":\"#000000\",\"bind\":\"AD_TITLE\"}]},{\"type\":\"View\",\"description\":\"下部分\",\"id\":1008,\"width\":750,\"height\":667,\"margin_bottom\":0,\"center_horizontal\":true,\"align_parent_bottom\":true,\"sub_views\":[{\"type\":\"View\",\"description\":\"居中基准线\",\"id\":1009,\"width\":750,\"height\":1,\"center_horizontal\":true,\"center_vertical\":true},{\"type\":\"Label\",\"description\":\"广告语\",\"id\":1010,\"above\":1009,\"width\":700,\"height\":0,\"margin_bottom\":58,\"center_horizontal\":true,\"text_single_line\":false,\"text_center_vertical\":true,\"text_center_horizontal\":true,\"text_size\":36,\"text_color\":\"#9F9F9F\",\"bind\":\"AD_CONTENT\"},{\"type\":\"View\",\"description\":\"查看按钮\",\"id\":1011,\"width\":225,\"height\":62,\"below\":1009,\"margin_top\":58,\"center_horizontal\":true,\"background_color\":\"#4B8BE5\",\"bounds\":{\"color\":\"#4B8BE5\",\"radius\":31,\"width\":0},\"sub_views\":[{\"type\":\"Image\",\"description\":\"查看按钮-图标\",\"id\":1012,\"width\":38,\"height\":38,\"center_vertical\":true,\"margin_left\":28,\"src\":\"DEFAULT_DOWNLOAD_ARROWS_ICON\"},{\"type\":\"Label\",\"description\":\"立即查看\",\"id\":1013,\"text\":\"立即查看\",\"text_color\":\"#FFFFFF\",\"text_size\":28,\"text_center_vertical\":true,\"text_center_horizontal\":true,\"to_right\":1012,\"align_parent_right\":true,\"center_vertical\":true,\"margin_left\":0,\"margin_right\":0,\"width\":0,\"height\":0}]}]},{\"type\":\"View\",\"description\":\"广告标识\",\"background_color\":\"#CCCCCC\",\"id\":1014,\"width\":156,\"height\":72,\"align_parent_left\":true,\"align_parent_top\":true,\"margin_left\":-78,\"margin_top\":-36,\"bounds\":{\"color\":\"#CCCCCC\",\"radius\":36,\"width\":0},\"sub_views\":[{\"type\":\"Label\",\"description\":\"广告标识文字\",\"id\":1015,\"text_color\":\"#FFFFFF\",\"text_center_vertical\":true,\"text_center_horizontal\":true,\"text\":\"广告\",\"text_size\":21,\"width\":78,\"height\":36,\"align_parent_right\":true,\"align_parent_bottom\":true}]}]}}}";
    /**
     * Built-in focus layout on a 750x320 canvas, stored under default_focus.
     */
    private final String focusLayoutJson = "{\"layout_version\":1,\"build\":2,\"refer_width\":750,\"refer_height\":320,\"content\":{\"type\":\"View\",\"description\":\"最外层\",\"id\":1000,\"background_color\":\"#FFFFFF\",\"sub_views\":[{\"type\":\"View\",\"description\":\"默认背景\",\"bind\":\"AD_DEFAULT_BG\",\"margin_left\":0,\"margin_bottom\":0,\"margin_right\":0,\"margin_top\":0,\"sub_views\":[{\"type\":\"Image\",\"description\":\"默认左侧背景图\",\"width\":120,\"height\":0,\"align_parent_top\":true,\"align_parent_left\":true,\"margin_top\":0,\"margin_left\":0,\"src\":\"DEFAULT_RIGHT_TRIANGLE_ICON\"},{\"type\":\"Image\",\"description\":\"默认右侧背景图\",\"width\":120,\"height\":0,\"align_parent_bottom\":true,\"align_parent_right\":true,\"margin_bottom\":0,\"margin_right\":0,\"src\":\"DEFAULT_LEFT_TRIANGLE_ICON\"}]},{\"type\":\"View\",\"description\":\"下部分区域-1/3\",\"id\":1001,\"height\":106,\"margin_left\":0,\"margin_right\":0,\"align_parent_bottom\":true,\"sub_views\":[{\"type\":\"View\",\"description\":\"立即查看\",\"id\":1002,\"width\":125,\"height\":36,\"align_parent_top\":true,\"align_parent_right\":true,\"margin_right\":25,\"background_color\":\"#4B8BE5\",\"bounds\":{\"color\":\"#4B8BE5\",\"radius\":18,\"width\":0},\"sub_views\":[{\"type\":\"Image\",\"description\":\"立即查看-图标\",\"id\":1003,\"width\":25,\"height\":25,\"center_vertical\":true,\"margin_left\":7,\"src\":\"DEFAULT_DOWNLOAD_ARROWS_ICON\"},{\"type\":\"Label\",\"description\":\"立即查看-文字\",\"id\":1004,\"width\":0,\"height\":0,\"center_vertical\":true,\"to_right\":1003,\"margin_left\":0,\"margin_right\":0,\"text_single_line\":true,\"text_center_vertical\":true,\"text_center_horizontal\":true,\"align_parent_right\":true,\"text\":\"立即查看\",\"text_size\":16,\"text_color\":\"#FFFFFF\"}]},{\"type\":\"Label\",\"description\":\"广告语\",\"id\":1005,\"width\":0,\"height\":0,\"align_parent_top\":true,\"align_parent_left\":true,\"to_left\":1002,\"margin_left\":30,\"margin_right\":10,\"text_single_line\":false,\"text_size\":26,\"text_color\":\"#666666\",\"bind\":\"AD_CONTENT\"}]},{\"type\":\"View\",\"description\":\"上部分区域-2/3\",\"id\":1006,\"above\":1001,\"align_parent_top\":true,\"width\":0,\"height\":0,\"margin_left\":0,\"margin_right\":0,\"margin_top\":0,\"margin_bottom\":0,\"sub_views\":[{\"type\":\"Image\",\"description\":\"创意图\",\"id\":1007,\"width\":266,\"height\":150,\"center_vertical\":true,\"margin_left\":30,\"bind\":\"AD_EXT_IMG\"},{\"type\":\"Label\",\"description\":\"标题\",\"id\":1008,\"height\":68,\"to_right\":1007,\"align_top\":1007,\"margin_right\":0,\"margin_left\":25,\"margin_top\":0,\"text_single_line\":true,\"text_center_vertical\":true,\"text_size\":30,\"text_color\":\"#000000\",\"bind\":\"AD_TITLE\"},{\"type\":\"Label\",\"description\":\"副标题\",\"id\":1009,\"to_right\":1007,\"align_bottom\":1007,\"margin_right\":0,\"margin_left\":25,\"margin_bottom\":10,\"text_single_line\":false,\"text_size\":28,\"text_color\":\"#000000\",\"bind\":\"AD_SUBTITLE\"}]}]}}";
    /**
     * Built-in native layout on a 750x240 canvas, stored under default_native.
     */
    private final String nativeLayoutJson = "{\"layout_version\":1,\"build\":1,\"refer_width\":750,\"refer_height\":240,\"content\":{\"type\":\"View\",\"description\":\"最外层\",\"id\":1000,\"background_color\":\"#FFFFFF\",\"sub_views\":[{\"type\":\"View\",\"description\":\"上部分\",\"id\":1001,\"width\":710,\"height\":0,\"margin_left\":20,\"margin_right\":20,\"margin_top\":0,\"sub_views\":[{\"type\":\"Label\",\"description\":\"广告语\",\"id\":1002,\"text_size\":32,\"text_color\":\"#000000\",\"width\":710,\"height\":0,\"margin_left\":0,\"margin_top\":15,\"margin_right\":0,\"margin_bottom\":5,\"bind\":\"AD_CONTENT\"}]},{\"type\":\"View\",\"description\":\"下部分\",\"id\":1003,\"width\":710,\"height\":0,\"margin_left\":20,\"margin_right\":20,\"margin_bottom\":0,\"margin_top\":0,\"below\":1001,\"sub_views\":[{\"type\":\"View\",\"description\":\"下部分内容区域\",\"width\":710,\"height\":0,\"margin_left\":0,\"margin_right\":0,\"center_vertical\":true,\"margin_top\":15,\"margin_bottom\":15,\"sub_views\":[{\"type\":\"Image\",\"description\":\"创意图\",\"id\":1004,\"width\":220,\"height\":123,\"margin_left\":0,\"margin_top\":0,\"margin_bottom\":0,\"bind\":\"AD_EXT_IMG\"},{\"type\":\"Label\",\"description\":\"副标题\",\"id\":1005,\"text_size\":28,\"text_color\":\"#4D4D4D\",\"bind\":\"AD_SUBTITLE\",\"text_single_line\":false,\"to_right\":1004,\"align_parent_top\":true,\"align_parent_right\":true,\"margin_left\":30,\"margin_right\":10,\"margin_top\":0},{\"type\":\"Label\",\"id\":1007,\"text\":\"广告\",\"text_color\":\"#666666\",\"background_color\":\"#00000000\",\"text_size\":20,\"text_center_vertical\":true,\"text_center_horizontal\":true,\"width\":56,\"height\":32,\"align_parent_bottom\":true,\"align_parent_right\":true,\"margin_right\":0,\"margin_bottom\":0,\"bounds\":{\"color\":\"#B4B4B4\",\"radius\":8,\"width\":1}},{\"type\":\"Label\",\"description\":\"标题\",\"id\":1006,\"text_size\":26,\"text_color\":\"#000000\",\"bind\":\"AD_TITLE\",\"text_single_line\":true,\"to_right\":1004,\"to_left\":1007,\"align_parent_bottom\":true,\"margin_left\":30,\"margin_right\":10,\"margin_bottom\":0}]}]}]}}";

    /**
     * Returns the cached text for url, or null, and an empty url returns null with no request.
     * When nothing is cached and enableDynamic is true, a download is started whose callback
     * stores the body. Because layout is never reassigned after that, this call still returns null
     * even if the callback runs before the return, so the caller only gets the layout on a later
     * call.
     */
    public String getLayoutOrDownload(final String url, boolean enableDynamic) {
        String layout = null;
        if (!StringUtils.isEmpty(url)) {
            String cached = getLayout(url);
            if (!StringUtils.isEmpty(cached)) {
                layout = cached;
            } else if (enableDynamic) {
                // This path does no MD5 check and no disk write, so the layout lives only in
                // memory.
                downloader.load(url, new HttpRequester.ResponseCallback() {
                    @Override
                    public void onResponse(byte[] body) {
                        // An empty body becomes an empty string, which putLayout then drops; only
                        // null is rejected here.
                        if (body != null) {
                            String content = new String(body);
                            putLayout(content, url);
                        }
                    }
                });
            }
        }
        return layout;
    }

    /**
     * Starts the configuration fetch. Nothing is cached by this call itself, only by the callback
     * once a non-empty body arrives and is parsed. Calling it again re-runs the whole item walk,
     * and items whose files still match are simply re-read from disk.
     */
    public void loadLayouts(final Context context) {
        downloader.load(EndpointUrls.getLayoutConfigUrl(), new HttpRequester.ResponseCallback() {
            @Override
            public void onResponse(byte[] body) {
                if (body != null && body.length > 0) {
                    String json = new String(body);
                    if (!StringUtils.isEmpty(json)) {
                        // A null result from parsing is tolerated by cacheLayoutConfig, which then
                        // changes nothing.
                        LayoutConfig layoutConfig = LayoutConfig.fromJsonString(LayoutConfig.class, json);
                        cacheLayoutConfig(context, layoutConfig);
                    }
                }
            }
        });
    }

    /**
     * Must run before getDefaultLayout can return anything. Calling it again overwrites the same
     * five keys with the same text.
     */
    public void registerDefaults() {
        putLayout(bannerLayoutJson, "default_banner");
        putLayout(interstitialLayoutJson, "default_interstitial");
        putLayout(splashLayoutJson, "default_splash");
        putLayout(nativeLayoutJson, "default_native");
        putLayout(focusLayoutJson, "default_focus");
    }

    /**
     * Maps a slot to its default key, and InterstitialFull uses the splash layout rather than the
     * interstitial one. Returns null if registerDefaults has not run, and a null slotName throws
     * NullPointerException from the enum switch.
     */
    public String getDefaultLayout(AdSlot slotName) {
        String json = null;
        switch (slotName) {
            case Banner:
                json = layoutMap.get("default_banner");
                break;
            case InterstitialFull:
                json = layoutMap.get("default_splash");
                break;
            case Interstitial:
                json = layoutMap.get("default_interstitial");
                break;
            case Native:
                json = layoutMap.get("default_native");
                break;
            case Focus:
                json = layoutMap.get("default_focus");
                break;
        }
        return json;
    }

    /**
     * Ad placement kinds accepted by getDefaultLayout; each constant has its own case and default
     * key in that method's switch.
     */
    public enum AdSlot {
        Banner,
        InterstitialFull,
        Interstitial,
        Native,
        Focus,
    }
}
