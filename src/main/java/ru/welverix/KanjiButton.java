package ru.welverix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

// A kanji slot button that can be dragged onto another slot; a plain tap stays a click
public class KanjiButton extends Button
{
	public interface DragListener
	{
		void DragBegin(int index);
		void DragMove(float x, float y); // In the button's coordinates
		void DragEnd(boolean bAbort);
	}

	private int m_Index = 0;
	private DragListener m_Listener = null;
	private float m_X, m_Y;
	private boolean m_Drag = false;

	public KanjiButton(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
	}

	public void SetIndex(int index) { m_Index = index; }

	public void SetListener(DragListener l) { m_Listener = l; }

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		if(m_Listener == null)
			return super.onTouchEvent(e);

		switch(e.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			m_X = e.getX();
			m_Y = e.getY();
			m_Drag = false;
			break;

		case MotionEvent.ACTION_MOVE:
			// A move past the touch slop starts a drag and cancels the click
			if(!m_Drag && Math.hypot(e.getX() - m_X, e.getY() - m_Y) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
			{
				m_Drag = true;
				setPressed(false);
				cancelLongPress();
				m_Listener.DragBegin(m_Index);
			}
			if(m_Drag)
			{
				m_Listener.DragMove(e.getX(), e.getY());
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(m_Drag)
			{
				m_Drag = false;
				m_Listener.DragEnd(e.getActionMasked() == MotionEvent.ACTION_CANCEL);
				return true;
			}
			break;
		}
		return super.onTouchEvent(e);
	}
}
