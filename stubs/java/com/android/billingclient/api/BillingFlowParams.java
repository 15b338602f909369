package com.android.billingclient.api;

// Stand-in for the Play Billing Library's BillingFlowParams (only the members the app calls)
public class BillingFlowParams
{
	public static class Builder
	{
		public Builder setSkuDetails(SkuDetails sd) { return this; }
		public BillingFlowParams build() { return new BillingFlowParams(); }
	}

	public static Builder newBuilder() { return new Builder(); }
}
