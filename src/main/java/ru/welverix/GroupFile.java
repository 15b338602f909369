package ru.welverix;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Collections;

import ru.welverix.util.StringLog;

/**
 * Named groups of kanji and compound faves. The private file (Groups.ksg) is binary: int MAGIC,
 * int group count, then per group its UTF name, int fave count and per fave a byte (Flags ordinal,
 * +16 for a compound) and a short nomer or a long hash; then int nick count and per nick a long
 * hash and a UTF nick (SaveEx only). The .kdg text is SaveForWindows.
 */
public class GroupFile
{
	private static final int MAGIC = 0x4B534701; // "KSG" 1

	public enum Filter { All, HardOnly, NotEasy }
	public enum ContentFilter { Nick, Kun, On } // Drill's 0, 1, 2

	public static class Fave
	{
		public enum Origin { Loaded, Imported, ImportedOverAir, ImportedSD, ImportedWindows, Pasted, Drill, AddedFromResults, AddedFromCompounds }
		public enum Flags { Easy, Hard, Normal }

		public short Nomer;
		public long Hash;
		public Flags Flag;
		public Origin Where;

		Fave( short n, long h, Flags f, Origin o )
		{
			Nomer = n;
			Hash = h;
			Flag = f;
			Where = o;
		}

		public boolean Tango()
		{
			return Hash != 0;
		}

		public boolean InDifficultyFilter( Filter f )
		{
			return f == Filter.All || (f == Filter.HardOnly ? Flag == Flags.Hard : Flag != Flags.Easy);
		}

		boolean Same( Fave o )
		{
			return Tango() ? o.Hash == Hash : !o.Tango() && o.Nomer == Nomer;
		}
	}

	public static class HashNick
	{
		public long Hash;
		public String Nick;
	}

	public static class HashNickSet
	{
		public HashNick[] a;
	}

	public static class Group
	{
		public String Name;
		final ArrayList<Fave> m_Faves = new ArrayList<Fave>();
		Groups.GroupData m_Data; // the tab's scroll position, not saved
	}

	protected final ArrayList<Group> m_Groups = new ArrayList<Group>();

	public int NumGroups() { return m_Groups.size(); }
	public Group GetGroup( int g ) { return m_Groups.get(g); }
	public String GroupName( int g ) { return m_Groups.get(g).Name; }
	public void RenameGroup( int g, String Name ) { m_Groups.get(g).Name = Name; }
	public void DeleteGroup( int g ) { m_Groups.remove(g); }
	public Groups.GroupData GetGroupData( int g ) { return m_Groups.get(g).m_Data; }
	public void SetGroupData( int g, Groups.GroupData d ) { m_Groups.get(g).m_Data = d; }
	public int GetKanjiCount( int g ) { return m_Groups.get(g).m_Faves.size(); }
	public Fave GetFave( int g, int k ) { return m_Groups.get(g).m_Faves.get(k); }
	public void Mark( int g, int k, Fave.Flags f ) { GetFave(g, k).Flag = f; }
	public void Exchange( int g, int a, int b ) { Collections.swap(m_Groups.get(g).m_Faves, a, b); }
	public void Delete( int g, int k ) { m_Groups.get(g).m_Faves.remove(k); }
	public void Clear( int g ) { m_Groups.get(g).m_Faves.clear(); }

	public int AddGroup( String Name )
	{
		Group gr = new Group();
		gr.Name = Name;
		m_Groups.add(gr);
		return m_Groups.size() - 1;
	}

	// A new file with one empty group, saved at once in place of the old one
	public void CreateNew( Context ctx )
	{
		m_Groups.clear();
		AddGroup(App.LANG("My group", "Моя группа"));
		try
		{
			Save(Groups.GroupFilePath(ctx));
		}
		catch( IOException e )
		{
			// Saved with the next change
		}
	}

	// A fave the group already holds is not added again
	private void Add( int g, Fave f )
	{
		ArrayList<Fave> a = m_Groups.get(g).m_Faves;
		for( Fave o : a )
			if( o.Same(f) )
				return;
		a.add(f);
	}

	public void AddKanji( int g, short Nomer, Fave.Flags f, Fave.Origin o ) { Add(g, new Fave(Nomer, 0, f, o)); }

	public void AddTango( int g, long Hash, Fave.Flags f, Fave.Origin o )
	{
		if( Hash != 0 )
			Add(g, new Fave((short)0, Hash, f, o));
	}

	public Fave[] GetFaveArray( int g )
	{
		return m_Groups.get(g).m_Faves.toArray(new Fave[0]);
	}

	// Faves in the difficulty filter; kanji only when the engine has the drilled text, compounds always
	public Fave[] GetFaveArray( int g, Filter flt, ContentFilter cf )
	{
		ArrayList<Fave> r = new ArrayList<Fave>();
		for( Fave f : m_Groups.get(g).m_Faves )
		{
			if( !f.InDifficultyFilter(flt) )
				continue;
			String s = f.Tango() ? null : DB.GetKanjiForDrill(f.Nomer, cf.ordinal());
			if( f.Tango() || (s != null && s.length() > 0) )
				r.add(f);
		}
		return r.toArray(new Fave[0]);
	}

