package ru.welverix;

import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.welverix.util.Util;

// A bar of preview items (kanji nomers, or 0x80000000 | compound offset); a tap goes to the host
public class PreviewBar implements View.OnClickListener
{
	public interface PreviewBarHost
	{
		void OnPreviewBarItemClick(int id);
	}

	private final LinearLayout m_Bar;
	private final PreviewBarHost m_Host;
	private final View m_Root;
	private int[] m_Res = new int[0];

	public PreviewBar(LinearLayout bar, PreviewBarHost host, View root)
	{
		m_Bar = bar;
		m_Host = host;
		m_Root = root;
		m_Bar.setVisibility(View.GONE);
	}

	// The array the engine fills with preview codes
	public int[] Results() { return m_Res; }

	public void SetResultsCount(int n)
	{
		m_Res = new int[n];
		m_Bar.removeAllViews();
		for(int i = 0; i < n; i++)
		{
			TextView tv = new TextView(m_Bar.getContext());
			tv.setPadding(8, 4, 8, 4);
			tv.setTextSize(22);
			tv.setOnClickListener(this);
			Util.SetJFont(tv);
			m_Bar.addView(tv);
		}
	}

	// Shows the first count codes just below the view anchor, the one the change came from
	public void UpdatePreviewBar(int anchor, int count)
	{
		View a = m_Root.findViewById(anchor);
		int x = 0, y = a.getHeight();
		for(View v = a; v != m_Root; v = (View)v.getParent())
		{
			x += v.getLeft();
			y += v.getTop();
		}
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)m_Bar.getLayoutParams();
		lp.x = x;
		lp.y = y;
		m_Bar.setLayoutParams(lp);
		for(int i = 0; i < m_Res.length; i++)
		{
			TextView tv = (TextView)m_Bar.getChildAt(i);
			int c = m_Res[i];
			tv.setTag(c);
			tv.setText(i >= count ? "" : (c & 0x80000000) == 0 ? DB.StringByNomer(c) : Text(c & 0x7FFFFFFF));
			tv.setVisibility(i < count ? View.VISIBLE : View.GONE);
		}
		m_Bar.setVisibility(View.VISIBLE);
	}

	public void Hide() { m_Bar.setVisibility(View.GONE); }

	public boolean IsVisible() { return m_Bar.getVisibility() == View.VISIBLE; }

	@Override
	public void onClick(View v)
	{
		Hide();
		m_Host.OnPreviewBarItemClick((Integer)v.getTag());
	}

	private static native String Text(int offset);
}
