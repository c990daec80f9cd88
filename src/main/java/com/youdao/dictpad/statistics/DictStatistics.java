/*
 * Keeps one process-wide table of usage counters, indexed by the int constants below, that callers
 * bump through increase and that appendStatisticsToBuffer reports as a query-string fragment. The
 * table and the start of the counting period last across runs: save writes the version, beginTime
 * and every counter as 16-bit pieces, lowest piece first, and read adds the stored counters onto
 * the live ones and takes the stored beginTime. overOneDay tells when the period has lasted more
 * than a day, and reset zeroes the counters and starts a new period. generateHtmlReport writes a
 * separate HTML file into app-private storage.
 */
package com.youdao.dictpad.statistics;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

/* 对词典相关功能的使用进行统计 */
public class DictStatistics {
	/**
	 * Each constant is an index into statistics, so it must be below LAST_TOKEN. The values do not
	 * follow declaration order: QUERY_SUGGEST_DICT_DURATION is 46, the note entries are 48 to 55,
	 * and no constant here uses 47.
	 */
	public static final int MAIN_APP_START_TIMES = 0; // 主程序被打开次数
	public static final int MAIN_APP_START_DURATION = 1; // 主程序启动时长
	public static final int MAIN_APP_RESUME_TIMES = 2; // 主程序resume次数
	public static final int MAIN_APP_RESUME_DURATION = 3; // 主程序resume时长
	public static final int MAIN_APP_SHOW_DURATION = 4; // 主程序运行时长
	public static final int MAIN_APP_CRASH_TIMES = 5; // 主程序crash次数
	public static final int QUICK_APP_START_TIMES = 6; // 快速启动被打开次数
	public static final int QUICK_APP_START_DURATION = 7; // 快速启动启动时长
	public static final int QUICK_APP_RESUME_TIMES = 8; // 快速启动resume次数
	public static final int QUICK_APP_RESUME_DURATION = 9; // 快速启动resume时长
	public static final int QUICK_APP_SHOW_DURATION = 10; // 快速启动运行时长
	public static final int QUICK_APP_CRASH_TIMES = 11; // 快速启动crash次数
	public static final int WEB_QUERY_TIMES = 12; // 网络查词次数
	public static final int WEB_QUERY_SUCCESS_TIMES = 13; // 网络功能成功次数
	public static final int WEB_QUERY_FAILED_TIMES = 14; // 网络功能失败次数
	public static final int WEB_QUERY_CANCEL_TIMES = 15; // 网络功能主动取消次数
	public static final int WEB_QUERY_DATA_SIZE = 16; // 查词数据总量
	public static final int QUERY_LOCAL_DICT_TIMES = 17; // 本地词典查询次数
	public static final int QUERY_LOCAL_DICT_DURATION = 18; // 本地词典查询时长
	public static final int QUERY_SUGGEST_DICT_TIMES = 19; // 联想词查询次数
	public static final int QUERY_SUGGEST_DICT_DURATION = 46; // 联想词查询时长
	public static final int QUERY_WEB_DICT_TIMES = 20; // 网络词典查询次数
	public static final int QUERY_WEB_DICT_DURATION = 21; // 网络词典查询时长
	public static final int QUERY_WEB_SENTENCES_TIMES = 22; // 网络例句查询次数
	public static final int QUERY_WEB_SENTENCES_DURATION = 23; // 网络例句查询时长
	public static final int QUERY_WIKI_TIMES = 24; // 维基百科查询次数
	public static final int QUERY_WIKI_DURATION = 25; // 维基百科查询时长
	public static final int QUERY_TRAN_TIMES = 26; // 翻译查询次数
	public static final int QUERY_TRAN_DURATION = 27; // 翻译查询时长
	public static final int CHANGE_LANGUAGE_TIMES = 28; // 修改查词语言使用次数
	public static final int CHANGE_LANGUAGE_FIRST_TIMES = 29;// 修改查词语言第一次使用次数
	public static final int QUERY_FROM_HISTORY_TIMES = 30; // 从历史查询选择词条次数
	public static final int QUERY_SPEECH_TIMES = 31; // 程序查询发音功能使用次数
	public static final int QUERY_SPEECH_DURATION = 32; // 程序查询发音功能时长
	public static final int CHANGE_FONT_SIZE_TIMES = 33; // 更改字体大小次数
	public static final int CLOSE_QUICK_DICT_TIMES = 34; // 关闭快速翻译次数
	public static final int REOPEN_QUICK_DICT_TIEMS = 35; // 关闭程序后次数启动快速翻译次数
	public static final int ADJUST_SPEECH_VOLUME_TIMES = 36; // 调整发音音量
	public static final int SHOW_AUTH_DICT_TIMES = 37; // 调整授权词典
	public static final int OCR_TOTAL_TIMES = 38; // ocr翻译次数
	public static final int OCR_NO_RESULT_TIMES = 39; // ocr没有结果次数
	public static final int OCR_HAVE_DICT_RESULT_TIMES = 40; // ocr有辞典结果次数
	public static final int OCR_TOTAL_DURATION = 41; // ocr使用总时间
	public static final int OCR_APP_START_TIMES = 42; // ocr被打开次数
	public static final int OCR_APP_START_DURATION = 43; // ocr启动时长
	public static final int OCR_APP_SHOW_TIMES = 44; // ocr进入显示次数
	public static final int OCR_APP_SHOW_DURATION = 45; // ocr进入显示时间
	public static final int NOTE_APP_START_DURATION = 49;
	public static final int NOTE_APP_START_TIMES = 48;
	public static final int NOTE_REVIEW_USE_TIMES = 50;
	public static final int NOTE_REVIEW_BY_MENU_USE_TIMES = 51;
	public static final int NOTE_REVIEW_BY_SCREEN_USE_TIME = 52;
	public static final int NOTE_REVIEW_BY_ALERT_USE_TIME = 53;
	public static final int NOTE_MADE_REVIEW_PLAN_USE_TIMES = 54;
	public static final int NOTE_MODIFY_REVIEW_PLAN_USE_TIMES = 55;
	/**
	 * Size of the counter array, one past the highest index 55. read expects exactly this many
	 * counter pairs after the header, so changing it changes the saved record layout.
	 */
	public static final int LAST_TOKEN = 56;
	/**
	 * Format number written as the first char of a saved record; read skips records whose first
	 * char is below 2.
	 */
	public static final int VERSION = 2;

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static DictStatistics instance = new DictStatistics();
	/**
	 * Replaced by the stored value in read and written back by save.
	 */
	private int version = VERSION;
	private int statistics[] = new int[LAST_TOKEN];
	/**
	 * Start of the counting period in milliseconds since the epoch; overOneDay and StatDuration
	 * measure from it.
	 */
	private long beginTime;

