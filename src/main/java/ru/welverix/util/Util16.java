/*
 * Wraps two platform features: the fullscreen system UI flag and DNS-SD discovery through
 * NsdManager. LookForServices resolves each found service and passes its name, host and port to
 * Found. It returns a Runnable that stops the discovery.
 */
package ru.welverix.util;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;

import ru.welverix.NetSearchDlg;

public class Util16
{
	public static void ViewSetSystemUiVisibility(View v, boolean show)
	{
		// SYSTEM_UI_FLAG_VISIBLE is 0, so showing clears the fullscreen flag set here.
		v.setSystemUiVisibility(show ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	// Platform service discovery; each resolved service goes to Found. The Runnable stops it.
	public static Runnable LookForServices(Context ctx, String type, final Callback<NetSearchDlg.ServiceEntry> Found)
	{
		final NsdManager nsd = (NsdManager)ctx.getSystemService(Context.NSD_SERVICE);
		final NsdManager.DiscoveryListener dl = new NsdManager.DiscoveryListener(){
			@Override public void onServiceFound(NsdServiceInfo si)
			{
				// Each found service is resolved on its own. Failed resolves and lost services are
				// ignored, so Found may get a service that has since gone.
				nsd.resolveService(si, new NsdManager.ResolveListener(){
					@Override public void onServiceResolved(NsdServiceInfo ri)
					{
						Found.Call(new NetSearchDlg.ServiceEntry(ri.getServiceName(), ri.getHost(), ri.getPort()));
					}

					@Override public void onResolveFailed(NsdServiceInfo ri, int err){}
				});
			}

			@Override public void onServiceLost(NsdServiceInfo si){}
			@Override public void onDiscoveryStarted(String t){}
			@Override public void onDiscoveryStopped(String t){}
			@Override public void onStartDiscoveryFailed(String t, int err){}
			@Override public void onStopDiscoveryFailed(String t, int err){}
		};
		nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, dl);
		return new Runnable(){
			@Override public void run()
			{
				try
				{
					// Throws IllegalArgumentException for a listener that is not registered, which
					// also covers a second call to the Runnable.
					nsd.stopServiceDiscovery(dl);
				}
				catch(IllegalArgumentException e)
				{
					// Discovery did not start
				}
			}};
	}
}
