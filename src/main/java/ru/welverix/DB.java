package ru.welverix;

/**
 * The dictionary held by the native engine (see DESIGN.md, "The native engine"). Kanji are
 * known by their nomer, compounds by their hash.
 */
public class DB
{
	public static class BushuInfo
	{
		public String Name;
		public int Uni;
		public int n;
		public int nStrokes;
	}

	public static class MiscInfo
	{
		public BushuInfo Bushu1;
		// Null when the kanji has one radical only
		public BushuInfo Bushu2;
		// Null when there are none
		public short[] DictCodes;
		public int EUC_c1, EUC_c2;
		public int JIS_c1, JIS_c2, JIS_n;
		public int SJIS_c1, SJIS_c2;
		public int nStrokes;
	}

	public static class Decomposition
	{
		// Radical numbers
		public short[] Decomp;
	}

	// 0 ok, 1 unreadable data, 2 unknown data version
	public static native int Open(byte[] data);

	public static native String StringByNomer(int nomer);
	public static native String GetNick(int nomer);
	public static native boolean CheckTHash(long hash);
	public static native int NomerFromUniEx(int uni);
	public static native int UniFromNomerEx(int nomer);
	public static native void GetMiscKanjiInfo(int nomer, MiscInfo info);
	public static native Decomposition[] GetDecompositions(int nomer);
	// what: 0 nick, 1 kun, 2 on
	public static native String GetKanjiForDrill(int nomer, int what);
	public static native String RenderRadical(int rid);
}
