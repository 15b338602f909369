package ru.welverix.license;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.welverix.App;
import ru.welverix.PickupService;
import ru.welverix.util.HTTPMail;

public class InAppUtil
{
	// A licence came by key: stop looking for the in-app purchase.
	public static void CancelPolling(PickupService svc)
	{
		PreferenceManager.getDefaultSharedPreferences(svc).edit().remove("IAPPending").apply();
	}

	// Mails the purchase payload to the maker; once delivered it is not sent again.
	public static void SendEmailFallback(String payload, App app)
	{
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		HTTPMail.Mail("In-app purchase", payload, new Runnable()
		{
			@Override public void run()
			{
				sp.edit().remove("IAPCallHome").apply();
			}
		});
	}
}
