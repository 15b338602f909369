package com.android.billingclient.api;

import java.util.List;

// Stand-in for the Play Billing Library's PurchasesResponseListener
public interface PurchasesResponseListener
{
	void onQueryPurchasesResponse(BillingResult r, List<Purchase> purchases);
}
