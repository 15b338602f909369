/*
 * Runs handwriting recognition on one low-priority background thread. Callers queue work items
 * (strokes, resets, erasures, script replays, archive autotests), and the thread runs them one at
 * a time against static native recognizer functions. Results are copied out of a Results object
 * and posted through a Handler to a Sink on the thread that built this object. The queue,
 * m_Working and m_wks are guarded by this object's monitor. Init runs once at the start of run()
 * before any item, and a QuitWorkItem ends the loop after it executes.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.welverix.util.HTTPMail;
import ru.welverix.util.SafeThread;
import ru.welverix.util.Util;

public class PadThread extends SafeThread {
	
	/**
	 * Starts true, so a Queue call made before the thread first waits sets the break flag instead
	 * of calling notify; the item still stays queued and GetNextWork picks it up.
	 */
	private boolean m_Working = true;
	/**
	 * Created on the constructing thread, so every Sink callback and autotest-free post runs on
	 * that thread's looper; the constructor must be called on a thread that has a looper.
	 */
	private final Handler m_h = new Handler();
	private Sink m_Sink = null;
	/**
	 * Snapshot of the worksheet text, rewritten after every reset and result under the monitor;
	 * Worksheet() returns it as last stored.
	 */
	private String m_wks;
	private App m_App;
	/**
	 * Chosen in the constructor; run() passes thickRadius 100 to Init when it is above 2,
	 * otherwise 50.
	 */
	private int m_Size;

	/**
	 * Static and filled only on the first construction, so later instances reuse the first value.
	 */
	private static String s_SDPath;
	private static String s_Context;
	
	public PadThread(App app, Sink sink) {
		super(app);
		m_App = app;
		m_Sink = sink;
		m_Size = Util.GetDeclaredSize();

		if (s_SDPath == null) {
			s_SDPath = Environment.getExternalStorageDirectory().toString();
		}
	}
	
	public void SetSink(Sink sink) {
		m_Sink = sink;
	}

	/**
	 * Filled in by the native calls; SendResults reads Mark, GenStrokes, NumGen, Crash, Kanji and
	 * ERad, and the autotest also checks Rad, RawRad, DrawnKN, TwinKanji and DrawnKana.
	 */
	public static class Results {
		public int[] Kanji;
		public int[] TwinKanji;
		public String DrawnKana;
		public int DrawnKN;
		public int[] ERad;
		public int[] Rad;
		public int[] RawRad;
		public int Mark;
		public int[] GenStrokes;
		public int NumGen;
		public boolean Crash;
	}

	/**
	 * CanTakeLong decides whether run() arms the 12-second hang watcher around Execute; only short
	 * items are watched.
	 */
	private interface WorkItem {
		boolean CanTakeLong();
		void Execute(PadThread thread);
	}
	
	private static abstract class ShortWorkItem implements WorkItem {
		public boolean CanTakeLong() {
			return false;
		}
	}

	private static class StrokeWorkItem extends ShortWorkItem {
		private Point[] m_Pts;
		/**
		 * Index of the stroke on the caller's side, passed to SendResults so a mark or generated
		 * strokes can be tied back to it.
		 */
		private int m_i;
		
		StrokeWorkItem(Point[] pts, int i) {
			m_Pts = pts;
			m_i = i;
		}
		
		public void Execute(PadThread thread) {
			Results res = new Results();
			Point[] pts = m_Pts;

			// A stroke with fewer than two points never reaches the native code; it is reported by
			// mail and gets Mark 2, so SendResults posts MarkStroke(i, 2) for it.
			if (pts.length < 2) {
				HTTPMail.Mail("[android][jipad][debug][wksm]", "DebugReport OnePointStrokeThread\n" + 
						thread.App().ProductVersionLine());
					
				res.Mark = 2;
			} else {
				int[] data = PackPoints(pts);

				AddStroke(data, res, false);
				s_Context = null;
			}

			thread.SendResults(res, m_i);
		}
	};
	
	private static class ResetWorkItem extends ShortWorkItem {
		private int m_w, m_h;
		private boolean m_Restore;
		
		ResetWorkItem(int w, int h, boolean restore) {
			m_w = w;
			m_h = h;
			m_Restore = restore;
		}
		
		public void Execute(PadThread thread) {
			// Only the worksheet snapshot is refreshed; no results are sent to the Sink after a
			// reset.
			PadReset(m_w, m_h, m_Restore);
			thread.RefreshWorksheet();
		}
	};

	private static class QuitWorkItem extends ShortWorkItem {
		/**
		 * Does nothing itself; run() checks for this type after Execute and leaves the loop, and
		 * Quit queues it with clear set so pending items are dropped first.
		 */
		public void Execute(PadThread thread) {
		}
	};
	
	private static class ClearLastWorkItem extends ShortWorkItem {
		public void Execute(PadThread thread) {
			Results res = new Results();
			
			ClearLast(res);
			// Index -1 means SendResults posts only if the queue is empty at that moment, and then
			// posts OnRecognizedKanji.
			thread.SendResults(res, -1);
		}
	};
	
	private static class RestoreWorkItem implements WorkItem {
		private int[] m_Lengths;
		private int[] m_AllPoints;
		
		public RestoreWorkItem(int[] lens, int[] pts) {
			m_Lengths = lens;
			m_AllPoints = pts;
		}
		
		public void Execute(PadThread thread) {
			// Sends no results and does not refresh m_wks; it is marked long so the hang watcher
			// is not armed.
			PadRestore(m_Lengths, m_AllPoints);
		}
		
		@Override
		public boolean CanTakeLong() { return true; }		
	};

	private static class DebugWorkItem extends ShortWorkItem {
		public void Execute(PadThread thread) {
			Debug();
		}
	};

	private static class EraseWorkItem extends ShortWorkItem {
		public EraseWorkItem(int[] indices) {
			m_Indices = indices;
		}
		
		private final int[] m_Indices;

		public void Execute(PadThread thread) {
			Results res = new Results();
			
			Erase(m_Indices, res);
			thread.SendResults(res, -1);
		}
	};
	
	private static class WksmWorkItem implements WorkItem {
		public WksmWorkItem(String line1, ArrayList<String> lines) {
			m_FirstLine = line1;
			m_Lines = lines;
		}

		private final String m_FirstLine;
		private final ArrayList<String> m_Lines;

		/**
		 * Replays a text script: resets the pad to the size in the first line, then feeds each
		 * line with a '|' as a stroke or a ClearLast.
		 */
		public void Execute(PadThread thread) {
			// The log counter starts at 2, one past m_FirstLine, which is not in m_Lines.
			int i = 2;
			Results res = null;
			String[] dims = m_FirstLine.split(" ");
			// Each of the first two space-separated tokens loses its first two characters before
			// parsing, so "ab300 cd200" gives w 300 and h 200.
			int w = Integer.parseInt(dims[0].substring(2));
			int h = Integer.parseInt(dims[1].substring(2));

			PadReset(w, h, true);
			for (String line : m_Lines) {
				Log.i("JiPad-Java", " *** Line #" + Integer.toString(i++));
				// Lines without '|' are skipped and leave res unchanged.
				if (line.indexOf('|') < 0) continue;

				res = new Results();
				if (line.compareToIgnoreCase("ClearLast|") == 0) {
					ClearLast(res);
				} else {
					// A '/' in the line selects comma-separated x/y parsing; otherwise PadStroke's
					// default parsing is used.
					String format = (line.indexOf('/') >= 0) ? "," : null;
					AddStroke(PackPoints(
							format != null ?
								PadStroke.ParsePointSet(line, format, "/") :
								PadStroke.ParsePointSet(line)),
						res, false);
				}
			}

			// Only the result of the last processed line is sent; nothing is sent when no line
			// contained '|'.
			if (res != null) thread.SendResults(res, -1);
		}

		@Override
		public boolean CanTakeLong() { return true; }		
	};
	
	private static class AutotestWorkItem implements WorkItem {
		/**
		 * Must stay sorted ascending, because RadIsNotKanji uses Arrays.binarySearch on it.
		 */
		private static final int[] NotKanji = {1602, 2304, 
			2971, 2973, 2978, 2986, 3084, 3095, 
			3103, 3109, 3124, 3170, 3178, 3183, 
			3192, 3197, 3204, 3335, 3414, 3498, 
			3522, 3534, 3592, 3615, 3617, 3637, 
			3655, 3659, 3661, 3934, 3935, 3964, 
			3965, 4225, 4240, 4254, 4482, 
			4659, 5081, 5198, 5355, 5356, 
			5511, 5621, 5989, 5991, 6152, 
			6169, 6322, 6349};

		private Context m_Ctxt;
		private Handler m_h = new Handler();
		private File m_FileName;
		/**
		 * Matched as a substring of each zip entry name, so "k12" also selects "k123.wks" entries.
		 */
		private String m_TheFile = null;  // null for all files

		public AutotestWorkItem(Context ctxt, String theFile) {
			m_Ctxt = ctxt;
			if (theFile != null) m_TheFile = theFile + ".wks";
			// Prefers the archive in the app's private Data directory and falls back to the app's
			// files folder on external storage.
			m_FileName = new File(ctxt.getDir("Data", Context.MODE_PRIVATE), "WKS_archive.zip");
			
			if (!m_FileName.exists())
				m_FileName = new File(Environment.getExternalStorageDirectory(), 
						"Android/data/" + ctxt.getPackageName() + "/files/WKS_archive.zip");				
		}
		
		public void Execute(PadThread thread) {
			int i = 0;
			String entry = "";
			
			ZipInputStream zis = null;
			try {
				byte[] buf = new byte[5000];
		    
				zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(m_FileName)));

				ZipEntry ze;
		        
				while ((ze = zis.getNextEntry()) != null) {
					// Counts every entry, including skipped ones, so the error message shows the
					// position in the archive.
					i++;
						
					entry = ze.getName();					
					if (m_TheFile != null && entry.indexOf(m_TheFile) < 0)
				    	continue;
				    	
				    Log.d("JiPad-test", entry + " at i=" + Integer.toString(i));

				    {
						// Keeps only the name after the last '/', which ReadWks uses to tell
						// regular kanji files apart.
						int p = entry.lastIndexOf('/');
						if (p >= 0)
							entry = entry.substring(p + 1);
					}
				    
				    {
						// Names ending in '/' become empty here and are skipped.
						if (entry.length() <= 0)
							continue;
								
						// Reads the entry until end of stream into the fixed 5000-byte buffer; l
						// ends as the number of bytes read.
						int l = 0;
						while (true) {
							int k = zis.read(buf, l, 5000 - l);
							if (k == -1)
								break;
								
							l += k;
							if (l == 5000 && k == 0) {
								throw new Exception(ze.getName() + ": too long");
							}
						}
						
						ReadWks(buf, l, entry);
					}
				}

				zis.close();
				// Posted through this item's own Handler, created when Autotest was called, so the
				// dialog is shown on that thread.
				m_h.post(new Runnable() {
					public void run() {
						AlertDialog.Builder db = new AlertDialog.Builder(m_Ctxt);
						db.setMessage("Autotest completed").setCancelable(true);
						AlertDialog diag = db.create();
						diag.show();
					}
				});
				// Cleared so the finally block does not close the stream a second time.
				zis = null;
			} catch (Exception e) {
				// Any failure stops the whole run; the remaining entries are not tested.
				Log.e("JiPad-test", "Exception in JiPad autotest");
				e.printStackTrace();
				final String msg = "Autotest error at i " + Integer.toString(i) + " on "
					+ entry + "\n" + e.toString();

				m_h.post(new Runnable() {
					public void run() {
						AlertDialog.Builder db = new AlertDialog.Builder(m_Ctxt);
						db.setMessage(msg).setCancelable(true);
						AlertDialog diag = db.create();
						diag.show();
					}
				});
			} finally {
				if (zis != null) {
					try {
						zis.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
		
		@Override
		public boolean CanTakeLong() { return true; }
		
		private static boolean RadIsNotKanji(int r) {
			return Arrays.binarySearch(NotKanji, r) >= 0;
		}
		
		/**
		 * Expected layout: "JiPad", an ignored line, a size line such as "Field 300x200", stroke
		 * lines "x/y,x/y" up to a "." line (lines starting "Stroke " are skipped), then R, K, T
		 * and H lines unless the file is a regular kanji file.
		 */
		private static void ReadWks(byte[] ms, int ml, String fileName) throws Exception {
			BufferedReader rd = null;
			Results res = null;
			String lastStroke = null;
			boolean regularKanji = false;
			
			{
				String l;
				
				rd = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(ms, 0, ml), Util.s_CP1251));

				if (!rd.readLine().trim().equals("JiPad")) {
					throw new Exception("Bad WKS: no signature line");
				}

				l = rd.readLine();
				if (l == null)
					throw new Exception("Bad WKS: not enough lines");
	
				int[] wh = ParseThirdLine(rd.readLine().trim());
				if (wh.length != 2 || wh[0] <= 0 || wh[1] <= 0)
					throw new Exception("Bad WKS: wrong field");
					
				// Each file starts from an empty pad of its own size, so earlier files do not
				// affect it.
				PadReset(wh[0], wh[1], false);

				// A name such as "k123.wks" is a regular kanji test; nKanji becomes 123, the text
				// between the 'k' and the first '.'.
				regularKanji = (fileName.charAt(0) == 'k' && 
					fileName.charAt(1) >= '0' && fileName.charAt(1) <= '9');

				while ((l = rd.readLine()) != null && !(l = l.trim()).equals(".")) {
					if (l.startsWith("Stroke ")) continue;
					res = new Results();
					// After the loop, res holds only the result of the last stroke, which is what
					// the verifiers check.
					ParseStroke(l, res);
					lastStroke = l;
				}
			}

			String e = null;
			String[] rad = null;
			int drawnKN = 0;
			String kana = null;
			String[] twin = null;
			int nKanji = 0;

			if (regularKanji) {
				nKanji = Integer.parseInt(
					fileName.substring(1, fileName.indexOf(".")));
				e = VerifyRegularKanji(nKanji, res);
			} else {
				{
					String l;
					if (!(l = rd.readLine().trim()).startsWith("R")) {
						throw new Exception("R line not found");
					}

					// Each of the R, K, T and H values starts at index 2, after the letter and one
					// separator; "T 1 2 3 4" gives four twin values.
					rad = l.substring(2).split(" ");
				}

				{
					String l;
					if (!(l = rd.readLine().trim()).startsWith("K")) {
						throw new Exception("K line not found");
					}

					drawnKN = Integer.parseInt(l.substring(2));
				}

				{
					String l;
					if (!(l = rd.readLine().trim()).startsWith("T")) {
						throw new Exception("T line not found");
					}

					twin = l.substring(2).split(" ");
					if (twin.length != 4) {
						throw new Exception("Expected 4 numbers at T");
					}
				}

				{
					String l;
					if (!(l = rd.readLine().trim()).startsWith("H")) {
						throw new Exception("H line not found");
					}
					// An H line with nothing after the letter leaves kana null, meaning no kana
					// may be recognized.
					if (l.length() > 2)
						kana = l.substring(2);
				}

				e = VerifySpecialTest(rad, drawnKN, twin, kana, res);
			}

			// On a mismatch the last stroke is removed and added again with a fresh Results; the
			// file fails, with the first error message, only if the second check fails too.
			if (e != null) {
				ClearLast(res);
				res = new Results();

				ParseStroke(lastStroke, res);
				String e2 = regularKanji ? 
					VerifyRegularKanji(nKanji, res) :
					VerifySpecialTest(rad, drawnKN, twin, kana, res);
				if (e2 != null)
					throw new Exception(e);
			}
		}
		
		/**
		 * Codes in NotKanji, other than 5198, must match by their single decomposition radical
		 * against the first recognized radical, with 61 accepted for 2031; every other code must
		 * appear in res.Kanji.
		 */
		private static String VerifyRegularKanji(int k, Results res) {
			if (RadIsNotKanji(k) && k != 5198) {
				if (res.Rad == null || res.Rad.length == 0)
					return "No radicals found";
					
				short[] need = DB.GetDecompositions(k)[0].Decomp;
				if (need.length != 1)
					return "Several radicals in struct, expected one";
					
				if (need[0] != res.Rad[0]) {
					if ((need[0] == 2031) && (res.Rad[0] == 61)) {
						// Radical 61 is accepted in place of 2031
					} else {
						return "Single-radical kanji not recognized";
					}
				}
			} else {
				if (res.Kanji == null || !IsOneOf(res.Kanji, k)) {
					return "Kanji not recognized";
				}
			}
				
			return null;
		}
		
		private static boolean IsOneOf(int[] ipa, int i) {
			for (int j : ipa) { if (i == j) return true; }
			return false;
		}
				
		/**
		 * Parses "10/20,30/40" into points (10,20) and (30,40) and adds them with load set to
		 * true.
		 */
		private static void ParseStroke(String l, Results res) {
			String[] pt = l.split(",");
			Point[] pts = new Point[pt.length];
			int i = 0;
			for (String k : pt) {
				String[] q = TextUtils.split(k, "/");
				pts[i++] = new Point(
					Integer.parseInt(q[0]),
					Integer.parseInt(q[1]));
			}
					
			AddStroke(PackPoints(pts), res, true);
		}
		
		private static int[] ParseThirdLine(String l) {
			int[] r = new int[2];
			
			// Drops everything up to the first space, then splits on 'x': "Field 300x200" gives
			// [300, 200].
			l = l.substring(l.indexOf(' ') + 1);
			String[] qq = l.split("x");
			r[0] = Integer.parseInt(qq[0]);
			r[1] = Integer.parseInt(qq[1]);
			
			return r;
		}
		
		/**
		 * Checks run in a fixed order and return the first mismatch: raw radicals one by one,
		 * DrawnKN, the four twin values, then kana; null means the result passed.
		 */
		private static String VerifySpecialTest(String[] rad, int drawnKN, 
			String[] twin, String kana, Results res) 
		{
			// Verify
			if (res.RawRad == null || rad.length != res.RawRad.length) {
				return "Recognized radical count mismatch";
			}
			for (int i = 0; i < rad.length; ++i) {
				int d = Integer.parseInt(rad[i]);
				if (res.RawRad[i] != d) {
					return "Rs mismatch";
				}
			}
			if (res.DrawnKN != drawnKN) {
				return "DrawnKN mismatch";
			}
			for (int i = 0; i < 4; ++i) {
				if (Integer.parseInt(twin[i]) != res.TwinKanji[i]) {
					return "Ts mismatch";
				}
			}
			if (kana == null && res.DrawnKana != null && res.DrawnKana.length() > 0) {
				return "Kana recognized where none expected";
			}
			if (kana != null && !kana.equals(res.DrawnKana)) {
				return "Kana mismatch";
			}
			return null;
		}
	}
	
	
	/**
	 * Takes items first in, first out, and sets the native break flag to whether more items are
	 * waiting. When the queue is empty it marks the thread idle and waits until Queue calls
	 * notify; interrupts are ignored and the loop checks again.
	 */
	private WorkItem GetNextWork() {
		synchronized (this) {
			while (true) {
				if (m_Queue.size() > 0) {
					WorkItem item = m_Queue.get(0);
					m_Queue.remove(0);
					SetBreak(m_Queue.size() > 0);
					m_Working = true;
					SetRecognizerBusy(true);
					return item;
				} else {
					SetRecognizerBusy(false);
					m_Working = false;
					try { wait(); } catch (InterruptedException e) { }
				}
			}
		}
	}
	
	/**
	 * The Sink is only called on the Handler's thread, so the busy flag is posted rather than set
	 * directly.
	 */
	private void SetRecognizerBusy(final boolean value) {
		m_h.post(new Runnable() {
			public void run() {
				m_Sink.SetRecognizerBusy(value);
			}
		});
	}

	public void run() {
		this.setName("PadThread");
		this.setPriority(Thread.MIN_PRIORITY);
		Init(300, 300, m_Size > 2 ? 100 : 50);
		while (true) {
			WorkItem item = GetNextWork();
			// Short items get a 12000 ms watcher that is removed once Execute returns; if Execute
			// runs longer, OnWorkItemHanged fires on the Handler's thread.
			boolean short_work = !item.CanTakeLong();
			if (short_work)
				m_h.postDelayed(m_HangWatcher, 12000);
			
			item.Execute(this);
			
			if (short_work)
				m_h.removeCallbacks(m_HangWatcher);
			
			if (item instanceof QuitWorkItem)
				break;
		}
	}

	private final Runnable m_HangWatcher = new Runnable() {
		public void run() {
			OnWorkItemHanged();
		}
	};
	
	private void OnWorkItemHanged() {
		// Mails the version line and the native GetWksm text so the stuck input can be replayed.
		HTTPMail.Mail("[android][jipad][debug][wksm]", 
			"DebugReport WorkItemHang\n" +
			m_App.ProductVersionLine() + "\n" +
			"WKSM:\n" +
			GetWksm());
	}
	
	private String SaveWorksheet() {
		return "JiPad in " + App.LANG("WELVERIX", "JISHOP") + "/Android v." + 
			m_App.VersionName() + " on " + App.CPUName() + "\n" +
			PadSaveWorksheet();
	}

	private void RefreshWorksheet() {
		synchronized (this) {
			m_wks = SaveWorksheet();
		}
	}
	
	/**
	 * Copies the needed fields into finals before posting. The post happens when the queue is
	 * empty, or when a stroke index has a mark or generated strokes; stroke 3 with Mark 0, no
	 * generated strokes and two items still queued posts nothing.
	 */
	private void SendResults(final Results res, final int i) {
		final int fmark = res.Mark;
		final int[] fgeni = res.GenStrokes;
		final int fngen = res.NumGen;
		final boolean fcrash = res.Crash;
		final boolean last;
		
		synchronized (this) {
			last = (m_Queue.size() == 0);
			m_wks = SaveWorksheet();
		}
		
		if (last || (i >= 0) && (fmark > 0 || (fgeni != null && fgeni.length > 0))) {
			final int[] fk = res.Kanji;
			final int[] fe = res.ERad;

			m_h.post(new Runnable() {
				public void run() {
					// A crash result overrides everything else in this post.
					if (fcrash) {
						m_Sink.OnPadCrash();
						return;
					}

					int mark = fmark;

					// Generated strokes are reported with final_ true when Mark is 2, and mark is
					// then zeroed so MarkStroke is skipped.
					if (i >= 0 && fgeni != null) {
						m_Sink.OnGeneratedStrokes(i, mark == 2, fgeni, fngen);
						mark = 0;
					}

					// When the queue is empty but the stroke has a mark, MarkStroke is posted
					// instead of OnRecognizedKanji.
					if (i >= 0 && mark > 0) {
						m_Sink.MarkStroke(i, fmark);
					} else if (last) {
						m_Sink.OnRecognizedKanji(fk, fe);
					}
				}
			});
		}
	}

	public void AddStroke(Point[] pts, int i) {
		Queue(new StrokeWorkItem(pts, i), false);
	}

	/**
	 * Reset, Quit and Autotest discard all pending items before queueing; the other entry points
	 * append.
	 */
	public void Reset(int w, int h, boolean restore) {
		Queue(new ResetWorkItem(w, h, restore), true);
	}

	public void Quit() {
		Queue(new QuitWorkItem(), true);
	}

	public void ClearLast() {
		Queue(new ClearLastWorkItem(), false);
	}

	public void Erase(int[] indices) {
		Queue(new EraseWorkItem(indices), false);
	}

	public void RunWksm(String line1, ArrayList<String> lines) {
		Queue(new WksmWorkItem(line1, lines), false);
	}

	public void RestoreStrokes(int[] lens, int[] pts) {
		Queue(new RestoreWorkItem(lens, pts), false);
	}

	public void Autotest(Context ctxt, String theFile) {
		Queue(new AutotestWorkItem(ctxt, theFile), true);
	}

	public void OnDebug() {
		Queue(new DebugWorkItem(), false);
	}
	
	public String Worksheet() {
		return m_wks;
	}

	/**
	 * Sets the native break flag only while an item is being executed; when idle it does nothing.
	 */
	public void Break() {
		synchronized (this) {
			if (m_Working)
				SetBreak(true);
		}
	}

	/**
	 * If the thread is waiting, notify wakes it; otherwise the native break flag is set while the
	 * current item still runs.
	 */
	private void Queue(WorkItem item, boolean clear)
	{
		synchronized (this) {
			if (clear) {
				m_Queue.clear();
			}
			m_Queue.add(item);

			if (!m_Working)
				notify();
			else
				SetBreak(true);
		}
	}
	
	private static void SendDebugReport(String link, String wksm) {
		HTTPMail.Mail("[jipad][android][wksm]", "DebugReport " + link +
			"\n\nWKSM:\n" + wksm);
	}
	
	private static long Now() {
		return System.currentTimeMillis();
	}
	
	private static String Diff(long t1, long t2) {
		// Elapsed milliseconds from t1 to t2, as decimal text.
		return Long.toString(t2 - t1);
	}
	
	private static String Diff(long t1) {
		return Diff(t1, Now());
	}
	
	/**
	 * Guarded by this object's monitor in every shown access.
	 */
	private final ArrayList<WorkItem> m_Queue = new ArrayList<WorkItem>();

	/**
	 * Flattens points into x,y pairs: (1,2),(3,4) gives [1, 2, 3, 4].
	 */
	private static int[] PackPoints(Point[] pts) {
		int l = pts.length;
		int[] mp = new int[l * 2];
		int l2 = 0;
		
		for(int i = 0; i < l; i++) {
			Point pt = pts[i];
			mp[l2++] = pt.x;
			mp[l2++] = pt.y;
		}

		return mp;			
	}

	private App App() {
		return m_App;
	}
	
	private static native void Debug();
	private static native void Init(int winw, int winh, int thickRadius);
	private static native void PadReset(int w, int h, boolean restore);
	private static native void PadRestore(int[] ptsPerStroke, int[] points);
	private static native void AddStroke(int[] points, Results res, boolean load);
	private static native void ClearLast(Results res);
	private static native void Erase(int[] indices, Results res);
	private static native String PadSaveWorksheet();
	/**
	 * Besides run()'s work items, GetWksm is called from the hang watcher on the Handler's thread,
	 * and SetBreak from caller threads through Queue and Break.
	 */
	public static native String GetWksm();
	private static native void SetBreak(boolean valToSet);
	
	/**
	 * Every callback is made through the Handler, never from the recognizer thread.
	 */
	public static interface Sink {
		public void OnRecognizedKanji(int[] kanji, int[] erad);
		public void OnGeneratedStrokes(int i, boolean final_, int[] ptsPerStroke, int numStrokes);
		public void MarkStroke(int i, int color);
		public void SetRecognizerBusy(boolean value);
		public void OnPadCrash();
	}
}
