package ru.welverix;

import android.webkit.JavascriptInterface;

// Script interface of compound pages: the page reports its compound popup opening and closing
public class JSHelper
{
	private volatile boolean m_TPopup = false;

	@JavascriptInterface
	public void OnTPOn() { m_TPopup = true; }

	@JavascriptInterface
	public void OnTPOff() { m_TPopup = false; }

	public boolean TPopupIsOn() { return m_TPopup; }
}
