package com.google.android.vending.licensing;

import android.content.Context;

// Stand-in for Google Play licensing's LicenseChecker (only the members the app calls): every
// check answers "not licensed".
public class LicenseChecker
{
	public LicenseChecker(Context ctx, Policy policy, String encodedPublicKey)
	{
	}

	public void checkAccess(LicenseCheckerCallback cb)
	{
		cb.dontAllow(Policy.NOT_LICENSED);
	}

	public void onDestroy()
	{
	}
}