	private DictStatistics() {
		clean();
		beginTime = System.currentTimeMillis();
	}

	public static DictStatistics getInstance() {
		return instance;
	}

	/* 清空数据 */
	public void clean() {
		for (int i = 0; i < statistics.length; ++i) {
			statistics[i] = 0;
		}
	}

	/**
	 * Unlike clean, which keeps beginTime, this also restarts the period.
	 */
	public void reset() {
		clean();
		beginTime = System.currentTimeMillis();
	}

	/* 自增数据 */
	public DictStatistics increase(int id) {
		// An id outside 0..55 throws ArrayIndexOutOfBoundsException. Returning this lets calls be
		// chained.
		++statistics[id];
		return this;
	}

	/* 增加数据 */
	public void increase(int id, int value) {
		// The sum wraps on int overflow, and a negative value lowers the counter.
		statistics[id] += value;
	}

	public boolean overOneDay() {
		// 24 * 3600 * 1000L is 86,400,000 ms, and the test is strict, so exactly one day is not
		// yet over.
		return System.currentTimeMillis() - beginTime > 24 * 3600 * 1000L;
	}

	public void read(String filename, Context context) throws IOException {
		// The file holds two-byte chars, high byte first, as save wrote them with writeChars. The
		// loop runs only while at least two bytes are reported available, so a trailing odd byte
		// is dropped.
		DataInputStream in = new DataInputStream(context.openFileInput(filename));
		StringBuilder saved = new StringBuilder();
		try {
			while (in.available() > 1) {
				saved.append(in.readChar());
			}
		} finally {
			in.close();
		}
		read(new StringReader(saved.toString()));
	}

	public void read(Reader in) throws IOException {
		// The first char is the version. On empty input read returns -1, which also fails the
		// check below, so nothing changes.
		int ver = in.read();
		// 版本1不支持数据读取
		if (ver < 2) {
			return;
		}
		// beginTime is replaced, but counters are added, so loading into a live table merges them;
		// for example, live 3 plus stored 5 gives 8.
		version = ver;
		beginTime = readLong(in);
		for (int i = 0; i < statistics.length; ++i) {
			statistics[i] += readInt(in);
		}
	}

