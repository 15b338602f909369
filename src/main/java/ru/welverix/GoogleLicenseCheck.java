package ru.welverix;

import android.preference.PreferenceManager;

// Play licensing. No licensing library is in this build: the answer is "not licensed".
public class GoogleLicenseCheck
{
	public static void Check(Main main)
	{
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("GooPlay", false).apply();
	}
}
