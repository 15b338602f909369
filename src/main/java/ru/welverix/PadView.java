/*
 * Builds strokes from touch events, keeps the finished ones, sends each to a PadThread with its
 * index and draws them, red where the thread has marked the index. The thread's size and stroke
 * state are rebuilt by Sync on a size change or a restore, using only the strokes of more than one
 * point. Start must run before the view is sized or touched, since every path that reaches the
 * thread dereferences m_Thread. Results and crashes from the thread go back to the owning Search.
 */
package ru.welverix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import ru.welverix.util.Util;

// The handwriting pad: collects strokes, feeds them to PadThread, shows its marks and hands its
// results to the search tab
public class PadView extends View implements PadThread.Sink
{
	/**
	 * Finished strokes in drawing order; a stroke's position here is the index given to the thread
	 * and the key into m_Marks.
	 */
	private final ArrayList<Point[]> m_Strokes = new ArrayList<>();
	private final ArrayList<Point> m_Cur = new ArrayList<>(); // The stroke being drawn
	/**
	 * Stroke index to the color sent by MarkStroke; onDraw only tests it for being above zero, and
	 * SparseIntArray.get gives 0 for an unmarked index.
	 */
	final SparseIntArray m_Marks = new SparseIntArray();
	private final Paint m_Paint = new Paint();
	private Search m_Owner;
	PadThread m_Thread;

