/*
 * Holds one string, set through setWordUtil, and returns it parsed from HTML as a SpannableString;
 * the text is empty until set.
 */
package com.prirotor.shenmo.util;

import android.text.Html;
import android.text.SpannableString;

/**
 * 把公告的文字（简单的 HTML）转成 SpannableString
 */
public class WordUtil {
	private String word = "";

	public void setWordUtil(String word) {
		this.word = word;
	}

	public SpannableString getSpannableStringWord() {
		// The HTML is parsed again on every call.
		return new SpannableString(Html.fromHtml(word));
	}
}
