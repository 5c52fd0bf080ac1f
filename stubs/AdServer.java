// A stand-in for the CPB ad server, which can't be had: it serves on 127.0.0.1 what Cpbelex calls under /api/,
// the ads' log URLs and their image. Its ads and rewards come from stubs/ads.txt; what it was told is kept per uid in memory.
// Run from the project root: java stubs/AdServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

public class AdServer {

	static final String BASE = "http://cpb.adserver.example/";
	static final List<String[]> ads = new ArrayList<>();
	static final Set<String> facts = new HashSet<>();	//"reg|got uid appid toapp actid", "ach uid app event"
	static final Map<String, Integer> hits = new HashMap<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/ads.txt"))) {
			if (!line.startsWith("#"))
				ads.add(line.trim().split(" +"));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/api/", x -> reply(x, api(query(x))));
		server.createContext("/img/", x -> reply(x, Files.readAllBytes(Paths.get("stubs/ad.png"))));
		// a log answers how often it was hit
		server.createContext("/log/", x -> reply(x, hits.merge(x.getRequestURI().getPath(), 1, Integer::sum).toString()));
		server.start();
	}

	static void reply(HttpExchange x, Object body) throws IOException {
		byte[] b = body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body;
		x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
		if (b != null)
			x.getResponseBody().write(b);
		x.close();
	}

	static Map<String, String> query(HttpExchange x) {
		Map<String, String> q = new HashMap<>();
		String raw = x.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return q;
	}

	static String api(Map<String, String> q) {
		String app = q.get("appid"), uid = q.get("uid");
		String reward = uid + " " + app + " " + q.get("toapp") + " " + q.get("actid");
		List<String> val = new ArrayList<>();
		List<String[]> shown = new ArrayList<>();	//the ads shown in app
		for (String[] ad : ads) {
			if (ad[0].equals(app))
				shown.add(ad);
		}
		switch (String.valueOf(q.get("method"))) {
		case "action.getMobileAd":
			for (String[] ad : shown)
				val.add(ad(ad));
			return "{\"val\":[" + String.join(",", val) + "]}";
		case "mobile.getPopAd":
			return shown.isEmpty() ? null : ad(shown.get(0));
		case "mobile.act_getinfo":
			for (String[] ad : shown) {
				if (ad.length < 4)
					continue;
				List<String> arr = new ArrayList<>();
				for (int i = 3; i < ad.length; i++) {
					String[] r = ad[i].split(":");
					String id = uid + " " + app + " " + ad[1] + " " + r[0];
					String status = facts.contains("got " + id) ? "got"
							: facts.contains("reg " + id) && facts.contains("ach " + uid + " " + ad[1] + " " + r[1]) ? "waiting" : "none";
					arr.add(json("appid", app, "toapp", ad[1], "actid", r[0], "event", r[1], "gid", r[2], "status", status));
				}
				val.add("\"" + ad[1] + "\":[" + String.join(",", arr) + "]");
			}
			return "{\"val\":{" + String.join(",", val) + "}}";
		case "mobile.getEventList":
			for (String[] ad : ads) {
				for (int i = 3; ad[1].equals(app) && i < ad.length; i++) {
					String ev = json("evid", ad[i].split(":")[1]);
					if (!val.contains(ev))
						val.add(ev);
				}
			}
			return "{\"val\":[" + String.join(",", val) + "]}";
		case "mobile.eventRegister":
			facts.add("reg " + reward);
			break;
		case "mobile.eventAchieve":
			facts.add("ach " + uid + " " + app + " " + q.get("event"));
			break;
		case "mobile.act_sendgift":
			facts.add("got " + reward);
			break;
		case "mobile.act_click":
			hits.merge("click " + reward, 1, Integer::sum);
			break;
		default:
			return null;
		}
		return "{\"val\":\"ok\"}";
	}

	static String ad(String[] ad) {
		String log = BASE + "log/" + ad[0] + "/" + ad[1] + "/";
		return json("name", ad[2], "toapp", ad[1], "link", BASE + "app/" + ad[1], "img1", BASE + "img/" + ad[1] + ".png",
				"cpb_clk_log", log + "cpbclk", "xd_clk_log", log + "xdclk", "xd_imp_log", log + "imp");
	}

	static String json(String... pairs) {
		StringJoiner j = new StringJoiner(",", "{", "}");
		for (int i = 0; i < pairs.length; i += 2)
			j.add("\"" + pairs[i] + "\":\"" + pairs[i + 1] + "\"");
		return j.toString();
	}
}
