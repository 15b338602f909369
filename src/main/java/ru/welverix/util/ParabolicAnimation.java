package ru.welverix.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

// Moves the view by m_Dist along the tab bar's axis, and across it on a parabola from its place
// (m_p0) to m_Edge, the tab bar's inner edge, where the path ends flat.
public class ParabolicAnimation extends Animation
{
	boolean m_bLand;
	int m_p0, m_Dist, m_Edge;

	// Offset across the tab bar's axis at time t
	protected float Across(float t)
	{
		return (m_Edge - m_p0)*t*(2 - t);
	}

	@Override protected void applyTransformation(float t, Transformation tr)
	{
		float along = m_Dist*t, across = Across(t);
		tr.getMatrix().setTranslate(m_bLand ? across : along, m_bLand ? along : across);
	}

	public static void Animate(TextView view, int duration, int dist, TwoPhaseAnimationHost Host)
	{
		AniUtil.Start(view, new ParabolicAnimation(), duration, dist, Host);
	}
}
