package ru.welverix;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.StrictPolicy;

import ru.welverix.util.Util;

// Play licensing: "GooPlay" records whether Play licenses this install (it came from Play). A retry
// or an error stores nothing, so the next start asks again.
public class GoogleLicenseCheck
{
	// The Play public key of the app is not part of the source.
	private static final String PLAY_KEY = "PLAY_PUBLIC_KEY_PLACEHOLDER";

	public static void Check(final Main main)
	{
		final LicenseChecker lc = new LicenseChecker(main, new StrictPolicy(), PLAY_KEY);
		lc.checkAccess(new LicenseCheckerCallback()
		{
			@Override public void allow(int reason) { Done(1); }
			@Override public void dontAllow(int reason) { Done(reason == Policy.NOT_LICENSED ? 0 : -1); }
			@Override public void applicationError(int errorCode) { Done(-1); }

			// 1 licensed, 0 not, -1 no answer
			private void Done(int lic)
			{
				if(lic >= 0)
					Util.Prefs(main).edit().putBoolean("GooPlay", lic == 1).apply();
				lc.onDestroy();
			}
		});
	}
}
