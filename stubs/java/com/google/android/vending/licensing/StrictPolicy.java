package com.google.android.vending.licensing;

// Stand-in for Google Play licensing's StrictPolicy
public class StrictPolicy implements Policy
{
}
