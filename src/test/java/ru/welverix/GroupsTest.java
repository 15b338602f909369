/*
 * Runs the groups tab (tab 3): adding, marking, filtering, moving and deleting items; creating,
 * renaming and deleting groups; the clipboard; and export and import through a picker or, on older
 * SDKs, external storage. Each change is checked twice: on screen through Rows and in the group
 * file through Saved. Saved loads that file into a fresh GroupFile. Start always opens tab 3, and
 * Restart tears Main down first, so anything a later assertion sees must have come from the file.
 */
package ru.welverix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.welverix.TestUtil.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import ru.welverix.GroupFile.Fave;
import ru.welverix.util.Util;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest
{
	ActivityController<Main> ac;
	Main m;

	/**
	 * Compounds go into AddGroup content strings as "T" followed by these hashes of
	 * "text\treading".
	 */
	static final long NIHON = Hash("日本\tにほん"), GAKUSEI = Hash("学生\tがくせい");

	void Start()
	{
		ac = StartMain();
		m = ac.get();
		m.ActivateTab(3);
		Idle();
	}

	void Restart()
	{
		// A full teardown, so the new Main has only the saved file to read.
		ac.pause().stop().destroy();
		Start();
	}

	View Cur() { return m.getTabHost().getCurrentView(); }
	Spinner Sp() { return Cur().findViewById(R.id.Group); }
	ListView L() { return Cur().findViewById(R.id.TheList); }

	void Menu(int id) { m.onOptionsItemSelected(new RoboMenuItem(id)); Idle(); }

	void Sel(int g) { Sp().setSelection(g); Idle(); }

	// A long tap on a row, then an item of its menu
	void Ctx(int row, int id)
	{
		// The context menu item is sent right after the long tap, so it acts on that row.
		L().getChildAt(row).performLongClick();
		m.onContextItemSelected(new RoboMenuItem(id));
		Idle();
	}

	// Each row as text|nick|colour (8 easy, b hard, f normal), or the placeholder's text
	String Rows()
	{
		String s = "";
		for(int i = 0; i < L().getCount(); i++)
		{
			View v = L().getAdapter().getView(i, null, L());
			TextView n = v.findViewById(R.id.TheNick);
			// Rows without a TheNick view are the placeholder TextView. Otherwise the third hex
			// digit of the nick colour is used, because toHexString of an opaque colour starts
			// with "ff", leaving the first digit of the red byte.
			s += n == null ? ((TextView)v).getText() : ((TextView)v.findViewById(R.id.TheKanji)).getText() + "|" + n.getText() + "|" + Integer.toHexString(n.getCurrentTextColor()).charAt(2) + " ";
		}
		return s.trim();
	}

	void Prompt(String s)
	{
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText)d.findViewById(R.id.PromptEdit)).setText(s);
		d.findViewById(R.id.PromptOK).performClick();
		Idle();
	}

	GroupFile Saved() throws Exception
	{
		GroupFile g = new GroupFile();
		// Load must succeed, so a missing or unreadable file fails the test here.
		assertTrue(g.Load(Groups.GroupFilePath(m), true, Fave.Origin.Loaded));
		return g;
	}

	@Test
	public void FirstStartAddMarkFilterMove() throws Exception
	{
		Start();
		// The first start writes a file whose only group is the empty "My group".
		assertEquals("My group", Saved().GroupName(0));
		assertEquals("This group is empty.", Rows());
		m.ShowResults(new int[] { 100, 236 }, null, "");
		Idle();
		L().getChildAt(0).performLongClick();
		m.ActivateTab(3);
		// Items go into the shown group in call order; 236, 633 and 100 show as 右, 火 and 九.
		m.AddToGroup((short)236, Fave.Origin.AddedFromResults);
		m.AddToGroup((short)633, Fave.Origin.AddedFromResults);
		m.AddToGroup((short)100, Fave.Origin.AddedFromResults);
		Idle();
		assertEquals("右|right|f 火|fire|f 九|nine|f", Rows());
		Ctx(0, R.id.MarkHard);
		Ctx(1, R.id.MarkEasy);
		assertEquals("右|right|b 火|fire|8 九|nine|f", Rows());
		Menu(R.id.ViewHardOnly);
		assertEquals("右|right|b", Rows());
		android.view.Menu menu = Sh(m).getOptionsMenu();
		m.onPrepareOptionsMenu(menu);
		// The view filters are checkable menu items, and only the one chosen last is checked.
		assertTrue(menu.findItem(R.id.ViewHardOnly).isChecked() && !menu.findItem(R.id.ViewNotEasy).isChecked());
		Menu(R.id.ViewNotEasy);
		assertEquals("右|right|b 九|nine|f", Rows());
		Ctx(0, R.id.MarkNormal);
		Menu(R.id.ViewHardOnly);
		assertEquals("No items pass the filter.", Rows());
		Menu(R.id.ViewAll);
		// 右 火 九 becomes 火 右 九 after moving row 0 down, then 火 九 右 after moving row 2 up.
		Ctx(0, R.id.MoveDown);
		Ctx(2, R.id.MoveUp);
		assertEquals("火|fire|8 九|nine|f 右|right|f", Rows());
		Ctx(1, R.id.KanjiDelete);
		// The file still holds no items: the changes are saved later, and 60 seconds of looper
		// time brings the two left into it.
		assertEquals(0, Saved().GetKanjiCount(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(2, Saved().GetKanjiCount(0));
		Menu(R.id.Clear);
		assertEquals("This group is empty.", Rows());
	}

	@Test
	public void GroupsNewRenameDeleteAndRestart() throws Exception
	{
		Start();
		Menu(R.id.NewGroup);
		Prompt("B");
		Menu(R.id.RenameGroup);
		Prompt("C");
		m.AddToGroup((short)100, Fave.Origin.AddedFromResults);
		m.AddGroup("Std", "火九王", Fave.Origin.Imported);
		// Only two of Std's three kanji pass the not-easy filter with kun content.
		assertEquals(2, m.GetGroupKanjiArray(2, GroupFile.Filter.NotEasy, GroupFile.ContentFilter.Kun).length);
		m.CreateGroup("Drilled", new Fave[] { new Fave((short)236, 0, Fave.Flags.Hard, Fave.Origin.Drill) }, Fave.Origin.Drill);
		Idle();
		assertEquals(4, Sp().getCount());
		// A created group becomes the selected one.
		assertEquals(3, Sp().getSelectedItemPosition());
		assertEquals("火|fire|b", Rows());
		Sel(2);
		assertEquals("火|fire|f 九|nine|f 王|king|f", Rows());
		Menu(R.id.DeleteGroup);
		// Deleting Std moves Drilled into its place, and it stays selected.
		assertEquals("火|fire|b", Rows());
		Sel(1);
		// The pause writes the file, and the selected group survives the restart.
		ac.pause();
		assertEquals("C", Saved().GroupName(1));
		assertEquals(3, Saved().NumGroups());
		Restart();
		assertEquals(1, Sp().getSelectedItemPosition());
		assertEquals("右|right|f", Rows());
		Menu(R.id.DeleteGroup);
		Menu(R.id.DeleteGroup);
		Menu(R.id.DeleteGroup);
		// Three deletes on three groups still leave one, named "My group".
		assertEquals(1, Sp().getCount());
		assertEquals("My group", ((TextView)Sp().getSelectedView()).getText());
	}

	@Test
	public void CompoundsExpandAddAndNick()
	{
		Start();
		Menu(R.id.ExpandWords);
		assertEquals(m.getString(R.string.IDS_NOWORDSINGROUP), ShadowToast.getTextOfLatestToast());
		m.AddGroup("W", "右T" + NIHON + "T" + GAKUSEI, Fave.Origin.Imported);
		Sel(1);
		Ctx(1, R.id.Rename);
		// The rename prompt starts with the compound's current nick.
		assertEquals("Japan", ((EditText)ShadowDialog.getLatestDialog().findViewById(R.id.PromptEdit)).getText().toString());
		Prompt("nihon");
		assertEquals("右|right|f 日本|nihon|f 学生|student|f", Rows());
		Menu(R.id.ExpandWords);
		WebView w = Cur().findViewWithTag("Compounds");
		assertTrue(Page(w).contains("がくせい"));
		m.ActivateTab(3);
		Sel(0);
		m.ActivateTab(2);
		Link(w, "tadd://1");
		m.ActivateTab(3);
		Idle();
		assertEquals("学生|student|f", Rows());
		// A renamed compound's nick is stored per hash in UserDB.
		assertEquals("nihon", new UserDB(m).GetNick(NIHON));
	}

	@Test
	public void CopyAndPaste()
	{
		Start();
		m.AddGroup("W", "右T" + NIHON, Fave.Origin.Imported);
		Sel(1);
		Ctx(0, R.id.MarkHard);
		Ctx(0, R.id.Copy);
		ClipboardManager cm = (ClipboardManager)m.getSystemService(Context.CLIPBOARD_SERVICE);
		// A copied item is an H flag for hard followed by its number, in a group URI.
		assertEquals("welverix://group/H100", cm.getPrimaryClip().getItemAt(0).getUri().toString());
		Menu(R.id.CopyAll);
		ClipData.Item it = cm.getPrimaryClip().getItemAt(0);
		assertEquals("右日本", it.getText());
		// CopyAll puts the texts in the clip and the items in the URI, joined by dots, with
		// compounds as T and a hash.
		assertEquals("welverix://group/H100.T" + NIHON, it.getUri().toString());
		Sel(0);
		Menu(R.id.Paste);
		Menu(R.id.Paste);
		// Pasting the same clip twice adds each item once, and the hard mark comes through the
		// URI.
		assertEquals("右|right|b 日本|Japan|f", Rows());
		cm.setPrimaryClip(ClipData.newPlainText("", "x火y九"));
		Menu(R.id.Paste);
		// Plain text keeps only its kanji, in order.
		assertEquals("右|right|b 日本|Japan|f 火|fire|f 九|nine|f", Rows());
		cm.setPrimaryClip(ClipData.newPlainText("", "xy"));
		Menu(R.id.Paste);
		assertEquals(m.getString(R.string.IDS_NOKANJI), Alert());
	}

	// The display name the picker's provider gives: the file's name
	static class Name extends BaseCursor
	{
		String n;
		/**
		 * Every query gets a one-row cursor whose string is the URI's last path segment.
		 */
		@Override public void setQuery(Uri u, String[] p, String s, String[] a, String o) { n = u.getLastPathSegment(); }
		@Override public int getCount() { return 1; }
		@Override public boolean moveToFirst() { return true; }
		@Override public String getString(int i) { return n; }
		@Override public void close() { }
	}

	File Pick(int menu, String name) throws Exception
	{
		File f = new File(m.getCacheDir(), name);
		Uri u = Uri.fromFile(f);
		// The stream appends, so each Pick adds to whatever the file already holds.
		shadowOf(m.getContentResolver()).registerOutputStream(u, new FileOutputStream(f, true));
		Menu(menu);
		ShadowActivity.IntentForResult r = Sh(m).getNextStartedActivityForResult();
		// The picker is answered with the file's URI, as a document picker would answer.
		Sh(m).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(u));
		Idle();
		return f;
	}

	@Test
	public void ExportImportThroughPicker() throws Exception
	{
		Start();
		shadowOf(m.getContentResolver()).setCursor(new Name());
		m.AddGroup("W", "右T" + NIHON, Fave.Origin.Imported);
		Sel(1);
		Ctx(0, R.id.MarkHard);
		Ctx(1, R.id.Rename);
		Prompt("nihon");
		File ksg = Pick(R.id.ExportFile, "g.ksg"), kdg = Pick(R.id.ExportWin, "g.kdg");
		assertEquals(m.getString(R.string.IDS_EXPORTOK), ShadowToast.getTextOfLatestToast());
		// The kdg export lists every group, items with an H or E prefix for their marks, and
		// compounds as T and a hash.
		assertEquals("KDG1\n[My group]\n[W]\nH右\nT" + NIHON + "\n", Util.ReadFile(kdg));
		// The text export holds only the current group, one text and nick per line.
		assertEquals("右\tright\n日本\tnihon\n", Util.ReadFile(Pick(R.id.ExportTxt, "w.txt")));
		Ctx(1, R.id.Rename);
		Prompt("x");
		Menu(R.id.Clear);
		Pick(R.id.ImportFromFile, ksg.getName());
		assertEquals(m.getString(R.string.IDS_MERGEOK), ShadowToast.getTextOfLatestToast());
		// Importing the ksg merges into W and brings back the exported nick.
		assertEquals("右|right|b 日本|nihon|f", Rows());
		Write(kdg, "KDG1\n[W]\n火\nE日\nT" + NIHON + "\n[V]\nH九\n");
		Pick(R.id.ImportFromFile, kdg.getName());
		// The kdg's W merges in: 火 is added, 日 comes in easy, and the compound already there is
		// not added again. Its [V] becomes a new group.
		assertEquals("右|right|b 日本|nihon|f 火|fire|f 日|sun|8", Rows());
		Sel(2);
		assertEquals("九|nine|b", Rows());
		Write(ksg, "KSG");
		Pick(R.id.ImportFromFile, ksg.getName());
		assertEquals(m.getString(R.string.IDS_BADGROUPFILE), Alert());
		Write(kdg, "[W]\n");
		Pick(R.id.ImportFromFile, kdg.getName());
		// A kdg without its first header line is rejected with an error that names the file.
		assertEquals(m.getString(R.string.IDS_BADKDG, "g.kdg"), Alert());
		Pick(R.id.ImportFromFile, "g.txt");
		assertEquals(m.getString(R.string.IDS_NOTAGROUPFILE), Alert());
		// None of the failed imports added a group.
		assertEquals(3, Sp().getCount());
	}

	@Test
	public void ShareSheetAndCard() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Before SDK 19 an export offers the card or the share sheet, and an import reads the card
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		Start();
		m.AddGroup("W", "右T" + NIHON, Fave.Origin.Imported);
		Sel(1);
		int[] menus = { R.id.ExportFile, R.id.ExportWin, R.id.ExportTxt };
		byte[][] got = new byte[3][];
		for(int i = 0; i < 3; i++)
		{
			Menu(menus[i]);
			assertEquals(m.getString(R.string.IDS_EXPORTWHERE), Alert());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			Idle();
			Intent ch = Sh(m).getNextStartedActivity();
			// The share sheet's chooser wraps the send intent, which carries the exported file as
			// EXTRA_STREAM.
			Uri u = ((Intent)ch.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
			got[i] = m.getContentResolver().openInputStream(u).readAllBytes();
		}
		// The binary export starts with a fixed four-byte header.
		assertEquals(0x4B534701, java.nio.ByteBuffer.wrap(got[0]).getInt());
		assertEquals("KDG1\n[My group]\n[W]\n右\nT" + NIHON + "\n", new String(got[1], StandardCharsets.UTF_8));
		assertEquals("右\tright\n日本\tJapan\n", new String(got[2], StandardCharsets.UTF_8));

		File sd = Environment.getExternalStorageDirectory();
		Write(new File(sd, "a.kdg"), "KDG1\n[W]\n火\n");
		Menu(R.id.ImportFromFile);
		// With a single group file on the card, import reads it without asking.
		assertEquals("右|right|f 日本|Japan|f 火|fire|f", Rows());
		Files.write(new File(sd, "b.ksg").toPath(), got[0]);
		Write(new File(sd, "a.kdg"), "KDG1\n[W]\n九\n");
		Menu(R.id.ImportFromFile);
		ShadowAlertDialog dl = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// With two files present a list is shown, and choosing a.kdg imports it.
		dl.clickOnItem(Arrays.asList(dl.getItems()).indexOf("a.kdg"));
		Idle();
		assertEquals("右|right|f 日本|Japan|f 火|fire|f 九|nine|f", Rows());
	}

	@Test
	public void CorruptFileAtStartIsCopiedAside() throws Exception
	{
		Write(Groups.GroupFilePath(RuntimeEnvironment.getApplication()), "junk");
		Start();
		// The unreadable file is copied to external storage under a numbered name, then replaced
		// by a new file with one empty group.
		assertEquals("junk", Util.ReadFile(new File(Environment.getExternalStorageDirectory(), "WELVERIX_Groups_bad_1.ksg")));
		assertEquals(1, Saved().NumGroups());
		assertEquals("This group is empty.", Rows());
	}
}
