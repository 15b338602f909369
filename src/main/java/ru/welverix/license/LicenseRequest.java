/*
 * Builds the form: Ver, Lang and Cookie come first, then one Set call adds Req and, for pickups,
 * Key.
 */
package ru.welverix.license;

import android.content.Context;

import ru.welverix.App;
import ru.welverix.util.HTTPFormBuilder;

// The form SendThread posts to the maker's license.php.
public class LicenseRequest
{
	/**
	 * Package-visible so SendThread can read the form directly.
	 */
	HTTPFormBuilder m_Form;

	public LicenseRequest(Context ctx)
	{
		App app = (App)ctx.getApplicationContext();
		m_Form = new HTTPFormBuilder()
			.Add("Ver", Integer.toString(app.VersionCode()))
			.Add("Lang", App.LANG("0", "1"))
			.Add("Cookie", OrderCookies.GenerateCookie(app));
	}

	public void SetPickupByKey(String Key)
	{
		m_Form.Add("Req", "Key").Add("Key", Key);
	}

	public void SetPickupByGoogleOrder(String OrderID)
	{
		m_Form.Add("Req", "Order").Add("Key", OrderID);
	}

	void SetTrial()
	{
		m_Form.Add("Req", "Trial");
	}
}
