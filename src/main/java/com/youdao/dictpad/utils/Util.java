/*
 * Stateless static helpers: an ASCII-letter test, conversion of coded phonetic letters to IPA
 * symbols, a viewport rewrite for page text, string-resource lookup through the application
 * instance, MD5 hex digests, dotted version comparison and a gzip response check.
 */
package com.youdao.dictpad.utils;

import android.text.TextUtils;

import com.youdao.dictpad.DictApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public final class Util {

	/**
	 * Null or empty input gives false; otherwise true as soon as any ASCII letter occurs anywhere.
	 */
	public static boolean hasCharacter(String value) {
		if (!TextUtils.isEmpty(value)) {
			String regEx = "[a-zA-Z]";
			Pattern pattern = Pattern.compile(regEx);
			Matcher matcher = pattern.matcher(value);
			if (matcher.find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps characters one for one, so the output keeps the input's length; unlisted characters
	 * pass through, and 'Y' and 'E' give the same symbol. A null argument throws at length().
	 */
	public static String formatPhonetic(String phonetic) {
		StringBuffer formatPhonetic = new StringBuffer(phonetic.length());
		for (int i = 0; i < phonetic.length(); i++) {
			char temp = phonetic.charAt(i);
			switch (temp) {
			case '.':
				formatPhonetic.append(',');
				break;
			case '`':
				formatPhonetic.append('\'');
				break;
			case 'A':
				formatPhonetic.append('æ');
				break;
			case 'X':
				formatPhonetic.append('є');
				break;
			case 'Y':
				formatPhonetic.append('ə');
				break;
			case 'B':
				formatPhonetic.append('ɑ');
				break;
			case 'G':
				formatPhonetic.append('ʒ');
				break;
			case 'Z':
				formatPhonetic.append('θ');
				break;
			case 'J':
				formatPhonetic.append('ʊ');
				break;
			case 'F':
				formatPhonetic.append('ʃ');
				break;
			case 'T':
				formatPhonetic.append('ð');
				break;
			case 'R':
				formatPhonetic.append('ʌ');
				break;
			case 'O':
				formatPhonetic.append('ɔ');
				break;
			case 'N':
				formatPhonetic.append('ŋ');
				break;
			case 'E':
				formatPhonetic.append('ə');
				break;
			case '\u0261':
				formatPhonetic.append('g');
				break;
			default:
				formatPhonetic.append(phonetic.charAt(i));
			}
		}
		return formatPhonetic.toString();
	}

	/**
	 * Only that exact viewport text is replaced; any other spacing or order leaves the data
	 * unchanged.
	 */
	public static String setWebviewScale(String data) {
		data = data
				.replace("initial-scale=1.0, maximum-scale=4.0, user-scalable=yes",
						"target-densitydpi=medium-dpi,user-scalable=false");
		return data;
	}

	public static String getString(int id) {
		return DictApplication.getInstance().getString(id);
	}

	/**
	 * Produces 32 lowercase hex digits; masking with 0xFF stops negative bytes from sign-extending
	 * in format. If MD5 is unavailable the input is returned unchanged.
	 */
	public static String convertStringToMD5Format(String value) {
		String result = value;
		try {
			MessageDigest ms = MessageDigest.getInstance("MD5");
			ms.update(value.getBytes());
			byte[] digest = ms.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; ++i) {
				sb.append(String.format("%02x", digest[i] & 0xFF));
			}
			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return result;
	}
	
	/** Compares dotted versions part by part as numbers, so "1.10" is newer than "1.9". */
	public static int compareVersion(String version, String other) {
		// Missing parts count as "0", so "1.0" equals "1". Parts of unequal length compare by
		// length, equal ones lexically: "10" against "9" gives 1. Only the sign of the result
		// carries meaning.
		String[] parts = version.split("\\."), otherParts = other.split("\\.");
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			String part = i < parts.length ? parts[i] : "0";
			String otherPart = i < otherParts.length ? otherParts[i] : "0";
			int result = part.length() != otherPart.length() ? part.length() - otherPart.length()
					: part.compareTo(otherPart);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	/**
	 * True when any header named Content-Encoding has the value gzip, both matched ignoring case;
	 * the first match ends the scan.
	 */
	public static boolean isGZipStream(HttpResponse response) {
		boolean isGZipStream = false;
		Header[] headers = response.getAllHeaders();
		for (int i = 0; i < headers.length; i++) {
			if (headers[i].getName().equalsIgnoreCase("Content-Encoding")
					&& headers[i].getValue().equalsIgnoreCase("gzip")) {
				isGZipStream = true;
				break;
			}
		}
		return isGZipStream;
	}
	
}
