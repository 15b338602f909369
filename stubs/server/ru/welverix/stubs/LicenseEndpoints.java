package ru.welverix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

// The maker server's licence endpoints (stand-in): refuses every licence, trial, pickup and
// device registration. Each form it gets goes to s_Got, with "path" added; reset by every new server.
public class LicenseEndpoints
{
	public static BlockingQueue<Map<String, String>> s_Got;

	static void Register(MakerServer server)
	{
		s_Got = new LinkedBlockingQueue<>();
		// license.php answers a code line and no licence: 20 no trial, 3 no such key or order
		server.Handle("license.php", ex ->
		{
			Map<String, String> f = Take(ex, "license.php");
			MakerServer.Reply(ex, 200, "Trial".equals(f.get("Req")) ? "20\n" : "3\n");
		});
		// devicereg.php finds no key and no order for the device
		server.Handle("devicereg.php", ex ->
		{
			Take(ex, "devicereg.php");
			ex.getResponseHeaders().set("Content-Type", "application/json");
			MakerServer.Reply(ex, 200, "{}");
		});
	}

	private static Map<String, String> Take(HttpExchange ex, String path) throws IOException
	{
		Map<String, String> f = MakerServer.Fields(ex);
		f.put("path", path);
		s_Got.add(f);
		return f;
	}
}
