/*
 * Gathers device identifiers and build facts once into a lazily created singleton whose public
 * fields API sends to the server. The Android id, telephony and subscriber ids, manufacturer,
 * model and architecture fall back to the native unknown() value when empty. Manufacturer, model
 * and architecture also have spaces removed. The MAC addresses, version name, OS version and
 * serial are stored as obtained, without that fallback.
 */
package com.elverio.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo {

  public String androidId;
  public String deviceId;
  public String subscriberId;
  public String manufacturer;
  public String model;
  public String arch;
  public String wifiMac;
  public String ethernetMac;
  public String versionName;
  public String osVersion;
  public String serial;

  private static DeviceInfo instance = null;

  public native String getWifiMACAddress();

  public native String getEthernetMACAddress();

  public native String unknown();

  static {
    System.loadLibrary("skplayer");
  }

  private DeviceInfo() {

    androidId = Settings.Secure.getString(ElveRioPlayerApplication.getAppContext().getContentResolver(),
        Settings.Secure.ANDROID_ID);
    if (PlayerUtils.isEmpty(androidId)) {
      androidId = unknown();
    }

    TelephonyManager telephonyManager = (TelephonyManager) ElveRioPlayerApplication.getAppContext()
        .getSystemService(Context.TELEPHONY_SERVICE);

    // Needs the READ_PHONE_STATE permission; without it, and from SDK 29 even with it, the platform
    // throws SecurityException, and the id counts as missing.
    try {
      deviceId = telephonyManager.getDeviceId();
    } catch (SecurityException e) {}
    if (PlayerUtils.isEmpty(deviceId)) {
      deviceId = unknown();
    }

    try {
      // Handled like the device id; API does not send this value.
      subscriberId = telephonyManager.getSubscriberId();
    } catch (SecurityException e) {}
    if (PlayerUtils.isEmpty(subscriberId)) {
      subscriberId = unknown();
    }

    manufacturer = Build.MANUFACTURER;
    if (PlayerUtils.isEmpty(manufacturer)) {
      manufacturer = unknown();
    } else {
      // Spaces are removed, so "Smart TV" becomes "SmartTV".
      manufacturer = manufacturer.replaceAll(" ", "");
    }

    model = Build.MODEL;
    if (PlayerUtils.isEmpty(model)) {
      model = unknown();
    } else {
      model = model.replaceAll(" ", "");
    }

    arch = System.getProperty("os.arch");
    if (PlayerUtils.isEmpty(arch)) {
      arch = unknown();
    } else {
      arch = arch.replaceAll(" ", "");
    }

    wifiMac = getWifiMACAddress();
    // Both MAC values come straight from the native library with no empty check.
    ethernetMac = getEthernetMACAddress();
    try {
      versionName = ElveRioPlayerApplication
          .getAppContext()
          .getPackageManager()
          .getPackageInfo(
              ElveRioPlayerApplication.getAppContext().getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {}
    osVersion = Build.VERSION.RELEASE;
    serial = Build.SERIAL;
  }

  /**
   * Built on the first call; later calls return the same object with values as of that first call.
   */
  public static DeviceInfo getInstance() {
    if (instance == null) {
      instance = new DeviceInfo();
    }

    return instance;
  }
}
