/*
 * Serves every path from one handler over notes held in memory. A request whose session cookie is
 * unknown gets a new session and the field notes page, whatever path it asked for, only if its
 * query or form carries the configured Username and Password; otherwise it gets the sign-in form.
 * Posting a log removes its note, and a submit of type 45 first returns a confirm form before
 * anything is recorded.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A stand-in for the geocaching site, not the site itself: it serves only the pages GCWorker
 * reads (sign-in, field notes, log form) from a notes file, and records the logs posted to it.
 * Start it with: java stubs/SiteStub.java PORT USERNAME PASSWORD NOTES_FILE
 * Each line of the notes file is: code TAB cache name TAB date TAB log type TAB log text.
 */
public class SiteStub {

	private static final String[][] logTypes = {
		{"2", "Found it"}, {"3", "Didn't find it"}, {"4", "Write note"}, {"45", "Needs Maintenance"}};
	private static final String logFormFields = "ctl00$ContentBody$LogBookPanel1$";

	private final String username;
	private final String password;
	private final Map<String, String[]> notes = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
	private final HttpServer server;
	/**
	 * Each recorded log as code, posted log type value and posted text.
	 */
	public final List<String[]> logged = Collections.synchronizedList(new LinkedList<String[]>());

	public SiteStub(int port, String username, String password, String notesFile) throws IOException {
		this.username = username;
		this.password = password;
		for (String line : Files.readAllLines(Paths.get(notesFile), StandardCharsets.UTF_8)) {
			String[] note = line.split("\t", -1);
			if (note.length == 5) {
				notes.put(note[0], note);
			}
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
		form.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String session = cookie == null ? "" : cookie.replaceAll(".*session=([^;]*).*", "$1");
		String path = exchange.getRequestURI().getPath();
		if (!sessions.contains(session)) {
			if (!username.equals(form.get("Username")) || !password.equals(form.get("Password"))) {
				respond(exchange, 200, "Geocaching > Sign In", "<form method=\"post\" action=\"/my/fieldnotes.aspx\">"
						+ "<input type=\"text\" name=\"Username\"><input type=\"password\" name=\"Password\">"
						+ "<input type=\"submit\" name=\"ctl00$ContentBody$btnSignIn\" value=\"Sign In\"></form>");
				return;
			}
			session = UUID.randomUUID().toString();
			sessions.add(session);
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
			path = "/my/fieldnotes.aspx";
		}
		if (path.equals("/my/fieldnotes.aspx")) {
			respond(exchange, 200, "Geocaching > Your Profile > Field Notes", fieldNotes(exchange));
		} else if (path.equals("/seek/log.aspx") && notes.containsKey(form.get("wp"))) {
			respond(exchange, 200, "Geocaching > Post a New Log", log(form));
		} else {
			respond(exchange, 404, "Not Found", "");
		}
	}

	private String fieldNotes(HttpExchange exchange) {
		StringBuilder rows = new StringBuilder();
		synchronized (notes) {
			for (String[] note : notes.values()) {
				rows.append("<tr><td></td><td><a href=\"http://").append(exchange.getRequestHeaders().getFirst("Host"))
						.append("/geocache/").append(escape(note[0])).append("\">").append(escape(note[1])).append("</a></td><td>")
						.append(escape(note[2])).append("</td><td>").append(escape(note[3]))
						.append("</td><td><a href=\"seek/log.aspx?wp=").append(escape(note[0])).append("\">Compose Log</a></td></tr>");
			}
		}
		if (rows.length() == 0) {
			return "<p>You have no field notes.</p>";
		}
		return "<table class=\"Table\"><thead><tr><th></th><th>Geocache</th><th>Date</th><th>Type</th><th></th></tr></thead><tbody>"
				+ rows + "</tbody></table>";
	}

	private String log(Map<String, String> form) {
		String code = form.get("wp");
		String[] note = notes.get(code);
		String type = form.get(logFormFields + "ddLogType");
		String text = form.get(logFormFields + "uxLogInfo");
		String action = "<form id=\"aspnetForm\" method=\"post\" action=\"/seek/log.aspx?wp=" + escape(code) + "\">";
		if (form.containsKey(logFormFields + "btnSubmitLog") && "45".equals(type)) {
			return action + "<p>Please confirm your log.</p>"
					+ "<input type=\"hidden\" name=\"" + logFormFields + "ddLogType\" value=\"45\">"
					+ "<input type=\"hidden\" name=\"" + logFormFields + "uxLogInfo\" value=\"" + escape(text) + "\">"
					+ "<input type=\"submit\" name=\"" + logFormFields + "btnConfirm\" value=\"Confirm\"></form>";
		}
		if (form.containsKey(logFormFields + "btnSubmitLog") || form.containsKey(logFormFields + "btnConfirm")) {
			notes.remove(code);
			logged.add(new String[] {code, type, text});
			System.out.println("Logged " + code + " (" + note[1] + "), type " + type + ": " + text);
			return "<span id=\"ctl00_ContentBody_LogBookPanel1_lblErrorMessage\"><p class=\"Success\">Your log has been posted.</p></span>";
		}
		StringBuilder options = new StringBuilder("<option value=\"-1\">- Select Type of Log -</option>");
		for (String[] logType : logTypes) {
			options.append("<option value=\"").append(logType[0]).append(logType[1].equals(note[3]) ? "\" selected=\"selected\">" : "\">")
					.append(escape(logType[1])).append("</option>");
		}
		return action + "<h2>" + escape(note[1]) + "</h2>"
				+ "<select name=\"" + logFormFields + "ddLogType\">" + options + "</select>"
				+ "<textarea name=\"" + logFormFields + "uxLogInfo\">" + escape(note[4]) + "</textarea>"
				+ "<input type=\"submit\" name=\"" + logFormFields + "btnSubmitLog\" value=\"Submit Log Entry\"></form>";
	}

	private static void respond(HttpExchange exchange, int status, String title, String body) throws IOException {
		byte[] bytes = ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>"
				+ body + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parse(String encoded) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] keyValue = pair.split("=", 2);
				values.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
		}
		return values;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException {
		new SiteStub(Integer.parseInt(args[0]), args[1], args[2], args[3]).start();
		System.out.println("Site stand-in listening on http://localhost:" + args[0] + "/");
	}
}
