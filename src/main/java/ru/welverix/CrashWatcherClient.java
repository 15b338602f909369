package ru.welverix;

import android.content.Intent;
import android.os.Process;

import ru.welverix.util.Util;

// Controls LogcatWatcher, which dumps logcat when the process dies
public class CrashWatcherClient
{
	// Watch this process while verbose logging is on
	public static void Watch(Main m, boolean on)
	{
		if(on)
			Util.StartService(m, new Intent(m, LogcatWatcher.class).putExtra("PID", Process.myPid()));
		else
			Stop(m);
	}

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
