/*
 * Checks the lookup activity that other apps start with shared text, along with the kana tables,
 * romaji conversion and kanji search underneath it. Look builds Lookup from an ACTION_SEND intent
 * and returns the alert it shows. Msg returns only that alert's text. AssertButtons compares the
 * alert's positive and neutral buttons with string resources through the last Lookup. Call reaches
 * private static methods by name through reflection.
 */
package ru.welverix;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.welverix.TestUtil.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
	// A private static member of the first commit's code
	static Object Call(Class<?> c, String name, Object... args) throws Exception
	{
		// The first declared method with that name is invoked, whatever its parameters, so
		// overloads are not told apart; with no match it returns null.
		for(Method m : c.getDeclaredMethods())
			if(m.getName().equals(name))
			{
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		return null;
	}

	/**
	 * The last started Lookup; AssertButtons and the error test resolve strings through it, so
	 * Look must run first.
	 */
	Lookup m_L;

	// Lookup started as another app starts it
	AlertDialog Look(String text)
	{
		Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// With null text the intent carries no EXTRA_TEXT, the case where Lookup finishes at once.
		m_L = Robolectric.buildActivity(Lookup.class, text == null ? i : i.putExtra(Intent.EXTRA_TEXT, text)).setup().get();
		Idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String Msg(String text) { Look(text); return Alert(); }

	// The button's text, null when it is not shown
	static String Button(AlertDialog d, int which)
	{
		TextView b = d.getButton(which);
		return b.getVisibility() == View.VISIBLE ? b.getText().toString() : null;
	}

	void AssertButtons(AlertDialog d, int pos, int neu)
	{
		assertEquals(m_L.getString(pos), Button(d, BUTTON_POSITIVE));
		// A neu of 0 means no neutral button is expected, and Button gives null for a hidden one.
		assertEquals(neu == 0 ? null : m_L.getString(neu), Button(d, BUTTON_NEUTRAL));
	}

	/**
	 * Meanings are passed to Search as CP1251 bytes, not as a String.
	 */
	static byte[] B(String s) throws Exception { return s.getBytes("CP1251"); }

	@Test
	public void LookupOneKanji()
	{
		// Surrounding spaces are dropped, so a single kanji gets its own title and detail text.
		AlertDialog d = Look(" 日 ");
		assertEquals("日", shadowOf(d).getTitle());
		assertEquals("sun\nニチ, ジツ; ひ, か\nday", Alert());
		AssertButtons(d, R.string.IDSC_ENTRY, R.string.IDSC_NEWGROUP);
	}

	@Test
	public void LookupSeveralKanji()
	{
		AlertDialog d = Look("山日");
		assertEquals("山\tmountain\n日\tsun", Alert());
		AssertButtons(d, R.string.IDS_MOREDETAILS, 0);
	}

	@Test
	public void LookupCompound() throws Exception
	{
		AlertDialog d = Look("日本語");
		assertEquals("日本語 [にほんご] Japanese language", Alert());
		AssertButtons(d, R.string.IDS_MOREDETAILS, R.string.IDSC_NEWGROUP);
		// THash(0) gives the hash of the first hit's "text\treading" pair, the same form
		// TestUtil.Hash takes.
		assertEquals(Hash("日本語\tにほんご"), Call(Lookup.class, "THash", 0));
		d = Look("一日");
		assertEquals("一日 [いちにち] one day\n一日 [ついたち] first day of the month", Alert());
		AssertButtons(d, R.string.IDS_MOREDETAILS, 0);
	}

	@Test
	public void LookupReadings()
	{
		String s = "日本 [にほん] Japan\n日本語 [にほんご] Japanese language\n日本人 [にほんじん] Japanese person";
		// Hiragana, katakana and mixed-case romaji for one reading all give the same three
		// compounds.
		assertEquals(s, Msg("にほん"));
		assertEquals(s, Msg("ニホン"));
		assertEquals(s, Msg("NiHon"));
		// Romaji mixed with kana still works, and the longer reading narrows the hits to one.
		assertEquals("日本語 [にほんご] Japanese language", Msg("nihonゴ"));
		// past one page the first 20 of 21
		assertEquals(20, Msg("ji").split("\n").length);
	}

	@Test
	public void LookupErrorsAndNothingFound()
	{
		// Pairs of input and expected message, read two at a time below.
		Object[] cases = { "水晶", R.string.IDS_UNKNOWNKANJI, "ni#", R.string.IDS_INVALIDCHARSINREADING,
			"nihonk", R.string.IDS_BADTANGOREADING, "ぬ", R.string.IDS_LOOKUPNOTFOUND, "'", R.string.IDS_LOOKUPNOTFOUND };
		for(int i = 0; i < cases.length; i += 2)
		{
			AlertDialog d = Look((String)cases[i]);
			assertEquals(m_L.getString((Integer)cases[i+1]), Alert());
			// An error or empty result shows only text, with no positive button.
			assertNull(Button(d, BUTTON_POSITIVE));
		}
	}

	@Test
	public void LookupWithoutTextCloses()
	{
		Look(null);
		assertTrue(m_L.isFinishing());
	}

	@Test
	public void KanaTables() throws Exception
	{
		assertEquals("か", Kana.Hiragana[5]);
		assertEquals("ヲ", Kana.Katakana[67]);
		assertEquals("ka", Kana.Reading[5]);
		assertEquals("ryo", Kana.Reading[101]);
		for(int i = 0; i < Kana.FullSize; i++)
			assertEquals(Kana.Hiragana[i].charAt(0) + Kana.KatakanaDiff, Kana.Katakana[i].charAt(0));
		assertEquals("りょ", Kana.Hiragana[101]);
		String[] ru = { "kya", "кя", "shi", "си", "tsu", "цу", "ji", "дзи", "yo", "ё", "matcha", "маття", "n", "н" };
		for(int i = 0; i < ru.length; i += 2)
			assertEquals(ru[i+1], Call(Kana.class, "Transcribe", ru[i], true));
		// With false the romaji comes back unchanged.
		assertEquals("shi", Call(Kana.class, "Transcribe", "shi", false));
	}

	@Test
	public void RomajiToKana() throws Exception
	{
		String[] hira = { "kon'ya", "こんや", "konya", "こにゃ", "konnichiha", "こんにちは", "onna", "おんな",
			"honn", "ほん", "kin'en", "きんえん", "kinen", "きねん", "kitte", "きって", "matcha", "まっちゃ",
			"toukyou", "とうきょう", "oosaka", "おおさか", "TSUDUKU", "つづく", "tsuzuku", "つずく", "sya", "しゃ", "kk", null, "fa", null };
		// An apostrophe or a doubled n separates ん from a following vowel or y, so "konya" gives
		// こにゃ and "kon'ya" gives こんや. Spellings the converter rejects ("kk", "fa") give null.
		for(int i = 0; i < hira.length; i += 2)
			assertEquals(hira[i], hira[i+1], Call(Kana.class, "FromRomaji", hira[i], false));
		// With the katakana flag a hyphen becomes the long-vowel mark.
		assertEquals("ラーメン", Call(Kana.class, "FromRomaji", "ra-men", true));
	}

	@Test
	public void KanjiByReadingAndMeaning() throws Exception
	{
		// The first argument is a reading and the second, when given, a meaning that narrows it;
		// hits are kanji numbers, and no hit gives null.
		assertArrayEquals(new int[] { 76, 1455 }, Search.SearchForKanji("hito", null));
		assertArrayEquals(new int[] { 1455 }, Search.SearchForKanji("ヒト", B("person")));
		assertArrayEquals(new int[] { 76 }, Search.SearchForKanji("ひと", B(" One ")));
		assertNull(Search.SearchForKanji("hito", B("sun")));
		// An empty reading searches by meaning alone; case and surrounding spaces in the meaning
		// are ignored.
		assertArrayEquals(new int[] { 2160 }, Search.SearchForKanji("", B("SUN")));
		assertArrayEquals(new int[] { 2160 }, Search.SearchForKanji("ニチ", null));
		// kun with okurigana: the stem or the whole
		assertArrayEquals(new int[] { 763 }, Search.SearchForKanji("miru", null));
		// A kun reading with okurigana matches both its stem and its whole, so "mi" also finds the
		// kanji that "miru" finds.
		assertArrayEquals(new int[] { 763, 1050 }, Search.SearchForKanji("mi", null));
		assertNull(Search.SearchForKanji("xyz", null));
		assertNull(Search.SearchForKanji("", B("")));
	}
}
