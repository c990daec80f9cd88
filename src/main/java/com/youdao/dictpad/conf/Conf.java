/*
 * Static configuration: service endpoints, storage paths, feature flags, preference keys and
 * intent actions, plus helpers that turn a query or credentials into request URLs. The endpoint
 * fields are plain statics set once during class initialization, and the static block picks
 * between the default and test endpoints based on ON_TEST. The dictionary, wiki and translation
 * builders share buildQueryUrl, which encodes the query and appends a version token. The update,
 * sync and login builders concatenate their parts directly.
 */
package com.youdao.dictpad.conf;

import android.net.Uri;
import android.text.TextUtils;

import com.youdao.dictpad.utils.UrlCommonInfoBuilder;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public final class Conf {

	/**
	 * Always returns false, since isMoto is a private final constant.
	 */
	public static boolean isMoto() {
		return isMoto;
	}

	private final static boolean isMoto = false;

	public static String VENDOR_DEFAULT_FILE = "vendor.txt";
	public static String INDEX_DEFAULT_FILE = "index.htm";
	public static String BASE_FAKE_URL = "http://m.youdao.com/";

	public static final String DICT_PLATFORM = "androidPad";
	public static final String DICT_VERSION = "1.0.0";
	/**
	 * Each token already starts with "&", so buildQueryUrl appends it without adding another
	 * separator.
	 */
	public static final String FULL_DICT_TOKEN = "&xmlVersion=5.1";
	public static final String TEST_DICT_TOKEN = "&xmlVersion=3.1";
	public static final String SIMPLE_DICT_TOKEN = "&xmlVersion=m1.0";
	/**
	 * Read only once, by the static block during class initialization, so changing it at run time
	 * does not switch the endpoints.
	 */
	public static boolean ON_TEST = false;
	public static String DICT_QUERY_FORMAT;
	public static String WIKI_QUERY_FORMAT = "http://dict.youdao.com/search?doctype=xml&q=";
	public static String DICT_NOTE_SYNC_SERVER = "http://dict.youdao.com/wordbook/api";
	private static final String DICT_NOTE_LOGIN_SERVER_FORMAT = "https://reg.163.com/services/userlogin?username=";

	// 软件升级
	public static String CHECK_SOFTWARE_UPDATE_FORMAT = "http://m.youdao.com/softupdate?";
	public static String CHECK_INDEX_UPDATE_FORMAT = "http://m.youdao.com/pageupdate?";

	public static String ONLINE_DICT_LIST_URL = "http://dict.youdao.com/dp/db/list?version=1.0";
	public static String DOWN_LOAD_URL_FORMAT = "http://dict.youdao.com/dp/dbrec?version=1.0&flag=%s&name=%s";
	private static final String WEB_DICT_VERSION = "pad_3.0";

	// test servers replace the online ones when ON_TEST is set
	static {
		if (ON_TEST) {
			DICT_QUERY_FORMAT = "http://testserver1.example:1122/dp?version=pad_3.0&q=";
			CHECK_SOFTWARE_UPDATE_FORMAT = "http://testserver2.example:18085/softupdate?";
			CHECK_INDEX_UPDATE_FORMAT = "http://testserver2.example:18085/pageupdate?test=PageUpdateTest";
			ONLINE_DICT_LIST_URL = "http://testserver1.example:1122/dblist?version=1.0";
			DOWN_LOAD_URL_FORMAT = "http://testserver1.example:1122/dbrec?version=1.0&flag=%s&name=%s";
		} else {
			// DICT_QUERY_FORMAT has no initializer, so it is set only here or in the test branch
			// above.
			DICT_QUERY_FORMAT = "http://dict.youdao.com/dp/dp?version=pad_3.0&q=";
		}
	}

	public static String LOCAL_DICT_DEFAULT_DIR = "dict_deluxe";
	public static String HISTORY_WORD_FILE = "history_word_test.log";
	public static String HISTORY_WIKI_FILE = "history_wiki_test.log";

	public static String PRONOUNCE_DEFAULT_DIR = "yd_speech";

	public static String TRAN_QUERY_FORMAT = "http://fanyi.youdao.com/translate?doctype=xml&xmlVersion=1.3&i=";

	public static String ROOT_DIR = "/data/data/com.youdao.dictpad/";
	/**
	 * Computed from ROOT_DIR once at class initialization. Reassigning ROOT_DIR later leaves this
	 * field and the paths built from it unchanged.
	 */
	public static String DATABASE_DIR = ROOT_DIR + "database/";

	// OCR文件目录
	public static final String TESSDATA_DIR = ROOT_DIR + "tessdata/";
	public static final String OCR_IMG_PATH = ROOT_DIR + "ocr/";

	public static String DATABASE_FILE = DATABASE_DIR + "yddict.db";

	public static final int DB_USERS_MANAGER = 1;
	public static final int DB_USERS_VERSION = 1;

	public static final int DB_NOTES_VERSION = 1;
	public static final int DB_NOTES_MANAGER = 0;

	public static int MAX_SUGGEST_NUMBER = 20;
	public static int MAX_HISTORY_NUMBER = 50;

	public static boolean hideNotesBook = false;
	public static boolean debugMode = false;
	public static boolean needSelectAll = true;
	/**
	 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
	 */
	public static int INDEX_CHECK_INTERVAL = 1000 * 60 * 60 * 24;

	public static boolean isNeedQuickDict = true;
	public static boolean isUpdateOn = true;
	public static boolean isEnableInviteFriend = true;
	public static boolean isNeedShowWebUseNotify = false;
	public static boolean isShowMotoDisclaimer = false;
	public static boolean isNeedShowHelp = false;
	public static boolean isAutoVendor = false;
	public static boolean needShowRegisterLink = false;
	public static boolean needAdjustSystemVolume = false;
	public static boolean needQuickDictClickBlankToLeave = true;
	public static boolean isUpdateIndex = false;

	public static final String DEFAULT_VERSION = "1";
	public static final String DICT_PREFS_NAME = "dictPrefs";

	public static final String DICT_NOTE_PREFS_NAME = "DictNotesListPRE";
	public static final String DICT_NOTE_S_PRE_USER = "preUser";
	public static final String DICT_NOTE_S_USER_ID = "UserId";
	public static final String DICT_NOTE_S_PASSWORD = "Password";
	public static final String DICT_NOTE_I_SORT_MODE = "PsortMode";
	public static final String DICT_NOTE_I_SYNC_STATUS = "synState";
	public static final String DICT_NOTE_I_CONTENT_MODE = "PcontentMode";
	public static final String DICT_NOTE_SHOW_SECTION_SEPARATOR = "PshowSectionSeparator";
	public static final String DICT_NOTE_B_REMEBER_INFOR = "RememberInfo";
	public static final String DEFAULT_PRONOUNCE_VOLUME = "0.75";

	// 词典查询
	public static final String QUERY_DICT_ACTION = "com.youdao.intent.action.QUERY_DICT";

	// 快速查询
	public static final String QUERY_QUICK_DICT_ACTION = "com.youdao.intent.action.QUERY_QUICK";

	// 只调用翻译的查询
	public static final String QUERY_TRAN_ACTION = "com.youdao.intent.action.QUERY_TRAN";

	// 查询本地词典
	public static final String QUERY_LOCAL_ACTION = "com.youdao.intent.action.QUERY_LOCAL";

	// 查询wiki list
	public static final String QUERY_WIKI_LIST_ACTION = "com.youdao.intent.action.QUERY_LIST_WIKI";

	// 查询wiki entity
	public static final String QUERY_WIKI_ENTITY_ACTION = "com.youdao.intent.action.QUERY_ENTITY_WIKI";

	// 查询web entity
	public static final String QUERY_WEB_ACTION = "com.youdao.intent.action.QUERY_WEB";
	public static final String QUERY_EXTRA = "query";
	public static final String PACKAGE_NAME = "com.youdao.dictpad";
	// 更新单词提醒数
	public static final String UPDATE_REM_COUNT_ACTION = "com.youdao.intent.action.UPDATE_REM_COUNT";
	//check update
	public static final String DOWNLOAD_ELEMENT = "info/url";
	public static final String VERSION_ELEMENT = "info/version";
	
	/**
	 * A null queryString returns the prefix alone and ignores the token. Otherwise the query is
	 * UTF-8 form-encoded, a null token becomes empty, and a token without a leading "&" gets one.
	 * For a prefix ending "q=", query "a b" and token "&xmlVersion=5.1", the URL ends
	 * "q=a+b&xmlVersion=5.1". An empty token still leaves a trailing "&". Throws
	 * MalformedURLException when the assembled text is not a valid URL.
	 */
	private static URL buildQueryUrl(String prefixString, String queryString, String token)
			throws MalformedURLException, UnsupportedEncodingException {
		URL ret;
		if (queryString == null) {
			ret = new URL(prefixString);
		} else {
			String queryStr = URLEncoder.encode(queryString, "utf-8");
			if (token == null) {
				token = "";
			}
			// The capacity is only a size hint, and the builder grows as needed.
			StringBuilder sb = new StringBuilder(prefixString.length()
					+ queryStr.length() + "&".length() + token.length());
			sb.append(prefixString).append(queryStr);

			if (!token.startsWith("&")) {
				sb.append("&");
			}
			sb.append(token);
			ret = new URL(sb.toString());
		}
		return ret;
	}

	public static URL buildDictQueryUrl(String queryString, String tokenStr)
			throws MalformedURLException, UnsupportedEncodingException {
		return buildQueryUrl(DICT_QUERY_FORMAT, queryString, tokenStr);
	}

	public static URL buildWikiQueryUrl(String queryString, String tokenStr)
			throws MalformedURLException, UnsupportedEncodingException {
		return buildQueryUrl(WIKI_QUERY_FORMAT, queryString, tokenStr);
	}

	public static URL buildTranQueryUrl(String queryString, String tokenStr)
			throws MalformedURLException, UnsupportedEncodingException {
		return buildQueryUrl(TRAN_QUERY_FORMAT, queryString, tokenStr);
	}

	/**
	 * No encoding or separator is added, so tokenStr must already be formatted as query
	 * parameters. A null tokenStr throws NullPointerException from length().
	 */
	public static String buildSoftwareUpdateUrl(String tokenStr) {
		StringBuilder sb = new StringBuilder(
				CHECK_SOFTWARE_UPDATE_FORMAT.length() + tokenStr.length());
		sb.append(CHECK_SOFTWARE_UPDATE_FORMAT).append(tokenStr);
		return sb.toString();
	}
	
	/**
	 * Builds the sync endpoint with appVer and id parameters taken as returned by the info
	 * builder.
	 */
	public static String buildSyncNoteUrl(UrlCommonInfoBuilder info) {
		StringBuilder str = new StringBuilder();
		str.append(DICT_NOTE_SYNC_SERVER).append("?")
				.append("appVer=").append(info.getKeyFrom()).append("&id=")
				.append(info.getIMEI());
		return str.toString();
	}

	/**
	 * When either credential is empty, the bare prefix ending in "username=" is returned.
	 * Otherwise both values are Uri-encoded, and fixed type and product parameters follow them.
	 */
	public static String buildLoginUrl(String username, String password)
			throws MalformedURLException {
		String loginUrl = DICT_NOTE_LOGIN_SERVER_FORMAT;
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			StringBuilder sb = new StringBuilder(
					DICT_NOTE_LOGIN_SERVER_FORMAT.length() + username.length()
							+ "&".length() + "password=".length());
			sb.append(DICT_NOTE_LOGIN_SERVER_FORMAT).append(Uri.encode(username))
					.append("&").append("password=");
			sb.append(Uri.encode(password));
			sb.append("&type=1&product=search");
			loginUrl = sb.toString();
		}
		return loginUrl;
	}

	/**
	 * Appends tokenStr and then abi with no separator, so any "&" must be inside the arguments. A
	 * null in either throws NullPointerException.
	 */
	public static String buildIndexUpdateUrl(String tokenStr,String abi) {
		StringBuilder sb = new StringBuilder(
				CHECK_INDEX_UPDATE_FORMAT.length() + tokenStr.length()
						+ abi.length());
		sb.append(CHECK_INDEX_UPDATE_FORMAT).append(tokenStr).append(abi);
		return sb.toString();
	}
	
}
