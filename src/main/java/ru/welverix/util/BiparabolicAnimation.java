package ru.welverix.util;

import android.widget.TextView;

// Two arcs across the tab bar's axis: to the peak coordinate m_Top by half time, then to m_Edge
public class BiparabolicAnimation extends ParabolicAnimation
{
	private int m_Top;

	@Override protected float Across(float t)
	{
		if(t < 0.5f)
		{
			float u = 2*t;
			return (m_Top - m_p0)*u*(2 - u);
		}
		float u = 2*t - 1;
		return m_Edge + (m_Top - m_Edge)*(1 - u*u) - m_p0;
	}

	public static void Animate(TextView view, int duration, int dist, int top, TwoPhaseAnimationHost Host)
	{
		BiparabolicAnimation a = new BiparabolicAnimation();
		a.m_Top = top;
		AniUtil.Start(view, a, duration, dist, Host);
	}
}
