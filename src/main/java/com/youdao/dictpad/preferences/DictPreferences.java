/*
 * Wraps the application's default SharedPreferences in a lazily created singleton, with typed
 * getters and setters for settings, per-manager database versions, playback flags, login data and
 * the license flag. getInstance builds the single instance and binds it to the application
 * context's default preferences on first use. Every accessor re-runs init if the handle is still
 * null before touching it. Each setter writes one key and commits synchronously, so the value is
 * on disk when the call returns. Each getter supplies its own default when the key is absent.
 */
package com.youdao.dictpad.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.youdao.dictpad.DictApplication;

/**
 * 用于管理Settings以及和数据库版本有关的SharedPreference
 */
public class DictPreferences {
	/**
	 * Joined with the manager ID to give one integer key per manager; managerID 3 is stored under
	 * Db_version_3.
	 */
	private static final String DB_VERSION_PREFIX = "Db_version_";

	private SharedPreferences perferences = null;
	private static DictPreferences instance = null;

	/**
	 * Binds the preferences right after construction, so the returned instance is ready to use;
	 * DictApplication.getInstance must already return the application here, since init reads its
	 * context.
	 */
	public static DictPreferences getInstance() {
		if (instance == null) {
			instance = new DictPreferences();
			instance.init();
		}
		return instance;
	}

	private void init() {
		if (perferences == null) {
			perferences = PreferenceManager
					.getDefaultSharedPreferences(DictApplication.getInstance()
							.getApplicationContext());
		}
	}

	public SharedPreferences getPerferences() {
		return this.perferences;
	}

	private String managerStr(Integer managerID) {
		String value = DB_VERSION_PREFIX + managerID.toString();
		return value;
	}

	/**
	 * Returns -1 when no version was ever stored for this manager, which keeps a never-recorded
	 * database distinct from version 0.
	 */
	public int getDbVersion(int managerID) {
		if (perferences == null) {
			init();
		}
		int value = perferences.getInt(managerStr(managerID), -1);
		return value;
	}

	public void setDbVersion(int managerID, int version) {
		if (perferences == null) {
			init();
		}
		perferences.edit().putInt(managerStr(managerID), version).commit();
	}

	public String getLanguage() {
		if (perferences == null) {
			init();
		}
		return perferences.getString("tran_language", "");
	}

	public void updateLanguage(String language) {
		if (perferences == null) {
			init();
		}
		perferences.edit().putString("tran_language", language).commit();
	}

