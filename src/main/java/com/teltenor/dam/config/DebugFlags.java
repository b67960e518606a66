/*
 * Holds process-wide SDK switches: five booleans that start off, and a native binding limit that
 * starts at 10. init registers one receiver on the application context for the five action
 * constants, and each matching broadcast turns its switch on. Other classes in this package can
 * call set to turn a switch on or off, and setNativeBindingMax to change the limit. The fields are
 * volatile, so a value written on one thread is seen by readers on other threads.
 */
package com.teltenor.dam.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.teltenor.device.Logger;

/**
 * SDK开关：由广播 com.addam.*.enable 打开，或由云端配置设置
 */
public class DebugFlags {
    static final String ACTION_NATIVE = "com.addam.layout.native.enable";
    static final String ACTION_BANNER = "com.addam.layout.banner.enable";
    static final String ACTION_SPLASH = "com.addam.layout.splash.enable";
    static final String ACTION_DOWNLOADER = "com.addam.builtin.downloader.enable";
    static final String ACTION_DOWNLOADER_DEBUG = "com.addam.builtin.downloader.debug.enable";

    private static volatile boolean nativeEnabled;
    private static volatile boolean bannerEnabled;
    private static volatile boolean splashEnabled;
    private static volatile boolean builtinDownloaderEnabled;
    private static volatile boolean builtinDownloaderDebugEnabled;
    /**
     * Stays 10 until setNativeBindingMax is called.
     */
    private static volatile int nativeBindingMax = 10;
    /**
     * Non-null once init has registered it; this is what makes repeat init calls do nothing.
     */
    private static BroadcastReceiver receiver;

    /**
     * The method is synchronized and checks the receiver, so only the first call registers.
     * Registering on the application context lets the receiver outlive the context that was passed
     * in.
     */
    public static synchronized void init(Context context) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            // A broadcast can only turn a switch on; turning one off needs a direct call to set
            // with false.
            @Override
            public void onReceive(Context context, Intent intent) {
                set(intent.getAction(), true);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NATIVE);
        filter.addAction(ACTION_BANNER);
        filter.addAction(ACTION_SPLASH);
        filter.addAction(ACTION_DOWNLOADER);
        filter.addAction(ACTION_DOWNLOADER_DEBUG);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    static void set(String action, boolean on) {
        // Every call is logged, even one whose action matches none of the switches; such a call
        // changes nothing.
        Logger.info("SDK flag " + action + " = " + on);
        if (ACTION_NATIVE.equals(action)) {
            nativeEnabled = on;
        } else if (ACTION_BANNER.equals(action)) {
            bannerEnabled = on;
        } else if (ACTION_SPLASH.equals(action)) {
            splashEnabled = on;
        } else if (ACTION_DOWNLOADER.equals(action)) {
            builtinDownloaderEnabled = on;
        } else if (ACTION_DOWNLOADER_DEBUG.equals(action)) {
            builtinDownloaderDebugEnabled = on;
        }
    }

    static void setNativeBindingMax(int max) {
        // No range check is done, so any int is stored as given.
        nativeBindingMax = max;
    }

    public static boolean isNativeEnabled() {
        return nativeEnabled;
    }

    public static boolean isBannerEnabled() {
        return bannerEnabled;
    }

    public static boolean isSplashEnabled() {
        return splashEnabled;
    }

    public static boolean isBuiltinDownloaderEnabled() {
        return builtinDownloaderEnabled;
    }

    public static boolean isBuiltinDownloaderDebugEnabled() {
        return builtinDownloaderDebugEnabled;
    }

    public static int getNativeBindingMax() {
        return nativeBindingMax;
    }
}