	public PadView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		m_Paint.setStyle(Paint.Style.STROKE);
		m_Paint.setStrokeCap(Paint.Cap.ROUND);
		// Five pixels scaled by screen density, so the line looks the same width on any screen.
		m_Paint.setStrokeWidth(5 * Util.Density());
		m_Paint.setAntiAlias(true);
	}

	// Starts the recognition thread
	public void Start(Search owner)
	{
		m_Owner = owner;
		m_Thread = new PadThread(owner.App(), this);
		m_Thread.start();
	}

	public void Quit()
	{
		m_Thread.Quit();
	}

	public boolean IsEmpty()
	{
		return m_Strokes.isEmpty();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		int a = e.getActionMasked();
		if(a == MotionEvent.ACTION_DOWN)
			m_Cur.clear();
		if(a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE || a == MotionEvent.ACTION_UP)
		{
			// Batched move events carry intermediate samples; without them a fast stroke would
			// lose points and draw as straight chords.
			for(int i = 0; i < e.getHistorySize(); i++)
				AddPoint(e.getHistoricalX(i), e.getHistoricalY(i));
			AddPoint(e.getX(), e.getY());
		}
		if(a == MotionEvent.ACTION_UP)
		{
			// Copies the stroke so clearing m_Cur on the next down or up leaves the stored stroke
			// intact.
			Point[] pts = m_Cur.toArray(new Point[0]);
			m_Strokes.add(pts);
			// The index is the new stroke's position, size minus one.
			m_Thread.AddStroke(pts, m_Strokes.size() - 1);
		}
		// A cancel drops the stroke in progress without storing it or telling the thread.
		if(a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL)
			m_Cur.clear();
		invalidate();
		return true;
	}

	// A point that repeats the last one is dropped: a tap is a one-point stroke
	private void AddPoint(float x, float y)
	{
		Point p = new Point((int)x, (int)y);
		if(m_Cur.isEmpty() || !p.equals(m_Cur.get(m_Cur.size() - 1)))
			m_Cur.add(p);
	}

	@Override
	protected void onDraw(Canvas c)
	{
		// The extra pass at i equal to the size draws the stroke in progress from m_Cur, in black
		// unless a mark is stored at that index.
		for(int i = 0; i <= m_Strokes.size(); i++)
		{
			Point[] s = i < m_Strokes.size() ? m_Strokes.get(i) : m_Cur.toArray(new Point[0]);
			m_Paint.setColor(m_Marks.get(i) > 0 ? Color.RED : Color.BLACK);
			// A one-point stroke has no segments, so it is drawn as a dot; an empty m_Cur draws
			// nothing.
			if(s.length == 1)
				c.drawPoint(s[0].x, s[0].y, m_Paint);
			for(int j = 1; j < s.length; j++)
				c.drawLine(s[j-1].x, s[j-1].y, s[j].x, s[j].y, m_Paint);
		}
	}

	// The last stroke dropped; one the recognizer never got (one point) needs no ranking
	public void Undo()
	{
		int n = m_Strokes.size() - 1;
		if(n < 0)
			return;
		// Only a multi-point stroke makes the thread drop its last stroke.
		if(m_Strokes.remove(n).length > 1)
			m_Thread.ClearLast();
		// Marks are keyed by index, so deleting the last one leaves the marks of earlier strokes
		// valid.
		m_Marks.delete(n);
		invalidate();
	}

	public void Clear()
	{
		m_Strokes.clear();
		m_Marks.clear();
		// False tells the thread no strokes follow; ShowRecognized with nulls then resets the
		// search tab's strips.
		m_Thread.Reset(getWidth(), getHeight(), false);
		m_Owner.ShowRecognized(null, null);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh)
	{
		Sync();
	}

	// The recognizer gets the pad's size and the strokes it holds
	private void Sync()
	{
		// Without strokes of more than one point only the new size is sent.
		int[][] p = Pack();
		m_Thread.Reset(getWidth(), getHeight(), p[0].length > 0);
		if(p[0].length > 0)
			m_Thread.RestoreStrokes(p[0], p[1]);
	}

	// Points per stroke and the points (x, y, ...) of the strokes the recognizer holds
	private int[][] Pack()
	{
		// Two passes: the first counts strokes and points to size the arrays, the second fills
		// them; for strokes of 3, 1 and 2 points this gives lens {3, 2} and 10 coordinates.
		int n = 0, k = 0;
		for(Point[] s: m_Strokes)
			if(s.length > 1)
			{
				n++;
				k += s.length;
			}
		int[] lens = new int[n], pts = new int[2 * k];
		n = k = 0;
		for(Point[] s: m_Strokes)
			if(s.length > 1)
			{
				lens[n++] = s.length;
				for(Point p: s)
				{
					pts[k++] = p.x;
					pts[k++] = p.y;
				}
			}
		return new int[][] { lens, pts };
	}

	public void SaveState(Bundle state)
	{
		// Only strokes of more than one point are saved, so taps are not restored.
		int[][] p = Pack();
		state.putIntArray("PadLens", p[0]);
		state.putIntArray("PadPoints", p[1]);
	}

	public void RestoreState(Bundle state)
	{
		int[] lens = state.getIntArray("PadLens"), pts = state.getIntArray("PadPoints");
		// Nothing to restore when the bundle holds no pad state.
		if(lens == null)
			return;
		m_Strokes.clear();
		// k walks the flat coordinates two per point and carries on from one stroke to the next.
		for(int i = 0, k = 0; i < lens.length; i++)
		{
			Point[] s = new Point[lens[i]];
			for(int j = 0; j < s.length; j++, k += 2)
				s[j] = new Point(pts[k], pts[k + 1]);
			m_Strokes.add(s);
		}
		// Sync hands the restored strokes to the thread again.
		Sync();
		invalidate();
	}

	// PadThread.Sink

	@Override
	public void OnRecognizedKanji(int[] kanji, int[] erad)
	{
		m_Owner.ShowRecognized(kanji, erad);
	}

	@Override
	public void OnGeneratedStrokes(int i, boolean final_, int[] ptsPerStroke, int numStrokes)
	{
		// The engine generates no strokes
	}

	@Override
	public void MarkStroke(int i, int color)
	{
		// A mark for an index with no stroke is ignored.
		if(i < m_Strokes.size())
		{
			m_Marks.put(i, color);
			invalidate();
		}
	}

	@Override
	public void SetRecognizerBusy(boolean value)
	{
		// The pad is dimmed while the recognizer works.
		setAlpha(value ? 0.7f : 1);
	}

	@Override
	public void OnPadCrash()
	{
		m_Owner.Alert(R.string.IDS_INTERNALERROR);
	}
}
