package ru.welverix;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import ru.welverix.license.Proto;
import ru.welverix.util.Callback2;
import ru.welverix.util.HTTPFormBuilder;
import ru.welverix.util.HTTPPostThread;

// Asks the server for the newest version and posts a note once per newer version
public class UpdateCheck
{
	// The server answers "<version code> <version name>" (empty: nothing offered)
	public static void Check(final Main m, final SharedPreferences prefs)
	{
		final App app = m.App();
		HTTPFormBuilder fm = new HTTPFormBuilder().Add("ver", Integer.toString(app.VersionCode())).Add("lang", Integer.toString(App.GetLanguage()));
		HTTPPostThread.PostForm(app, "UpdateCheck", Proto.URLBase() + "update.php", fm, new Callback2<String, String>()
		{
			@Override
			public void Call(String type, String data)
			{
				final String[] a = data.trim().split(" ", 2);
				final int ver = Integer.parseInt(a[0]);
				if(ver > app.VersionCode())
					m.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// "UpdateNoted": the newest version noted so far
							if(prefs.getInt("UpdateNoted", 0) >= ver || m.isFinishing())
								return;
							prefs.edit().putInt("UpdateNoted", ver).apply();
							new AlertDialog.Builder(m).setMessage(m.getString(R.string.IDS_NEWVERSION, a[a.length - 1]))
								.setCancelable(true).setNeutralButton("OK", null).create().show();
						}
					});
			}
		});
	}
}
