package ru.welverix;

import android.content.SharedPreferences;

// Asks the server for the newest version and posts a note once per newer version
public class UpdateCheck
{
	public static void Check(Main m, SharedPreferences prefs)
	{
		// pending #11: ask Proto.URLBase() on a background thread
	}
}
