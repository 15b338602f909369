/*
 * Robolectric tests of Main's search tab: kanji lookup by reading and meaning, and the handwriting
 * pad whose strokes a PadThread ranks into the Candidates strip. Start must run first, because
 * every helper uses the ac, m and pad it sets, and a test that needs the loopback server calls
 * Server before Start. Draw turns a character's stroke template from the dictionary asset into
 * touch events on the pad. Wait holds each step until the recognizer's answer has rebuilt the
 * strip, so assertions read settled candidates. Radical and Pick drive the radical strip's popup
 * menus, while Results and Strip read the list and strips back as text.
 */
package ru.welverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.welverix.TestUtil.*;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	ActivityController<Main> ac;
	Main m;
	PadView pad;
	/**
	 * The seed is fixed, so the jitter Draw adds repeats from run to run; the sequence is shared,
	 * so each draw's jitter depends on the draws before it in the same test.
	 */
	final Random rnd = new Random(3);

	void Start()
	{
		ac = StartMain();
		m = ac.get();
		pad = m.SearchTab().m_Pad;
	}

	void Click(int id)
	{
		m.findViewById(id).performClick();
		Idle();
	}

	// Runs r, then waits for the pad thread's results to reach the strips
	void Wait(Runnable r) throws InterruptedException
	{
		// A marker child is added to the strip, and the loop below treats its removal as the sign
		// that new candidates replaced the strip's children.
		View mark = new View(m);
		((LinearLayout)m.findViewById(R.id.Candidates)).addView(mark);
		r.run();
		for(int i = 0; mark.getParent() != null; i++)
		{
			// Allows 3000 polls of 10 ms plus idling, about 30 s, before the test fails instead of
			// hanging.
			assertTrue(i < 3000);
			Thread.sleep(10);
			Idle();
		}
	}

	String Strip(int id)
	{
		LinearLayout l = m.findViewById(id);
		String s = "";
		// Every child is cast to TextView, so this reads the strip only after Wait's plain View
		// marker has gone.
		for(int i = 0; i < l.getChildCount(); i++)
			s += ((TextView)l.getChildAt(i)).getText();
		return s;
	}

	String Results()
	{
		ListView l = m.findViewById(R.id.TheList);
		String s = "";
		// Item ids are dictionary numbers, turned back into text by DB.StringByNomer and
		// concatenated, so two hits read as "生木".
		for(int i = 0; i < l.getAdapter().getCount(); i++)
			s += DB.StringByNomer((int)l.getAdapter().getItemId(i));
		return s;
	}

	void Touch(int a, float x, float y)
	{
		// The event goes straight to the pad's onTouchEvent rather than through the window, with
		// event and down times both 0.
		pad.onTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0));
	}

	// Draws these strokes (all when none) of ch's template, scaled, moved and jittered, one by one
	void Draw(String ch, int... which) throws Exception
	{
		String[] st = null;
		// A line with more than four tab fields whose second field is ch supplies its last field,
		// split on ';' into strokes; a later matching line overrides an earlier one.
		for(String l: new String(m.getAssets().open("dictionary.txt").readAllBytes(), StandardCharsets.UTF_8).split("\n"))
		{
			String[] f = l.split("\t");
			if(f.length > 4 && f[1].equals(ch))
				st = f[f.length - 1].split(";");
		}
		for(int i = 0; i < (which.length > 0 ? which.length : st.length); i++)
		{
			// Points within a stroke are separated by spaces or commas, so v alternates x and y.
			String[] v = st[which.length > 0 ? which[i] : i].split("[ ,]");
			float[] p = new float[v.length];
			for(int j = 0; j < v.length; j++)
				p[j] = 20 + 2.5f * Integer.parseInt(v[j]);
			// Each stroke gets its own Wait, so the recognizer answers one stroke before the next
			// begins.
			Wait(() -> {
				Touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
				// Each segment is split into four moves at k = 0.25, 0.5, 0.75 and 1, which are
				// exact in float so the last lands on the segment end; each move is jittered by
				// rnd.nextInt(9) - 4, that is -4..4 px.
				for(int j = 2; j < p.length; j += 2)
					for(float k = 0.25f; k <= 1; k += 0.25f)
						Touch(MotionEvent.ACTION_MOVE, p[j-2] + (p[j] - p[j-2]) * k + rnd.nextInt(9) - 4, p[j-1] + (p[j+1] - p[j-1]) * k + rnd.nextInt(9) - 4);
				// The up event lands on the last point without jitter.
				Touch(MotionEvent.ACTION_UP, p[p.length-2], p[p.length-1]);
			});
		}
	}

	// Taps the radical in the strip, then the item in its popup menu
	void Radical(String r, int item)
	{
		LinearLayout l = m.findViewById(R.id.Radicals);
		// Clicks every child whose text matches, and Pick then acts on whichever popup opened
		// last.
		for(int i = 0; i < l.getChildCount(); i++)
			if(((TextView)l.getChildAt(i)).getText().equals(r))
				l.getChildAt(i).performClick();
		Pick(item);
	}

	static void Pick(int item)
	{
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the item instead of tapping a shown menu.
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
		Idle();
	}

	@Test
	public void SearchesByReadingAndMeaning()
	{
		Start();
		TextView r = m.findViewById(R.id.KReading), mean = m.findViewById(R.id.KMeaning);
		r.setText("ki");
		Click(R.id.SearchKanji);
		// A successful search switches to tab 1, the results.
		assertEquals(1, m.getTabHost().getCurrentTab());
		assertEquals("生木", Results());
		r.setText("");
		mean.setText("eye");
		Click(R.id.SearchKanji);
		assertEquals("目", Results());
		// Reading and meaning together narrow the result: "moku" with "tree" leaves only 木.
		r.setText("moku");
		mean.setText("tree");
		Click(R.id.SearchKanji);
		assertEquals("木", Results());
		mean.setText("water");
		Click(R.id.SearchKanji);
		// A combination with no match shows an alert instead of results.
		assertEquals(m.getString(R.string.IDS_KANJINOTFOUND), Alert());
	}

	@Test
	public void DrawsUndoesOpensClears() throws Exception
	{
		// Server must precede Start so that Main is built with ServerURL pointing at the loopback
		// server.
		Server();
		Start();
		Draw("十", 0);
		// A tap at a single point between the two strokes of 十.
		Touch(MotionEvent.ACTION_DOWN, 100, 100);
		Touch(MotionEvent.ACTION_UP, 100, 100);
		Draw("十", 1);
		assertEquals(2, pad.m_Marks.get(1)); // the tap: a one-point stroke
		assertTrue(Strip(R.id.Candidates).startsWith("十"));
		// Undo drops the last real stroke, so the recognizer reruns and Wait is needed; the
		// leading candidate falls back to 一.
		Wait(() -> Click(R.id.Undo));
		assertTrue(Strip(R.id.Candidates).startsWith("一"));
		Click(R.id.Undo); // the tap: the recognizer never had it
		Draw("十", 1);
		assertTrue(Strip(R.id.Candidates).startsWith("十"));
		assertEquals(5, PadThread.GetWksm().split("\n").length); // size, 一, 丨, ClearLast, 丨
		((LinearLayout)m.findViewById(R.id.Candidates)).getChildAt(0).performClick();
		// Tapping the top candidate opens its entry on tab 1, whose WebView EntryWeb finds by the
		// tag "Entry".
		Idle();
		assertEquals(1, m.getTabHost().getCurrentTab());
		assertTrue(Page(EntryWeb(m)).contains("十"));
		Click(R.id.Clear);
		assertTrue(pad.IsEmpty());
		assertEquals("", Strip(R.id.Candidates));
	}

	@Test
	public void RadicalsSelectInfoCollapse() throws Exception
	{
		Start();
		Draw("休");
		// Selecting the radical 木 from the drawn 休's strip lists 休, 本 and 木 as results.
		Radical("木", R.id.RadSelect);
		assertEquals("休本木", Results());
		Radical("丿", R.id.RadInfo);
		Dialog d = ShadowDialog.getLatestDialog();
		WebView w = d.findViewById(R.id.TheWeb);
		assertTrue(Page(w).matches("(?s).*<h1>丿.*k://100.*r://1\".*"));
		Link(w, "r://1");
		assertTrue(d.isShowing() && Page(w).contains("<h1>一"));
		((ViewGroup)w.getParent()).getChildAt(1).performClick();
		// The click before this, on the WebView's sibling, opened the radical menu from inside the
		// dialog, and selecting from it closes the dialog.
		Pick(R.id.RadSelect); // still the radical the dialog was opened on
		assertFalse(d.isShowing());
		assertEquals("右九左先千年", Results());
		Radical("木", R.id.RadInfo);
		((ViewGroup)ShadowDialog.getLatestDialog().findViewById(R.id.TheWeb).getParent()).getChildAt(1).performClick();
		// Collapse turns 木 into a chip, clears the pad and returns to tab 0 while keeping the
		// candidates.
		Pick(R.id.RadCollapse);
		assertEquals(0, m.getTabHost().getCurrentTab());
		assertEquals("木", Strip(R.id.Chips));
		assertTrue(pad.IsEmpty());
		assertEquals("休本木", Strip(R.id.Candidates));
		// With 木 chipped, the first two strokes of 休 put 休 first, with only 本 or 木 after it.
		Draw("休", 0, 1);
		assertTrue(Strip(R.id.Candidates).matches("休[本木]*"));
	}

	@Test
	public void ShakeClearsThePad() throws Exception
	{
		Start();
		Draw("十");
		// Shake delivers an accelerometer reading of 40 on x.
		Shake(m);
		assertTrue(pad.IsEmpty());
		assertEquals("", Strip(R.id.Candidates));
	}

	@Test
	public void ScriptReplaysToTheSameCandidates() throws Exception
	{
		Start();
		Draw("木");
		Wait(() -> Click(R.id.Undo));
		String c = Strip(R.id.Candidates), w = PadThread.GetWksm();
		// The script is a size header, one line per stroke of 木's four, then ClearLast for the
		// undo; the worksheet lists the three strokes left and ends in ".".
		assertTrue(w.matches("w=\\d+ h=\\d+\n(\\d+,\\d+( \\d+,\\d+)+\\|\n){4}ClearLast\\|\n"));
		assertTrue(pad.m_Thread.Worksheet().matches("(?s).*\nField \\d+x\\d+\n(\\d+/\\d+(,\\d+/\\d+)+\n){3}\\.\n"));
		Click(R.id.Clear);
		String[] l = w.split("\n");
		// Replays the header and the remaining lines on the pad's thread after Clear, passing a
		// modifiable copy of the lines.
		Wait(() -> pad.m_Thread.RunWksm(l[0], new ArrayList<>(Arrays.asList(l).subList(1, l.length))));
		// Replaying the same script must reach exactly the candidates that live drawing gave.
		assertEquals(c, Strip(R.id.Candidates));
	}

	@Test
	public void RecognizerTolerates() throws Exception
	{
		Start();
		Draw("田", 1, 0, 2, 3, 4); // two strokes swapped
		assertTrue(Strip(R.id.Candidates).startsWith("田"));
		Click(R.id.Clear);
		Draw("田", 0, 1, 3, 4); // one left out
		assertTrue(Strip(R.id.Candidates).startsWith("田"));
		Click(R.id.Clear);
		Draw("口");
		Draw("丿"); // one too many
		assertTrue(Strip(R.id.Candidates).contains("口"));
		Click(R.id.Clear);
		Draw("語", 0, 1, 2); // its start
		assertTrue(Strip(R.id.Candidates).contains("語"));
		Click(R.id.Clear);
		Draw("三", 0);
		Draw("十");
		// With 三's first stroke still on the pad, 十 does not lead.
		assertFalse(Strip(R.id.Candidates).startsWith("十"));
		// Erasing stroke 0 reranks, so it runs inside Wait, after which 十 leads.
		Wait(() -> pad.m_Thread.Erase(new int[] { 0 }));
		assertTrue(Strip(R.id.Candidates).startsWith("十"));
		assertEquals(3, PadThread.GetWksm().split("\n").length);

		// Rotation: the strokes come back without ranking, then the next stroke ranks with them
		Click(R.id.Clear);
		Draw("木", 0, 1, 2);
		String c = Strip(R.id.Candidates);
		// recreate builds a new Main, so m and pad are fetched again, and Idle lets the restored
		// pad fill its strip.
		ac.recreate();
		m = ac.get();
		pad = m.SearchTab().m_Pad;
		Idle();
		assertEquals(c, Strip(R.id.Candidates));
		// The fourth stroke completes 木 together with the three restored strokes.
		Draw("木", 3);
		assertTrue(Strip(R.id.Candidates).startsWith("木"));
	}
}
