/*
 * Acts as the process-wide application object that other code reaches through the static
 * getInstance, set in onCreate. onCreate builds the word pronouncer with toast feedback, the URL
 * builder for common request parameters and the software updater, which the pronounce, URL, update
 * and statistics methods then share. It also tracks open activities by their string form so they
 * can all be finished at once, and routes tab switches to a registered main tab activity. It maps
 * dictionary languages to and from preference strings, chooses web or local querying from the
 * preference and network state, and throttles statistics uploads and update checks by a stored
 * timestamp. A nested crash handler writes uncaught exceptions to a log file before passing them
 * on.
 */
package com.youdao.dictpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.youdao.dictpad.Activity.MainTabActivity;
import com.youdao.dictpad.conf.Conf;
import com.youdao.dictpad.conf.Constant;
import com.youdao.dictpad.history.QueryWikiHistory;
import com.youdao.dictpad.history.QueryWordsHistory;
import com.youdao.dictpad.preferences.DictPreferences;
import com.youdao.dictpad.pronoucer.WebWordPronouncer;
import com.youdao.dictpad.statistics.DictStatistics;
import com.youdao.dictpad.updator.SoftwareUpdater;
import com.youdao.dictpad.utils.UrlCommonInfoBuilder;
import com.youdao.dictpad.utils.Util;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DictApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static DictApplication instance = null;
    /**
     * Open activities keyed by Activity.toString(), so pushing the same activity twice keeps a
     * single entry and popping an activity that was never pushed does nothing.
     */
    private HashMap<String, Activity> activityStack;
    private SoftwareUpdater softwareUpdater;
    private WebWordPronouncer speecher;
    private UrlCommonInfoBuilder urlBuilder;
    /**
     * Starts true; TryToUploadStatistic sets it false just before its automatic update check.
     */
    private boolean isNotifyNoupdates = true;
    /**
     * Main tab activity that switchTab hands intents to; it stays null until setTabActivity is
     * called.
     */
    private MainTabActivity tabActivity = null;
    /**
     * Extras of the latest tab switch or putBundleString call, kept until clearBundle runs or the
     * next switch replaces them.
     */
    private Bundle bundleBuf = null;

    public void setTabActivity(MainTabActivity tab) {
        this.tabActivity = tab;
    }

    public Bundle getBundle() {
        return this.bundleBuf;
    }

    public void clearBundle() {
        this.bundleBuf = null;
    }

    /**
     * Builds a new bundle each time, so only the last key and value are held.
     */
    public void putBundleString(String key, String vaule) {
        this.bundleBuf = new Bundle();
        this.bundleBuf.putString(key, vaule);
    }

    /**
     * Clears the buffer first so stale extras never survive a switch. When the tab activity is
     * live and not finishing, the extras are buffered and the tab switches in place using the
     * intent action. Otherwise the intent starts an activity and the buffer stays empty.
     */
    public void switchTab(Intent intent) {
        clearBundle();
        if (this.tabActivity != null && !this.tabActivity.isFinishing()) {
            this.bundleBuf = intent.getExtras();
            this.tabActivity.switchTab(intent.getExtras(), intent.getAction());
        } else {
            startActivity(intent);
        }
    }

    public static DictApplication getInstance() {
        return instance;
    }

    public UrlCommonInfoBuilder getUrlBuilder() {
        return this.urlBuilder;
    }

    /**
     * Uses the builder created in onCreate, so this needs onCreate to have run.
     */
    public String getCommonUrlInfo() {
        return this.urlBuilder.getCommomMessage(Conf.isAutoVendor);
    }

    /**
     * Falls back to "1.0.0" when the package manager cannot find this package.
     */
    public String getVersionName() {
        String versionName = "1.0.0";
        try {
            PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            versionName = pinfo.versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return versionName;
        }
    }

    public String getApplicationVersion() {
        String versionName = getVersionName();
        String ret = versionName;
        // A parenthesised suffix is cut and the rest trimmed, e.g. "2.1 (beta)" becomes "2.1". A
        // name without '(' is returned trimmed.
        int index = versionName.indexOf('(');
        if (index != -1) {
            ret = versionName.substring(0, index);
        }
        return ret.trim();
    }

    public boolean hasOfflineDict() {
        return false;
    }

    public void updateLanguage(int language) {
        String target = Constant.ENGLISH;
        // Any other id stores ENGLISH, which getLanguageId maps back to ENGLISH_ID.
        switch (language) {
            case Constant.JAPANESE_ID:
                target = Constant.JAPANESE;
                break;
            case Constant.KOREAN_ID:
                target = Constant.KOREAN;
                break;
            case Constant.FRENCH_ID:
                target = Constant.FRENCH;
                break;
        }
        DictPreferences.getInstance().updateLanguage(target);
    }

    public boolean isEnglish() {
        return Constant.ENGLISH.equals(DictPreferences.getInstance().getLanguage());
    }

    public int getLanguageId() {
        String language = DictPreferences.getInstance().getLanguage();
        // Reverse of updateLanguage; any other stored value gives FRENCH_ID.
        return Constant.ENGLISH.equals(language) ? Constant.ENGLISH_ID
                : Constant.JAPANESE.equals(language) ? Constant.JAPANESE_ID
                : Constant.KOREAN.equals(language) ? Constant.KOREAN_ID : Constant.FRENCH_ID;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the helpers are built, so getInstance is non-null from this point on.
        instance = this;
        this.activityStack = new HashMap<>();
        this.speecher = new WebWordPronouncer(false, 0, Conf.PRONOUNCE_DEFAULT_DIR, this);
        this.speecher.setListener(new WebWordPronouncer.WordPronouncerListener() {
            @Override
            public void onDownloadFileStart() {
                Toast.makeText(DictApplication.this, R.string.loading_speech, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPronounceOfflineDictFile() {
                Toast.makeText(DictApplication.this, R.string.loading_local_speech, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPronounceError(Exception e) {
                // FileNotFoundException is tested first because it is a subclass of IOException;
                // any other exception type shows no toast.
                if (e instanceof FileNotFoundException) {
                    Toast.makeText(DictApplication.this, R.string.can_not_store_speech_file, Toast.LENGTH_SHORT).show();
                } else if (e instanceof IOException) {
                    Toast.makeText(DictApplication.this, R.string.load_speech_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Hands the builder the trimmed version from getApplicationVersion, so a suffix such as "
        // (beta)" is not included.
        this.urlBuilder = new UrlCommonInfoBuilder(this, Conf.VENDOR_DEFAULT_FILE, getApplicationVersion(), "mdict");
        this.softwareUpdater = new SoftwareUpdater(this);
    }

    public void pushActivity(Activity activity) {
        this.activityStack.put(activity.toString(), activity);
    }

    public void popActivity(Activity activity) {
        this.activityStack.remove(activity.toString());
    }

    /**
     * Finishes every tracked activity, then empties the map after the loop rather than removing
     * entries while iterating, which keeps the iterator valid.
     */
    public void finisiAllAvaliableActivity() {
        Iterator<Map.Entry<String, Activity>> iterator = this.activityStack.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Activity> entry = iterator.next();
            Activity activity = entry.getValue();
            activity.finish();
        }
        this.activityStack.clear();
    }

    /**
     * Reads the flag and then stores false. Only the first call made while the preference is unset
     * returns true, and every later call returns false.
     */
    public static boolean isFirstSync(Context context) {
        boolean isFirst = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constant.IS_FIRST_SYNC, true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Constant.IS_FIRST_SYNC, false).commit();
        return isFirst;
    }

    /**
     * Opens the named file in the crash log directory, truncating any existing content. It returns
     * null when the file cannot be opened, so callers must check the result.
     */
    public FileWriter getLogFileWrite(String filename) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(CrashHandler.LOG_PATH + filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fw;
    }

    public boolean isQueryWebFirst() {
        int type = DictPreferences.getInstance().getQueryWebSetting();
        boolean result = true;
        // Local first never queries the web first, web first does whenever any network is
        // connected, auto only on Wi-Fi; any other value keeps the default true.
        switch (type) {
            case Constant.QUERY_LOCAL_FIRST:
                result = false;
                break;
            case Constant.QUERY_WEB_FIRST:
                result = networkEnableToUse();
                break;
            case Constant.QUERY_AUTO:
                result = connectedAsWifi();
                break;
        }
        return result;
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    public boolean networkEnableToUse() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * True only for a connected active network of Wi-Fi type, so a connected mobile network gives
     * false.
     */
    public boolean connectedAsWifi() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void hideInputMethod(Context context, View view) {
        InputMethodManager imManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS keeps a keyboard up that the user opened explicitly.
        imManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void pronounceWord(String word) {
        // Only word pronunciations are counted in the statistics; sentences and files are not.
        DictStatistics.getInstance().increase(DictStatistics.QUERY_SPEECH_TIMES);
        this.speecher.pronounceWord(word);
    }

    public void prononceSentence(String url) {
        this.speecher.pronounceSentence(url);
    }

    public void pronounceWordFormFile(String filePath) {
        this.speecher.pronounceFile(filePath);
    }

    public boolean isSync() {
        return false;
    }

    /**
     * Saves the word history and the wiki history, in that order, with this context.
     */
    public void saveHistory() {
        QueryWordsHistory.getInstance().saveHistory(this);
        QueryWikiHistory.getInstance().saveHistory(this);
    }

    public void loadHistory() {
        QueryWordsHistory.getInstance().loadHistory(this);
        QueryWikiHistory.getInstance().loadHistory(this);
    }

    /**
     * Singleton that init installs as the default uncaught exception handler, remembering the
     * handler it replaced.
     */
    public static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private static CrashHandler instance;
        public static final String LOG_PATH = Conf.ROOT_DIR + "log/";
        private Thread.UncaughtExceptionHandler mDefaultHandler;

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            StringBuffer crashInfo = new StringBuffer();
            Date now = new Date(System.currentTimeMillis());
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm ");
            Log.d("DictApplication", "************* Crash INFO AT " + df.format(now) + "*************\n");
            crashInfo.append("\n\n************* Crash INFO AT " + df.format(now) + "*************");
            Log.d("DictApplication", ex.toString());
            crashInfo.append(ex.toString() + "\n");
            StackTraceElement[] stack = ex.getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                StackTraceElement e = stack[i];
                Log.d("DictApplication", e.toString());
                crashInfo.append(e.toString() + "\n");
            }
            Log.d("DictApplication", "************* Crash INFO *************");
            crashInfo.append("************* Crash INFO *************\n");
            try {
                // Opened in append mode so earlier crashes stay in the file. A write failure is
                // only printed, and the exception is still forwarded.
                FileWriter fw = new FileWriter(LOG_PATH + "crash.txt", true);
                fw.append(crashInfo.toString());
                fw.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            this.mDefaultHandler.uncaughtException(thread, ex);
        }

        /**
         * Created on the first call and reused until Destory drops it.
         */
        public static CrashHandler getInstance() {
            if (instance == null) {
                instance = new CrashHandler();
            }
            return instance;
        }

        public void init() {
            this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        /**
         * Restores the handler saved by init and drops the singleton, so the next getInstance
         * builds a fresh one.
         */
        public void Destory() {
            Thread.setDefaultUncaughtExceptionHandler(this.mDefaultHandler);
            this.mDefaultHandler = null;
            instance = null;
        }
    }

    public boolean isNotifyNoUpdates() {
        return this.isNotifyNoupdates;
    }

    public void setNotifyNoUpdates(boolean notify) {
        this.isNotifyNoupdates = notify;
    }

    public boolean isVerionIgnored(String version) {
        String ignoreVersion = DictPreferences.getInstance().getVerionIgnored();
        // With "2.9" ignored, "2.0" and "2.9" count as ignored and "2.10" does not.
        return Util.compareVersion(version, ignoreVersion) <= 0;
    }

    public void checkUpdates(Context context, boolean isUserOption) {
        this.softwareUpdater.tryToUpdate(context, isUserOption);
    }

    /**
     * Local wall-clock time in milliseconds; toMillis(true) ignores the daylight-saving flag.
     */
    private static long getCurrentTime() {
        Time current = new Time();
        current.setToNow();
        return current.toMillis(true);
    }

    /**
     * With nothing stored the last time reads as 0, so the first check is due. Otherwise, for
     * example, a last time of 1000 and a current time of 5000 with an interval of 3000 gives 4000
     * > 3000, so an upload is due.
     */
    private boolean needUploadStatistics() {
        long lastUploadTime = PreferenceManager.getDefaultSharedPreferences(this).getLong(Constant.LAST_CHECK_KEY, 0L);
        long current = getCurrentTime();
        return current - lastUploadTime > Conf.INDEX_CHECK_INTERVAL;
    }

    /**
     * Sends the current statistic counters, rendered by toString, through the updater together
     * with the common parameters.
     */
    private void tryToUploadStatisticData() {
        String common = this.urlBuilder.getCommomMessage(Conf.isAutoVendor);
        String url = Conf.buildIndexUpdateUrl(common, DictStatistics.getInstance().toString());
        this.softwareUpdater.tryToUploadStatisticData(url, Conf.VERSION_ELEMENT, Conf.DOWNLOAD_ELEMENT);
    }

    /**
     * Runs at most once per interval. It uploads statistics, starts a silent update check if
     * updates are enabled, then records the time and resets the counters. The counters are already
     * built into the URL before the reset.
     */
    public void TryToUploadStatistic(Context context) {
        if (needUploadStatistics()) {
            tryToUploadStatisticData();
            if (DictPreferences.getInstance().getIsUpdateOn()) {
                setNotifyNoUpdates(false);
                checkUpdates(context, false);
            }
            DictPreferences.getInstance().setLastUploadTime(getCurrentTime());
            DictStatistics.getInstance().reset();
        }
    }

    /**
     * Lists activities that accept plain-text ACTION_SEND in the default category, which is what a
     * share chooser needs.
     */
    public List<ResolveInfo> getShareTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        PackageManager pm = getPackageManager();
        return pm.queryIntentActivities(intent, 0);
    }

    /**
     * Builds the license dialog but does not show it, and it cannot be cancelled. Accepting
     * records that the license was shown, and rejecting finishes the calling activity.
     */
    public Dialog showLicense(Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.icon).setTitle(R.string.license_title).setMessage(R.string.license_content).setPositiveButton(R.string.accept_licence, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog2, int which) {
                DictPreferences.getInstance().markLicenseWasShown();
            }
        }).setNegativeButton(R.string.reject_licence, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog2, int which) {
                activity.finish();
            }
        }).setCancelable(false).create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override // android.content.DialogInterface.OnKeyListener
            public boolean onKey(DialogInterface dialog2, int keyCode, KeyEvent event) {
                // Key code 84 is swallowed so it does nothing. Key code 4 finishes the activity
                // but returns false, so the dialog still handles the key as well.
                if (keyCode == 84) {
                    return true;
                }
                if (keyCode == 4) {
                    activity.finish();
                    return false;
                }
                return false;
            }
        });
        return dialog;
    }

    /**
     * Interrupts the pronouncer and drops it; the null check makes a second call do nothing.
     */
    public void Destory() {
        if (this.speecher != null) {
            this.speecher.interruptPronouncer();
            this.speecher = null;
        }
    }
}
