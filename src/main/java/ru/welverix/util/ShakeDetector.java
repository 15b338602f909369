/*
 * Sensor listener that turns each reading into a magnitude in g and fires the callback on a strong
 * one, rate-limited by the time of the last fire.
 */
package ru.welverix.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

// Runs OnShake when the acceleration passes 2.5 g, at most once a second
public class ShakeDetector implements SensorEventListener
{
	private Runnable m_OnShake;
	private long m_Last = 0;

	public ShakeDetector(Runnable OnShake)
	{
		m_OnShake = OnShake;
	}

	@Override public void onSensorChanged(SensorEvent e)
	{
		float x = e.values[0], y = e.values[1], z = e.values[2];
		// A device at rest gives about 1. A reading of (20, 15, 0) gives 25/9.81 ≈ 2.55, which is
		// enough to fire.
		double g = Math.sqrt(x*x + y*y + z*z) / SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();
		if(g > 2.5 && now - m_Last > 1000)
		{
			m_Last = now;
			m_OnShake.run();
		}
	}

	@Override public void onAccuracyChanged(Sensor s, int accuracy)
	{
	}
}
