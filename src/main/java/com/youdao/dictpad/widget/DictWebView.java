/*
 * A WebView subclass that shows dictionary, wiki and index pages as HTML strings and drives the
 * loaded page through javascript: URLs. Most show methods render an entity into a StringBuilder
 * with DictHtmlRender and pass the result to loadHtmlContent, which loads it with the asset folder
 * as base URL. The index page text is cached in a static field shared by all instances, read from
 * the app's private index.htm on first use and cleared by resetIndexPage. The loading-tip and
 * finish-review pages are cached per instance. The copy helpers simulate a held shift key, and a
 * static toast reports network failures.
 */
package com.youdao.dictpad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.R;
import com.youdao.dictpad.controls.KeepPageWebView;
import com.youdao.dictpad.entities.YDDictEntities;
import com.youdao.dictpad.history.QueryWordsHistory;
import com.youdao.dictpad.webengine.DictHtmlRender;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * this is the display area
 */
public class DictWebView extends KeepPageWebView {

	private static final String ENCODING = "utf-8";
	private static final String MIME_TYPE = "text/html";
	/**
	 * Static, so one read of index.htm serves every DictWebView until resetIndexPage sets it back
	 * to null.
	 */
	private static String indexBuffer = null;
	private String loadingTipBuffer = null;
	private String finishReviewPageBuffer = null;
	protected static final String INDEX_FILE = "index.htm";
	
	public DictWebView(Context context) {
		super(context);
	}
	
