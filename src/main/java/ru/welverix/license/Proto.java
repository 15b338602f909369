package ru.welverix.license;

import android.content.SharedPreferences;

import ru.welverix.App;

// The maker's server addresses.
public class Proto
{
	private static String s_Base = null; // From the "ServerURL" setting, e.g. a stand-in server

	public static String URLBase()
	{
		return s_Base != null ? s_Base : App.LANG("https://shop.example/android/", "https://dict.example/android/");
	}

	public static String MailURL()
	{
		return URLBase() + "mail.php";
	}

	public static void SetPrefs(SharedPreferences sp)
	{
		String s = sp.getString("ServerURL", "").trim();
		s_Base = s.length() == 0 ? null : s.endsWith("/") ? s : s + "/";
	}
}
