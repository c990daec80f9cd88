/*
 * Builds and caches the query-string suffix of device and build details that requests share. The
 * constructor captures the context, asset path, version, product and telephony service;
 * getCommomMessage builds the suffix once through initializeCommonMessage and afterwards returns
 * the cached text, while getKeyFrom, getUA and getIMEI expose single pieces of the same data.
 */
package com.youdao.dictpad.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

public class UrlCommonInfoBuilder {

	private String commonMessage = null;
	private Context context;
	private String vendorPath;
	private TelephonyManager telManager;
	private String currentVersion;
	private String product;

	private static final String OS = "androidpad";

	public UrlCommonInfoBuilder(Context context, String vendorPath,
			String currentVersion, String product) {
		this.context = context;
		this.vendorPath = vendorPath;
		this.currentVersion = currentVersion;
		this.product = product;
		this.telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Every field starts with '&', so the result goes after existing parameters; for product "p"
	 * and version "2.1" it begins "&keyfrom=p.2.1.androidpad".
	 */
	public void initializeCommonMessage(boolean isAutoVendor) {

		StringBuffer builder = new StringBuffer();

		builder.append("&keyfrom=").append(product).append('.').append(
				currentVersion).append('.').append(OS);

		builder.append("&model=").append(encode(Build.MODEL));

		builder.append("&mid=").append(encode(Build.VERSION.RELEASE));

		// Unlike the model and release, the device id is appended without URL encoding.
		builder.append("&imei=").append(telManager.getDeviceId());
		builder.append("&vendor=");
		// The vendor is the trimmed first line of the asset file; a blank line gives EMPTY_VENDOR,
		// a missing file NO_SET_VENDOR, and any other read failure ERROR_VENDOR.
		if (!isAutoVendor) {
			try {
				InputStream stream;
				stream = context.getAssets().open(vendorPath);
				BufferedReader vendorReader = new BufferedReader(
						new InputStreamReader(stream));
				String vendor = vendorReader.readLine();
				vendorReader.close();
				if (!TextUtils.isEmpty(vendor)) {
					builder.append(vendor.trim());
				} else {
					builder.append("EMPTY_VENDOR");
				}
			} catch (FileNotFoundException e) {
				builder.append("NO_SET_VENDOR");
			} catch (IOException e) {
				builder.append("ERROR_VENDOR");
			}
		} else {
			builder.append("yz_").append(encode(Build.MODEL));
		}
		commonMessage = builder.toString();
	}

	/**
	 * Only the first call's isAutoVendor counts, since commonMessage is never rebuilt once set.
	 */
	public String getCommomMessage(boolean isAutoVendor) {
		if (commonMessage == null) {
			initializeCommonMessage(isAutoVendor);
		}
		return commonMessage;
	}

	/**
	 * Returns an empty string if encoding fails, so that field is left blank instead of stopping
	 * the build.
	 */
	private String encode(String value) {
		String s = "";
		try {
			s = URLEncoder.encode(value, "utf-8");
		} catch (Exception e) {

		}
		return s;
	}

	public String getKeyFrom() {
		return new StringBuilder().append(product).append(".").append(
				currentVersion).append(".").append(OS).toString();
	}

	public String getUA() {
		return OS;
	}

	public String getIMEI() {
		return telManager.getDeviceId();
	}
}
