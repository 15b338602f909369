package ru.welverix;

import java.util.UUID;

// Receives group files sent by nearby devices and hands them to Groups.ProcessImport
public class ImportServer
{
	private Main m_Main;
	private Groups m_Groups;
	private final String m_Cookie = UUID.randomUUID().toString().replace("-", "");

	public ImportServer(Main m, Groups groups)
	{
		m_Main = m;
		m_Groups = groups;
		// pending #8: listen on a TCP port and advertise "<device name>\t<cookie>"
	}

	// Lets NetSearchDlg skip this device's own service
	public String Cookie()
	{
		return m_Cookie;
	}

	public void Close()
	{
		// pending #8
	}
}
