/*
 * Runs dictionary, translation and wiki lookups on its own looper thread and reports them to a
 * caller-supplied QueryEventHandler. Each asyncQuery method wraps its work in a Query and hands it
 * to post, which queues beforeLoading on the main thread, runs the query on the worker, records
 * two statistics and then queues gotRenderEvent and endLoading back on the main thread. Network
 * queries go through request, which fetches a URL and returns its body as text, and parse, which
 * feeds that body to a SAX handler whose fields hold the result. The thread must be started before
 * the first async query. The local dictionary is used from both the caller's thread and the
 * worker, so every access locks on it.
 */
package com.youdao.dictpad.webengine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.R;
import com.youdao.dictpad.conf.Conf;
import com.youdao.dictpad.entities.YDDictEntities;
import com.youdao.dictpad.history.QueryWikiHistory;
import com.youdao.dictpad.history.QueryWordsHistory;
import com.youdao.dictpad.local.LocalDictHandler;
import com.youdao.dictpad.parser.TranslationXmlHandler;
import com.youdao.dictpad.parser.WikiHandler;
import com.youdao.dictpad.parser.WikiListHandler;
import com.youdao.dictpad.preferences.DictPreferences;
import com.youdao.dictpad.statistics.DictStatistics;
import com.youdao.dictpad.utils.HttpClientUtils;
import com.youdao.dictpad.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Query engine of the three tabs. Queries run on this worker thread, and every event comes back
 * on the main thread: beforeLoading, then gotRenderEvent with the result (null on failure), then
 * endLoading.
 */
public class WebDictQueryServer extends HandlerThread {
	private static final String TAG = "WebDictQueryServer";

	/**
	 * These event codes are passed back to QueryEventHandler, so one handler can tell which query
	 * a callback belongs to.
	 */
	public static final int QUERY_LOCAL_DICT = 1;
	public static final int QUERY_WEB_DICT = 3;
	public static final int QUERY_WEB_TRAN = 4;
	public static final int QUERY_WIKI_LIST = 5;
	public static final int QUERY_WIKI_ENTITY = 6;

	/**
	 * It is prefixed to the word in both the wiki list query and the wiki entity query.
	 */
	private static final String WIKI_ENTITY_PREFIX = "bk:";

	/**
	 * The int given to each callback is the QUERY_ code of the query that produced it.
	 */
	public interface QueryEventHandler {
		void beforeLoading(int queryEvent);

		void endLoading(int queryEvent);

		void gotRenderEvent(int event, Object result);
	}

	/**
	 * It is run on the worker thread, and any exception it throws becomes a null result in post.
	 */
	private interface Query {
		Object run() throws Exception;
	}

