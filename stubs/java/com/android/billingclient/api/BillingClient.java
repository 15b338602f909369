/*
 * The Builder keeps only the listener, and startConnection and each query or consume call invoke
 * their listener before returning, where the Play Billing Library answers asynchronously.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the Play Billing Library's BillingClient (only the members the app calls). Billing is
// there, but nothing is ever paid: the payment sheet ends as cancelled, no purchase is owned.
public class BillingClient
{
	public @interface BillingResponseCode
	{
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_NOT_OWNED = 8;
	}

	public @interface SkuType
	{
		String INAPP = "inapp";
	}

	public static class Builder
	{
		private PurchasesUpdatedListener m_Listener;

		public Builder setListener(PurchasesUpdatedListener l) { m_Listener = l; return this; }
		public Builder enablePendingPurchases() { return this; }
		public BillingClient build() { return new BillingClient(m_Listener); }
	}

	private final PurchasesUpdatedListener m_Listener;

	private BillingClient(PurchasesUpdatedListener l)
	{
		m_Listener = l;
	}

	public static Builder newBuilder(Context ctx)
	{
		return new Builder();
	}

	public void startConnection(BillingClientStateListener l)
	{
		l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
	}

	public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l)
	{
		List<SkuDetails> a = new ArrayList<SkuDetails>();
		for(String s: p.m_Skus)
			a.add(new SkuDetails());
		l.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), a);
	}

	public BillingResult launchBillingFlow(Activity act, BillingFlowParams p)
	{
		m_Listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
		return new BillingResult(BillingResponseCode.OK);
	}

	public void queryPurchasesAsync(String type, PurchasesResponseListener l)
	{
		l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<Purchase>());
	}

	public void consumeAsync(ConsumeParams p, ConsumeResponseListener l)
	{
		l.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED), p.m_Token);
	}
}
