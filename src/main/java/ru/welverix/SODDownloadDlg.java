package ru.welverix;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import ru.welverix.util.Util;

// Progress of the offline stroke-order download; cancel stops it and leaves offline mode
public class SODDownloadDlg extends ProgressDialog
{
	public SODDownloadDlg(final Main m)
	{
		super(m);
		setMessage(m.getString(R.string.IDS_SODDOWNLOADING));
		setProgressStyle(STYLE_HORIZONTAL);
		setMax(100);
		setCancelable(true);
		setButton(BUTTON_NEGATIVE, m.getString(android.R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int which)
			{
				OfflineSODThread.Stop();
				Util.Prefs(m).edit().putInt("SODMode", 0).apply();
				m.RefreshMenu();
			}
		});
		OfflineSODThread.Start(m); // Mode 1 with no download running (it failed): again
	}

	@Override
	public void onStart()
	{
		super.onStart();
		OfflineSODThread.SetDialog(this);
	}

	@Override
	protected void onStop()
	{
		OfflineSODThread.SetDialog(null);
		super.onStop();
	}
}
