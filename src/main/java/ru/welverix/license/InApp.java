/*
 * Keeps in-app purchase state in shared preferences, driven by one lazily built BillingClient.
 * Connect starts a connection for each request and hands its callback the client, or null.
 * Purchases from a billing flow or from a purchase query both go through Got. Got starts a
 * PickupService pickup for each paid order, collects tokens under "IAPToAck", flags "IAPCallHome",
 * and sets or removes "IAPPending". ConsumeTokens later takes consumed tokens back out of
 * "IAPToAck". RequestPurchase looks up the product and launches the flow, or shows the no-billing
 * note.
 */
package ru.welverix.license;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.welverix.App;
import ru.welverix.InAppNeedEmail;
import ru.welverix.Main;
import ru.welverix.PickupService;
import ru.welverix.R;
import ru.welverix.util.Callback;
import ru.welverix.util.Util;

// In-app purchases over Play billing. A paid purchase is picked up from the maker's server by its
// order ID; its token is consumed on a later resume ("IAPToAck"), and the e-mail payload is mailed
// to the maker ("IAPCallHome"). A purchase not paid yet is looked for on resume ("IAPPending").
public class InApp
{
	private static BillingClient s_Client = null;

	/**
	 * Billing invokes this for purchases made through a launched flow. No App is passed here, so
	 * the process-wide App.s_TheApp is used.
	 */
	private static final PurchasesUpdatedListener s_OnPurchases = new PurchasesUpdatedListener()
	{
		@Override public void onPurchasesUpdated(BillingResult r, List<Purchase> purchases)
		{
			if(r.getResponseCode() == BillingResponseCode.OK && purchases != null)
				Got(App.s_TheApp, purchases);
		}
	};

	// OnReady gets the connected client, or null when there is no billing
	private static void Connect(App app, final Callback<BillingClient> OnReady)
	{
		// The client is built once and reused, but startConnection runs on every call, so each
		// caller gets its own setup result.
		if(s_Client == null)
			s_Client = BillingClient.newBuilder(app).setListener(s_OnPurchases).enablePendingPurchases().build();
		s_Client.startConnection(new BillingClientStateListener()
		{
			@Override public void onBillingSetupFinished(BillingResult r)
			{
				// Any response code other than OK means no billing for this caller.
				OnReady.Call(r.getResponseCode() == BillingResponseCode.OK ? s_Client : null);
			}

			// A lost connection is ignored; the next Connect call connects again.
			@Override public void onBillingServiceDisconnected()
			{
			}
		});
	}

	private static void Got(App app, List<Purchase> purchases)
	{
		SharedPreferences sp = Util.Prefs(app);
		SharedPreferences.Editor pe = sp.edit();
		// The set read from preferences is copied because Android does not allow changing the
		// instance getStringSet returns.
		Set<String> ack = new HashSet<String>(sp.getStringSet("IAPToAck", Collections.<String>emptySet()));
		boolean pending = false;
		// Every purchase that is not PURCHASED counts as pending. One paid purchase and one
		// pending purchase start a single pickup and set "IAPPending".
		for(Purchase p: purchases)
			if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
			{
				// "GoogleOrderID" tells the service that "Key" holds a billing order ID, not a
				// licence key.
				app.startService(new Intent(app, PickupService.class).putExtra("Key", p.getOrderId()).putExtra("GoogleOrderID", true));
				ack.add(p.getPurchaseToken());
				pe.putBoolean("IAPCallHome", true).putLong("InAppTime", Util.Now());
			}
			else
				pending = true;
		// The token set, the flags and the pending state are written together in one apply.
		pe.putStringSet("IAPToAck", ack);
		(pending ? pe.putBoolean("IAPPending", true) : pe.remove("IAPPending")).apply();
	}

	public static void CheckBillingSupport(App app, final Callback<Boolean> OnResult)
	{
		Connect(app, new Callback<BillingClient>()
		{
			// True only when billing setup answered OK.
			@Override public void Call(BillingClient bc) { OnResult.Call(bc != null); }
		});
	}

	public static void CheckPendingPurchases(final App app, Main main)
	{
		Connect(app, new Callback<BillingClient>()
		{
			@Override public void Call(BillingClient bc)
			{
				if(bc != null)
					bc.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener()
					{
						@Override public void onQueryPurchasesResponse(BillingResult r, List<Purchase> purchases)
						{
							// A failed query leaves the stored state as it was.
							if(r.getResponseCode() == BillingResponseCode.OK)
								Got(app, purchases);
						}
					});
			}
		});
	}

	// Tokens consumed, or that billing no longer holds, leave "IAPToAck".
	public static void ConsumeTokens(App app, final Set<String> tokens)
	{
		final SharedPreferences sp = Util.Prefs(app);
		Connect(app, new Callback<BillingClient>()
		{
			@Override public void Call(BillingClient bc)
			{
				if(bc != null)
					for(String t: tokens)
						bc.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(t).build(), new ConsumeResponseListener()
						{
							@Override public void onConsumeResponse(BillingResult r, String token)
							{
								if(r.getResponseCode() == BillingResponseCode.OK || r.getResponseCode() == BillingResponseCode.ITEM_NOT_OWNED)
								{
									// The set is read again in each response, so removals by
									// earlier responses for other tokens are kept.
									Set<String> left = new HashSet<String>(sp.getStringSet("IAPToAck", Collections.<String>emptySet()));
									left.remove(token);
									sp.edit().putStringSet("IAPToAck", left).apply();
								}
							}
						});
			}
		});
	}

	// Upgrades look for purchases made by older versions on the next resume.
	public static void RecallInApp(App app)
	{
		Util.Prefs(app).edit().putBoolean("IAPPending", true).apply();
	}

	public static void RequestPurchase(App app, final InAppNeedEmail act, boolean bSemester)
	{
		// bSemester chooses which of the two product IDs is bought.
		final String sku = bSemester ? "license_semester" : "license";
		Connect(app, new Callback<BillingClient>()
		{
			@Override public void Call(final BillingClient bc)
			{
				if(bc == null)
					NoBilling(act);
				else
					bc.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku)).setType(BillingClient.SkuType.INAPP).build(), new SkuDetailsResponseListener()
					{
						@Override public void onSkuDetailsResponse(BillingResult r, List<SkuDetails> details)
						{
							// When no details come back, the user is told there is no billing;
							// otherwise the first detail is bought.
							if(details == null || details.isEmpty())
								NoBilling(act);
							else
								bc.launchBillingFlow(act, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
						}
					});
			}
		});
	}

	private static void NoBilling(InAppNeedEmail act)
	{
		// The note has no buttons; back or a tap outside closes it.
		new AlertDialog.Builder(act).setCancelable(true).setMessage(R.string.IDSL_NOBILLING).create().show();
	}
}
