/*
 * Sets up process-wide services once in onCreate, in order: logging, database, image loading and
 * saved settings, then analytics, the ad SDKs and push. It also exposes the app instance and the
 * storage folders to the rest of the code. The static instance is set at the start of onCreate, so
 * getInstance and getAppContext work only after that. All storage folders share one cached root,
 * and each getter creates its folder before returning it.
 */
package com.sysato.me.config;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.content.ServiceConnection;
import android.content.ComponentName;
import android.os.Environment;

import cn.intracircle.cnt.R;

import com.sysato.me.analytics.AdTrackingUtil;
import com.sysato.me.analytics2.Analytics;
import com.sysato.me.dao.DatabaseManager;
import com.sysato.me.service.PushKeeperService;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.log.LogManager;
import com.teltenor.lib.DamManager;

import java.io.File;

/**
 * 应用入口：初始化数据库、日志、图片加载、统计、广告SDK与推送，并提供各存储目录。
 * 目录路径都以分隔符结尾，调用者直接拼接文件名。
 */
public class WooApplication extends Application {

	private static WooApplication instance = null;

	private ThirdPartyKeys thirdPartyKeys;
	private String rootPath;

	public static WooApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any init call below, so code they run may already use getInstance.
		instance = this;

		LogManager.init(this);
		DatabaseManager.init(this);
		ImageLoaderConfig.initImageLoader(this);
		AppSettings.getInstance().loadFromPreferences();

		Analytics.setConfig(new Analytics.AnalyticsConfig() {
			@Override
			public Context getContext() {
				return getApplicationContext();
			}

			@Override
			public boolean isEnabled() {
				return true;
			}

			@Override
			public boolean isDeviceInfoEnabled() {
				return false;
			}

			@Override
			public long getSessionInterval() {
				// 30 * 1000L is 30,000 ms, 30 seconds; the L keeps the product a long.
				return 30 * 1000L;
			}

			@Override
			public String getChannel() {
				return getString(R.string.label_umeng_channel);
			}
		});

		// 密钥资源为空时各 getter 返回 null
		thirdPartyKeys = new ThirdPartyKeys(this);
		// Runs after thirdPartyKeys is built, because getServerUrl returns null while that field
		// is null.
		AdTrackingUtil.init(this);

		DamManager.start(this, getPrimaryKey(), getTertiaryKey(), getString(R.string.label_umeng_channel));
		DamManager.initialize(null);

		// 1: 启动推送。PushKeeperService 的工作线程在 onBind 里建立，所以先绑定，onBind 随即启动推送
		Intent pushIntent = new Intent(this, PushKeeperService.class);
		pushIntent.putExtra("command_id", 1);
		// The connection ignores both callbacks and is not stored, so nothing unbinds it and the
		// binding lasts as long as the process; BIND_AUTO_CREATE creates the service if it is not
		// running.
		bindService(pushIntent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 唯一调用者（AdTrackingUtil）把它作为广告跟踪的应用 ID。
	 */
	public String getServerUrl() {
		// Null until onCreate has built thirdPartyKeys.
		return thirdPartyKeys == null ? null : thirdPartyKeys.getAdTrackingAppId();
	}

	/**
	 * 关闭所有已打开的界面，调用者随后打开登录界面，应用从头开始。
	 */
	public void startTasks() {
		// Only finishes activities; it starts nothing itself.
		WZActivity.finishAllActivities();
	}

	// 广告单元：广告联盟帐号、开屏、应用标识、详情横幅、发现页横幅、钱包焦点图、公众号横幅
	private static String getAdKey(int index) {
		// Reads the whole array on each call; an index past its end throws
		// ArrayIndexOutOfBoundsException, so all seven getters need an array of at least seven
		// entries.
		return instance.getResources().getStringArray(R.array.dam_ad_keys)[index];
	}

	public static String getPrimaryKey() {
		return getAdKey(0);
	}

	public static String getSecondaryKey() {
		return getAdKey(1);
	}

	public static String getTertiaryKey() {
		return getAdKey(2);
	}

	public static String getQuaternaryKey() {
		return getAdKey(3);
	}

	public static String getQuinaryKey() {
		return getAdKey(4);
	}

	public static String getSenaryKey() {
		return getAdKey(5);
	}

	public static String getSeptenaryKey() {
		return getAdKey(6);
	}

	/**
	 * 外部存储可用时放在应用的外部目录，否则放在内部 files 目录。
	 */
	private String getRootPath() {
		// Computed once and cached; later calls return the same string even if the storage state
		// changes.
		if (rootPath == null) {
			File root = null;
			if (FileUtils.isExternalStorageAvailable()) {
				root = getExternalFilesDir(null);
			}
			// getExternalFilesDir can return null even when storage was reported available, so the
			// internal directory is the fallback in both cases.
			if (root == null) {
				root = getFilesDir();
			}
			rootPath = root.getAbsolutePath() + File.separator;
		}
		return rootPath;
	}

	private String getSubPath(String name) {
		String path = getRootPath() + name + File.separator;
		// createDirectory runs on every call, not only the first; getSubPath("audio") yields the
		// root, then audio, then a separator.
		FileUtils.createDirectory(path);
		return path;
	}

	public String getImagePath() {
		return getSubPath("image");
	}

	public String getImageCachePath() {
		return getSubPath("image_cache");
	}

	/**
	 * 保存到相册的图片放在公共图片目录下。
	 */
	public String getImageSaveDir() {
		// Not cached and not under the app root: the shared Pictures folder plus the app name,
		// created on each call.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String path = new File(dir, getString(R.string.app_name)).getAbsolutePath() + File.separator;
		FileUtils.createDirectory(path);
		return path;
	}

	public String getAudioPath() {
		return getSubPath("audio");
	}

	public String getVideoPath() {
		return getSubPath("video");
	}

	public String getEmojiPath() {
		return getSubPath("emoji");
	}

	public String getLogPath() {
		return getSubPath("log");
	}

	public String getCacheFilesPath() {
		return getSubPath("cache");
	}

	public String getFilesPath() {
		return getSubPath("files");
	}
}
