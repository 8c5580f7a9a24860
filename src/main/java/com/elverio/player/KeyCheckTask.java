/*
 * Runs device registration off the UI thread, then on the UI thread derives license keys from
 * device identifiers and creates an empty file named after each key in external storage. Each key
 * is the hex MD5 of the activity's transform applied to the identifier bytes. In simple mode those
 * bytes are the Android ID plus the model; otherwise they are the Wi-Fi MAC, the Ethernet MAC, and
 * a mix of Android ID, OS version, manufacturer and model. The shared static keyFileCreated flag
 * records whether any file was made, and the activity's check on the key directory then decides
 * between an authorization error and starting SongListLoadTask.
 */
package com.elverio.player;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KeyCheckTask extends AsyncTask {

	final LoadingActivity activity;

	public KeyCheckTask(LoadingActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Runs on the background thread; the params are not used, and the response goes unchanged to
	 * onPostExecute.
	 */
	protected ActivationResponse fetchLicense(Void... params) {

		final DeviceInfo deviceInfo = ElveRioPlayerApplication.getDeviceInfo();
		
		return new API().register(deviceInfo);
	}

	protected void applyResult(ActivationResponse licenseResult) {
		OutputStreamWriter fout = new OutputStreamWriter(System.out);
		try {
			fout.close();
		} catch (IOException e) {
		}

		// p stays 0 only when the status passes the comparison with getInt2; a mismatch skips key
		// creation and ends in the error dialog.
		int licenseStatus = licenseResult.status;
		int p = 0;
		String licenseStatusTitle = licenseResult.message;

		if (licenseStatus != activity.getInt2(licenseResult.status)) {
			p = -1;
		} else {
			// Reset before any file is made, so a true value left by an earlier run cannot let
			// this run pass.
			ElveRioPlayerApplication.keyFileCreated = false;
			String licenseKey = null;

			// Simple mode makes a single key; the other mode tries up to three.
			if (ElveRioPlayerApplication.simpleKeyMode) {
				final String licenseData = (new StringBuilder()).append(ElveRioPlayerApplication.getDeviceInfo().androidId).append(ElveRioPlayerApplication.getDeviceInfo().model).toString();
				final byte[] input = licenseData.getBytes();
				final byte output[] = activity.transform(input, input.length);
				
				try {
					// If MD5 is unavailable the key stays null, and no file is made for it.
					final MessageDigest mdigest = java.security.MessageDigest.getInstance("MD5");
					mdigest.update(output);
					licenseKey = PlayerUtils.toHexString(mdigest.digest());
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				}
				
				if (!PlayerUtils.isEmpty(licenseKey)) {
					File keyFile = new File((new StringBuilder()).append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/com.elverio/").append(licenseKey).append(activity.getString10()).toString());
					try {
						// createNewFile returns false for a file that already exists without
						// throwing, so a file left from before still counts as created; a missing
						// directory throws and is caught.
						keyFile.createNewFile();

						ElveRioPlayerApplication.keyFileCreated = true;
						
						activity.setKey(keyFile.getAbsolutePath());
					} catch (Exception chom) {
						chom.printStackTrace();
					}
				}
			} else {
				/*
				 * EK KONTROLLER
				 */
				
				String wifiLicenseKey = null;	
				
				// An unknown MAC gives no key, so a device without that interface makes no file
				// for it.
				if (!"unknown".equalsIgnoreCase(ElveRioPlayerApplication.getDeviceInfo().wifiMac)) {
					final String licenseData = (new StringBuilder()).append(ElveRioPlayerApplication.getDeviceInfo().wifiMac).toString();
					final byte[] input = licenseData.getBytes();
					final byte output[] = activity.transform(input, input.length);
					
					try {
						final MessageDigest mdigest = java.security.MessageDigest.getInstance("MD5");
						mdigest.update(output);
						wifiLicenseKey = PlayerUtils.toHexString(mdigest.digest());
					} catch (NoSuchAlgorithmException e1) {
						e1.printStackTrace();
					}
				}
				
				String ethernetLicenseKey = null;
				if (!"unknown".equalsIgnoreCase(ElveRioPlayerApplication.getDeviceInfo().ethernetMac)) {
					final String licenseData = (new StringBuilder()).append(ElveRioPlayerApplication.getDeviceInfo().ethernetMac).toString();
					final byte[] input = licenseData.getBytes();
					final byte output[] = activity.transform(input, input.length);
					
					try {
						final MessageDigest mdigest = java.security.MessageDigest.getInstance("MD5");
						mdigest.update(output);
						ethernetLicenseKey = PlayerUtils.toHexString(mdigest.digest());
					} catch (NoSuchAlgorithmException e1) {
						e1.printStackTrace();
					}
				}
				
				final String licenseData = (new StringBuilder()).append(ElveRioPlayerApplication.getDeviceInfo().androidId).append(ElveRioPlayerApplication.getDeviceInfo().osVersion).append(ElveRioPlayerApplication.getDeviceInfo().manufacturer).append(ElveRioPlayerApplication.getDeviceInfo().model).toString();
				final byte[] input = licenseData.getBytes();
				final byte output[] = activity.transform(input, input.length);
				
				try {
					final MessageDigest mdigest = java.security.MessageDigest.getInstance("MD5");
					mdigest.update(output);
					licenseKey = PlayerUtils.toHexString(mdigest.digest());
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				}
				
				// Files are made in the order Wi-Fi, Ethernet, combined, and each success calls
				// setKey, so setKey is last called with the last file made.
				if (!PlayerUtils.isEmpty(wifiLicenseKey)) {
					File keyFile = new File((new StringBuilder()).append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(activity.getString7()).append(wifiLicenseKey).append(activity.getString10()).toString());
					try {
						keyFile.createNewFile();
						ElveRioPlayerApplication.keyFileCreated = true;
						activity.setKey(keyFile.getAbsolutePath());
					} catch (Exception chom) {
						chom.printStackTrace();
					}
				}
				
				if (!PlayerUtils.isEmpty(ethernetLicenseKey)) {
					File keyFile = new File((new StringBuilder()).append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(activity.getString7()).append(ethernetLicenseKey).append(activity.getString10()).toString());
					
					try {
						keyFile.createNewFile();
						ElveRioPlayerApplication.keyFileCreated = true;
						activity.setKey(keyFile.getAbsolutePath());
					} catch (Exception chom) {
						chom.printStackTrace();
					}
				}
				
				if (!PlayerUtils.isEmpty(licenseKey)) {
					File keyFile = new File((new StringBuilder()).append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(activity.getString7()).append(licenseKey).append(activity.getString10()).toString());
					
					try {
						keyFile.createNewFile();
						ElveRioPlayerApplication.keyFileCreated = true;
						activity.setKey(keyFile.getAbsolutePath());
					} catch (Exception chom) {
						chom.printStackTrace();
					}
				}
			}
		}
		
		// any created key file is enough to continue
		if (p != 0 || (!ElveRioPlayerApplication.keyFileCreated) || !activity.check((new StringBuilder()).append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(activity.getString7()).toString())) {
			// Shows the server's status even when the failure was a missing key file or a failed
			// directory check.
			activity.showAuthError(licenseStatus);
		} else {
			// On success, loading moves on to the song list with the same activity.
			new SongListLoadTask(activity).execute(new Void[0]);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return fetchLicense();
	}

	@Override
	protected void onPostExecute(Object result) {
		applyResult((ActivationResponse)result);
	}
}
