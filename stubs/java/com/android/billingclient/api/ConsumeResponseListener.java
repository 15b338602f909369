package com.android.billingclient.api;

// Stand-in for the Play Billing Library's ConsumeResponseListener
public interface ConsumeResponseListener
{
	void onConsumeResponse(BillingResult r, String token);
}
