package com.teltenor.dam.device;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.teltenor.dam.geometry.PointD;
import com.teltenor.dam.geometry.PointI;
import com.teltenor.dam.models.store.InstApp;
import com.teltenor.dam.models.store.InstAppList;
import com.teltenor.device.PermissionChecker;
import com.teltenor.device.ShellUtil;
import com.teltenor.device.StringUtils;
import com.teltenor.device.VmDetector;
import com.teltenor.device.ViewUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 设备指标信息
 */
public class DeviceInfo {
    /**
     * Unknow is the result when there is no permission, no connected network, or an unmatched type
     * or subtype.
     */
    public enum NetworkType {
        Unknow,
        Wifi,
        WWAN2G, // GPRS, EDGE, CDMA, 1xRTT, IDEN
        WWAN3G, // UMTS, EVDO_0, EVDO_A, HSDPA, HSUPA, HSPA, EVDO_B, EHRPD, HSPAP
        WWAN4G, // LTE
    }

    public enum CarrierOperator {
        Unknow,
        ChinaMobile, //中国移动 MNC：00,02,07
        ChinaUnicom, //中国联通 MNC：01,06,09
        ChinaNet,    //中国电信 MNC：03,05,11
        ChinaTietong,//中国铁通 MNC：20
    }

    /**
     * Held for the object's lifetime; the battery receiver is registered on this same context.
     */
    private Context context;
    /**
     * Holds the latest battery broadcast; until one arrives, level, scale and charging read 0, 0
     * and false.
     */
    private BatteryReceiver batteryReceiver = new BatteryReceiver();

