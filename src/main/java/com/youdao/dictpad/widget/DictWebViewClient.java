/*
 * Intercepts every link a WebView tries to open and, instead of loading a page, turns the URL's
 * prefix into an app action. shouldOverrideUrlLoading hands each URL to handleUrl, which strips
 * the prefix and calls the matching handle method. Only the link, bk and trans payloads are
 * URL-decoded first. Dictionary, wiki and review actions go to optional handler objects set
 * through the chainable setters. When no dictionary or wiki handler is set, queries are sent as
 * intents to MainTabActivity instead. Speech and audio go to the application singleton, and any
 * unmatched URL is offered to other apps as a view intent.
 */
package com.youdao.dictpad.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youdao.dictpad.Activity.MainTabActivity;
import com.youdao.dictpad.DictApplication;

import java.net.URLDecoder;

@SuppressWarnings("unused")
public class DictWebViewClient extends WebViewClient {

	private final static String TAG = "BaseDictWebViewClient";

	private Context context;

	public interface QueryDictHandler {
		void queryWord(String word);

		void queryBackWord(String backWord);

		void gotoOfflineDict();
	}
	public interface QueryWikiHandler{
		void queryWikiList(String key);
		void queryWikiEntity(String query);
	}
	public interface ReviewPLayerCallBack{
		void remeber(String vocabulary);
		void forget(String vocabulary);
		void done();
	}
	/**
	 * Each handler may stay null; the enable methods test for this, and each handle method then
	 * either falls back or does nothing.
	 */
	private QueryDictHandler dictHandler;
	private QueryWikiHandler wikiHandler;
	private ReviewPLayerCallBack reviewHander;
	public DictWebViewClient(Context context){
		this.context = context;
	}
	/**
	 * Returns this so setup can be chained, e.g. new
	 * DictWebViewClient(ctx).setDictHandler(h).setWikiHandler(w).
	 */
	public DictWebViewClient setDictHandler(QueryDictHandler dictHandler){
		this.dictHandler = dictHandler;
		return this;
	}
	public DictWebViewClient setWikiHandler(QueryWikiHandler wikiHandler){
		this.wikiHandler = wikiHandler;
		return this;
	}
	public DictWebViewClient setReviewHandler(ReviewPLayerCallBack reviewHandler){
		this.reviewHander = reviewHandler;
		return this;
	}
	public boolean enableDict(){
		return dictHandler != null;
	}
	public boolean enableWiki(){
		return wikiHandler != null;
	}
	public boolean enableReview(){
		return reviewHander != null;
	}
	/**
	 * Returning true for every URL stops the WebView from loading anything itself, so all
	 * navigation goes through handleUrl.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		handleUrl(url);
		return true;
	}

	/**
	 * Decodes percent escapes and plus signs as UTF-8, so "good%20day" becomes "good day". If
	 * decoding throws, for example on a malformed escape such as "%zz", the error is logged and
	 * the raw text is returned unchanged.
	 */
	public static String decodeQuery(CharSequence word) {
		String result;
		try {
			result = URLDecoder.decode(word.toString(), "utf-8");
		} catch (Exception e) {
			Log.e(TAG, "Decode error : " + e.getMessage());
			result = word.toString();
		}
		return result;
	}

