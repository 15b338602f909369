package ru.welverix.stubs;

import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the maker's licence app: the binder of its LicenseService, answering the three
// transactions LicenseAppConnection sends (1 its install time, 2 the registration string, 3 the
// acknowledgement of a found order). Tests install it for a package and read Codes.
public class LicenseApp extends Binder
{
	public static final String REG = "standin-registration";

	public final List<Integer> Codes = new ArrayList<Integer>();
	private final long m_InstTime;

	public LicenseApp(long InstTime)
	{
		m_InstTime = InstTime;
	}

	@Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	{
		Codes.add(code);
		if(code == 1)
			reply.writeLong(m_InstTime);
		else if(code == 2)
			reply.writeString(REG);
		return code >= 1 && code <= 3;
	}
}
