/*
 * Parses .kdg text line by line: the KDG1 header, then "[name]" lines that start groups, and fave
 * lines that are added to the latest group. The File overload opens the file, reads it through the
 * stream overload, and closes it.
 */
package ru.welverix;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * A group file read from the .kdg text that GroupFile.SaveForWindows writes. Kanji the dictionary
 * lacks and unknown compound hashes are left out.
 */
public class GroupFileFromWindows extends GroupFile
{
	public boolean Import( Context ctx, File f, App app )
	{
		try
		{
			FileInputStream in = new FileInputStream(f);
			try
			{
				return Import(ctx, in, app);
			}
			finally
			{
				in.close();
			}
		}
		catch( IOException e )
		{
			return false;
		}
	}

	// False when the text isn't a .kdg file
	public boolean Import( Context ctx, InputStream in, App app )
	{
		// Cleared first, so a failed import leaves only the groups read before the failure.
		m_Groups.clear();
		try
		{
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			if( !"KDG1".equals(r.readLine()) )
				return false;
			int g = -1;
			for( String s = r.readLine(); s != null; s = r.readLine() )
			{
				if( s.length() == 0 )
					continue;
				if( s.charAt(0) == '[' && s.endsWith("]") )
				{
					g = AddGroup(s.substring(1, s.length() - 1));
					continue;
				}
				// A fave line before any group header means the text is not a .kdg file.
				if( g < 0 )
					return false;
				Fave.Flags fl = Fave.Flags.Normal;
				if( s.charAt(0) == 'E' || s.charAt(0) == 'H' )
				{
					fl = s.charAt(0) == 'E' ? Fave.Flags.Easy : Fave.Flags.Hard;
					s = s.substring(1);
				}
				if( s.startsWith("T") )
				{
					long h = Long.parseLong(s.substring(1));
					if( DB.CheckTHash(h) )
						AddTango(g, h, fl, Fave.Origin.ImportedWindows);
				}
				else if( s.length() > 0 )
				{
					// Only the first code point counts. For example, an H followed by a kanji
					// gives a Hard fave of that kanji, and anything after the kanji is ignored.
					int n = DB.NomerFromUniEx(s.codePointAt(0));
					if( n > 0 )
						AddKanji(g, (short)n, fl, Fave.Origin.ImportedWindows);
				}
			}
			return true;
		}
		catch( IOException e )
		{
			return false;
		}
		catch( NumberFormatException e )
		{
			// A T line whose hash is not a number fails the whole import.
			return false;
		}
	}
}
