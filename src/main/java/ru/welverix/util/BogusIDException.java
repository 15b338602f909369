package ru.welverix.util;

// An entry id that the engine does not know; the cause says why
public class BogusIDException extends RuntimeException
{
	public BogusIDException(Throwable cause)
	{
		super(cause);
	}
}
