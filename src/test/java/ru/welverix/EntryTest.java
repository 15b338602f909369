package ru.welverix;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.welverix.TestUtil.*;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.welverix.util.BogusIDException;

@RunWith(RobolectricTestRunner.class)
public class EntryTest
{
	Main m_Main;

	ActivityController<Main> m_Ac;

	void Start(Intent intent, Bundle state)
	{
		m_Ac = Robolectric.buildActivity(Main.class, intent);
		// Passing a state Bundle restores through setup(state), the path a recreated activity
		// takes.
		m_Main = (state == null ? m_Ac.setup() : m_Ac.setup(state)).get();
		Idle();
	}

	FrameLayout Frame() { return m_Main.findViewById(R.id.TheFrame); }
	ListView List() { return (ListView)Frame().getChildAt(0); }
	WebView Web() { return EntryWeb(m_Main); }
	String Page() { return TestUtil.Page(Web()); }
	int Tab() { return m_Main.getTabHost().getCurrentTab(); }
	String Text(int id) { return ((TextView)ShadowDialog.getLatestDialog().findViewById(id)).getText().toString(); }

	/**
	 * Rows of the info dialog's code list, read from the latest dialog.
	 */
	Object Code(int i) { return ((ListView)ShadowDialog.getLatestDialog().findViewById(R.id.TheList)).getAdapter().getItem(i); }

	boolean Back()
	{
		return m_Main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	void Link(String url)
	{
		TestUtil.Link(Web(), url);
	}

	void Tap(int i)
	{
		shadowOf(List()).performItemClick(i);
		Idle();
	}

	String Group()
	{
		String s = "";
		for(GroupFile.Fave f : m_Main.GetGroupKanjiArray(0, GroupFile.Filter.All, GroupFile.ContentFilter.Nick))
			s += f.Tango() ? "T" : DB.StringByNomer(f.Nomer);
		return s;
	}

	// Lookup as another app starts it; the button pressed gives the intent for Main
	Intent Look(String text, int button)
	{
		// The Lookup is pressed through its alert's button; the returned intent is null when that
		// button started no activity.
		Lookup l = Robolectric.buildActivity(Lookup.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text)).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Idle();
		return shadowOf(l).getNextStartedActivity();
	}

	@Test
	public void SearchListEntryBackLongTap()
	{
		Start(null, null);
		// "ka" finds three kanji, and the search moves Main to tab 1.
		assertTrue(m_Main.SearchForKanji("ka", null)); // 下 火 日
		Idle();
		assertEquals(1, Tab());
		assertEquals(3, List().getCount());
		assertEquals(1, Frame().getChildCount());
		Tap(1);
		// Opening an entry adds its WebView above the list instead of replacing it.
		assertEquals(Web(), Frame().getChildAt(1));
		assertTrue(Page().contains(">火<"));
		assertTrue(Back());
		assertEquals(1, Frame().getChildCount());
		// A long tap on row 2 adds that kanji, 日, to group 0.
		List().getOnItemLongClickListener().onItemLongClick(List(), null, 2, List().getItemIdAtPosition(2));
		assertEquals("日", Group());
		assertTrue(Back());
		// With no entry open, Back leaves the search tab for tab 0.
		assertEquals(0, Tab());
	}

	@Test
	public void PadLayout()
	{
		// On a large screen the entry goes into EntryFrame beside the list, so TheFrame keeps one
		// child.
		RuntimeEnvironment.setQualifiers("sw900dp-w900dp-h1300dp");
		Start(null, null);
		m_Main.SearchForKanji("ka", null);
		Idle();
		Tap(0);
		assertEquals(Web(), ((FrameLayout)m_Main.findViewById(R.id.EntryFrame)).getChildAt(0));
		assertEquals(View.VISIBLE, List().getVisibility());
		assertEquals(1, Frame().getChildCount());
		m_Main.SearchForKanji("ichi", null);
		Idle();
		// This search opens the entry directly, and the list is hidden.
		assertEquals(View.GONE, List().getVisibility());
		assertTrue(Page().contains(">一<"));
	}

