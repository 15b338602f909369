package ru.welverix.util;

import android.app.ProgressDialog;
import android.content.Context;

// A spinner with a message; whoever runs the work shows and dismisses it
public class DownloadProgressDialog extends ProgressDialog
{
	public DownloadProgressDialog(Context ctx, int msgid)
	{
		super(ctx);
		setMessage(ctx.getString(msgid));
		setIndeterminate(true);
	}
}
