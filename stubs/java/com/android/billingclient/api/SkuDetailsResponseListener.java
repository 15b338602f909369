package com.android.billingclient.api;

import java.util.List;

// Stand-in for the Play Billing Library's SkuDetailsResponseListener
public interface SkuDetailsResponseListener
{
	void onSkuDetailsResponse(BillingResult r, List<SkuDetails> details);
}
