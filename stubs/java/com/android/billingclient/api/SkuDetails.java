package com.android.billingclient.api;

// Stand-in for the Play Billing Library's SkuDetails: a product on sale, opaque to the app
public class SkuDetails
{
}
