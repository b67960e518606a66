package com.teltenor.dam.device;

import android.content.Context;

import com.teltenor.device.Constants;
import com.teltenor.device.FileHashUtils;
import com.teltenor.device.StringUtils;
import com.teltenor.device.TimeUtils;
import com.teltenor.dam.models.rest.DamModels;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Process-wide holder. init must run before getInstance, setInstance or buildDamDevice is used.
 */
public class DamDeviceBuilder
{
	private static DamDeviceBuilder instance;
	private Context context;
	private DeviceInfo deviceInfo;

	private DamDeviceBuilder(Context context) {
		
		this.context = context;
		deviceInfo = new DeviceInfo(context);
	}
	
	public static DeviceInfo getInstance () {
		
		return instance.deviceInfo;
	}
	
	public static void init(Context context) {
		
		instance = new DamDeviceBuilder(context);
	}
	
	/**
	 * Swaps the DeviceInfo that buildDamDevice reads from, e.g. for a test double. init must have
	 * run first.
	 */
	public static void setInstance(DeviceInfo mockupInstance) {
		
		instance.deviceInfo = mockupInstance;
	}
	
	public static DamModels.DamDevice buildDamDevice(Context context) {
		
        DeviceInfo deviceInfo = DamDeviceBuilder.getInstance();

        DamModels.DamDevice.Builder builder = DamModels.DamDevice.newBuilder();
        builder.setModel(deviceInfo.getModel());
        builder.setLocalmodel(deviceInfo.getModel());
        builder.setMachine("");
        builder.setOsname("Android");
        builder.setOsversion(deviceInfo.getOsVersion());
        builder.setIsjailbreak(deviceInfo.isJailbroken() ? 1 : 0);
        builder.setIsvm(deviceInfo.isVirtualMachine());
        builder.setBoottime(TimeUtils.format(deviceInfo.getBootTime(), Constants.DATE_TIME_MILLIS));
        builder.setRam(deviceInfo.getTotalMemory());
        builder.setRom(deviceInfo.getTotalRom());
        builder.setDisplay(deviceInfo.getScreenSize().x + "x" + deviceInfo.getScreenSize().y);
        // One decimal place, e.g. 5.51 becomes "5.5".
        builder.setDisplaysize(new DecimalFormat("0.0").format(deviceInfo.getScreenInches()));
        builder.setGpurenderer(deviceInfo.getGpuRenderer());
        builder.setGpuvendor(deviceInfo.getGpuVendor());
        builder.setGpuversion(deviceInfo.getGlEsVersion2());
        builder.setDevicename("");
        builder.setCpunumber(deviceInfo.getCpuCount());
        builder.setCpufreq(Long.parseLong(deviceInfo.getCpuFrequency()));
        builder.setCpucache(deviceInfo.getCpuCacheSize());
        builder.setLanguage(deviceInfo.getLanguage2());
        builder.setCountry(deviceInfo.getCountry2());
        builder.setSimnumber(deviceInfo.getSimSerialNumber2() == null ? "" : deviceInfo.getSimSerialNumber2());
        builder.setSerianumber(deviceInfo.getSerialNumber());
        builder.setAndroidid(deviceInfo.getAndroidId());
        builder.setDeviceid(deviceInfo.getDeviceId2());
        builder.setPseudoid(deviceInfo.getPseudoId());
        // Hash of the app id plus the current time, so the value differs on each build.
        builder.setDamid(FileHashUtils.md5(AppInfoHolder.getAppInfo().getAppId() + TimeUtils.formatCompact(TimeUtils.now())));
        Date systemCreateTime = deviceInfo.getSystemCreateTime();
        Date appInstallTime = deviceInfo.getAppInstallTime();
        // Type 1 when either date formats to a year starting with "20". Otherwise: 4 if any MAC
        // exists, then 5 for an IMEI, 6 for a SIM serial, else 3.
        if (!TimeUtils.formatDate(systemCreateTime).startsWith("20") && !TimeUtils.formatDate(appInstallTime).startsWith("20")) {
            if (StringUtils.isEmpty(deviceInfo.getWifiMac()) && StringUtils.isEmpty(deviceInfo.getBluetoothMac())) {
                if (!StringUtils.isEmpty(deviceInfo.getImei())) {
                    builder.setDamidtype(5);
                } else if (!StringUtils.isEmpty(deviceInfo.getSimSerialNumber2())) {
                    builder.setDamidtype(6);
                } else {
                    builder.setDamidtype(3);
                }
            } else {
                builder.setDamidtype(4);
            }
        } else {
            builder.setDamidtype(1);
        }
        builder.setUid(deviceInfo.getImei());
        builder.setUidtype("0");
        // The Wi-Fi MAC is preferred over Bluetooth. With neither, mac and mactype are left unset.
        if (deviceInfo.getWifiMac() != null && deviceInfo.getWifiMac().length() > 0) {
            builder.setMactype(1);
            builder.setMac(deviceInfo.getWifiMac());
        } else if (deviceInfo.getBluetoothMac() != null && deviceInfo.getBluetoothMac().length() > 0) {
            builder.setMactype(2);
            builder.setMac(deviceInfo.getBluetoothMac());
        }
        // Written as latitude then longitude, since x holds longitude, e.g. "39.9 116.4". The
        // value is "0.0 0.0" when unavailable.
        builder.setLocation(deviceInfo.getLocation().y + " " + deviceInfo.getLocation().x);
        builder.setSsid(deviceInfo.getSsid() == null ? "" : deviceInfo.getSsid());
        builder.setBssid(deviceInfo.getBssid() == null ? "" : deviceInfo.getBssid());
        builder.setTime(TimeUtils.format(TimeUtils.now(), Constants.DATE_TIME_MILLIS));
        builder.setSysfcreate(TimeUtils.format(systemCreateTime, Constants.DATE_TIME_MILLIS));
        builder.setSysfupdate(TimeUtils.format(appInstallTime, Constants.DATE_TIME_MILLIS));
        // CARRIER_99 is the default; ChinaTietong and Unknow keep it.
        builder.setCarrier(DamModels.CarrierType.CARRIER_99);
        if (deviceInfo.getCarrierOperator() == DeviceInfo.CarrierOperator.ChinaMobile)
            builder.setCarrier(DamModels.CarrierType.CARRIER_1);
        if (deviceInfo.getCarrierOperator() == DeviceInfo.CarrierOperator.ChinaUnicom)
            builder.setCarrier(DamModels.CarrierType.CARRIER_2);
        if (deviceInfo.getCarrierOperator() == DeviceInfo.CarrierOperator.ChinaNet)
            builder.setCarrier(DamModels.CarrierType.CARRIER_3);
        // "#.00" drops a leading zero, e.g. 0.45 gives ".45" and 1.0 gives "1.00".
        builder.setBatterylevel(new DecimalFormat("#.00").format(deviceInfo.getBatteryLevel()));
        builder.setBatterycharing(deviceInfo.isCharging() ? 1 : 0);

        return builder.build();
	}
	
}
