package ru.welverix;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import ru.welverix.util.SafeThread;

// Receives group files sent by nearby devices (ExportClient: a 4-byte length, then the file) and
// hands them to Groups.ProcessImport; advertised as "<device name>\t<cookie>"
public class ImportServer implements Runnable
{
	private Main m_Main;
	private Groups m_Groups;
	private final String m_Cookie = UUID.randomUUID().toString().replace("-", "");
	private ServerSocket m_Sock = null;
	private NsdManager m_Nsd;
	private final NsdManager.RegistrationListener m_Reg = new NsdManager.RegistrationListener(){
		@Override public void onServiceRegistered(NsdServiceInfo si){}
		@Override public void onRegistrationFailed(NsdServiceInfo si, int err){}
		@Override public void onServiceUnregistered(NsdServiceInfo si){}
		@Override public void onUnregistrationFailed(NsdServiceInfo si, int err){}
	};

	public ImportServer(Main m, Groups groups)
	{
		m_Main = m;
		m_Groups = groups;
		try
		{
			m_Sock = new ServerSocket(0);
		}
		catch(IOException e)
		{
			return; // No import over the network this time
		}
		NsdServiceInfo si = new NsdServiceInfo();
		si.setServiceName(Build.MODEL + "\t" + m_Cookie);
		si.setServiceType(App.LANG("_x-welverix._tcp.", "_x-jishop._tcp.")); // as NetSearchDlg looks for
		si.setPort(m_Sock.getLocalPort());
		m_Nsd = (NsdManager)m.getSystemService(Context.NSD_SERVICE);
		m_Nsd.registerService(si, NsdManager.PROTOCOL_DNS_SD, m_Reg);
		SafeThread t = new SafeThread(m.App(), this, "ImportServer");
		t.setDaemon(true);
		t.start();
	}

	// One file per connection, until Close
	@Override public void run()
	{
		while(!m_Sock.isClosed())
		{
			try(Socket s = m_Sock.accept())
			{
				DataInputStream in = new DataInputStream(s.getInputStream());
				final byte[] data = new byte[in.readInt()];
				in.readFully(data);
				m_Main.runOnUiThread(new Runnable(){ @Override public void run()
				{
					m_Groups.ProcessImport(data);
				}});
			}
			catch(Exception e)
			{
				// A broken transfer, or the server closed
			}
		}
	}

	// Lets NetSearchDlg skip this device's own service
	public String Cookie()
	{
		return m_Cookie;
	}

	public void Close()
	{
		if(m_Sock == null)
			return;
		try
		{
			m_Sock.close();
			m_Nsd.unregisterService(m_Reg);
		}
		catch(IllegalArgumentException | IOException e)
		{
			// Registration had failed
		}
	}
}
