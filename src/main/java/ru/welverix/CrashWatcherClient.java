package ru.welverix;

import android.content.Intent;

// Controls LogcatWatcher, which dumps logcat when the process dies
public class CrashWatcherClient
{
	// Normal exit: no need to watch any more
	public static void Stop(Main m)
	{
		try
		{
			m.stopService(new Intent(m, LogcatWatcher.class));
		}
		catch(RuntimeException e)
		{
			// Not running or not allowed
		}
	}
}
