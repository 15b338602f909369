/*
 * Notified when each of the two phases of a view animation ends.
 */
package ru.welverix.util;

public interface TwoPhaseAnimationHost
{
	void OnFirstAnimationEnd();
	void OnSecondAnimationEnd();
}
