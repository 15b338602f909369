/*
 * Posts a notification with a found order's ID; tapping it opens Main.
 */
package ru.welverix.license;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ru.welverix.App;
import ru.welverix.Main;
import ru.welverix.R;
import ru.welverix.util.Util;

public class LicenseUtil
{
	// The server found an order for this device; tell the user. Any thread.
	public static void DisplayFoundOrder(App app, String OrderID)
	{
		// NEW_TASK lets Main start from the application context, and SINGLE_TOP reuses a Main
		// already on top.
		Intent intent = new Intent(app, Main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 2 means a later call replaces the earlier notification.
		nm.notify(2, Util.MakeNotification(app, app.getString(R.string.IDSL_ORDERFOUND, OrderID), R.string.IDS_LICTICKER, R.drawable.ic_noti_license, pi, false));
	}
}
