package com.android.billingclient.api;

// Stand-in for the Play Billing Library's Purchase (only the members the app calls); the stand-in
// client never hands one out.
public class Purchase
{
	public @interface PurchaseState
	{
		int PURCHASED = 1;
	}

	private Purchase()
	{
	}

	public int getPurchaseState() { return 0; }
	public String getPurchaseToken() { return null; }
	public String getOrderId() { return null; }
}
