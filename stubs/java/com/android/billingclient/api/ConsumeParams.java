package com.android.billingclient.api;

// Stand-in for the Play Billing Library's ConsumeParams (only the members the app calls)
public class ConsumeParams
{
	String m_Token;

	public static class Builder
	{
		private final ConsumeParams m_P = new ConsumeParams();

		public Builder setPurchaseToken(String t) { m_P.m_Token = t; return this; }
		public ConsumeParams build() { return m_P; }
	}

	public static Builder newBuilder() { return new Builder(); }
}
