package ru.welverix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

public class OnCrash
{
	// Appends the time and the stack trace to the file; errors are dropped
	public static void LogException(Throwable e, File f)
	{
		try
		{
			FileOutputStream fs = new FileOutputStream(f, true);
			PrintStream p = Util.NewPrintStreamUTF8(fs);
			p.println(new Date().toString());
			e.printStackTrace(p);
			p.close();
		}
		catch(Exception ee)
		{
		}
	}
}
