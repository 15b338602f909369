/*
 * Shrinks a view to a quarter of its size while sliding it toward the centre of another view,
 * shifted by a tab offset, then hides it and tells the host. Animate computes the per-instance
 * offsets m_sx and m_sy, and applyTransformation reads them on every frame.
 */
package ru.welverix.util;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

public class SlideToTabAnimation extends Animation
{
	private int m_sx, m_sy;
	private Matrix m_Scale = new Matrix(), m_Translate = new Matrix();

	public SlideToTabAnimation()
	{
	}

	@Override protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		// Scale runs from 1 at the start to 0.25 at the end; at time 0.5 it is 0.625.
		float scale = (float)(1d - 0.75d*interpolatedTime);
		m_Scale.setScale(scale, scale);
		m_Translate.setTranslate((int)(m_sx*interpolatedTime), (int)(m_sy*interpolatedTime));
		// setConcat(translate, scale) scales first and then translates, so shrinking is anchored
		// at the view's top-left corner.
		t.getMatrix().setConcat(m_Translate, m_Scale);
	}


	public static void Animate(final View view, View next, int duration, final TwoPhaseAnimationHost Host)
	{
		view.setVisibility(View.VISIBLE);

		// The view must sit in an AbsoluteLayout, or this cast throws ClassCastException.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
		final int w = lp.width, h = lp.height;

		final boolean landscape = Util.IsLandscape(view.getContext());
		final int nw = next.getWidth(), nh = next.getHeight(), tabWidth = Util.GetOffset(next);

		// The tab offset moves the target along x in portrait and along y in landscape.
		int sx = landscape ? 0 : tabWidth, sy = landscape ? tabWidth : 0;
		SlideToTabAnimation anim = new SlideToTabAnimation();
		// This places the quarter-size view's centre at sx+nw/2. For example, with w=400, lp.x=0,
		// nw=800 and sx=0, m_sx is 350, so the 100-wide box spans 350 to 450, centred on 400.
		anim.m_sx = sx+nw/2-w/8-lp.x;
		anim.m_sy = sy+nh/2-h/8-lp.y;

		anim.setDuration(duration);
		anim.setAnimationListener(new AnimationListener(){
			@Override public void onAnimationEnd(Animation animation)
			{
				// Hiding the view keeps it from reappearing at full size once the animation's
				// transform stops applying.
				view.setVisibility(View.GONE);
				Host.OnSecondAnimationEnd();
			}

			@Override public void onAnimationRepeat(Animation animation)
			{
			}

			@Override public void onAnimationStart(Animation animation)
			{
			}
		});
		view.startAnimation(anim);
	}
}
