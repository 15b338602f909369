package ru.welverix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

// Stand-in for the maker's web server (not the real one): serves on loopback what the program
// asks of it. The app reaches it through the "ServerURL" setting that Proto.SetPrefs reads.
// Its endpoints are registered by LicenseEndpoints and ReportEndpoints.
public class MakerServer
{
	private final HttpServer m_Server;

	public MakerServer() throws IOException
	{
		m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		LicenseEndpoints.Register(this);
		ReportEndpoints.Register(this);
		m_Server.start();
	}

	// Base address, as Proto.URLBase() gives it
	public String URL()
	{
		return "http://127.0.0.1:" + m_Server.getAddress().getPort() + "/";
	}

	public void Handle(String path, HttpHandler h)
	{
		m_Server.createContext("/" + path, h);
	}

	public void Stop()
	{
		m_Server.stop(0);
	}

	// Fields of the url-encoded form the request carries
	static Map<String, String> Fields(HttpExchange ex) throws IOException
	{
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if(!body.isEmpty())
			for(String pair: body.split("&"))
			{
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
				form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		return form;
	}

	public static void Reply(HttpExchange ex, int code, byte[] body) throws IOException
	{
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try(OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}

	public static void Reply(HttpExchange ex, int code, String body) throws IOException
	{
		Reply(ex, code, body.getBytes(StandardCharsets.UTF_8));
	}
}