	/* 每个值按16位字符分段存储，低位在前 */
	private int readInt(Reader in) throws IOException {
		// a is the low 16 bits and b the high 16. Example: 70000 was saved as 4464 and 1, and 4464
		// + (1 << 16) = 70000. A saved -1 comes back as 65535 + (65535 << 16), which wraps to -1.
		int a = in.read();
		int b = in.read();
		return a + (b << 16);
	}

	/**
	 * Four pieces, lowest first. Holding them in longs lets the shifts by 32 and 48 keep their
	 * bits.
	 */
	private long readLong(Reader in) throws IOException {
		long a = in.read();
		long b = in.read();
		long c = in.read();
		long d = in.read();
		return a + (b << 16) + (c << 32) + (d << 48);
	}

	public void save(String filename, Context context) throws IOException {
		FileOutputStream fileOutput = context.openFileOutput(filename, Context.MODE_PRIVATE);
		// Each 16-bit piece is stored as two bytes: a charset would replace the pieces in the
		// surrogate range.
		StringWriter out = new StringWriter();
		save(out);
		DataOutputStream data = new DataOutputStream(fileOutput);
		try {
			// writeChars emits each char as two bytes, high first, and readChar reverses this. A
			// version-2 record is 1 + 4 + 56 * 2 = 117 chars, or 234 bytes.
			data.writeChars(out.toString());
		} finally {
			data.close();
		}
	}

	public void save(Writer out) throws IOException {
		// write(int) keeps only the low 16 bits, so the version occupies one char.
		out.write(version);
		save(out, beginTime);
		for (int i = 0; i < statistics.length; ++i) {
			save(out, statistics[i]);
		}
		out.flush();
	}

	private void save(Writer out, int val) throws IOException {
		// The casts keep the low 16 bits of val and of val >> 16. For example, -1 becomes 0xFFFF
		// and 0xFFFF, which readInt turns back into -1.
		out.write((char) val);
		out.write((char) (val >> 16));
	}

	private void save(Writer out, long val) throws IOException {
		out.write((char) val);
		out.write((char) (val >> 16));
		out.write((char) (val >> 32));
		out.write((char) (val >> 48));
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		appendStatisticsToBuffer(buffer);
		return buffer.toString();
	}

