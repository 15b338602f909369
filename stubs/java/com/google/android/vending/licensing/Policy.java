package com.google.android.vending.licensing;

// Stand-in for Google Play licensing's Policy (only the answer code the app reads)
public interface Policy
{
	int NOT_LICENSED = 0x0231;
}
