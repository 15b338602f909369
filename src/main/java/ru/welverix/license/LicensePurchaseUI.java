/*
 * Asks how to pay. The positive button sends the user to the web shop through
 * Main.BuyLicense(false), and the neutral button opens the InAppNeedEmail screen for an in-app
 * purchase.
 */
package ru.welverix.license;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import ru.welverix.InAppNeedEmail;
import ru.welverix.Main;
import ru.welverix.R;

// How to buy: the web shop or an in-app purchase.
public class LicensePurchaseUI extends AlertDialog
{
	public LicensePurchaseUI(final Main main)
	{
		super(main);
		setCancelable(true);
		setMessage(main.getString(R.string.IDSL_BUYHOW));
		setButton(BUTTON_POSITIVE, main.getString(R.string.IDSL_WEBSHOP), new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface d, int i) { main.BuyLicense(false); }
		});
		setButton(BUTTON_NEUTRAL, main.getString(R.string.IDSL_INAPP), new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface d, int i) { main.startActivity(new Intent(main, InAppNeedEmail.class)); }
		});
	}
}