	@Test
	public void CompoundRowsLinksHistoryBogusIds()
	{
		Start(null, null);
		m_Main.SearchForCompounds("ji", null); // 21 hits, past one page
		Idle();
		assertEquals(21, List().getCount());
		View v = List().getAdapter().getView(0, null, List());
		assertEquals("人口|population", ((TextView)v.findViewById(R.id.TheKanji)).getText() + "|" + ((TextView)v.findViewById(R.id.TheNick)).getText());
		Tap(0);
		assertTrue(Page().contains("[じんこう] population<"));
		Link("k://1455");
		assertTrue(Page().contains("<div class=\"kanji\">人<"));
		// Compound links carry the unsigned decimal form of the text-and-reading hash.
		String t = "t://" + Long.toUnsignedString(Hash("人口\tじんこう"));
		assertTrue(Page().contains("<a href=\"k://845\">口</a></span> <a href=\"" + t + "\">[じんこう]"));
		assertTrue(Back());
		assertTrue(Page().contains("[じんこう]"));
		assertTrue(Back());
		assertEquals(1, Frame().getChildCount());
		Tap(0);
		for(int i = 1; i <= 25; i++)
			Link(i % 2 == 0 ? "k://1455" : "k://76");
		for(int i = 0; i < 19; i++)
			assertTrue(Back());
		assertTrue(Page().contains(">人<")); // the 20 latest pages kept
		Link("l://buy");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ru.welverix.license.LicensePurchaseUI);
		// After the purchase dialog, Back from the oldest kept page returns to the list.
		assertTrue(Back());
		assertEquals(1, Frame().getChildCount());
		// 9999 is not a kanji; with the high bit set the id names compound 21, and that int is
		// negative, which is what the id > 0 test in the catch relies on.
		for(int id : new int[] { 9999, 0x80000000 | 21 })
			try
			{
				m_Main.EntryDisplay(id);
				fail();
			}
			catch(BogusIDException e)
			{
				assertEquals(id > 0 ? "kanji 9999" : "compound 21", e.getCause().getMessage());
			}
		// a compound on a kanji's page opens on the compounds tab
		m_Main.EntryDisplay(1455);
		// A compound link on a kanji page opens on the compounds tab, not in the entry history.
		Link(t);
		assertEquals(2, Tab());
		assertTrue(TestUtil.Page(m_Main.getWindow().getDecorView().findViewWithTag("Compounds")).contains("じんこう<"));
	}

	@Test
	public void EntriesCommandMenuInfoRerender() throws Exception
	{
		// The intent's Entries and Command extras open kanji 2160 and then run KanjiInfo, so the
		// info dialog is the latest dialog.
		Start(new Intent().putExtra("Entries", new short[] { 2160 }).putExtra("Command", "KanjiInfo"), null);
		assertTrue(Page().contains("<p class=\"mean\">day</p>") && Page().contains("l://buy"));
		InfoDlg info = (InfoDlg)ShadowDialog.getLatestDialog();
		assertEquals("4 strokes", Text(R.id.Strokes));
		assertEquals("72 (\"sun\")", Text(R.id.RadName1));
		assertEquals("72.0", Text(R.id.RadStroke1));
		info.findViewById(R.id.DictCodes).performClick();
		assertEquals("Heisig:    12", Code(0));
		info.findViewById(R.id.Codes).performClick();
		assertEquals("JIS:    467C", Code(0));
		assertEquals("JIS (Kuten):    3892", Code(1));
		// The encoded bytes come from Java's charsets, so the expected codes are not typed in by
		// hand.
		byte[] s = "日".getBytes("Shift_JIS"), e = "日".getBytes("EUC-JP");
		assertEquals(String.format("Shift-JIS:    %02X%02X", s[0], s[1]), Code(2));
		assertEquals(String.format("EUC:    %02X%02X", e[0], e[1]), Code(3));
		((RadioGroup)ShadowDialog.getLatestDialog().findViewById(R.id.CodeBase)).getChildAt(1).performClick();
		// The second base shows JIS as decimal row and cell: 46 and 7C in hex are 70 and 124.
		assertEquals("JIS:    70-124", Code(0));
		// the fonts dialog reads the system fonts, which Robolectric's default graphics lack
		assertTrue(info.findViewById(R.id.InFonts).hasOnClickListeners());

		PreferenceManager.getDefaultSharedPreferences(m_Main).edit().putBoolean("ZoomControls", false).commit();
		String p = Page();
		m_Main.OnPrefsUpdate(PreferenceManager.getDefaultSharedPreferences(m_Main));
		assertFalse(Web().getSettings().getBuiltInZoomControls());
		// A new String instance shows the page was rendered again after the setting changed.
		assertNotSame(p, p = Page());
		m_Main.OnExpiredLicense();
		assertNotSame(p, Page());
		// OnExpiredLicense renders once more, giving a new instance with the same text.
		assertEquals(p, Page());

		Menu menu = new RoboMenu(m_Main);
		m_Main.onCreateOptionsMenu(menu);
		// RefreshMenu fills the RoboMenu that onCreateOptionsMenu received.
		m_Main.RefreshMenu(true);
		assertTrue(menu.findItem(R.id.KanjiInfo).isVisible());
		m_Main.onOptionsItemSelected(menu.findItem(R.id.AddToGroup));
		assertEquals("日", Group());
		m_Main.onOptionsItemSelected(menu.findItem(R.id.ToCompounds));
		assertEquals(2, Tab());
		// A new Main started with the AddToGroup command ends with group 0 holding just 日.
		Start(new Intent().putExtra("Entries", new short[] { 2160 }).putExtra("Command", "AddToGroup"), null);
		assertEquals("日", Group());
	}

	@Test
	public void RecreatedWithListAndEntry()
	{
		Start(null, null);
		m_Main.SearchForCompounds("ji", null);
		Idle();
		Tap(3);
		Bundle b = new Bundle();
		m_Main.onSaveInstanceState(b);
		// other offsets saved than the engine holds: the list and the entry use the saved ones
		Bundle r = (Bundle)b.getParcelableArray("TabState")[1];
		int[] o = r.getIntArray("ResultsNative"), c = o.clone();
		for(int i = 0; i < o.length; i++)
			o[i] = c[o.length - 1 - i];
		Start(null, b);
		assertEquals(1, Tab());
		View v = List().getAdapter().getView(0, null, List());
		// After the reversal the first row is the hit that had been last.
		assertEquals("十二日", ((TextView)v.findViewById(R.id.TheKanji)).getText().toString());
		assertEquals(Web(), Frame().getChildAt(1));
		assertTrue(Page().contains("[じっちゅうはっく]"));
	}

	@Test
	public void RequestsFromOtherApps()
	{
		// Main not running: into the saved group file
		assertNull(Look("日本", BUTTON_NEUTRAL));
		assertNull(Look("口", BUTTON_NEUTRAL));
		// A positive button on a compound starts Main on the compounds tab, and the group already
		// holds the compound added above.
		Start(Look("日本", BUTTON_POSITIVE), null);
		assertEquals(2, Tab());
		assertEquals("T口", Group());
		Start(Look("口", BUTTON_POSITIVE), null);
		assertTrue(Page().contains("<div class=\"kanji\">口<"));
		// Pausing Main puts it in the state it has when another app's dialog covers it.
		m_Ac.pause(); // under the request's dialog
		assertNull(Look("火", BUTTON_NEUTRAL)); // through the Groups tab, saved at once
		assertEquals("T口火", Group());
		Start(Look("山日", BUTTON_POSITIVE), null); // a new Main reads the file
		assertEquals("T口火", Group());
		// 山日 are two kanji, so the list shows two rows.
		assertEquals(2, List().getCount());
		// A Hash extra for a compound also opens the compounds tab.
		Start(new Intent().putExtra("Hash", m_Main.GetGroupKanjiArray(0, GroupFile.Filter.All, GroupFile.ContentFilter.Nick)[0].Hash), null);
		assertEquals(2, Tab());
	}
}
