package com.android.billingclient.api;

// Stand-in for the Play Billing Library's BillingResult (only the members the app calls)
public class BillingResult
{
	private final int m_Code;

	BillingResult(int code)
	{
		m_Code = code;
	}

	public int getResponseCode() { return m_Code; }
}