	private Context context;
	/**
	 * It is bound to the worker's looper lazily in post, because the looper exists only once the
	 * thread has started.
	 */
	private Handler handler = null;
	/**
	 * It delivers every callback to the UI thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private LocalDictHandler localDict;
	private HttpClientUtils.HttpApnSetting apnSetting;

	public WebDictQueryServer(Context context) {
		super(TAG);
		this.context = context;
		this.localDict = new LocalDictHandler(context.getAssets(), Conf.MAX_SUGGEST_NUMBER, Conf.LOCAL_DICT_DEFAULT_DIR);
		this.apnSetting = new HttpClientUtils.HttpApnSetting(context);
	}

	@Override
	public void interrupt() {
		// quit stops the looper and drops queued queries that have not started; interrupt alone
		// would not end the loop.
		quit();
		super.interrupt();
	}

	public String[] querySuggest(String text) {
		// Suggestions are asked for from the caller's thread while the worker may be running
		// queryWord on the same object, hence the lock.
		synchronized (localDict) {
			return localDict.querySuggest(text);
		}
	}

	public boolean inLocalDict(String word) {
		synchronized (localDict) {
			// Presence is decided only by a non-null raw definition.
			return localDict.getRawDefinition(word) != null;
		}
	}

	public String queryWordInBuffer(String word) {
		return QueryWordsHistory.getInstance().getHistoryBuffer(word);
	}

	public String queryWikiInBuffer(String word) {
		return QueryWikiHistory.getInstance().getHistoryBuffer(word);
	}

	public void asyncQueryLocalDict(final String word, QueryEventHandler eventHandler) {
		post(QUERY_LOCAL_DICT, DictStatistics.QUERY_LOCAL_DICT_TIMES, eventHandler, new Query() {
			public Object run() {
				synchronized (localDict) {
					return localDict.queryWord(word);
				}
			}
		});
	}

	public void asyncQueryWebDict(final String word, QueryEventHandler eventHandler) {
		post(QUERY_WEB_DICT, DictStatistics.QUERY_WEB_DICT_TIMES, eventHandler, new Query() {
			public Object run() throws Exception {
				// The token string carries the full-dict token, the chosen language as le and the
				// app's common URL info.
				String fragment = request(Conf.buildDictQueryUrl(word, Conf.FULL_DICT_TOKEN + "&le="
						+ DictPreferences.getInstance().getLanguage() + DictApplication.getInstance().getCommonUrlInfo()));
				StringBuilder page = new StringBuilder();
				DictHtmlRender.writeDictHtmlBegin(page);
				// An empty or whitespace-only fragment means there is no entry, so the sorry
				// message takes its place inside the same HTML frame.
				if (fragment.trim().length() == 0) {
					page.append("<p class=content>").append(context.getString(R.string.dict_sorry_msg)).append("</p>");
				} else {
					page.append(fragment);
				}
				DictHtmlRender.writeHtmlEnd(page);
				// The entity keeps the input word together with the page, so the receiver can tie
				// the page to its query.
				YDDictEntities.YDWebDictEntity entity = new YDDictEntities.YDWebDictEntity();
				entity.input = word;
				entity.result = page.toString();
				return entity;
			}
		});
	}

	public void asyncQueryWebTran(final CharSequence input, final String type, final String speech,
			QueryEventHandler eventHandler) {
		post(QUERY_WEB_TRAN, DictStatistics.QUERY_TRAN_TIMES, eventHandler, new Query() {
			public Object run() throws Exception {
				StringBuilder token = new StringBuilder();
				// This builds "&TYPE=type", then "&SPEECH=speech" only when speech is non-null,
				// then the common info. With speech null, the speech parameter is left out
				// entirely.
				token.append('&').append(YDDictEntities.YDWebTranslation.TYPE).append('=').append(type);
				if (speech != null) {
					token.append('&').append(YDDictEntities.YDWebTranslation.SPEECH).append('=').append(speech);
				}
				token.append(DictApplication.getInstance().getCommonUrlInfo());
				TranslationXmlHandler xml = new TranslationXmlHandler();
				parse(request(Conf.buildTranQueryUrl(input.toString(), token.toString())), xml);
				// A reply that sets no output is reported as null, the same as a failure, so the
				// receiver sees a single failure case.
				return xml.interpret.output == null ? null : xml.interpret;
			}
		});
	}

	public void asyncQueryWikiList(final String word, QueryEventHandler eventHandler) {
		post(QUERY_WIKI_LIST, DictStatistics.QUERY_WIKI_TIMES, eventHandler, new Query() {
			public Object run() throws Exception {
				WikiListHandler xml = new WikiListHandler();
				// The list query appends the wiki search token; asyncQueryWikiEntity sends the
				// same prefixed word without it.
				parse(request(Conf.buildWikiQueryUrl(WIKI_ENTITY_PREFIX + word, DictHtmlRender.WIKI_SEARCH_TOKEN
						+ DictApplication.getInstance().getCommonUrlInfo())), xml);
				return xml.entity;
			}
		});
	}

	public void asyncQueryWikiEntity(final String word, QueryEventHandler eventHandler) {
		post(QUERY_WIKI_ENTITY, DictStatistics.QUERY_WIKI_TIMES, eventHandler, new Query() {
			public Object run() throws Exception {
				WikiHandler xml = new WikiHandler();
				parse(request(Conf.buildWikiQueryUrl(WIKI_ENTITY_PREFIX + word,
						DictApplication.getInstance().getCommonUrlInfo())), xml);
				return xml.entity;
			}
		});
	}

	/**
	 * The duration counter of each query follows its times counter in DictStatistics.
	 */
	private void post(final int event, final int statistic, final QueryEventHandler eventHandler, final Query query) {
		// getLooper returns null until the thread is started, so start() must run before this
		// first use.
		if (handler == null) {
			handler = new Handler(getLooper());
		}
		// This is posted before the worker job, so the main thread always sees beforeLoading ahead
		// of the result, even when the query finishes at once.
		mainHandler.post(new Runnable() {
			public void run() {
				eventHandler.beforeLoading(event);
			}
		});
		handler.post(new Runnable() {
			public void run() {
				long startedTime = System.currentTimeMillis();
				Object result = null;
				// Any Exception, including an HTTP status or a parse error, is only logged. The
				// result stays null and the callbacks still run, so endLoading follows
				// beforeLoading.
				try {
					result = query.run();
				} catch (Exception e) {
					Log.d(TAG, "query " + event + " failed: " + e);
				}
				// The query is counted, then its elapsed milliseconds go to the counter numbered
				// right after it. For example, statistic 10 puts the time in 11. Failed queries
				// are counted too.
				DictStatistics.getInstance().increase(statistic);
				DictStatistics.getInstance().increase(statistic + 1, (int) (System.currentTimeMillis() - startedTime));
				// A final copy is needed so the inner Runnable can capture the result.
				final Object rendered = result;
				mainHandler.post(new Runnable() {
					public void run() {
						// Both callbacks run inside one Runnable, so nothing else on the main
						// thread runs between gotRenderEvent and endLoading.
						eventHandler.gotRenderEvent(event, rendered);
						eventHandler.endLoading(event);
					}
				});
			}
		});
	}

	private String request(URL url) throws Exception {
		// A new client is created per request, and the APN setting is applied to it before it
		// executes.
		HttpClient client = new DefaultHttpClient();
		apnSetting.setApn(client);
		Log.d(TAG, url.toString());
		// The query travels in the URL; the POST carries no body.
		HttpResponse response = client.execute(new HttpPost(url.toString()));
		// Any status other than 200 throws, and post turns that into a null result.
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new Exception("HTTP " + response.getStatusLine().getStatusCode());
		}
		InputStream stream = response.getEntity().getContent();
		if (Util.isGZipStream(response)) {
			stream = new GZIPInputStream(stream);
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// The whole body is read into memory in 1024-byte chunks until read returns -1.
		for (int len = stream.read(buffer); len != -1; len = stream.read(buffer)) {
			output.write(buffer, 0, len);
		}
		stream.close();
		// The body is decoded as UTF-8 whatever charset the response declares.
		return output.toString("utf-8");
	}

	private static void parse(String xml, DefaultHandler contentHandler) throws Exception {
		// A new factory and parser are made for each call, so calls share no parser state.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// the handlers read element names from localName
		spf.setNamespaceAware(true);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		xr.setContentHandler(contentHandler);
		// The handler's callbacks fill its fields during this call, and the caller reads them
		// after it returns.
		xr.parse(new InputSource(new StringReader(xml)));
	}
}
