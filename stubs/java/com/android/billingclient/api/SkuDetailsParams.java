package com.android.billingclient.api;

import java.util.List;

// Stand-in for the Play Billing Library's SkuDetailsParams (only the members the app calls)
public class SkuDetailsParams
{
	List<String> m_Skus;

	public static class Builder
	{
		private final SkuDetailsParams m_P = new SkuDetailsParams();

		public Builder setSkusList(List<String> skus) { m_P.m_Skus = skus; return this; }
		public Builder setType(String type) { return this; }
		public SkuDetailsParams build() { return m_P; }
	}

	public static Builder newBuilder() { return new Builder(); }
}
