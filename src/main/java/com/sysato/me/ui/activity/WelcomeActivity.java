/*
 * Startup screen: it records the launch, reports the download channel once, and on the first
 * resume loads a DamSplash ad into the splash container. When the ad fails to load or is closed,
 * clearLoadingState migrates the database, deletes this app's pictures from the system gallery and
 * moves on to LoginActivity. A paused flag and a pending Runnable defer that hand-off if the ad
 * closes while the activity is in the background. LoginActivity is therefore started only once the
 * welcome screen is back in front.
 */
package com.sysato.me.ui.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import cn.intracircle.cnt.R;

import com.teltenor.lib.DamSplash;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.config.WooApplication;
import com.sysato.me.dao.DatabaseManager;
import com.sysato.me.notification.SystemManager;
import com.sysato.me.ui.activity.account.LoginActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.log.LogManager;

public class WelcomeActivity extends WZActivity {
	private static final String TAG = WelcomeActivity.class.getSimpleName();

	private DamSplash splash;
    private RelativeLayout splashContainer;
    /**
     * Set to false on the first onResume, so the ad loads only once even though onResume runs
     * again after every pause.
     */
    private boolean needSplash = true;

    private Handler handler2 = new Handler();
    /**
     * Kept in step with onPause and onResume, so splashDidClosed knows whether to act now or wait.
     */
    private boolean paused = false;
    /**
     * Holds the hand-off queued while the activity is paused; onResume runs it and then clears it.
     */
    private Runnable pendingResumeAction = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogManager.info(TAG, "onCreate");
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        splashContainer = (RelativeLayout) this.findViewById(R.id.welcome_splash_ad_container);

        EventTracker.trackStartUp();
		
		if (!SystemManager.getInstance().isDownloadChannelReported()) {
			SystemManager.getInstance().reportDownloadChannel();
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.paused = false;

        // Runs before the splash check, so a deferred hand-off fires as soon as the screen
        // returns.
        if (pendingResumeAction != null) {
            pendingResumeAction.run();
            pendingResumeAction = null;
        }

        if (needSplash) {
            needSplash = false;

            splash = new DamSplash(this, splashContainer);
            splash.setAdUnitID(WooApplication.getSecondaryKey());
            splash.setCallback(new DamSplash.Callback() {
                @Override
                public void splashLoadComplete(DamSplash splash, int msg) {
                    // With msg 0 the container is made visible and the ad is shown; any other
                    // value skips the ad and goes straight to clearLoadingState.
                    if (msg == 0) {
                        splashContainer.setVisibility(View.VISIBLE);
                        splash.show();
                    } else {
                        clearLoadingState();
                    }
                }

                @Override
                public void splashDidSelected(DamSplash splash) {

                }

                @Override
                public void splashDidClosed(DamSplash splash) {
                    // The action is stored first, so if the activity is paused it survives until
                    // onResume runs it. If the activity is not paused, it runs here and is cleared
                    // so onResume does not run it a second time.
                    pendingResumeAction = new Runnable() {
                        @Override
                        public void run() {
                            clearLoadingState();
                        }
                    };

                    if (!paused) {
                        pendingResumeAction.run();
                        pendingResumeAction = null;
                    }
                }
            });
            splash.load();
        }
    }

	private void clearLoadingState() {
		// The two tasks are posted separately onto handler: database migration and gallery cleanup
		// first, then starting LoginActivity and finishing this screen.
		handler.post(new Runnable() {
			@Override
			public void run() {
				DatabaseManager.migrate();
				clearGalleryImages();
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				LogManager.debug(TAG, "Enter login activity");
				Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/** 
	 * 清除系统相册里的本应用图片 
	 */
	private void clearGalleryImages() {
		LogManager.debug(TAG, "Clear app image from system Gallery start");
		
		ContentResolver resolver = getContentResolver();
		
		try {
			// 只查询图片路径和ID
			String[] outColumns = new String[] { Images.Media._ID, Images.ImageColumns.DATA, };
			
			// 查询结果转换为游标
			Cursor cursor = resolver.query(Images.Media.EXTERNAL_CONTENT_URI, outColumns, null, null, Media._ID);
			
			// Rows come from the MediaStore image table sorted by _ID. Matching outColumns, index
			// 0 is _ID and index 1 is the file path.
			if (null != cursor && cursor.getCount() > 0) {
				String imagePath = WooApplication.getInstance().getImagePath();
				String imageCachePath = WooApplication.getInstance().getImageCachePath();
				
				while (cursor.moveToNext()) {
					// 本应用的图片保存在以下目录，清除该目录下的图片
					String path = cursor.getString(1);
					// Each configured directory is tested only when non-empty, since contains with
					// an empty string is true for every path and would delete every gallery image.
					// A match deletes that row by its _ID appended to the content URI.
					if ((!TextUtils.isEmpty(imagePath) && path.contains(imagePath))
							|| (!TextUtils.isEmpty(imageCachePath) && path.contains(imageCachePath))) {
						// 获取自增长的_id字段
						long rowId = cursor.getLong(0);
						resolver.delete(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, rowId), null, null);
					}
				}
			}
		} catch (Exception e) {
			// Any failure is printed and swallowed, so startup still reaches LoginActivity.
			e.printStackTrace();
		}
		
		LogManager.debug(TAG, "Clear app image from system Gallery end");
	}
}
