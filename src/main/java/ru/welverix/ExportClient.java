package ru.welverix;

import android.app.Dialog;
import android.app.ProgressDialog;

import java.io.IOException;
import java.net.InetAddress;

// Sends the group file to another device's ImportServer
public class ExportClient
{
	public static void ExportTo(ProgressDialog progress, Main m, InetAddress address, int port, Dialog dlg, byte[] data) throws IOException
	{
		// pending #8
		throw new IOException("Network export not available");
	}
}
