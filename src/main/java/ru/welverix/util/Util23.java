/*
 * Runtime-permission helpers built on checkSelfPermission and requestPermissions, plus an
 * account-chooser intent. RequestPermissionAndRun runs the action at once if the permission is
 * granted. Otherwise it registers the action with Main under the same request code it passes to
 * requestPermissions.
 */
package ru.welverix.util;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import ru.welverix.Main;

public class Util23
{
	/**
	 * This is a request-code counter shared by every RequestPermissionAndRun call, so each pending
	 * action gets its own code.
	 */
	private static int s_PermIDGen=0;

	static private void RequestPermissionAndRun(Main m, String name, Runnable OnSuccess)
	{
		if(m.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED)
		{
			OnSuccess.run();
		}
		else
		{
			m.RegisterOnPermissions(s_PermIDGen, OnSuccess);
			// Post-increment sends the code just registered, then advances the counter for the
			// next request.
			m.requestPermissions(new String[]{ name }, s_PermIDGen++);
		}
	}

	public static boolean CheckOrRequestPermission(Activity act, String name)
	{
		if(act.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED)
			return true;
		else
		{
			// This always uses code 0 and registers no action, so after a grant the caller must
			// repeat its own attempt.
			act.requestPermissions(new String[] { name }, 0);
			return false;
		}
	}

	public static void RequestStorageWrite_(Main m, Runnable OnSuccess)
	{
		RequestPermissionAndRun(m, Manifest.permission.WRITE_EXTERNAL_STORAGE, OnSuccess);
	}

	public static void RequestStorageRead_(Main m, Runnable OnSuccess)
	{
		RequestPermissionAndRun(m, Manifest.permission.READ_EXTERNAL_STORAGE, OnSuccess);
	}

	static public Intent ChooseAccountIntent(Activity parent, int msgid)
	{
		// The chooser lists only "com.google" accounts, titled with the string resource msgid.
		return AccountManager.newChooseAccountIntent(null, null,
			new String[] { "com.google" }, parent.getString(msgid),
			null, null, null);
	}
}
