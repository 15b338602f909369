package ru.welverix.license;

import android.content.Context;
import android.content.SharedPreferences;

import ru.welverix.App;
import ru.welverix.util.Util;

// The cookie that ties a web order to this install, and the device registration ID.
public class OrderCookies
{
	private static String s_Cookie = null;
	private static String s_RegID = null;

	public static String Get()
	{
		return s_Cookie;
	}

	public static String GetRegID()
	{
		return s_RegID;
	}

	public static void Load(Context ctx, SharedPreferences sp)
	{
		s_Cookie = sp.getString("OrderCookie", null);
		s_RegID = sp.getString("RegID", null);
	}

	public static String GenerateCookie(App app)
	{
		if(s_Cookie == null)
		{
			SharedPreferences sp = Util.Prefs(app);
			Load(app, sp);
			if(s_Cookie == null)
			{
				s_Cookie = Util.MakeRandomString(16);
				sp.edit().putString("OrderCookie", s_Cookie).apply();
			}
		}
		return s_Cookie;
	}

	// After a permanent licence no order is pending.
	public static void Clear(App app)
	{
		s_Cookie = null;
		Util.Prefs(app).edit().remove("OrderCookie").apply();
	}

	public static void ResetReg(SharedPreferences sp, SharedPreferences.Editor pe)
	{
		s_RegID = null;
		pe.remove("RegID");
	}
}