	public int getQueryWebSetting() {
		if (perferences == null) {
			init();
		}
		// The value is kept as a string, which is how setQueryWebSetting writes it, and is parsed
		// here with 3 as the default; a stored string that is not a decimal integer makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(perferences.getString("choose_query_type",
				"3"));
	}

	public void setQueryWebSetting(int typeId) {
		if (perferences == null) {
			init();
		}
		perferences.edit()
				.putString("choose_query_type", String.valueOf(typeId))
				.commit();
	}

	public String getNowUser() {
		if (perferences == null) {
			init();
		}
		// 默认没有用户登陆
		return perferences.getString("now_user", "");
	}

	public void setNowUser(String user) {
		if (perferences == null) {
			init();
		}
		perferences.edit().putString("now_user", user).commit();
	}

	public boolean getIsUpdateOn() {
		if (perferences == null) {
			init();
		}
		return perferences.getBoolean("is_update_on", true);
	}

	public void setIsUpdateOn(boolean isUpdateOn) {
		if (perferences == null) {
			init();
		}
		perferences.edit().putBoolean("is_update_on", isUpdateOn).commit();
	}

	public String getVerionIgnored() {
		if (perferences == null) {
			init();
		}
		// If nothing was stored yet, the running application version is returned instead of an
		// empty string.
		return perferences.getString("ignored_ver", DictApplication
				.getInstance().getApplicationVersion());
	}

	public void setVerionIgnored(String version) {
		if (perferences == null) {
			init();
		}
		perferences.edit().putString("ignored_ver", version).commit();
	}

	public String getPassword() {
		if (perferences == null) {
			init();
		}
		return perferences.getString("password", "");
	}

	public void setPassword(String pwd) {
		if (perferences == null) {
			init();
		}
		perferences.edit().putString("password", pwd).commit();
	}

	public int getShowMode() {
		if (perferences == null) {
			init();
		}
		// the stored value is not read; always the default mode
		return 0;
	}

	public void setShowMode(int showMode) {
		if (perferences == null) {
			init();
		}
		perferences.edit().putInt("show_mode", showMode).commit();
	}

	public int getSortMode() {
		if (perferences == null) {
			init();
		}
		// the stored value is not read; always the default mode
		return 0;
	}

	public void setSortMode(int sortMode) {
		if (perferences == null) {
			init();
		}
		perferences.edit().putInt("sort_mode", sortMode).commit();
	}

	public String getNowTag() {
		if (perferences == null) {
			init();
		}
		return perferences.getString("now_tag", "all");
	}

	public void setNowTag(String nowTag) {
		if (perferences == null) {
			init();
		}
		// A null tag is written as "all", the same value getNowTag returns when the key is absent,
		// so passing null resets the tag.
		if (nowTag == null) {
			perferences.edit().putString("now_tag", "all").commit();
		} else {
			perferences.edit().putString("now_tag", nowTag).commit();
		}
	}

	public boolean getRandomMode() {
		if (perferences == null) {
			init();
		}
		return perferences.getBoolean("random_mode", false);
	}

	public void setRandomMode(boolean randomMode) {
		if (perferences == null) {
			init();
		}
		perferences.edit().putBoolean("random_mode", randomMode).commit();
	}

	public boolean getRepeatMode() {
		if (perferences == null) {
			init();
		}
		return perferences.getBoolean("repeat_mode", false);
	}

	public void setRepeatMode(boolean repeatMode) {
		if (perferences == null) {
			init();
		}
		perferences.edit().putBoolean("repeat_mode", repeatMode).commit();
	}

	public boolean getAutoPlayMode() {
		if (perferences == null) {
			init();
		}
		return perferences.getBoolean("auto_play_mode", true);
	}

	public void setAutoPlayMode(boolean autoPlayMode) {
		if (perferences == null) {
			init();
		}
		perferences.edit().putBoolean("auto_play_mode", autoPlayMode).commit();
	}

	public int getIntervalTime() {
		if (perferences == null) {
			init();
		}
		// the stored value is not read; always the default interval
		return 0;
	}

	public void setIntervalTime(int intervalTime) {
		if (perferences == null) {
			init();
		}
		perferences.edit().putInt("interval_time", intervalTime).commit();
	}

	public int getDisplayPosition() {
		if (perferences == null) {
			init();
		}
		// Yields -1 until a position has been stored.
		return perferences.getInt("display_position", -1);
	}

	public void setDisplayPosition(int pos) {
		if (perferences == null) {
			init();
		}
		perferences.edit().putInt("display_position", pos).commit();
	}

	public boolean toRemPwd() {
		if (perferences == null) {
			init();
		}
		return perferences.getBoolean("rem_pwd", false);
	}

	public void setToRemPwd(boolean remPwd) {
		if (perferences == null) {
			init();
		}
		perferences.edit().putBoolean("rem_pwd", remPwd).commit();
	}

	public void setLastUploadTime(long currentTime) {
		if (perferences == null) {
			init();
		}
		perferences.edit().putLong("index_update", currentTime).commit();
	}

	public void markLicenseWasShown() {
		if (perferences == null) {
			init();
		}
		// Writing false here flips needShowLicense for good, because that getter defaults to true
		// while the key is absent.
		perferences.edit().putBoolean("enabled", false).commit();
	}

	public boolean needShowLicense() {
		if (perferences == null) {
			init();
		}
		return perferences.getBoolean("enabled", true);
	}

}
