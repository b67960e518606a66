/*
 * Keeps the current user's emoji packages in an insertion-ordered map, hands them to the emoticon
 * UI and keeps them in step with the server. On start, one runnable on the dispatcher's handler
 * fills the map from the JSON cached in PreferenceStore, or from a built-in package when no cache
 * exists, and then pages through the server's package list. After the last page, the map is
 * replaced and cached. Each package's emojis are then paged in separately, and each finished
 * package re-saves the cache and recomputes allEmojiLoaded.
 */
package com.sysato.me.d.emoji;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sysato.me.config.PreferenceStore;
import com.sysato.me.config.WooApplication;
import com.sysato.me.model.response.Page;
import com.sysato.me.model.vo.WZEmoji;
import com.sysato.me.model.vo.WZEmojiPackage;
import com.sysato.me.ui.view.emoticon.EmoticonImageLoader;
import com.sysato.me.ui.view.emoticon.EmoticonManager;
import com.sysato.me.ui.view.emoticon.EmoticonPackage;
import com.sysato.me.worker.MessageDispatcher;
import com.sysato.me.account.AccountManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmojiPackageManager extends MessageDispatcher implements EmoticonManager {

    /**
     * Lazily created singleton. getInstance binds it to the user id AccountManager reports at the
     * first call and starts it. resetInstance drops it, so the next getInstance builds a new one
     * for the user id reported then.
     */
    private static EmojiPackageManager instance = null;

    public static EmojiPackageManager getInstance() {

        if (instance == null) {
            instance = new EmojiPackageManager(AccountManager.getInstance().getUserId());
            instance.start(WooApplication.getInstance().getApplicationContext());
        }

        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    private long userId;
    /**
     * Guards loadPackages so only one paged package fetch runs at a time. It is set before the
     * first page request and cleared on the last page or on error.
     */
    private boolean loading;
    /**
     * Preference key for this user's cached JSON; for example, user id 42 gives
     * user_emoji_package_json_str_42.
     */
    private String cacheKey;
    /**
     * Maps package id to package. It is a LinkedHashMap, so getPackageList returns packages in
     * insertion order, which after a sync is the order the server sent.
     */
    private Map<Long, WZEmojiPackage> packageMap;
    /**
     * Starts true. A finished emoji fetch sets it false when some package in the map still has a
     * null or empty emoticon list.
     */
    private boolean allEmojiLoaded;

    public EmojiPackageManager(long userId) {
        this.userId = userId;
        this.packageMap = new LinkedHashMap<Long, WZEmojiPackage>();
        this.allEmojiLoaded = true;

        cacheKey = String.format("user_emoji_package_json_str_%d", this.userId);
    }

    @Override
    public void start(Context context) {
        super.start(context);

        // The cache load and the first network request share one runnable, so the cached map is in
        // place before any fetched result is merged into it on the same queue.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadCachedPackages();
                loadPackages();
            }
        });
    }

    public boolean isAllEmojiLoaded() {
        return allEmojiLoaded;
    }

    /**
     * Starts a paged fetch from the first page, with a null cursor and an empty accumulator. Calls
     * made while a fetch is still running do nothing.
     */
    public void loadPackages() {
        if (!loading) {
            loading = true;
            fetchPackagesPage(new ArrayList<WZEmojiPackage>(), null);
        }
    }

    @Override
    public List<? extends EmoticonPackage> getEmoticonPackageList() {
        return getPackageList();
    }

    /**
     * Builds a new list from the map's values in map order, so adding to or removing from the
     * result leaves packageMap unchanged.
     */
    public List<WZEmojiPackage> getPackageList() {

        List<WZEmojiPackage> packages = new ArrayList<WZEmojiPackage>();

        for (Map.Entry<Long, WZEmojiPackage> entry : packageMap.entrySet()) {
            packages.add(entry.getValue());
        }

        return packages;
    }

    /**
     * Rebuilds packageMap from the cache. Clearing first means a cache that parses to null or to
     * an empty list leaves the map empty rather than stale.
     */
    private void loadCachedPackages() {

        String cachedPackages = PreferenceStore.getString2(cacheKey);

        packageMap.clear();

        if (!TextUtils.isEmpty(cachedPackages)) {
            Gson gson = new Gson();
            List<WZEmojiPackage> packages = gson.fromJson(cachedPackages, new TypeToken<List<WZEmojiPackage>>() {
            }.getType());

            if (packages != null && !packages.isEmpty()) {
                for (WZEmojiPackage packageInfo : packages) {
                    // A later entry with the same id overwrites an earlier one.
                    packageMap.put(packageInfo.getId(), packageInfo);
                }
            }
        } else {
            // 使用内置的表情包
            String json = "[{\"emojis\":[{\"id\":1,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/1.png\",\"id\":943303,\"image_height\":280,\"image_width\":260,\"size\":22565,\"type\":0},\"name\":\"你好\"},{\"id\":2,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/2.png\",\"id\":943304,\"image_height\":280,\"image_width\":260,\"size\":23639,\"type\":0},\"name\":\"开心\"},{\"id\":3,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/3.png\",\"id\":943305,\"image_height\":280,\"image_width\":260,\"size\":22586,\"type\":0},\"name\":\"大哭\"},{\"id\":4,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/4.png\",\"id\":943306,\"image_height\":280,\"image_width\":260,\"size\":22880,\"type\":0},\"name\":\"委屈\"},{\"id\":5,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/5.png\",\"id\":943307,\"image_height\":280,\"image_width\":260,\"size\":27558,\"type\":0},\"name\":\"愤怒\"},{\"id\":6,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/6.png\",\"id\":943308,\"image_height\":280,\"image_width\":260,\"size\":25212,\"type\":0},\"name\":\"惊吓\"},{\"id\":7,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/7.png\",\"id\":943309,\"image_height\":280,\"image_width\":260,\"size\":23774,\"type\":0},\"name\":\"晕\"},{\"id\":8,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/8.png\",\"id\":943310,\"image_height\":280,\"image_width\":260,\"size\":21596,\"type\":0},\"name\":\"汗\"},{\"id\":9,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/9.png\",\"id\":943311,\"image_height\":280,\"image_width\":260,\"size\":27249,\"type\":0},\"name\":\"羞涩\"},{\"id\":10,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/10.png\",\"id\":943312,\"image_height\":280,\"image_width\":260,\"size\":24621,\"type\":0},\"name\":\"爱你\"},{\"id\":11,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/11.png\",\"id\":943313,\"image_height\":280,\"image_width\":260,\"size\":28672,\"type\":0},\"name\":\"亲亲\"},{\"id\":12,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/12.png\",\"id\":943314,\"image_height\":280,\"image_width\":260,\"size\":22969,\"type\":0},\"name\":\"求包养\"},{\"id\":13,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/13.png\",\"id\":943315,\"image_height\":280,\"image_width\":260,\"size\":29613,\"type\":0},\"name\":\"不舒服\"},{\"id\":14,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/14.png\",\"id\":943316,\"image_height\":280,\"image_width\":260,\"size\":21561,\"type\":0},\"name\":\"困\"},{\"id\":15,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/15.png\",\"id\":943317,\"image_height\":280,\"image_width\":260,\"size\":18938,\"type\":0},\"name\":\"戳手指\"},{\"id\":16,\"media_file\":{\"url\":\"http://image.media-cdn.example/emoji/xiaoquan/16.png\",\"id\":943318,\"image_height\":280,\"image_width\":260,\"size\":27888,\"type\":0},\"name\":\"酷\"}],\"id\":1,\"name\":\"小圈\",\"url\":\"http://emoji-bucket.storage.example/emoji/xiaoquan/package.xml\"}]";
            // Parses the built-in list with the same Gson type as the cache path, so both branches
            // fill packageMap the same way.
            Gson gson = new Gson();
            List<WZEmojiPackage> packages = gson.fromJson(json, new TypeToken<List<WZEmojiPackage>>() {
            }.getType());

            if (packages != null && !packages.isEmpty()) {
                // Each emoji of the first built-in package is keyed by its 1-based position, so
                // the first becomes emoji/1.png and the second emoji/2.png. The whole map then
                // goes to EmoticonImageLoader for preloading.
                int index = 1;

                Map<String, WZEmoji> imageMap = new HashMap<String, WZEmoji>();

                for (WZEmoji emoji : packages.get(0).getEmojiList()) {
                    imageMap.put(String.format("emoji/%d.png", index), emoji);
                    index++;
                }

                for (WZEmojiPackage packageInfo : packages) {
                    packageMap.put(packageInfo.getId(), packageInfo);
                }

                EmoticonImageLoader.getInstance().preloadEmoticons(imageMap);
            }
        }
    }

    /**
     * Serialises the whole list to JSON under this user's key and replaces the previous cache.
     * loadCachedPackages reads the same format back.
     */
    private void saveCache(List<WZEmojiPackage> packages) {
        Gson gson = new Gson();
        String json = gson.toJson(packages);
        PreferenceStore.putString(cacheKey, json);
    }

    /**
     * Requests one page of the package list; the callback then either recurses with the next
     * cursor or finishes. Every page appends to the same packages list, so the final list holds
     * all pages in the order they arrived.
     */
    private void fetchPackagesPage(final List<WZEmojiPackage> packages, String cursor) {
        EmojiRequestTask.EmojiPackageListCallback callback = new EmojiRequestTask.EmojiPackageListCallback() {
            @Override
            public void onComplete() {
                // A completion without a result goes through onError, so loading is still cleared.
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                loading = false;
            }

            @Override
            public void onResult(List<WZEmojiPackage> newPackageList, Page page) {
                if (newPackageList != null && !newPackageList.isEmpty()) {
                    packages.addAll(newPackageList);
                }

                // A null page or an empty next cursor marks the last page.
                if (page == null || TextUtils.isEmpty(page.getNext())) {
                    loading = false;

                    // The map is changed on the handler's queue, the same queue that loaded the
                    // cache.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Emoji lists come from a separate request. A package already known by
                            // id keeps its old emojis until fetchAllEmojis replaces them, while a
                            // new package keeps whatever the server sent.
                            for (WZEmojiPackage packageInfo : packages) {
                                WZEmojiPackage oldPackageInfo = packageMap.get(packageInfo.getId());
                                if (oldPackageInfo != null) {
                                    packageInfo.setEmojiList(oldPackageInfo.getEmojiList());
                                }
                            }

                            // Clearing and refilling drops packages the server no longer lists.
                            packageMap.clear();

                            for (WZEmojiPackage packageInfo : packages) {
                                packageMap.put(packageInfo.getId(), packageInfo);
                            }

                            saveCache(getPackageList());

                            // An empty server result still replaces the map and the cache with
                            // nothing, but starts no emoji fetches.
                            if (!packages.isEmpty()) {
                                fetchAllEmojis(packages);
                            }
                        }
                    });
                } else {
                    fetchPackagesPage(packages, page.getNext());
                }
            }
        };

        EmojiRequestTask fetchTask = EmojiRequestTask.forPackageList(context, cursor, callback);
        handler.post(fetchTask);
    }

    /**
     * Starts one independent paged emoji fetch for each package with a non-null id. Each fetch
     * updates only its own package when its last page arrives.
     */
    private void fetchAllEmojis(List<WZEmojiPackage> packages) {
        for (WZEmojiPackage packageInfo : packages) {
            if (packageInfo.getId() != null) {
                fetchEmojiPage(packageInfo, null, new ArrayList<WZEmoji>());
            }
        }
    }

    /**
     * Uses the same paging scheme as fetchPackagesPage: emojis collects every page of one package,
     * and the cursor advances until page.getNext() is empty.
     */
    private void fetchEmojiPage(final WZEmojiPackage emojiPackage,
                                String cursor,
                                final List<WZEmoji> emojis) {
        EmojiRequestTask.EmojiListCallback callback = new EmojiRequestTask.EmojiListCallback() {
            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                allEmojiLoaded = true;
            }

            @Override
            public void onResult(List<WZEmoji> newEmojiList, Page page) {
                if (newEmojiList != null && !newEmojiList.isEmpty()) {
                    emojis.addAll(newEmojiList);
                }

                if (page == null || TextUtils.isEmpty(page.getNext())) {
                    // If every page came back empty, nothing is stored and allEmojiLoaded keeps
                    // its value.
                    if (!emojis.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The package is looked up again by id because the map may have
                                // been rebuilt since the fetch began. If the package is gone, the
                                // emojis are dropped.
                                WZEmojiPackage packageInfo = packageMap.get(emojiPackage.getId());

                                if (packageInfo != null) {
                                    packageInfo.setEmojiList(emojis);
                                    saveCache(getPackageList());

                                    // Runs only when the package is still in the map, after the
                                    // cache write.
                                    notifyEmpty(900001);
                                }

                                // Recomputes the flag over the whole map. For example, with
                                // packages A and B, if A's emojis arrive while B's emoticon list
                                // is still null or empty, the flag becomes false.
                                boolean allLoaded = true;
                                for (WZEmojiPackage packageInfo2 : packageMap.values()) {
                                    if (packageInfo2.getEmoticonList() == null || packageInfo2.getEmoticonList().isEmpty()) {
                                        allLoaded = false;
                                        break;
                                    }
                                }

                                allEmojiLoaded = allLoaded;
                            }
                        });
                    }
                } else {
                    fetchEmojiPage(emojiPackage, page.getNext(), emojis);
                }
            }
        };

        EmojiRequestTask fetchTask = EmojiRequestTask.forEmojiList(context, emojiPackage.getId(), cursor, callback);
        handler.post(fetchTask);
    }

}
