package ru.welverix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

public class OnCrash
{
	// An uncaught exception is appended to the file (mailed at the next start), then goes on to
	// the handler that was there before
	public static void Install(final File f)
	{
		final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			@Override public void uncaughtException(Thread t, Throwable e)
			{
				LogException(e, f);
				if(prev != null)
					prev.uncaughtException(t, e);
			}});
	}

	// Appends the time and the stack trace to the file; errors are dropped
	public static void LogException(Throwable e, File f)
	{
		try
		{
			FileOutputStream fs = new FileOutputStream(f, true);
			PrintStream p = Util.NewPrintStreamUTF8(fs);
			p.println(new Date().toString());
			e.printStackTrace(p);
			p.close();
		}
		catch(Exception ee)
		{
		}
	}
}
