/*
 * Activates or renews this device with a remote service. Each call posts the identifiers from
 * DeviceInfo to an endpoint supplied by the native library and reads the JSON reply. On success it
 * copies status, device id and expiry into an ActivationResponse and saves the last two in
 * preferences. The endpoint, parameter names and reply keys all come from the native methods, so
 * the Java side only pairs them by position. register and renew differ only in the starting
 * status.
 */
package com.elverio.player;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class API {
  static {
    System.loadLibrary("skplayer");
  }

  private native int get0();

  private native String getNames();

  private native String getStrings();

  private native String getAPI(boolean w);

  public ActivationResponse register(DeviceInfo deviceInfo) {
    OutputStreamWriter writer = new OutputStreamWriter(System.out);

    try {
      writer.close();
    } catch (IOException e) {
      
    }

    // These defaults are returned as they are when the reply is empty, has no result, is not a
    // success, or fails before any field is read.
    ActivationResponse response = new ActivationResponse();
    response.deviceId = get0();
    response.status = get0();
    response.expireDate = "";

    RESTClient client = new RESTClient(getAPI(ElveRioPlayerApplication.useDeviceId), HttpMethod.POST);
    // Names are space separated and pair with the values by index. The loop runs over the names,
    // so there must be no more of them than the eleven values.
    String[] keys = getNames().split(" ");
    // The eighth value repeats the telephony id when useDeviceId is set and is the Ethernet MAC
    // otherwise.
    String[] values = { String.valueOf(get0()), deviceInfo.androidId,
        deviceInfo.osVersion, deviceInfo.versionName, deviceInfo.arch,
        deviceInfo.serial,
        deviceInfo.deviceId,
        ElveRioPlayerApplication.useDeviceId ? deviceInfo.deviceId : deviceInfo.ethernetMac,
            deviceInfo.manufacturer, deviceInfo.model, deviceInfo.wifiMac };

    for (int i = 0; i < keys.length; i++) {
      client.addParam(keys[i], values[i]);
    }

    try {
      client.send();
      String jsonString = client.getResponseBody();

      if (!PlayerUtils.isEmpty(jsonString)) {
        JSONObject json = new JSONObject(jsonString);
        // The four reply keys are used in order as result, status, device id and expiry date.
        String[] keyStrings = getStrings().split(" ");

        if (json.isNull(keyStrings[0])) {
          return response;
        }

        // The result is compared with SUCCESS ignoring case; any other result leaves the defaults
        // untouched.
        if (json.getString(keyStrings[0]).equalsIgnoreCase(ResultCode.SUCCESS.toString())) {
          if (!json.isNull(keyStrings[1])) {
            response.status = json.getInt(keyStrings[1]);
          }

          // Each field is taken only when present and non-null, and a device id or expiry is
          // written to preferences as soon as it is read.
          if (!json.isNull(keyStrings[2])) {
            response.deviceId = json.getInt(keyStrings[2]);

            PlayerUtils.setPrefInt(ElveRioPlayerApplication.getAppContext(), "key_device_id",
                response.deviceId);
          }

          if (!json.isNull(keyStrings[3])) {
            response.expireDate = json.getString(keyStrings[3]);

            PlayerUtils.setPrefString(ElveRioPlayerApplication.getAppContext(), "key_expire_date",
                response.expireDate);
          }
        }
      }
    } catch (Exception e) {
      // Any failure, such as a network error or a field of the wrong type, is only logged. Fields
      // read before it stay set: if the status parses but the device id is not an integer, the new
      // status comes back with the default id.
      Log.e("SMART_KARAOKE_PLAYER", e.getMessage(), e);
    }

    return response;
  }

  public ActivationResponse renew(DeviceInfo deviceInfo) {
    OutputStreamWriter writer = new OutputStreamWriter(System.out);

    try {
      writer.close();
    } catch (IOException e) {
      
    }

    ActivationResponse response = new ActivationResponse();
    response.deviceId = get0();
    // Unlike register, the status starts at 2 rather than at the native value.
    response.status = 2;
    response.expireDate = "";

    RESTClient client = new RESTClient(getAPI(ElveRioPlayerApplication.useDeviceId), HttpMethod.POST);
    String[] keys = getNames().split(" ");
    String[] values = { String.valueOf(get0()), deviceInfo.androidId,
        deviceInfo.osVersion, deviceInfo.versionName, deviceInfo.arch,
        deviceInfo.serial,
        deviceInfo.deviceId,
        ElveRioPlayerApplication.useDeviceId ? deviceInfo.deviceId : deviceInfo.ethernetMac,
            deviceInfo.manufacturer, deviceInfo.model, deviceInfo.wifiMac };

    for (int i = 0; i < keys.length; i++) {
      client.addParam(keys[i], values[i]);
    }

    try {
      client.send();
      String jsonString = client.getResponseBody();

      if (!PlayerUtils.isEmpty(jsonString)) {
        JSONObject json = new JSONObject(jsonString);
        String keyStrings[] = getStrings().split(" ");

        if (json.isNull(keyStrings[0])) {
          return response;
        }

        if (json.getString(keyStrings[0]).equalsIgnoreCase(ResultCode.SUCCESS.toString())) {
          if (!json.isNull(keyStrings[1])) {
            response.status = json.getInt(keyStrings[1]);
          }

          if (!json.isNull(keyStrings[2])) {
            response.deviceId = json.getInt(keyStrings[2]);

            PlayerUtils.setPrefInt(ElveRioPlayerApplication.getAppContext(), "key_device_id",
                response.deviceId);
          }

          if (!json.isNull(keyStrings[3])) {
            response.expireDate = json.getString(keyStrings[3]);

            PlayerUtils.setPrefString(ElveRioPlayerApplication.getAppContext(), "key_expire_date",
                response.expireDate);
          }
        }
      }
    } catch (Exception e) {
      Log.e("SMART_KARAOKE_PLAYER", e.getMessage(), e);
    }

    return response;
  }
}
