/*
 * Robolectric tests of the compounds tab. Each test starts Main, switches to the third tab, and
 * covers text search by reading and meaning, the kanji slot search, the preview bar, page history
 * and speech links. The rest cover adding to a group, licence links, recreation and shake. Results
 * are checked through the HTML of the page WebView, alert texts, the options menu and the current
 * tab. Each helper performs one UI action and then calls TestUtil's Idle before the asserts run.
 */
package ru.welverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.welverix.TestUtil.*;

import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Method;

import ru.welverix.GroupFile.Fave;
import ru.welverix.license.LicensePurchaseUI;

@RunWith(RobolectricTestRunner.class)
public class CompoundsTest
{
	private ActivityController<Main> m_AC;
	private Main m;
	private View m_Root;
	private WebView m_Web;

	/**
	 * Bind is kept separate because it must run again after recreate, when the activity is a new
	 * instance.
	 */
	private void Start()
	{
		m_AC = StartMain();
		Bind();
	}

	private void Bind()
	{
		m = m_AC.get();
		((TabWidget)m.findViewById(android.R.id.tabs)).getChildAt(2).performClick();
		Idle();
		// Tab 2 holds the compounds panel, whose root is two levels above CompoundsFrame; the page
		// WebView is found there by its "Compounds" tag.
		m_Root = (View)m.findViewById(R.id.CompoundsFrame).getParent().getParent();
		m_Web = m_Root.findViewWithTag("Compounds");
	}

	private View V(int id)
	{
		return m_Root.findViewById(id);
	}

	/**
	 * A null argument clears the field. No search runs, but the preview bar follows the text.
	 */
	private void Type(String reading, String meaning)
	{
		((EditText)V(R.id.Reading)).setText(reading);
		((EditText)V(R.id.Meaning)).setText(meaning);
	}

	private void Text(String reading, String meaning)
	{
		Type(reading, meaning);
		V(R.id.SearchByText).performClick();
		Idle();
	}

	private String Page()
	{
		return TestUtil.Page(m_Web);
	}

	private void Link(String url)
	{
		TestUtil.Link(m_Web, url);
	}

	private void Menu(int id)
	{
		Sh(m).clickMenuItem(id);
		Idle();
	}

	private boolean Enabled(int id)
	{
		Menu menu = Sh(m).getOptionsMenu();
		// Item states are refreshed by hand before isEnabled is read.
		m.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isEnabled();
	}

	/**
	 * The slot buttons carry Integer tags 0..3; findViewWithTag compares with equals, so the boxed
	 * ints match.
	 */
	private void Slot(int i)
	{
		m_Root.findViewWithTag(i).performClick();
		Idle();
	}

	/**
	 * Joins the four slot texts, e.g. "日本--".
	 */
	private String Slots()
	{
		String s = "";
		for(int i = 0; i < 4; i++)
			s += ((TextView)m_Root.findViewWithTag(i)).getText();
		return s;
	}

	/**
	 * Uses reflection to call every public method with this name on the "welverix" JavaScript
	 * interface, the way the page's script would; args must fit the parameter types.
	 */
	private void Js(String name, Object... args) throws Exception
	{
		Object js = shadowOf(m_Web).getJavascriptInterface("welverix");
		for(Method f : js.getClass().getMethods())
			if(f.getName().equals(name))
			{
				f.setAccessible(true);
				f.invoke(js, args);
			}
		Idle();
	}

	private int PreviewCount()
	{
		ViewGroup bar = (ViewGroup)V(R.id.KanjiPreviewBar);
		int n = 0;
		for(int i = 0; i < bar.getChildCount(); i++)
			if(bar.getChildAt(i).getVisibility() == View.VISIBLE)
				n++;
		// Counts the visible children, but reports 0 whenever the bar itself is hidden.
		return bar.getVisibility() == View.VISIBLE ? n : 0;
	}

	private Fave[] Group()
	{
		// Group 0 with every entry; the tests compare its length before and after adding.
		return m.GetGroupKanjiArray(0, GroupFile.Filter.All, GroupFile.ContentFilter.Nick);
	}

