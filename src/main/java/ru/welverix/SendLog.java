package ru.welverix;

import android.content.Context;

import ru.welverix.util.Callback;
import ru.welverix.util.HTTPMail;

// Mails the log file to support
public class SendLog
{
	// OnDone gets null on success, else the error
	public static void Send(Context ctx, Callback<Exception> OnDone)
	{
		HTTPMail.Mail("[android][log]", LogFile.ReadLog(), OnDone);
	}
}
