/*
 * Service that links a separate licensing app to the server. It binds to the package named in the
 * start intent and asks it for a string (transaction 2). That string is posted to the device
 * registration script, along with a cookie and a hash. The JSON reply can start PickupService with
 * a key, or show a found order and notify the licensing app (transaction 3).
 */
package ru.welverix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.welverix.license.LicenseAppConnection;
import ru.welverix.license.LicenseUtil;
import ru.welverix.license.OrderCookies;
import ru.welverix.license.Proto;
import ru.welverix.util.Callback2;
import ru.welverix.util.HTTPFormBuilder;
import ru.welverix.util.HTTPPostThread;
import ru.welverix.util.Util;

public class LicAppCheckService extends Service {
	@Override public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * Both the old and new start entry points share Start, so either platform path does the same
	 * work.
	 */
	@Override public void onStart(Intent Start, int flags) {
		Start(Start.getStringExtra("Package"));
	}

	@Override public int onStartCommand (Intent Start, int flags, int startId) {
		return Start(Start.getStringExtra("Package"));
	}

	private int Start(final String PackName) {
		LogFile.LogInfo("Connecting to lic app");
		boolean fConnected = (new LicenseAppConnection(this, PackName) {
			@Override public void OnConnected(IBinder binder, Parcel Args, Parcel Ret) throws RemoteException {
				LogFile.LogInfo("Connected to lic app");
				if(binder.transact(2, Args, Ret, 0)) {
					String AIntent = Ret.readString();
					LogFile.LogInfo("Got AIntent: "+Util.IfNull(AIntent));
					ProcessLicAppResponse((App)getApplication(), AIntent, PackName);
				}
			}

			@Override public void OnDone() {
				// The service stops itself once the connection is finished with.
				stopSelf();
			}
		}).Connect();

		// A successful bind asks the system to redeliver the intent if the process dies; a failed
		// bind lets the service end without restart.
		return fConnected ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}

	public static void ProcessLicAppResponse(final App TheApp, final String AIntent, final String LicAppPackName) {
		// A null or empty string from the licensing app sends nothing.
		if(AIntent != null && AIntent.length() > 0) {
			String Lang = App.LANG("0", "1");
			boolean fNeedExt = TheApp.NeedLicenseExtension();
			String SavedRegID = OrderCookies.GetRegID();
			// A saved registration ID is reused as the cookie; otherwise a new cookie is
			// generated, and IsRegID tells the server which was sent.
			String Cookie = SavedRegID != null ? SavedRegID : OrderCookies.GenerateCookie(TheApp);
			HTTPFormBuilder Form = new HTTPFormBuilder()
				.Add("AIntent", AIntent)
				.Add("Lang", Lang)
				.Add("NeedExt", fNeedExt)
				.Add("Cookie", Cookie)
				.Add("IsRegID", SavedRegID != null)
				.Add("Hash", Util.SafeSHA1("HASH_SALT_PLACEHOLDER" + Cookie + AIntent + Lang + (!fNeedExt ? "" : "NeedExt") + (SavedRegID == null ? "" : "IsRegID")));

			HTTPPostThread.PostForm(TheApp, "PostAIntent", Proto.URLBase()+"devicereg.php", Form, new Callback2<String, String>() {
				@Override public void Call(String Type, String Data) {
					// Replies with any other content type are ignored.
					if(Type.equals("application/json"))
						OnDeviceregResponse(TheApp, Data, LicAppPackName);
				}
			});
		}
	}
	
	private static void OnDeviceregResponse(App App, String JSONResponse, String PackName) {
		try {
			JSONObject data = new JSONObject(JSONResponse);
			// A reply may carry a key, an order ID, both or neither; malformed JSON is dropped by
			// the empty catch.
			if(data.has("Key"))
				App.startService(new Intent(App, PickupService.class).putExtra("Key", data.getString("Key")));
			
			if(data.has("OrderID"))
				GotOrderID(App, data.getString("OrderID"), PackName);
		} catch(JSONException e) {}
	}
	
	private static void GotOrderID(App App, String OrderID, final String PackName) {
		LicenseUtil.DisplayFoundOrder(App, OrderID);
		
		(new LicenseAppConnection(App, PackName) {
			@Override public void OnConnected(IBinder binder, Parcel Args, Parcel Ret) throws RemoteException {
				// This second connection only sends transaction 3 and reads no result.
				binder.transact(3, Args, Ret, 0);
			}
		}).Connect();
	}

	private static String GetCookie(Context ctx) {
		String Cookie = OrderCookies.Get();
		if(Cookie == null) {
			OrderCookies.Load(ctx, Util.Prefs(ctx));
			if((Cookie = OrderCookies.Get()) == null)
				Cookie = "";
		}
		return Cookie;
	}
}
