/*
 * Rewrites dictionary HTML so that words in visible text become links with a back: href, while
 * markup stays as it was. parseWithRegular walks tag-and-text pairs, copies each tag unchanged and
 * hands the text to processText. processText either copies the text verbatim or lets
 * splitIntoWords cut it into letter and non-letter runs, and processWord decides per word whether
 * to wrap it. All output goes into one shared buffer in input order, and the buffer is never
 * cleared between calls.
 */
package com.youdao.dictpad.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DictHtmlProcessor {
	
	private String initialHtml = null;		// the original html
	private StringBuffer buffer = null;
	private String queryWord = null;
	
	public static final String CHAR_SET = "utf-8";
	public static final String SCRIPT_TAG = "script";
	public static final String A_TAG = "<a";
	
	public DictHtmlProcessor(String html, String query) {
		initialHtml = html;
		queryWord = query;
		buffer = new StringBuffer();
	}
	
	// process the html using regular expression
	public String getProcessedString() {
		parseWithRegular();
		return buffer.toString();
	}
	
	private void parseWithRegular() {
		// Group 1 is a tag. Group 2 is all text up to the next tag, matched only if that text
		// holds a Latin letter, a CJK ideograph or a colon. Text without any of these is never
		// matched and is copied unchanged by the next appendReplacement or by appendTail.
		String PATTERN = "(<[^>]*?>)(?=[^<]*?[a-zA-Z\\u4e00-\\u9fa5:])([^<]*?)(?=<[^>]*?>)";	// PATTERN to get the tag and text; the next tag is left for the next match
		Pattern p = Pattern.compile(PATTERN);
		Matcher m = p.matcher(initialHtml);
		while (m.find()) {
			// appendReplacement copies the unmatched input since the last match and then the tag;
			// quoteReplacement keeps any $ or backslash in the tag literal.
			m.appendReplacement(buffer, Matcher.quoteReplacement(m.group(1)));
			processText(m.group(1), m.group(2));
		}
		m.appendTail(buffer);
	}
	
	private void processText(String currentTag, String txt) {
		// Only the tag right before the text is checked. Text after a tag containing script or <a,
		// text that is a bare host or http URL, and text holding &nbsp are copied whole.
		if (currentTag.contains(SCRIPT_TAG) || currentTag.contains(A_TAG) || isURL(txt) || txt.contains("&nbsp") ) {
			buffer.append(txt);
			return;
		}
		splitIntoWords(buffer, txt);
		return;
	}
	private boolean hasChineseCharacter(String txt) {
		String regEx = "[\\u4e00-\\u9fa5]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(txt);
		return m.find();
		
	}
	private boolean isSpace(String txt) {
		String regEx = "[^\\s]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(txt);
		return !m.find();
	}
	
	private boolean isEnglishWord(String txt) {
		String regEx = "[^a-zA-Z]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(txt);
		return !m.find();
	}
	
	private boolean isURL(String txt) {
		String regEx = "^(http://)?[a-zA-Z0-9-]+(\\.[a-zA-z0-9-]+)+/?$";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(txt);
		return m.find();
	}
	/**
	 * Alternates between letter runs (Character.isLetter, so CJK counts) and non-letter runs, and
	 * emits each run when the next one begins. For "go home." the word go is emitted at the space,
	 * the space at h, and home at the period; the period is left for the tail step.
	 */
	private void splitIntoWords(StringBuffer buffer, String sentence) {
		int startPos = -1;
		boolean isWord = false;
		boolean isSpace = false;
		for (int i = 0; i < sentence.length(); i++) {
			if (isChar(sentence.charAt(i)) && !isWord) {		// space -> word
				isWord = true;
				if (isSpace) {
					String space = sentence.substring(startPos, i);
					buffer.append(space);
				}
				isSpace = false;
				startPos = i;
			}
			else if (!isChar(sentence.charAt(i)) && !isSpace) {	// word -> space
				isSpace = true;
				if (isWord) {
					String word = sentence.substring(startPos, i);
					processWord(buffer, word);
				}
				isWord = false;
				startPos = i;
			}
		}
		// The last run is never closed inside the loop. startPos is at least 0 here because the
		// text passed in is never empty. A trailing run of only A-Z letters is linked, but a
		// trailing CJK, accented or punctuation run is copied raw, unlike interior letter runs,
		// which reach processWord even when they are CJK.
		if (startPos <= sentence.length() - 1) {
			String word = sentence.substring(startPos);		//the end of the sentence
			if (isEnglishWord(word))
				processWord(buffer, word);
			else
				buffer.append(word);
		}
	}
	private static final String[] propertys = {"n", "vt", "vi"};
	private void processWord(StringBuffer buffer, String word) {
		// Matching is case-sensitive, so the query word and the labels n, vt and vi stay plain
		// only in exactly that form.
		if (queryWord != null && word.equals(queryWord)) {				// ignore the query word
			buffer.append(word);
			return;
		}
		for (int i = 0; i < propertys.length; i++) {
			if (word.equals(propertys[i])) {
				buffer.append(word);
				return;
			}
		}
		buffer.append("<a class=link_display_none href=\"back:").append(word).append("\">").append(word).append("</a>");
	}
	
	private boolean isChar(char ch) {
		if (Character.isLetter(ch))
			return true;
		return false;
	}
}
