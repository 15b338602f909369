package ru.welverix.license;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import java.util.Set;

import ru.welverix.App;
import ru.welverix.InAppNeedEmail;
import ru.welverix.LogFile;
import ru.welverix.Main;
import ru.welverix.R;
import ru.welverix.util.Callback;

// In-app purchases. No billing library is in this build: billing is unsupported, nothing is paid.
// pending #10: the same calls over the billing stand-in in stubs/
public class InApp
{
	public static void CheckBillingSupport(App app, Callback<Boolean> OnResult)
	{
		OnResult.Call(false);
	}

	// Nothing can be pending without billing, so the mark goes.
	public static void CheckPendingPurchases(App app, Main main)
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("IAPPending").apply();
	}

	public static void ConsumeTokens(App app, Set<String> tokens)
	{
		LogFile.LogInfo("No billing: " + tokens.size() + " tokens left unconsumed");
	}

	// Upgrades look for purchases made by older versions on the next resume.
	public static void RecallInApp(App app)
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IAPPending", true).apply();
	}

	public static void RequestPurchase(App app, InAppNeedEmail act, boolean bSemester)
	{
		new AlertDialog.Builder(act).setCancelable(true).setMessage(R.string.IDSL_NOBILLING).create().show();
	}
}