	public void appendStatisticsToBuffer(StringBuffer buffer) {
		// Whole minutes since beginTime; the division truncates, so 90,500 ms gives 1.
		int minutes = (int) ((System.currentTimeMillis() - beginTime) / (1000 * 60));
		Log.d("STAT", "cur: " + System.currentTimeMillis() + " beg:" + beginTime);
		buffer.append("&StatDuration=").append(minutes);
		// Only the listed counters are reported. Others, such as the crash counts, web data size,
		// font size changes and all OCR entries, are counted and saved but not appended.
		appendStatisticItemToBuffer(buffer, "RunTimes", MAIN_APP_START_TIMES);
		appendStatisticItemToBuffer(buffer, "StartAppDuration", MAIN_APP_START_DURATION);
		appendStatisticItemToBuffer(buffer, "ResumeAppTimes", MAIN_APP_RESUME_TIMES);
		appendStatisticItemToBuffer(buffer, "ResumeAppDuration", MAIN_APP_RESUME_DURATION);
		appendStatisticItemToBuffer(buffer, "RunDuration", MAIN_APP_SHOW_DURATION);
		appendStatisticItemToBuffer(buffer, "QuickRunTimes", QUICK_APP_START_TIMES);
		appendStatisticItemToBuffer(buffer, "QuickStartAppDuration", QUICK_APP_START_DURATION);
		appendStatisticItemToBuffer(buffer, "QuickResumeAppTimes", QUICK_APP_RESUME_TIMES);
		appendStatisticItemToBuffer(buffer, "QuickResumeAppDuration", QUICK_APP_RESUME_DURATION);
		appendStatisticItemToBuffer(buffer, "QuickRunDuration", QUICK_APP_SHOW_DURATION);
		appendStatisticItemToBuffer(buffer, "QueryTimes", WEB_QUERY_TIMES);
		appendStatisticItemToBuffer(buffer, "SuccessQueryTimes", WEB_QUERY_SUCCESS_TIMES);
		appendStatisticItemToBuffer(buffer, "FailedQueryTimes", WEB_QUERY_FAILED_TIMES);
		appendStatisticItemToBuffer(buffer, "CancelQueryTimes", WEB_QUERY_CANCEL_TIMES);
		appendStatisticItemToBuffer(buffer, "QueryLocalDictUse", QUERY_LOCAL_DICT_TIMES);
		appendStatisticItemToBuffer(buffer, "QueryLocalDictDuration", QUERY_LOCAL_DICT_DURATION);
		appendStatisticItemToBuffer(buffer, "QuerySuggestUse", QUERY_SUGGEST_DICT_TIMES);
		appendStatisticItemToBuffer(buffer, "QuerySuggestDuration", QUERY_SUGGEST_DICT_DURATION);
		appendStatisticItemToBuffer(buffer, "QueryWebDictUse", QUERY_WEB_DICT_TIMES);
		appendStatisticItemToBuffer(buffer, "QueryWebDictDuration", QUERY_WEB_DICT_DURATION);
		appendStatisticItemToBuffer(buffer, "QuerySentencesUse", QUERY_WEB_SENTENCES_TIMES);
		appendStatisticItemToBuffer(buffer, "QuerySentencesDuration", QUERY_WEB_SENTENCES_DURATION);
		appendStatisticItemToBuffer(buffer, "QueryWikiUse", QUERY_WIKI_TIMES);
		appendStatisticItemToBuffer(buffer, "QueryWikiDuration", QUERY_WIKI_DURATION);
		appendStatisticItemToBuffer(buffer, "QueryTranUse", QUERY_TRAN_TIMES);
		appendStatisticItemToBuffer(buffer, "QueryTranDuration", QUERY_TRAN_DURATION);
		appendStatisticItemToBuffer(buffer, "ChangeLanguageUse", CHANGE_LANGUAGE_TIMES);
		appendStatisticItemToBuffer(buffer, "ChangeLanguageFirst", CHANGE_LANGUAGE_FIRST_TIMES);
		appendStatisticItemToBuffer(buffer, "QueryHistoryUse", QUERY_FROM_HISTORY_TIMES);
		appendStatisticItemToBuffer(buffer, "QueryVoiceUse", QUERY_SPEECH_TIMES);

		appendStatisticItemToBuffer(buffer, "WordBookUse", NOTE_APP_START_TIMES);
		appendStatisticItemToBuffer(buffer, "WordBookDuration", NOTE_APP_START_DURATION);

		appendStatisticItemToBuffer(buffer, "ReviewWordUse", NOTE_REVIEW_USE_TIMES);
		appendStatisticItemToBuffer(buffer, "ReviewByMenu", NOTE_REVIEW_BY_MENU_USE_TIMES);
		appendStatisticItemToBuffer(buffer, "ReviewByScreen", NOTE_REVIEW_BY_SCREEN_USE_TIME);
		appendStatisticItemToBuffer(buffer, "ReivewByAlert", NOTE_REVIEW_BY_ALERT_USE_TIME);

		appendStatisticItemToBuffer(buffer, "ReviewPlanUse", NOTE_MADE_REVIEW_PLAN_USE_TIMES);
		appendStatisticItemToBuffer(buffer, "ModifyPlanUse", NOTE_MODIFY_REVIEW_PLAN_USE_TIMES);
	}

	private void appendStatisticItemToBuffer(StringBuffer buffer, String key, int token) {
		// Produces a pair such as "&RunTimes=3".
		buffer.append('&').append(key).append('=').append(statistics[token]);
	}

	public void generateHtmlReport(Context context) {
		// The file name carries the current local time from Time.toString.
		Time now = new Time();
		now.setToNow();
		String fileName = "report_" + now.toString() + ".html";
		try {
			OutputStreamWriter htmlFile = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			try {
				htmlFile.append("<html><body><table>");

				String startTime = "";
				
				// The table gets a single row, pairing the resource label with startTime.
				renderHtmlStatisticItem(htmlFile, DictApplication.getInstance().getString(R.string.mean_lauch_time), startTime);

				htmlFile.append("</table></body></html>");
			} finally {
				htmlFile.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void renderHtmlStatisticItem(Writer out, String desc, String value) throws IOException {
		// desc appears in bold in the first cell and value in the second; both are inserted as
		// given.
		out.append("<tr><td><b>" + desc + "</b></td><td>" + value + "</td></tr>");
	}
}