	// The group's compound hashes, null when it has none
	public long[] GetGroupHashes( int g )
	{
		ArrayList<Fave> a = m_Groups.get(g).m_Faves;
		int n = 0;
		for( Fave f : a )
			if( f.Tango() )
				n ++;
		if( n == 0 )
			return null;
		long[] r = new long[n];
		n = 0;
		for( Fave f : a )
			if( f.Tango() )
				r[n ++] = f.Hash;
		return r;
	}

	// All group names in order; with TangoOnly only the groups that hold a compound
	public String[] GetGroupNames( boolean TangoOnly )
	{
		ArrayList<String> r = new ArrayList<String>();
		for( int i = 0; i < m_Groups.size(); i ++ )
			if( !TangoOnly || GetGroupHashes(i) != null )
				r.add(GroupName(i));
		return r.toArray(new String[0]);
	}

	// Adds the other file's faves group by group (matched by name); nothing is added twice
	public void Merge( GroupFile Other, StringLog log )
	{
		for( Group og : Other.m_Groups )
		{
			int g = 0;
			while( g < m_Groups.size() && !GroupName(g).equals(og.Name) )
				g ++;
			if( g == m_Groups.size() )
				g = AddGroup(og.Name);
			for( Fave f : og.m_Faves )
				Add(g, new Fave(f.Nomer, f.Hash, f.Flag, f.Where));
		}
	}

	/**
	 * Reads the ksg format; false when the data isn't one (magic, truncated or bad values). The
	 * loaded faves get origin o. Nicks, when given, receives the nicknames.
	 */
	public boolean LoadEx( InputStream is, HashNickSet Nicks, StringLog log, Fave.Origin o ) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(is));
		ArrayList<Group> gs = new ArrayList<Group>();
		ArrayList<HashNick> ns = new ArrayList<HashNick>();
		try
		{
			if( in.readInt() != MAGIC )
				return false;
			for( int n = in.readInt(); n > 0; n -- )
			{
				Group gr = new Group();
				gr.Name = in.readUTF();
				for( int k = in.readInt(); k > 0; k -- )
				{
					int b = in.readByte();
					if( (b & 15) >= 3 )
						return false;
					Fave.Flags f = Fave.Flags.values()[b & 15];
					gr.m_Faves.add((b & 16) != 0 ? new Fave((short)0, in.readLong(), f, o) : new Fave(in.readShort(), 0, f, o));
				}
				gs.add(gr);
			}
			for( int n = in.readInt(); n > 0; n -- )
			{
				HashNick hn = new HashNick();
				hn.Hash = in.readLong();
				hn.Nick = in.readUTF();
				ns.add(hn);
			}
		}
		catch( EOFException e )
		{
			return false;
		}
		catch( UTFDataFormatException e )
		{
			return false;
		}
		m_Groups.clear();
		m_Groups.addAll(gs);
		if( Nicks != null )
			Nicks.a = ns.toArray(new HashNick[0]);
		return true;
	}

	// With bThrow a file that isn't one throws instead of returning false
	public boolean Load( File f, boolean bThrow, Fave.Origin o ) throws IOException
	{
		FileInputStream in = new FileInputStream(f);
		try
		{
			if( LoadEx(in, null, null, o) )
				return true;
		}
		finally
		{
			in.close();
		}
		if( bThrow )
			throw new IOException("Not a group file: " + f);
		return false;
	}

	// With the user's nicknames of the file's compounds when db is given
	public void SaveEx( OutputStream os, UserDB db ) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(os));
		out.writeInt(MAGIC);
		out.writeInt(m_Groups.size());
		ArrayList<Long> hs = new ArrayList<Long>();
		for( Group gr : m_Groups )
		{
			out.writeUTF(gr.Name);
			out.writeInt(gr.m_Faves.size());
			for( Fave f : gr.m_Faves )
			{
				out.writeByte(f.Flag.ordinal() | (f.Tango() ? 16 : 0));
				if( f.Tango() )
				{
					out.writeLong(f.Hash);
					if( db != null && !hs.contains(f.Hash) && db.GetNick(f.Hash) != null )
						hs.add(f.Hash);
				}
				else
					out.writeShort(f.Nomer);
			}
		}
		out.writeInt(hs.size());
		for( long h : hs )
		{
			out.writeLong(h);
			out.writeUTF(db.GetNick(h));
		}
		out.flush();
	}

	public void Save( File f ) throws IOException
	{
		FileOutputStream out = new FileOutputStream(f);
		try
		{
			SaveEx(out, null);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * The .kdg text: a "KDG1" line, then per group a "[name]" line and one fave per line: an
	 * optional E (easy) or H (hard), then the kanji itself or T and the compound hash.
	 */
	public void SaveForWindows( PrintWriter s )
	{
		s.print("KDG1\n");
		for( Group gr : m_Groups )
		{
			s.print("[" + gr.Name + "]\n");
			for( Fave f : gr.m_Faves )
			{
				String fl = f.Flag == Fave.Flags.Easy ? "E" : f.Flag == Fave.Flags.Hard ? "H" : "";
				s.print(fl + (f.Tango() ? "T" + f.Hash : DB.StringByNomer(f.Nomer)) + "\n");
			}
		}
		s.flush();
	}
}
