package ru.welverix.license;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ru.welverix.util.Util;

/**
 * One exchange with the maker's licence app: binds to its service "<pack>.LicenseService",
 * hands the binder to OnConnected, then unbinds and calls OnDone (also when binding fails).
 */
public abstract class LicenseAppConnection implements ServiceConnection
{
	private static final String[] PACKAGES = {"ru.welverix.license", "com.jishop_software.jishop.license"};

	private Context m_Ctx;
	private String m_Pack;

	public LicenseAppConnection(Context ctx, String pack)
	{
		m_Ctx = ctx;
		m_Pack = pack;
	}

	public abstract void OnConnected(IBinder binder, Parcel data, Parcel reply) throws RemoteException;

	public void OnDone()
	{
	}

	public boolean Connect()
	{
		if(m_Pack != null && Bind(m_Pack))
			return true;
		OnDone();
		return false;
	}

	// Tries the given package, else each known licence app.
	public boolean ConnectEx()
	{
		for(String p : m_Pack != null ? new String[]{m_Pack} : PACKAGES)
			if(Bind(p))
				return true;
		OnDone();
		return false;
	}

	private boolean Bind(String pack)
	{
		try
		{
			Intent i = new Intent().setComponent(new ComponentName(pack, pack + ".LicenseService"));
			return m_Ctx.bindService(i, this, Context.BIND_AUTO_CREATE);
		}
		catch(Exception e)
		{
			return false;
		}
	}

	@Override public void onServiceConnected(ComponentName name, IBinder binder)
	{
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		try
		{
			if(binder != null)
				OnConnected(binder, data, reply);
		}
		catch(Exception e)
		{
			// The licence app went away or answered nonsense
		}
		finally
		{
			data.recycle();
			reply.recycle();
			Util.SafeUnbind(m_Ctx, this);
			OnDone();
		}
	}

	@Override public void onServiceDisconnected(ComponentName name)
	{
	}
}
