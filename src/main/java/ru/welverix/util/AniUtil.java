package ru.welverix.util;

import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

public class AniUtil
{
	// Places the view over the page's text box {x, y, w, h} (CSS pixels)
	public static AbsoluteLayout.LayoutParams RepositionToHTML(TextView view, int[] bounds)
	{
		float d = Util.Density();
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
		lp.x = (int)(bounds[0]*d);
		lp.y = (int)(bounds[1]*d);
		lp.width = (int)(bounds[2]*d);
		lp.height = (int)(bounds[3]*d);
		view.setLayoutParams(lp);
		return lp;
	}

	// First phase of a fly-to-tab: shows the view, runs anim, hides it and tells the host
	static void Start(final View view, ParabolicAnimation anim, int duration, int dist, final TwoPhaseAnimationHost Host)
	{
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
		anim.m_bLand = Util.IsLandscape(view.getContext());
		anim.m_p0 = anim.m_bLand ? lp.x : lp.y;
		// The path ends at the tab bar's inner edge, where the second phase starts (Main.TabOffset)
		View tabs = view.getRootView().findViewById(android.R.id.tabs);
		anim.m_Edge = anim.m_bLand ? tabs.getWidth() : tabs.getHeight();
		anim.m_Dist = dist;
		anim.setDuration(duration);
		anim.setAnimationListener(new Animation.AnimationListener(){
			@Override public void onAnimationEnd(Animation a)
			{
				view.setVisibility(View.GONE);
				Host.OnFirstAnimationEnd();
			}

			@Override public void onAnimationRepeat(Animation a){}
			@Override public void onAnimationStart(Animation a){}
		});
		view.setVisibility(View.VISIBLE);
		view.startAnimation(anim);
	}
}
