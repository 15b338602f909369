package ru.welverix;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

// Progress of the offline stroke-order download; cancel stops it and leaves offline mode
public class SODDownloadDlg extends ProgressDialog
{
	public SODDownloadDlg(final Main m)
	{
		super(m);
		setMessage(m.getString(R.string.IDS_SODDOWNLOADING));
		setCancelable(true);
		// pending #11: progress from OfflineSODThread
		setButton(BUTTON_NEGATIVE, m.getString(android.R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int which)
			{
				OfflineSODThread.Stop();
				PreferenceManager.getDefaultSharedPreferences(m).edit().putInt("SODMode", 0).apply();
			}
		});
	}
}
