package ru.welverix;

import android.app.Dialog;
import android.app.ProgressDialog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import ru.welverix.util.SafeThread;

// Sends the group file to another device's ImportServer: a 4-byte length, then the file
public class ExportClient
{
	// Shows the progress until done; once sent, the search dialog closes too
	public static void ExportTo(final ProgressDialog progress, final Main m, final InetAddress address, final int port, final Dialog dlg, final byte[] data)
	{
		progress.show();
		new SafeThread(m.App(), new Runnable(){ @Override public void run()
		{
			boolean ok = false;
			try(Socket s = new Socket(address, port))
			{
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeInt(data.length);
				out.write(data);
				ok = true;
			}
			catch(IOException e)
			{
				// Only the progress closes, as Groups does on failure
			}
			final boolean sent = ok;
			m.runOnUiThread(new Runnable(){ @Override public void run()
			{
				progress.dismiss();
				if(sent)
					dlg.dismiss();
			}});
		}}, "ExportClient").start();
	}
}
