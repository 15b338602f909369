package ru.welverix.util;

import android.app.BackgroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;

/**
 * Starts a service and returns false, rather than throwing, when the system forbids starting it
 * from the background.
 */
public class Util31
{
	public static boolean StartService(Context ctx, Intent i)
	{
		try
		{
			ctx.startService(i);
			return true;
		}
		catch(BackgroundServiceStartNotAllowedException e)
		{
			// Only this exception is caught; any other failure from startService propagates.
			return false;
		}
	}
}
