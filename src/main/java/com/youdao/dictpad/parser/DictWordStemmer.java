/*
 * Reduces an inflected English word to a guessed base form using fixed suffix rules. The
 * constructor stores the word in result and runs processWord, which picks one rule family from the
 * word's ending and lets that method rewrite result in place. toString returns the rewritten word.
 * hasDup reports whether the chosen rule reached its fallback branch, or, for plurals, mapped ves
 * to f.
 */
package com.youdao.dictpad.parser;

import android.text.TextUtils;

public class DictWordStemmer {

	private static final int TYPE_NONE = 0;
	private static final int TYPE_PLURAL = 1;
	private static final int TYPE_PAST_PARTICIPLE = 2;
	private static final int TYPE_CONTINUOUS_TENSE = 3;
	private static final int TYPE_COMPARATIVE_DEGREE = 4;

	/**
	 * Order matters: any word ending in s is treated as plural, e.g. "boxes", and only words
	 * matching none of the four endings get TYPE_NONE.
	 */
	private int getType(String raw) {
		if (raw.endsWith("s")) {
			return TYPE_PLURAL;
		}
		if (raw.endsWith("ed")) {
			return TYPE_PAST_PARTICIPLE;
		}
		if (raw.endsWith("ing")) {
			return TYPE_CONTINUOUS_TENSE;
		}
		if (raw.endsWith("er") || raw.endsWith("est")) {
			return TYPE_COMPARATIVE_DEGREE;
		}

		return TYPE_NONE;
	}

	/**
	 * Drops the trailing s, then rewrites some e endings: "cities" gives "citie" then "city",
	 * "wishes" gives "wish", and "wolves" gives "wolf" with the dup flag set; other e endings keep
	 * their e.
	 */
	private void processPlupar() {
		result = result.substring(0, result.length() - 1);
		if (result.endsWith("e")) {
			if (result.endsWith("ie")) {
				result = result.substring(0, result.length() - 2) + "y";
			} else if (result.endsWith("se") || result.endsWith("ce")
					|| result.endsWith("she") || result.endsWith("che")
					|| result.endsWith("oe")) {
				result = result.substring(0, result.length() - 1);
			} else if (result.endsWith("ve")) {
				result = result.substring(0, result.length() - 2) + "f";
				setDouble(true);
			} else if (result.endsWith("zze")) {
				result = result.substring(0, result.length() - 2);
			}
		}
	}

	/**
	 * Any character outside lowercase aeiou counts, including y, uppercase letters and digits.
	 */
	private boolean isConsonant(char c) {
		return "aeiou".indexOf(c) == -1;
	}

	private void processPast() {
		result = result.substring(0, result.length() - 2);

		// After cutting ed, a stem of zero or one letter is kept as is, since the charAt checks
		// below need two characters.
		if (result.length() < 2) {
			return;
		}

		// For example "carried" becomes "carri" and then "carry"; a plain stem such as "walk" from
		// "walked" falls to the last branch and sets the dup flag.
		if (result.charAt(result.length() - 1) == 'i'
				&& isConsonant(result.charAt(result.length() - 2))) {
			result = result.substring(0, result.length() - 1) + "y";
		} else if (result.charAt(result.length() - 1) == result.charAt(result
				.length() - 2)) {
			result += "e";
		} else {
			setDouble(true);
		}
	}

	private void processContinuous() {
		result = result.substring(0, result.length() - 3);

		// E.g. "running" cuts to "runn" and drops one n, and "lying" cuts to "ly" and becomes
		// "lie"; the length guards cover short stems such as "ing" itself, which leaves an empty
		// string.
		if (result.length() >= 2
				&& result.charAt(result.length() - 1) == result
						.charAt(result.length() - 2)) {
			result = result.substring(0, result.length() - 1);
		} else if (result.length() >= 1
				&& result.charAt(result.length() - 1) == 'y') {
			result = result.substring(0, result.length() - 1) + "ie";
		} else {
			setDouble(true);
		}
	}

	private void processComparative() {
		if (result.endsWith("er")) {
			result = result.substring(0, result.length() - 2);
		} else if (result.endsWith("est")) {
			result = result.substring(0, result.length() - 3);
		}
		// "happier" becomes "happi" and then "happy", and "bigger" becomes "big"; other stems,
		// such as "fast" from "fastest", set the dup flag.
		if (result.length() >= 1 && result.charAt(result.length() - 1) == 'i') {
			result = result.substring(0, result.length() - 1) + "y";
		} else if (result.length() >= 2
				&& result.charAt(result.length() - 1) == result
						.charAt(result.length() - 2)) {
			result = result.substring(0, result.length() - 1);
		} else {
			setDouble(true);
		}
	}

	private void processWord() {
		int type = getType(result);
		// TYPE_NONE has no case, so a word without a known ending is returned unchanged.
		switch (type) {
		case TYPE_PLURAL:
			processPlupar();
			break;
		case TYPE_PAST_PARTICIPLE:
			processPast();
			break;
		case TYPE_CONTINUOUS_TENSE:
			processContinuous();
			break;
		case TYPE_COMPARATIVE_DEGREE:
			processComparative();
			break;
		}
	}

	/**
	 * Working word; it stays null when the constructor gets null or an empty string, so toString
	 * then returns null.
	 */
	private String result = null;

	@Override
	public String toString() {
		return result;
	}

	private boolean isDouble = false;

	public DictWordStemmer(String raw) {
		if (!TextUtils.isEmpty(raw)) {
			result = raw;
			processWord();
		}
	}

	private void setDouble(boolean doubled) {
		isDouble = doubled;
	}

	/**
	 * True only when a rule above called setDouble(true); it starts false and nothing sets it
	 * back.
	 */
	public boolean hasDup() {
		return isDouble;
	}
}
