package ru.welverix;

// Downloads the stroke-order archive for offline use (SODMode 1 -> 2 when done)
public class OfflineSODThread
{
	public static void Start(Main m)
	{
		// pending #11
	}

	public static void Stop()
	{
		// pending #11
	}
}
