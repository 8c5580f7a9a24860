/*
 * Turns the device's Wi-Fi access point on or off and reads its state and configuration. It does
 * this through WifiManager methods found by name with reflection when the class loads. create
 * returns an instance only when all four methods were found, so callers must handle null. Enabling
 * builds a WPA-PSK configuration whose key is generated once, stored in preferences and reused,
 * and also kept in a static field shared by all instances. Each reflective call swallows its
 * exceptions and reports false or null instead.
 */
package com.elverio.player;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.security.SecureRandom;

public class WifiHotspotController {
	/**
	 * Null until setHotspotEnabled(true) runs in this process. After that it holds the stored or
	 * newly generated key.
	 */
	private static String hotspotPassword;
	private WifiManager wifiManager;
	private static Method getApStateMethod, isApEnabledMethod, setApEnabledMethod, getApConfigMethod;
	
	static {
		// A field stays null when WifiManager declares no method of that name, and isSupported
		// then reports false.
		Method[] methods= WifiManager.class.getDeclaredMethods();
		for (Method method : methods) {
			String methodName= method.getName();
			
			if (methodName.equals("getWifiApState")) {
				getApStateMethod= method;
			} else if (methodName.equals("isWifiApEnabled")) {
				isApEnabledMethod= method;
			} else if (methodName.equals("setWifiApEnabled")) {
				setApEnabledMethod= method;
			} else if (methodName.equals("getWifiApConfiguration")) {
				getApConfigMethod= method;
			}
		}
		
	}
	
	private WifiHotspotController(WifiManager wifiManager) {
		this.wifiManager= wifiManager;
	}
	
	public static WifiHotspotController create(WifiManager wifiManager) {
		if(!isSupported()) return null;
		return new WifiHotspotController(wifiManager);
	}
	
	public static boolean isSupported() {
		if (getApStateMethod != null && isApEnabledMethod != null && setApEnabledMethod != null && getApConfigMethod != null)
			return true;
		return false;
	}
	
	public static String getHotspotPassword() {
		return hotspotPassword;
	}
	
	public boolean setHotspotEnabled(WifiConfiguration currentWifiConfig, boolean enabled) {
        // flushing the writer leaves System.out open
        OutputStreamWriter w = new OutputStreamWriter(System.out);
        try {
            w.flush();
        } catch (IOException ioe) {
            
        } catch (Throwable e) {
            throw e;
        }
	    // When disabling, this blank configuration is passed unchanged, because only the enabled
	    // path fills it in.
	    WifiConfiguration conf = new WifiConfiguration();
		boolean retVal=false;
		
		try {
			if(enabled) {
				    // Each device keeps its own random key of twelve base-36 characters, saved as
				    // ap_password.
				    hotspotPassword = PlayerUtils.getPrefString(ElveRioPlayerApplication.getAppContext(), "ap_password");
				    if (PlayerUtils.isEmpty(hotspotPassword)) {
				        // Shifting right by 6 leaves a non-negative 58-bit value, and OR-ing in
				        // bit 58 puts it in [2^58, 2^59). That range lies between 36^11 and 36^12,
				        // so the base-36 text always has the same length.
				        hotspotPassword = Long.toString(new SecureRandom().nextLong() >>> 6 | 1L << 58, 36);
				        PlayerUtils.setPrefString(ElveRioPlayerApplication.getAppContext(), "ap_password", hotspotPassword);
				    }
                     if (PlayerUtils.isEmpty(hotspotPassword)){
                          conf.SSID = "HOTSPOT.EXAMPLE";
                         conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                         conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                         conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                         
                         conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                     }
                     else{
                         conf.SSID="HOTSPOT.EXAMPLE";
                         conf.preSharedKey = hotspotPassword;
                         conf.hiddenSSID = false;
                         conf.status = WifiConfiguration.Status.ENABLED;        
                         conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                         conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                         conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                         conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                         conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                         conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                         conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                     }
			}
			// The reflective call's Boolean becomes the result. Any failure, including a null
			// method or a rejected configuration, leaves it false.
			retVal= (Boolean) setApEnabledMethod.invoke(wifiManager, conf, enabled);
			
		} catch (Exception e) {
		}
		
		return retVal;
	}
	
	
	public boolean isHotspotEnabled() {		
		boolean retVal=false;
		try {
			// false covers both a disabled access point and a failed reflective call, so this
			// method cannot tell them apart.
			retVal= (Boolean) isApEnabledMethod.invoke(wifiManager);
		} catch (Exception e) {
		}
		
		return retVal;
	}
	
	public WifiConfiguration getHotspotConfiguration() {		
		WifiConfiguration retVal=null;
		try {
			// Null means either that no configuration was returned or that the reflective call
			// failed.
			retVal= (WifiConfiguration) WifiHotspotController.getApConfigMethod.invoke(wifiManager);

		} catch (Exception e) {
		}
		
		return retVal;
	}
}
