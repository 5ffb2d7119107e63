/*
 * Shortcuts to the app's default SharedPreferences, which hold keys such as currentversion,
 * tempversion, lastboottime and lastupdatetime.
 */
package com.prirotor.shenmo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtil {

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Each call returns a new editor, whose changes take effect only after commit or apply on that
	 * same editor.
	 */
	public static SharedPreferences.Editor getDefaultEditor(Context context) {
		return getDefaultSharedPreferences(context).edit();
	}
}
