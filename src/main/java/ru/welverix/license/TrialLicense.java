package ru.welverix.license;

import ru.welverix.Main;
import ru.welverix.util.CallbackN;

public class TrialLicense
{
	// Asks the maker's server for a trial; any answer without a licence is "no trial" (20).
	public static void Request(final Main main, final boolean silent)
	{
		LicenseRequest req = new LicenseRequest(main);
		req.SetTrial();
		new SendThread(main.App(), req, new CallbackN()
		{
			@Override public void Call(int rc)
			{
				if(!main.isFinishing())
					main.OnLicense(SendThread.CarriesLicense(rc) ? rc : 20, 0, silent, false);
			}
		}).start();
	}
}