	/**
	 * Prefixes are tested in this order and only the first match runs; payloads other than link,
	 * bk and trans are passed on exactly as received.
	 */
	private void handleUrl(String url) {
		Log.d(TAG, "The url is " + url);
		if (url.startsWith("link:")) {
			handleWebDict(decodeQuery(url.substring("link:".length())));
		}else if(url.startsWith("speech:")){
			handlePronouceWord(url.substring("speech:".length()));
		}else if (url.startsWith("app:bk:")) {
			String query = decodeQuery(url.substring("app:bk:".length()));
			// A bk payload ending in "&wikisearch" asks for a result list: "apple&wikisearch"
			// lists results for "apple", while plain "apple" opens that entity. The test runs
			// after decoding, so an escaped marker also counts.
			if (query.endsWith("&wikisearch")) {
				handleWikiList(query.substring(0, query.length()
						- "&wikisearch".length()));
			} else {
				handleWikiEntity(query);
			}
		} else if (url.startsWith("trans:")) {
			handleTranslation(decodeQuery(url.substring("trans:".length())));
		} else if (url.startsWith("audio:")) {
			handlePronouceSentence(url.substring("audio:".length()));
		}else if (url.startsWith("back:")) {
			handleBackWord(url.substring("back:".length()));
		}else if (url.startsWith("remeber:")) {
			handleRemeber(url.substring("remeber:".length()));
		}else if (url.startsWith("forget:")) {
			handleForget(url.substring("forget:".length()));
		}else if (url.startsWith("finish:")) {
			handleReviewFinish();
		}else if(url.startsWith("offlineDict:")){
			handleGotoOfflineDict();
		} 
		else {
			loadUnknowUrl(url);
		}
	}
	/**
	 * Without a dictionary handler, the query is sent to the main tab activity rather than
	 * dropped; the back, offline and review actions have no such fallback and are silently
	 * ignored.
	 */
	private void handleWebDict(String query){
		if(enableDict()){
			dictHandler.queryWord(query);
		}else{
			sendToMainActivity(query,"com.youdao.intent.action.QUERY_WEB");
		}
	}
	private void handleBackWord(String query){
		if(enableDict()){
			dictHandler.queryBackWord(query);
		}
	}
	private void handleRemeber(String vocabulary){
		if(enableReview()){
			reviewHander.remeber(vocabulary);
		}
	}
	private void handleForget(String vocabulary){
		if(enableReview()){
			reviewHander.forget(vocabulary);
		}
	}
	private void handleReviewFinish(){
		if(enableReview()){
			reviewHander.done();
		}
	}
	private void handleGotoOfflineDict(){
		if(enableDict()){
			dictHandler.gotoOfflineDict();
		}
	}
	
	private void handlePronouceWord(String word){
		DictApplication.getInstance().pronounceWord(word);
	}
	
	private void handlePronouceSentence(String sentence ){
		DictApplication.getInstance().prononceSentence(sentence);
	}
	private void handleWikiEntity(String query){
		if(enableWiki()){
			wikiHandler.queryWikiEntity(query);
		}else{
			sendToMainActivity(query,"com.youdao.intent.action.QUERY_ENTITY_WIKI");
		}
	}
	private void handleWikiList(String query){
		if(enableWiki()){
			wikiHandler.queryWikiList(query);
		}else{
			sendToMainActivity(query,"com.youdao.intent.action.QUERY_LIST_WIKI");
		}
	}
	private void handleTranslation(String query){
		sendToMainActivity(query,"com.youdao.intent.action.QUERY_TRAN");
	}
	
	/**
	 * First calls the application's finisiAllAvaliableActivity. It then builds an intent aimed at
	 * MainTabActivity that carries the query twice, as extra "query" and as "key_word" in a
	 * bundle, and lets the application switch tabs with it.
	 */
	private void sendToMainActivity(String query,String action){
		DictApplication.getInstance().finisiAllAvaliableActivity();
    	Intent intent = new Intent(action, null, context, MainTabActivity.class);
		intent.putExtra("query", query);
    	Bundle b = new Bundle();
		b.putString("key_word", query);
		intent.putExtras(b);
		DictApplication.getInstance().switchTab(intent);
	}
	private void loadUnknowUrl(String url) {
		try {
			// no installed activity may handle this url
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(url)));
		} catch (ActivityNotFoundException e) {
			// Only logged, at verbose level; the WebView stays on its current page because
			// shouldOverrideUrlLoading has already returned true.
			Log.v(TAG, "can not match " + url);
		}
	}

}