	@Test
	public void TextSearchGivesPages()
	{
		Start();
		Text("にほん", null);
		assertTrue(Page().contains("id=\"tango2\"") && !Page().contains("tango3") && Page().contains("<a href=\"k://2598\">本</a>"));
		Text("nihon", null);
		assertTrue(Page().contains("にほんじん") && !Page().contains("tango3"));
		Text(null, "language");
		assertTrue(Page().contains("げんご") && Page().contains("こくご") && !Page().contains("tango3"));
		Text("ni", "language");
		// Reading and meaning together leave only tango0.
		assertTrue(Page().contains("にほんご") && !Page().contains("tango1"));
		assertTrue(Enabled(R.id.AddToGroup));
		Text("日本", null);
		assertTrue(Page().contains("にほん<") && !Page().contains("tango1"));
	}

	@Test
	public void TextSearchErrorsAndLists()
	{
		Start();
		Text("ぬぬ", null);
		assertEquals(m.getString(R.string.IDS_TANGONOTFOUND), Alert());
		Text("猫", null);
		assertEquals(m.getString(R.string.IDS_UNKNOWNKANJI), Alert());
		// Each kind of bad input shows its own alert text.
		Text("ni1", null);
		assertEquals(m.getString(R.string.IDS_INVALIDCHARSINREADING), Alert());
		Text("qqq", null);
		assertEquals(m.getString(R.string.IDS_BADTANGOREADING), Alert());
		String page = Page();
		// This reading opens a 21-row list on tab 1, and the compounds page stays as it was.
		Text("ji", null);
		assertEquals(1, m.getTabHost().getCurrentTab());
		assertEquals(21, ((ListView)m.getTabHost().getCurrentView().findViewById(R.id.TheList)).getAdapter().getCount());
		assertEquals(page, Page());
	}

