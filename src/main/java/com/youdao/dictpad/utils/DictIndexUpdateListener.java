/*
 * Reacts to SyncUpdator's index checks. It records each check time, starts a download when the
 * server reports a version other than the stored one, and on download success saves that version
 * and calls DictWebView.resetIndexPage. Callbacks run on SyncUpdator's worker thread, and the
 * download is queued there too, so it starts only after checkSuccess returns. downloadingVersion
 * carries the reported version from checkSuccess to downloadSuccess.
 */
package com.youdao.dictpad.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.conf.Conf;
import com.youdao.dictpad.widget.DictWebView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DictIndexUpdateListener implements SyncUpdator.UpdateListener {

	private static final String VERSION_KEY = "index_version";
	private static final String LAST_CHECK_KEY = "index_update";
	private static final String TAG = "DictIndexUpdateListener";
	
	private SyncUpdator updator;
	private long lastCheckTime = -1;
	private String currentVersion;
	private Context ct;
	private String downloadingVersion = null;
	
	public DictIndexUpdateListener(SyncUpdator updator) {
		this.ct = DictApplication.getInstance().getApplicationContext();
		// Defaults to "1" when no version has been saved, so any other server version triggers a
		// download.
		this.currentVersion = PreferenceManager.getDefaultSharedPreferences(ct).getString(VERSION_KEY, "1");
		this.updator = updator;
	}
	
	@Override
	public void checkFailed() {
		Log.d(TAG, "checkFailed called!");
		updateLastCheckTime();
	}

	@Override
	public void checkSuccess(String newVersion, String source, boolean isUserOption) {
		// With index updates off, nothing is recorded, not even the check time.
		if (!Conf.isUpdateIndex)
			return;
		Log.d(TAG, "sucess called! newVersion = " + newVersion + " source " + source);
		updateLastCheckTime();
		// For example, stored 1 and reported 2 start a download; a null version or source skips
		// it.
		if (newVersion != null && source != null && !newVersion.equals(currentVersion)) {
			downloadingVersion = newVersion;
			updator.downloadFile(source, ct.getFilesDir().getAbsolutePath()+'/'+Conf.INDEX_DEFAULT_FILE, this);
		}
		
		// Send one more statistics
		try {
			// This request runs synchronously on the worker thread, so the download just queued
			// waits until it completes. Only the first read (up to 128 bytes) is taken, and any
			// failure is only logged.
			URL url = Conf.buildDictQueryUrl("tjjtds", "&xmlVersion=3.1" + DictApplication.getInstance().getCommonUrlInfo());
			URLConnection connection = url.openConnection();
			connection.connect();
			InputStream input = connection.getInputStream();
			byte tmp[] = new byte[128];
			input.read(tmp);
			input.close();
			Log.d(TAG, "Log success " + tmp);
		} catch (Exception e) {
			Log.d(TAG, "Log Failed~~~");
		}
	}

	@Override
	public void downloadFailed() {
		Log.d(TAG, "downloadFailed called!");
		// The stored version is left as it was, so the next successful check requests the same
		// download again.
		downloadingVersion = null;
	}

	@Override
	public void downloadSuccess(String target) {
		Log.d(TAG, "downloadSuccess called!");
		updateNewIndex();
	}
	
	private long getCurrentTime() {
		Time current = new Time();
		current.setToNow();
		// toMillis(true) ignores the daylight-saving flag when converting.
		return current.toMillis(true);
	}
	
	private void updateLastCheckTime() {
		lastCheckTime = getCurrentTime();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ct);
        preferences.edit().putLong(LAST_CHECK_KEY, lastCheckTime).commit();
	}

	private void updateNewIndex() {
		// Relies on checkSuccess having set downloadingVersion. The version is saved and the index
		// page reset only after the file is in place.
		currentVersion = downloadingVersion;
		downloadingVersion = null;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ct);
        preferences.edit().putString(VERSION_KEY, currentVersion).commit();
		DictWebView.resetIndexPage();
	}
	
}
