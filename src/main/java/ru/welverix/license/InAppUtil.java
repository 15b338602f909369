package ru.welverix.license;

import android.content.SharedPreferences;

import ru.welverix.App;
import ru.welverix.PickupService;
import ru.welverix.util.HTTPMail;
import ru.welverix.util.Util;

public class InAppUtil
{
	// A licence came by key: stop looking for the in-app purchase.
	public static void CancelPolling(PickupService svc)
	{
		Util.Prefs(svc).edit().remove("IAPPending").apply();
	}

	// Mails the purchase payload to the maker; once delivered it is not sent again.
	public static void SendEmailFallback(String payload, App app)
	{
		final SharedPreferences sp = Util.Prefs(app);
		HTTPMail.Mail("In-app purchase", payload, new Runnable()
		{
			@Override public void run()
			{
				sp.edit().remove("IAPCallHome").apply();
			}
		});
	}
}
