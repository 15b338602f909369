package ru.welverix;

import android.graphics.Point;
import android.text.TextUtils;

// Stroke text of worksheets and replay scripts
public class PadStroke
{
	// "x,y x,y ...|"
	public static Point[] ParsePointSet(String line)
	{
		return ParsePointSet(line, " ", ",");
	}

	// Points split by ptSep, coordinates by coordSep; a trailing '|' and blanks are dropped
	public static Point[] ParsePointSet(String line, String ptSep, String coordSep)
	{
		int bar = line.indexOf('|');
		if(bar >= 0)
			line = line.substring(0, bar);
		String[] pts = TextUtils.split(line.trim(), ptSep);
		Point[] res = new Point[pts.length];
		for(int i = 0; i < pts.length; i++)
		{
			String[] c = TextUtils.split(pts[i].trim(), coordSep);
			res[i] = new Point(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()));
		}
		return res;
	}
}
