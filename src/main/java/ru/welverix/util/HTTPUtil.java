package ru.welverix.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class HTTPUtil
{
	// Sends data as the body of a POST; the caller reads the answer
	public static void PostData(HttpURLConnection conn, String type, byte[] data) throws IOException
	{
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", type);
		conn.setFixedLengthStreamingMode(data.length);
		OutputStream os = conn.getOutputStream();
		os.write(data);
		os.close();
	}
}