	public DictWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DictWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void copyTextFromWebView() {
		Context context = getContext();
		try {
			// The method is looked up by reflection; when the WebView class lacks it, getMethod
			// throws and the catch shows the not-supported toast instead.
			Method emulateShiftHeld = WebView.class.getMethod("emulateShiftHeld");
			
			emulateShiftHeld.invoke(this);
			Toast.makeText(context, R.string.dict_copy_text_from_webview, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.function_not_support, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void selectAndCopyText() {
		try {
            // A shift-left key-down with zero times, zero repeat and no meta state is sent
            // straight to this view; any exception is rethrown as an AssertionError.
            KeyEvent shiftPressEvent = new KeyEvent(0,0,
                        KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT,0,0);
            shiftPressEvent.dispatch(this);
      } catch (Exception e) {
    	  throw new AssertionError(e);
      }
	}
	
	public void loadHtmlContent(StringBuilder buffer) {
		loadHtmlContent(buffer.toString());
	}
	
	public void loadHtmlContent(String value) {
		loadDataWithBaseURL("file:///android_asset/", value, MIME_TYPE, 
				ENCODING, null);
	}
	
	public void showLocalDict(YDDictEntities.YDLocalDictEntity result) {
		StringBuilder buffer = new StringBuilder();
		DictHtmlRender.writeLocalDict(buffer, result);
		
		loadHtmlContent(buffer);
	}
	
	public void showLocalDictForPlayer(YDDictEntities.YDLocalDictEntity result) {
		StringBuilder buffer = new StringBuilder();
		DictHtmlRender.writeLocalDictForPlayer(buffer, result, true);
		
		loadHtmlContent(buffer);
	}
	
	public void showLocalDictForRemPlayer(YDDictEntities.YDLocalDictEntity result) {
		StringBuilder buffer = new StringBuilder();
		DictHtmlRender.writeLocalDictForRemPlayer(buffer, result, true);
		
		loadHtmlContent(buffer);
	}
	
	public void showHiddenDetail(YDDictEntities.YDLocalDictEntity result) {
		StringBuilder buffer = new StringBuilder();
		DictHtmlRender.writeHiddenLocalDict(buffer, result);
		
		loadHtmlContent(buffer);
	}
	
	public void showLocalDictForPlayerWithNoButton(YDDictEntities.YDLocalDictEntity result) {
		StringBuilder buffer = new StringBuilder();
		DictHtmlRender.writeLocalDictForPlayer(buffer, result, false);
		
		loadHtmlContent(buffer);
	}
	
	public void showDelayDetail(YDDictEntities.YDLocalDictEntity result) {
		StringBuilder buffer = new StringBuilder();
		DictHtmlRender.writeDelayLocalDict(buffer, result);
		
		loadHtmlContent(buffer);
	}
	
	public void showAndBufferWebDict(YDDictEntities.YDWebDictEntity entity, QueryWordsHistory history) {
		if (history != null) {
			// The raw input and its HTML result go into the history before display; showWebDict
			// passes null to skip this step.
			history.addHistoryBuffer(entity.input, entity.result);
		}
		loadHtmlContent(entity.result);
	}
	
	public void showWebDict(YDDictEntities.YDWebDictEntity entity) {
		showAndBufferWebDict(entity, null);
	}
	
	public void showWikiList(YDDictEntities.YDWikiListEntity result) {
		StringBuilder buffer = new StringBuilder();
		DictHtmlRender.writeWikiList(buffer, result);
		
		loadHtmlContent(buffer);
	}
	
	public void showWikiEntity(YDDictEntities.YDWikiEntity result) {
		StringBuilder buffer = new StringBuilder();
		DictHtmlRender.writeWikiEntity(buffer, result);
		
		loadHtmlContent(buffer);
	}
	
	public void showStartLoading() {
		// A javascript: URL runs the named function in the page loaded at that moment, so these
		// calls only work while a page that defines them is showing.
		loadUrl("javascript:hidewebsearchbutton()");
	}
	
	public void showStartLoadingForDict() {
		loadUrl("javascript:hidewebsearchbutton()");
		// The script runs first, and then the loading-tip page replaces the whole content.
		showLoadingTip();
	}
	
	public void showStartLoadingForWiki() {
		loadUrl("javascript:loadingNext()");
	}
	
	public void showCancelLoading() {
		loadUrl("javascript:cancelLoading()");
	}
	
	public void showRemoveNoteButton(String word) {
		// The word is escaped so that quotes or backslashes in it cannot end the string literal;
		// for example, He said "hi" is passed as He said \"hi\" inside showRemoveNote("...").
		loadUrl("javascript:showRemoveNote(\"" + escapeJsString(word) + "\")");
	}
	
	public void showAddNoteButton(String word) {
		loadUrl("javascript:showAddNote(\"" + escapeJsString(word) + "\")");
	}
	
	/**
	 * escapes a value so it stays inside a double quoted javascript string
	 */
	private static String escapeJsString(String value) {
		// A null value stays null, and string concatenation then puts the text null into the
		// script.
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				escaped.append("\\\\");
				break;
			case '"':
				escaped.append("\\\"");
				break;
			case '\'':
				escaped.append("\\'");
				break;
			case '\n':
				escaped.append("\\n");
				break;
			case '\r':
				escaped.append("\\r");
				break;
			default:
				escaped.append(c);
				break;
			}
		}
		return escaped.toString();
	}
	
	protected void loadIndexPage() {
		try {
			FileInputStream input = DictApplication.getInstance()
					.getApplicationContext().openFileInput(INDEX_FILE);
			ByteArrayOutputStream output = new ByteArrayOutputStream(256);
			
			int read = 0;
			int size = 256;
			byte[] buffer = new byte[size];
			
			// The file is copied in 256-byte chunks until read returns -1 at end of stream;
			// toString then decodes the bytes with the platform default charset.
			for (read = input.read(buffer); read != -1; read = input.read(buffer)) {
				output.write(buffer, 0, read);
			}
			
			indexBuffer = output.toString();
			
			output.close();
			input.close();
		} catch (IOException e) {
			// Any IOException, including a missing file, falls back to the renderer's built-in
			// default index.
			indexBuffer = DictHtmlRender.getDictDefaultIndex();
		}
	}
	
	public void showIndex() {
		// The file is read only when the cache is null, so a changed index.htm appears only after
		// resetIndexPage.
		if (indexBuffer == null) {
			loadIndexPage();
		}
		
		loadHtmlContent(indexBuffer);
	}
	
	public static void resetIndexPage() {
		indexBuffer = null;
	}
	
	public void showLoadingTip() {
		// Built on first use by each view and reused afterwards.
		if (loadingTipBuffer == null) {
			loadingTipBuffer = DictHtmlRender.getLoadingTipPage();
		}
		
		loadHtmlContent(loadingTipBuffer);
	}

	public void showFinishReviewPage() {
		if (finishReviewPageBuffer == null) {
			finishReviewPageBuffer = DictHtmlRender.getFinishReviewPage();
		}
		
		loadHtmlContent(finishReviewPageBuffer);
	}
	
	public void notifyConnectFailed() {
		notifyConnectFailed(getContext());
	}
	
	/**
	 * this function is used to notify user that the network connection failed
	 */
	public static void notifyConnectFailed(Context context) {
		Toast.makeText(context, R.string.dict_network_failed, 
				Toast.LENGTH_SHORT).show();
	}
}
