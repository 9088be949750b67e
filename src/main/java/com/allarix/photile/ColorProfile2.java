package com.allarix.photile;

import android.content.SharedPreferences;

import com.allarix.photile.PhotileApp.LGPref;

import java.util.Comparator;

/**
 * One theme of the Theme Manager. Its settings live in the SharedPreferences file prefName, and
 * the theme list stores it as the string "name|background colour".
 */
public class ColorProfile2 {
	public String name = "";
	public String prefName = "";
	private String backColor = LGPref.SHARED_PREFS_COLOR_BACK.defString;

	public static final Comparator<ColorProfile2> sColorProfileComparator = new Comparator<ColorProfile2>() {
		public int compare(ColorProfile2 a, ColorProfile2 b) {
			return a.name.compareTo(b.name);
		}
	};

	/**
	 * A stored theme: the name is the text before the first '|', or all of it without one.
	 */
	public ColorProfile2(String prefName, String prefString) {
		this.prefName = prefName;
		int bar = prefString.indexOf('|');
		name = (bar == -1) ? prefString : prefString.substring(0, bar);
	}

	/**
	 * The current settings.
	 */
	public ColorProfile2(SharedPreferences prefs) {
		backColor = prefs.getString(LGPref.SHARED_PREFS_COLOR_BACK.name(), backColor);
	}

	public String getPrefString() {
		return name + "|" + backColor;
	}
}