	/**
	 * The move covers the distance between the left edges of the two slots, starting 10 px inside
	 * the source; all three events share one timestamp.
	 */
	private void Drag(int from, int to)
	{
		View b = m_Root.findViewWithTag(from);
		float x = m_Root.findViewWithTag(to).getLeft() - b.getLeft() + 10;
		long t = SystemClock.uptimeMillis();
		b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 10, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 10, 0));
		Idle();
	}

	private void Kanji(boolean pos)
	{
		((CheckBox)V(R.id.Pos)).setChecked(pos);
		V(R.id.SearchByKanji).performClick();
		Idle();
	}

	@Test
	public void KanjiSearchBySlots()
	{
		Start();
		m.AddKanjiToCompounds(2160);
		Idle();
		assertEquals(View.VISIBLE, V(R.id.ByKanjiPanel).getVisibility());
		Kanji(false); // 21 matches, all on the one page
		assertTrue(Page().contains("id=\"tango20\"") && Page().contains("じゅうににち<"));
		m.AddKanjiToCompounds(2598);
		Kanji(false);
		assertTrue(Page().contains("にほんじん<") && !Page().contains("tango3"));
		Slot(2);
		Slot(3);
		assertEquals("日本--", Slots());
		Kanji(false);
		assertTrue(Page().contains("にほん<") && !Page().contains("tango1"));
		Kanji(true);
		assertTrue(Page().contains("にほん<") && !Page().contains("tango1"));
		// Dragging slot 0 onto slot 1 swaps them. With positions on, 本日 finds nothing and the old
		// page stays.
		Drag(0, 1);
		assertEquals("本日--", Slots());
		String page = Page();
		Kanji(true);
		assertEquals(m.getString(R.string.IDS_TANGONOTFOUND), Alert());
		assertEquals(page, Page());
		// Each tap moves a slot through a cycle: kanji, then "?", then "-", then back to the
		// kanji.
		Slot(0);
		assertEquals("?日--", Slots());
		Slot(0);
		assertEquals("-日--", Slots());
		Slot(0);
		assertEquals("本日--", Slots());
	}

	@Test
	public void PreviewBars()
	{
		Start();
		Type("じゅう", null);
		// "じゅう" shows 5 preview buttons and "にほ" shows 3. Clicking the second button shows a page
		// and empties the bar.
		assertEquals(5, PreviewCount());
		Type("にほ", null);
		assertEquals(3, PreviewCount());
		((ViewGroup)V(R.id.KanjiPreviewBar)).getChildAt(1).performClick();
		Idle();
		assertTrue(Page().contains("comp big") && Page().contains("にほんご<") && !Page().contains("tango1"));
		assertEquals(0, PreviewCount());
		// Typed kanji fill the bar too; here a click opens tab 1 instead.
		Type("山日", null);
		assertEquals(2, PreviewCount());
		((ViewGroup)V(R.id.KanjiPreviewBar)).getChildAt(1).performClick();
		Idle();
		assertEquals(1, m.getTabHost().getCurrentTab());
		m.AddKanjiToCompounds(2160);
		m.AddKanjiToCompounds(2598);
		// Putting kanji into the slots shows the bar again.
		assertEquals(3, PreviewCount());
	}

	@Test
	public void HistoryAndSpeech()
	{
		Start();
		Text("にほん", null);
		Text("せんせい", null);
		Text("がくせい", null);
		Menu(R.id.Back);
		assertTrue(Page().contains("せんせい<"));
		Menu(R.id.Back);
		assertTrue(Page().contains("にほん<"));
		assertFalse(Enabled(R.id.Back));
		assertTrue(Enabled(R.id.Forward));
		// the set follows the page shown
		Link("tts://t/1");
		// The init callback is fired by hand before any spoken text is checked.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("にほんご", shadowOf(tts).getLastSpokenText());
		// The "?k" form speaks entry 0 as kanji, 日本, rather than as its reading.
		Link("tts://t/0?k");
		assertEquals("日本", shadowOf(tts).getLastSpokenText());
		Menu(R.id.Forward);
		assertTrue(Page().contains("せんせい<"));
	}

	@Test
	public void AddToGroupFromMenuAndLink() throws Exception
	{
		Start();
		int n = Group().length;
		Text("ni", "language");
		Menu(R.id.AddToGroup);
		Text("にほん", null);
		// A page with several results starts with nothing selected, so AddToGroup stays off until
		// OnSel picks entry 2.
		assertFalse(Enabled(R.id.AddToGroup));
		Js("OnSel", 2);
		assertTrue(Enabled(R.id.AddToGroup));
		Link("tadd://2");
		// The text box {x, y, w, h} of entry 2, in CSS pixels.
		Js("OnTBounds", 2, new int[] { 10, 10, 60, 30 });
		Fave[] g = Group();
		assertEquals(n + 2, g.length);
		// New entries are appended in the order they were added: にほんご from the menu first, then
		// にほんじん.
		m.TangoDisplay(g[n].Hash);
		assertTrue(Page().contains("にほんご<") && !Page().contains("tango1"));
		m.TangoDisplay(g[n + 1].Hash);
		assertTrue(Page().contains("にほんじん<"));
	}

	@Test
	public void LinksAndLicenceRerender()
	{
		Start();
		Text("せんせい", null);
		// concise: the first meaning and the licence link, labelled as the menu's item
		assertTrue(Page().contains(">teacher<") && Page().contains("<a href=\"l://buy\">" + m.getString(R.string.IDSM_BUYLICENSE) + "</a>") && !Page().contains("master"));
		Link("l://buy");
		assertTrue(ShadowDialog.getLatestDialog() instanceof LicensePurchaseUI);
		String p = Page();
		// The page is rebuilt: a different String object with the same text.
		m.OnExpiredLicense();
		assertNotSame(p, Page());
		assertEquals(p, Page());
		Link("k://2160");
		assertEquals(1, m.getTabHost().getCurrentTab());
		assertTrue(TestUtil.Page(EntryWeb(m)).contains("日"));
	}

	@Test
	public void StateSurvivesRecreation()
	{
		Start();
		Text("にほん", null);
		Text("せんせい", null);
		m.AddKanjiToCompounds(2160);
		// Turns slot 1 from "?" to "-". The page, the slots, the panel, the reading text and the
		// back history must all survive recreation.
		Slot(1);
		m_AC.recreate();
		Bind();
		assertTrue(Page().contains("せんせい<"));
		assertEquals("日-??", Slots());
		assertEquals(View.VISIBLE, V(R.id.ByKanjiPanel).getVisibility());
		assertEquals("せんせい", ((EditText)V(R.id.Reading)).getText().toString());
		Menu(R.id.Back);
		assertTrue(Page().contains("にほん<"));
	}

	@Test
	public void ShakeClearsTheVisiblePanel()
	{
		Start();
		m.AddKanjiToCompounds(2160);
		Type("にほん", null);
		Shake(m);
		// The slots reset, while the reading text in the hidden panel is kept.
		assertEquals("????", Slots());
		assertEquals("にほん", ((EditText)V(R.id.Reading)).getText().toString());
	}
}