    /**
     * ACTION_BATTERY_CHANGED is sticky, so registering delivers the last known battery state
     * without waiting for a change.
     */
    public DeviceInfo(Context context) {
        this.context = context;
        this.context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public String getGpuVendor() {
        return "";
    }

    public String getGpuRenderer() {
        return "";
    }

    /**
     * Returns null without phone-state permission, unlike getImei, which returns an empty string.
     */
    public String getSimSerialNumber2() {
        if (PermissionChecker.canReadPhoneState(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getSimSerialNumber();
        }
        return null;
    }

    public String getSerialNumber() {
        return Build.SERIAL;
    }

    //MNC:Mobile Network Code
    public CarrierOperator getCarrierOperator() {
        // The SIM operator is MCC followed by MNC, e.g. "46002" is MNC 02 and maps to ChinaMobile.
        // Any other code, including an empty string, falls through to Unknow.
        if (PermissionChecker.canReadPhoneState(context)) {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telManager.getSimOperator();
            if (operator == null)
                return CarrierOperator.Unknow;
            if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007"))
                return CarrierOperator.ChinaMobile;//中国移动
            if (operator.equals("46001") || operator.equals("46006") || operator.equals("46009"))
                return CarrierOperator.ChinaUnicom; //中国联通
            if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011"))
                return CarrierOperator.ChinaNet; //中国电信
            if (operator.equals("46020"))
                return CarrierOperator.ChinaTietong;//中国铁通
        }
        return CarrierOperator.Unknow;
    }

    /**
     * Only a connected active network is classified, and only Wi-Fi and mobile types; every other
     * type stays Unknow.
     */
    public NetworkType getNetworkType() {
        NetworkType networkType = NetworkType.Unknow;
        if (PermissionChecker.canReadNetworkState(context)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    networkType = NetworkType.Wifi;
                else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    String StrSubTypeName = networkInfo.getSubtypeName();
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            networkType = NetworkType.WWAN2G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            networkType = NetworkType.WWAN3G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            networkType = NetworkType.WWAN4G;
                            break;
                        // Subtypes outside the listed constants are matched by name. TD-SCDMA,
                        // WCDMA and CDMA2000 count as 3G; anything else stays Unknow.
                        default:
                            if (StrSubTypeName.equalsIgnoreCase("TD-SCDMA") || StrSubTypeName.equalsIgnoreCase("WCDMA") || StrSubTypeName.equalsIgnoreCase("CDMA2000"))
                                networkType = NetworkType.WWAN3G;
                    }
                }
            }
        }
        return networkType;
    }

    /**
     * Returns longitude in x and latitude in y. (0, 0) means no enabled provider, no location
     * permission or no cached fix. GPS is preferred over network.
     */
    public PointD getLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        String locationProvider = null;
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        }
        else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        }
        else {
            return new PointD(0 ,0);
        }

        // Either fine or coarse permission is enough to continue.
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return new PointD(0, 0);
        }

        // Only the cached last fix is read and no new update is requested, so the position may be
        // old.
        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location != null)
            return new PointD(location.getLongitude(), location.getLatitude());
        return new PointD(0, 0);
    }

    /**
     * Builds an ID from build properties without needing any permission. deviceHash is "35" plus
     * 13 digits, each a Build field's length mod 10, e.g. BRAND "google" (6 chars) gives the digit
     * 6. The UUID takes its high bits from deviceHash.hashCode() and its low bits from the
     * serial's hashCode.
     */
    public String getPseudoId() {
        String deviceHash = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10)
                ; //"35" + 13 位硬件信息
        String serial = null;
        try {
            // On success this returns here. If reading SERIAL throws, the fixed "serial" text is
            // used so an ID is still produced.
            serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(deviceHash.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial"; // 取不到serial号时使用固定值
        }
        return new UUID(deviceHash.hashCode(), serial.hashCode()).toString();
    }

    public String getModel() {
        return Build.MODEL.toLowerCase();
    }

    public String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * The first pass returns true as soon as an su file exists in a fixed directory. The second
     * pass also requires it to be executable in a PATH directory.
     */
    public Boolean isJailbroken() {
        Boolean isRoot;
        String strSystemFiles[] = {
                "/system/bin/",
                "/system/xbin/",
                "/sbin/",
                "/system/sd/xbin/",
                "/system/bin/failsafe/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/data/local/"
        };
        for (String tempPath : strSystemFiles) {
            File su = new File(tempPath + "su");
            isRoot = su.exists();
            if (isRoot)
                return isRoot;
        }

        ArrayList<String> strPaths = new ArrayList<String>(Arrays.asList(System.getenv("PATH").split(":")));
        File suFile;
        try {
            for (String strPath : strPaths) {
                suFile = new File(strPath, "su");
                if (suFile != null && suFile.exists())
                    if (suFile.canExecute())
                        return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 when there is no context; otherwise returns whatever the detector reports.
     */
    public int isVirtualMachine() {
        return context != null ? VmDetector.detect(context) : 0;
    }

    /*
     * 手机的IMEI（设备ID），取不到时返回空串
     */
    public String getImei() {
        String imei = null;
        if (PermissionChecker.canReadPhoneState(context)) {
            TelephonyManager telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephoneManager != null)
                imei = telephoneManager.getDeviceId();
        }
        return imei == null ? "" : imei;
    }

    /*
     * WLAN的MAC地址：依次尝试WifiInfo、网络接口wlan0、shell命令读取
     */
    public String getWifiMac() {
        // Each fallback runs only while the address is still empty, so the first source that
        // yields a value wins.
        String macAddress = "";
        if (PermissionChecker.canReadWifiState(context)) {
            try {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiinfo = wm == null ? null : wm.getConnectionInfo();
                macAddress = wifiinfo != null ? wifiinfo.getMacAddress() : "";
                // The platform reports this fixed address when it withholds the real one, so it is
                // treated as no result.
                if (StringUtils.equals(macAddress, "02:00:00:00:00:00"))// 默认地址视为无效
                    macAddress = "";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (StringUtils.isEmpty(macAddress)) {
            if (PermissionChecker.canReadNetworkInterfaces(context)) {
                try {
                    List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface nif : all) {
                        // Only the interface named wlan0 is used. Bytes become two-digit lowercase
                        // hex joined by colons, e.g. {0x0a, 0xab} gives "0a:ab".
                        if (nif.getName().equalsIgnoreCase("wlan0")) {
                            byte[] macBytes = nif.getHardwareAddress();
                            if (macBytes == null || macBytes.length <= 0) {
                                continue;
                            }
                            StringBuilder res1 = new StringBuilder();
                            for (byte b : macBytes) {
                                res1.append(String.format("%02x:", b));
                            }
                            macAddress = res1.deleteCharAt(res1.length() - 1).toString(); // 小写，冒号分隔
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (StringUtils.isEmpty(macAddress)) {
                // A non-zero exit code at either step leaves the address empty. The command output
                // is used as is.
                ShellUtil.CommandResult shellRet = ShellUtil.execCommand("getprop wifi.interface", false);
                if (shellRet.resultCode == 0) {
                    String interfaceName = shellRet.output;
                    if (interfaceName != null) {
                        shellRet = ShellUtil.execCommand("cat /sys/class/net/" + interfaceName + "/address", false);
                        if (shellRet.resultCode == 0) {
                            if (shellRet.output != null)
                                macAddress = shellRet.output;
                        }
                    }
                }
                // Ensures an empty string rather than null is returned.
                if (StringUtils.isEmpty(macAddress))
                    macAddress = "";
            }
        }
        return macAddress;
    }

    /**
     * May be null when the setting is absent.
     */
    public String getBluetoothMac() {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
    }

    public String getAndroidId() {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Same result rules as getImei: empty string without permission or value.
     */
    public String getDeviceId2() {
        String imei = null;
        if (PermissionChecker.canReadPhoneState(context)) {
            TelephonyManager telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephoneManager.getDeviceId();
        }
        return imei == null ? "" : imei;
    }

    public String getSsid() {
        if (PermissionChecker.canReadWifiState(context)) {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifiMgr.getConnectionInfo();
            if (wifiinfo != null)
                return wifiinfo.getSSID();
        }
        return null;
    }

    public String getBssid() {
        if (PermissionChecker.canReadWifiState(context)) {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifiMgr.getConnectionInfo();
            if (wifiinfo != null)
                return wifiinfo.getBSSID();
        }
        return null;
    }

    /**
     * Boot time is wall-clock now minus time since boot. Changing the wall clock shifts the
     * result.
     */
    public Date getBootTime() {
        long duration = SystemClock.elapsedRealtime();// 开机到现在经过的时间，包括系统深度休眠时间
        return new Date(System.currentTimeMillis() - duration);
    }

    // 读取/proc/meminfo中的MemTotal，换算为字节
    public long getTotalMemory() {
        // A line like "MemTotal: 3884188 kB" gives 3884188 * 1024 bytes. With no unit, the digits
        // are taken as bytes. The whole file is read, so a later MemTotal line would win. An
        // IOException leaves 0.
        String str1 = "/proc/meminfo";// 系统内存信息文件
        String str2;
        String[] arrayOfString;
        long memSize = 0;
        BufferedReader localBufferedReader = null;
        try {
            FileReader localFileReader = new FileReader(str1);
            localBufferedReader = new BufferedReader(localFileReader, 8192);
            while ((str2 = localBufferedReader.readLine()) != null) {
                arrayOfString = str2.split(":");
                if (StringUtils.equals(arrayOfString[0].trim(), "MemTotal")) {
                    String value = arrayOfString[1].toLowerCase();
                    if (value.contains("kb"))
                        memSize = ((long) (Double.parseDouble(value.replace("kb", "").replace(" ", "")) * 1024));
                    else if (value.contains("mb"))
                        memSize = ((long) (Double.parseDouble(value.replace("mb", "").replace(" ", "")) * 1024 * 1024));
                    else if (value.contains("gb"))
                        memSize = ((long) (Double.parseDouble(value.replace("gb", "").replace(" ", "")) * 1024 * 1024 * 1024));
                    else
                        memSize = Long.decode(arrayOfString[1].replace(" ", ""));
                }
            }
        } catch (IOException e) {
        } finally {
            if (localBufferedReader != null) {
                try {
                    localBufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return memSize;
    }

    /**
     * Total size of the data partition in bytes. The long getters are used on API 18 and above.
     * Below that, the int results are widened into long variables before multiplying.
     */
    public long getTotalRom() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());//data文件路径
        long blockSize;
        long totalBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();// 块总数
            return blockSize * totalBlocks;
        }
        blockSize = stat.getBlockSize();
        totalBlocks = stat.getBlockCount();// 块总数
        return blockSize * totalBlocks;
    }

    /**
     * Always the epoch. The damid type check in DamDeviceBuilder then depends only on the app
     * install time.
     */
    public Date getSystemCreateTime() {
        return new Date(0);
    }

    /**
     * Taken from the stored installed-app list; the epoch when no app is found.
     */
    public Date getAppInstallTime() {
        InstAppList instAppList = InstAppList.fromJsonString(InstAppList.class, LocalStore.getInstance().getInstAppsList());
        InstApp latestAppInfo = ViewUtils.getLatestSystemApp(context, instAppList);
        return latestAppInfo != null ? latestAppInfo.installAt() : new Date(0);
    }

    private class BatteryReceiver extends BroadcastReceiver {
        int level = 0;
        int scale = 0;
        boolean charging = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A scale of 0 marks missing data, which getBatteryLevel treats as 0.
            level = intent.getExtras().getInt("level");
            scale = intent.getExtras().getInt("scale");
            int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        }
    }

    public float getBatteryLevel() {
        // Fraction from 0 to 1, e.g. level 45 with scale 100 gives 0.45.
        return batteryReceiver.scale == 0 ? 0.0f : ((float)batteryReceiver.level / (float)batteryReceiver.scale);
    }

    public boolean isCharging() {
        return batteryReceiver.charging;
    }

    public PointI getScreenSize() {
        WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return new PointI(size.x, size.y);
    }

    /**
     * Each axis in inches is pixels over dpi, e.g. 1080/400 = 2.7 and 1920/400 = 4.8. The diagonal
     * is sqrt(2.7² + 4.8²) ≈ 5.51.
     */
    public double getScreenInches() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowMgr.getDefaultDisplay().getMetrics(dm);
        PointI screenSize = getScreenSize();
        double x = Math.pow(screenSize.x / dm.xdpi, 2);
        double y = Math.pow(screenSize.y / dm.ydpi, 2);
        return Math.sqrt(x + y);
    }

    /**
     * Output is appended to a leading "0", so the value is "0" when nothing is read. Unused buffer
     * bytes and whitespace at the ends are removed by trim.
     */
    public String getCpuFrequency() {
        String result = "0";
        try {
            String[] cmd = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            Process process = processBuilder.start();
            InputStream inputStream = process.getInputStream();
            byte[] bytes = new byte[24];
            while (inputStream.read(bytes) != -1) {
                result = result + new String(bytes);
            }
            inputStream.close();
        } catch (IOException ex) {
            result = "0";
            ex.printStackTrace();
        }
        return result.trim();
    }

    public long getCpuCacheSize() {
        return 0;
    }

    /**
     * CPU核数，读取失败时为1
     */
    public int getCpuCount() {
        // Counts only entries named cpu0 to cpu9. Stays 1 if the listing fails.
        int core = 1;
        try {
            File cores = new File("/sys/devices/system/cpu/");
            core = cores.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }).length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return core;
    }

    public String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }

    public String getCountry2() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Returns the GLES version as text, e.g. "3.2".
     */
    public String getGlEsVersion2() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = activityManager.getDeviceConfigurationInfo();
        return info.getGlEsVersion();
    }
}
