/*
 * Bridges page script and the offline dictionary view. handle runs HTML through DictHtmlProcessor
 * when back links are on; queryInOfflineDict records the block and callback a pending lookup
 * belongs to; the inner OfflineDictEventHandler later reads that shared state to wrap a result as
 * HTML and return it to the page through loadUrl. queryInOfflineDict must therefore run before
 * getQueryResult, and only one pending block is held at a time.
 */
package com.youdao.dictpad.webengine;

import android.webkit.WebView;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.R;
import com.youdao.dictpad.utils.DictHtmlProcessor;

public class DictJavaScriptHandler {

	private static final int TYPE_SHOW_DEFINITION = 0;
	private static final int TYPE_LOAD_MORE_LJ = 1;
	private static final int TYPE_LOAD_MORE_BLOCK = 2;
	private static final String TAG = "DictJavaScriptHandler";
	
	private static final String WORD_NOT_FOUND = DictApplication.getInstance().getString(R.string.no_reslut_found);

	private boolean isBackLinkOn = true;
	private WebView webView = null;

	public DictJavaScriptHandler(boolean isBackLinkOn, WebView webView) {
		this.isBackLinkOn = isBackLinkOn;
		this.webView = webView;
		this.callBack = new OfflineDictEventHandler();
	}

	/**
	 * The three known types get the same processing; other types, or back links turned off, return
	 * the input unchanged.
	 */
	public String handle(String be, int type) {
		if (isBackLinkOn) {
			DictHtmlProcessor linkconvertor = new DictHtmlProcessor(be, null);

			switch (type) {
			case TYPE_SHOW_DEFINITION:
				be = linkconvertor.getProcessedString();
				break;
			case TYPE_LOAD_MORE_LJ:
				be = linkconvertor.getProcessedString();
				break;
			case TYPE_LOAD_MORE_BLOCK:
				be = linkconvertor.getProcessedString();
				break;

			default:
				break;
			}
		}
		return be;
	}

	public void Log(String log) {
		android.util.Log.d(TAG, "Log from javascript: " + log);
	}

	public void queryInOfflineDict(String query, String block, String jsfunc) {
		android.util.Log.d(TAG, "offlineDictcallBack call from js, the block is "+block+" and  the query is "+query);
		currentBlock = block;
		// the number between the first and second '_' of the block id
		int separator = block.indexOf('_');
		String tmp = block.substring(separator + 1);
		separator = tmp.indexOf('_');
		// For "blk_5_2" this leaves "5"; with no second '_' the whole rest is used, and a
		// non-numeric piece makes parseInt throw.
		if (separator != -1) {
			tmp = tmp.substring(0, separator);
		}
		currentDictID = Integer.parseInt(tmp);
		// Only state is recorded here; the query text is used just for logging.
		this.jsCallBackFunc = jsfunc;
		
	}

	private OfflineDictEventHandler callBack = null;

	private int currentDictID;
	private String currentBlock;
	private String jsCallBackFunc = null;


	private class OfflineDictEventHandler	{
	

		public void getQueryResult(String result, int query_id)	{
			// A null result shows the no-result string; dictionary 5 wraps the content in an
			// ordered list, 4 in an unordered one.
			if (result == null) result = WORD_NOT_FOUND;
			StringBuilder sb = new StringBuilder();
			String retBlockId = currentBlock + "_body";
			sb.append("<div id= \"" + retBlockId + "\">");
			if (currentDictID == 5)
				sb.append("<ol>");
			if (currentDictID == 4)
				sb.append("<ul>");
			sb.append(result);
			if (currentDictID == 5)
				sb.append("</ol>");
			if (currentDictID == 4)
				sb.append("</ul>");
			sb.append("<div class=\"fold_area_button\"><a href=\"javascript:void(0)\" onclick=\"fold('"
					+ currentBlock
					+ "')\">"
					+ DictApplication.getInstance().getString(R.string.html_fold_label)
					+ "</a></div>");
			sb.append("</div>");

			String ret = sb.toString();
			// Calls the stored page function with the escaped HTML and the block id, for example
			// f("...", "blk_5_2").
			String url = "javascript:" + jsCallBackFunc + "(\"" + DictHtmlRender.escapeJsString(ret) + "\", \"" + currentBlock + "\")";
			webView.loadUrl(url);
			System.gc();
		}

		/**
		 * The load, query and delete hooks take no action.
		 */
		public void beforeLoadDict(int dict_cur_id) {
			
		}

		public void endLoadDict(int dict_cur_id) {
			
		}

		public void beforeQuery(int query_id) {
			
		}

		public void endQuery(int query_id) {
			
		}
		
		public void endDeleteDict(int dict_cur_id, String dictname) {
		}

	}


}
