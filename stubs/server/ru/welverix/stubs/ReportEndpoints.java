package ru.welverix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// The maker server's report, statistics, update and stroke-order endpoints (stand-in): stores
// mailed reports whose fields check out, counts statistics, answers the update check from its
// settings and builds the stroke-order archive from dictionary.txt's templates.
// State and settings are reset by every new server.
public class ReportEndpoints
{
	public static List<Map<String, String>> s_Mail;     // Mailed reports, fields as sent
	public static Map<String, Integer> s_Stats;         // Feature name -> uses
	public static volatile int s_MailPosts, s_StatPosts, s_UpdateChecks; // Requests seen
	public static volatile int s_MailCode;              // Setting: the mail answer's status
	public static volatile String s_Newest;             // Setting: "<code> <name>" offered, "" none
	public static volatile boolean s_HoldSOD;           // Setting: the archive waits while true

	static void Register(MakerServer server)
	{
		s_Mail = new CopyOnWriteArrayList<>();
		s_Stats = new ConcurrentHashMap<>();
		s_MailPosts = s_StatPosts = s_UpdateChecks = 0;
		s_MailCode = 200;
		s_Newest = "";
		s_HoldSOD = false;

		server.Handle("mail.php", ex ->
		{
			Map<String, String> f = MakerServer.Fields(ex);
			boolean ok = f.get("to") != null && f.get("from") != null && f.get("subj") != null && f.get("body") != null
				&& "UTF-8".equals(f.get("enc")) && f.getOrDefault("id", "").matches("[A-Za-z0-9]{32}")
				&& f.getOrDefault("hash", "").matches("[0-9a-f]{40}");
			if(ok && s_MailCode == 200)
				s_Mail.add(f);
			MakerServer.Reply(ex, ok ? s_MailCode : 400, "");
			s_MailPosts++;
		});

		server.Handle("stats.php", ex ->
		{
			Map<String, String> f = MakerServer.Fields(ex);
			boolean ok = f.containsKey("guid") && f.containsKey("ver");
			for(Map.Entry<String, String> e: f.entrySet())
				if(ok && e.getKey().matches("[A-Z]+"))
					s_Stats.merge(e.getKey(), Integer.parseInt(e.getValue()), Integer::sum);
			MakerServer.Reply(ex, ok ? 200 : 400, "");
			if(ok)
				s_StatPosts++;
		});

		server.Handle("update.php", ex ->
		{
			boolean ok = MakerServer.Fields(ex).containsKey("ver");
			MakerServer.Reply(ex, ok ? 200 : 400, ok ? s_Newest : "");
			s_UpdateChecks++;
		});

		// The whole archive, or one kanji's diagram: sod/<nomer>.svg
		server.Handle("sod", ex ->
		{
			Map<String, String> svg = Diagrams();
			String path = ex.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
			if(path.equals("/sod.zip"))
			{
				try
				{
					for(int i = 0; s_HoldSOD && i < 1500; i++)
						Thread.sleep(20);
				}
				catch(InterruptedException e)
				{
				}
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				try(ZipOutputStream zs = new ZipOutputStream(bs))
				{
					for(Map.Entry<String, String> e: svg.entrySet())
					{
						zs.putNextEntry(new ZipEntry(e.getKey()));
						zs.write(e.getValue().getBytes(StandardCharsets.UTF_8));
					}
				}
				MakerServer.Reply(ex, 200, bs.toByteArray());
			}
			else if(svg.containsKey(name))
			{
				ex.getResponseHeaders().set("Content-Type", "image/svg+xml");
				MakerServer.Reply(ex, 200, svg.get(name));
			}
			else
				MakerServer.Reply(ex, 404, "");
		});
	}

	// <nomer>.svg -> the kanji's strokes in order, each numbered at its start, from the [kanji]
	// section's templates (x,y points on a 0-99 grid, ';' between strokes)
	static Map<String, String> Diagrams() throws IOException
	{
		Map<String, String> m = new HashMap<>();
		String section = "";
		for(String line: Files.readAllLines(Paths.get("src/main/assets/dictionary.txt")))
		{
			if(line.startsWith("["))
				section = line;
			String[] f = line.split("\t");
			if(!section.equals("[kanji]") || line.startsWith("#") || f.length < 12)
				continue;
			StringBuilder s = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 100 100\" fill=\"none\" stroke=\"black\" stroke-width=\"3\">");
			String[] strokes = f[11].split(";");
			for(int i = 0; i < strokes.length; i++)
			{
				String[] p0 = strokes[i].trim().split(" ")[0].split(",");
				s.append("<polyline points=\"").append(strokes[i].trim()).append("\"/><text x=\"").append(p0[0]).append("\" y=\"").append(p0[1])
					.append("\" font-size=\"9\" stroke=\"none\" fill=\"red\">").append(i + 1).append("</text>");
			}
			m.put(f[0] + ".svg", s.append("</svg>").toString());
		}
		return m;
	}
}
