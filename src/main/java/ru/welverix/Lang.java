/*
 * Holds one compile-time constant, Language, with the value 1.
 */
package ru.welverix;

class Lang {
	public static final int Language = 1;
}
