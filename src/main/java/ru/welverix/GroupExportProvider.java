/*
 * Groups calls StartExport to keep itself and a display name in static fields before the share
 * sheet opens. A receiving app then queries the URI for the name and opens it. openFile chooses
 * the export by the first path segment (mobile, win, or text followed by a group index), writes it
 * into a cache file, and returns that file read-only. getType answers text/plain only for text
 * URIs. insert, delete and update change nothing.
 */
package ru.welverix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import ru.welverix.util.Util;

// Serves the groups to the share sheet: content://<package>.groupexport/mobile/, win/, text/<n>
public class GroupExportProvider extends ContentProvider
{
	/**
	 * These are static so the provider instance the system creates sees what StartExport stored;
	 * until then openFile fails.
	 */
	private static Groups s_Groups = null;
	private static String s_Name = null;

	// Called by Groups before the share sheet starts
	public static void StartExport(Groups groups, Uri target, String FileName)
	{
		s_Groups = groups;
		s_Name = FileName;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		List<String> seg = uri.getPathSegments();
		return seg.size() > 0 && seg.get(0).equals("text") ? "text/plain" : "application/octet-stream";
	}

	@Override
	public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order)
	{
		if(proj == null)
			proj = new String[] { OpenableColumns.DISPLAY_NAME };
		MatrixCursor c = new MatrixCursor(proj);
		Object[] row = new Object[proj.length];
		for(int i = 0; i < proj.length; i++)
			if(OpenableColumns.DISPLAY_NAME.equals(proj[i]))
				row[i] = s_Name;
		c.addRow(row);
		return c;
	}

	// Writes the export to a cache file and hands that out for reading
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		List<String> seg = uri.getPathSegments();
		if(s_Groups == null || seg.size() == 0)
			throw new FileNotFoundException(uri.toString());
		// Every open rewrites the same cache file before handing it out.
		File f = new File(getContext().getCacheDir(), "groupexport");
		FileOutputStream os = new FileOutputStream(f);
		try
		{
			String what = seg.get(0);
			if(what.equals("mobile"))
				s_Groups.ExportMobile(os);
			else if(what.equals("win"))
				s_Groups.ExportWin(os);
			else if(what.equals("text") && seg.size() > 1)
				s_Groups.ExportGroup(os, Integer.parseInt(seg.get(1)));
			else
				throw new FileNotFoundException(uri.toString());
		}
		catch(IOException | NumberFormatException e)
		{
			// A failed write, or a text index that is not a number, becomes a
			// FileNotFoundException, the only checked exception openFile may throw.
			throw new FileNotFoundException(e.toString());
		}
		finally
		{
			Util.SafeClose(os);
		}
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String sel, String[] args)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String sel, String[] args)
	{
		return 0;
	}
}
