package ru.welverix;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's own compound nicknames, kept in the private file Data/Nicks.bin: per nick a long
 * hash and a UTF string.
 */
public class UserDB
{
	private final File m_File;
	private final HashMap<Long, String> m_Nicks = new HashMap<Long, String>();

	public UserDB( Context ctx )
	{
		m_File = new File(ctx.getDir("Data", Context.MODE_PRIVATE), "Nicks.bin");
		if( !m_File.exists() )
			return;
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(m_File)));
			try
			{
				while( in.available() > 0 )
					m_Nicks.put(in.readLong(), in.readUTF());
			}
			finally
			{
				in.close();
			}
		}
		catch( IOException e )
		{
			// What was read stays
		}
	}

	// Null when the user gave none
	public String GetNick( long h )
	{
		return m_Nicks.get(h);
	}

	// An empty nick drops the user's own one
	public void SetNick( long h, String Nick )
	{
		if( Nick == null || Nick.length() == 0 )
			m_Nicks.remove(h);
		else
			m_Nicks.put(h, Nick);

		try
		{
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(m_File)));
			try
			{
				for( Map.Entry<Long, String> e : m_Nicks.entrySet() )
				{
					out.writeLong(e.getKey());
					out.writeUTF(e.getValue());
				}
			}
			finally
			{
				out.close();
			}
		}
		catch( IOException e )
		{
			// Kept in memory for this run
		}
	}
}
