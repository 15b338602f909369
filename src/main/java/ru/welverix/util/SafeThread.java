package ru.welverix.util;

import ru.welverix.App;

// A thread whose uncaught exception is reported instead of ending the process
public class SafeThread extends Thread
{
	public SafeThread(App app)
	{
		Guard(app);
	}

	public SafeThread(App app, Runnable r, String name)
	{
		super(r, name);
		Guard(app);
	}

	private void Guard(final App app)
	{
		setUncaughtExceptionHandler(new UncaughtExceptionHandler(){
			@Override public void uncaughtException(Thread t, Throwable e)
			{
				if(app != null)
					app.SendExceptionReport(e instanceof Exception ? (Exception)e : new Exception(e));
			}});
	}
}
