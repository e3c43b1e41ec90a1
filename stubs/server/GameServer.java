/*
 * Stand-in for the game's server (a game's server is not rebuilt): serves on 127.0.0.1 what the
 * app asks under /quiz/, computed from its input, questions.txt and news.html beside this file,
 * and prints each request it gets. Run on its own: java stubs/server/GameServer.java [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameServer {

	static final Path DIR = Path.of("stubs", "server");
	static final String[] RESOURCE_FOLDERS = { "resource16K", "resource16Kchild", "resource16KSpkAtt" };

	/** The page served at page/showNews; an empty one makes the app say there is no news. */
	public static String news;
	static List<String[]> questions;
	static byte[] resourceZip;
	static long resourceBytes;
	static int resourceEntries;
	static final Map<String, String> userSn = new ConcurrentHashMap<>();
	static final Map<String, Integer> userExp = new ConcurrentHashMap<>();
	static int logins;
	static HttpServer server;
	/** Every request line printed so far, in order. */
	public static final List<String> requests = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
	}

	/** Starts once per class loader; the port a previous start took is kept. */
	public static synchronized void start(int port) throws IOException {
		if (server != null) {
			return;
		}
		news = Files.readString(DIR.resolve("news.html"));
		questions = Files.readAllLines(DIR.resolve("questions.txt")).stream()
				.filter(line -> !line.startsWith("#") && !line.isBlank())
				.map(line -> line.split("\\|", -1)).toList();
		if (resourceZip == null) {
			buildResourceZip();
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/quiz/", GameServer::handle);
		server.start();
		System.out.println("[server] listening on 127.0.0.1:" + port);
	}

	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	static void buildResourceZip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String folder : RESOURCE_FOLDERS) {
				zip.putNextEntry(new ZipEntry(folder + "/"));
				zip.closeEntry();
				byte[] model = new byte[8192];
				new Random(folder.hashCode()).nextBytes(model);
				zip.putNextEntry(new ZipEntry(folder + "/model.bin"));
				zip.write(model);
				zip.closeEntry();
				resourceBytes += model.length;
				resourceEntries += 2;
			}
		}
		resourceZip = bytes.toByteArray();
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/quiz/".length());
		Map<String, String> params = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			params.putAll(params(query));
		}
		StringBuilder printed = new StringBuilder();
		params.forEach((key, value) -> printed.append(' ').append(key).append('=')
				.append(key.equals("file") ? "(" + Base64.getMimeDecoder().decode(value).length + " bytes)" : value));
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + printed;
		requests.add(request);
		System.out.println("[server] " + request);

		Matcher m;
		byte[] body;
		String type = "text/plain; charset=utf-8";
		if (path.equals("api/login")) {
			body = login(params).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("download/resource16K.zip")) {
			body = resourceZip;
			type = "application/zip";
		} else if (path.equals("api/getQuestion")) {
			StringBuilder ids = new StringBuilder();
			for (String[] q : questions) {
				if (q[1].equals(params.get("stage"))) {
					ids.append(ids.length() > 0 ? "o" : "").append(q[0]);
				}
			}
			body = ids.toString().getBytes(StandardCharsets.UTF_8);
		} else if ((m = Pattern.compile("api/getQuestionInfo/(\\d+)").matcher(path)).matches() && question(m.group(1)) != null) {
			String[] q = question(m.group(1));
			body = ("{\"sn\":" + q[0] + ",\"topic\":\"" + q[2] + "\",\"answer\":\"" + q[3] + "\",\"wrong_answer\":\"" + q[4]
					+ "\",\"provider\":" + q[5] + ",\"source\":\"" + q[6] + "\"}").getBytes(StandardCharsets.UTF_8);
		} else if ((m = Pattern.compile("download//buildData/quiz_(\\d+)\\.zip").matcher(path)).matches() && question(m.group(1)) != null) {
			body = taskZip(question(m.group(1)));
			type = "application/zip";
		} else if ((m = Pattern.compile("api/receive/(\\w+)").matcher(path)).matches()) {
			userExp.put(m.group(1), Integer.parseInt(params.getOrDefault("exp", "0")));
			body = "0".getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("api/report") || path.equals("api/createTopic")) {
			body = "0".getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("page/showNews")) {
			body = news.getBytes(StandardCharsets.UTF_8);
			type = "text/html; charset=utf-8";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static synchronized String login(Map<String, String> params) {
		String email = params.getOrDefault("gmail", "");
		String user = email.isEmpty() ? "guest-" + params.getOrDefault("android_id", "") : email;
		String sn = userSn.computeIfAbsent(user, key -> String.valueOf(userSn.size() + 1));
		int exp = email.isEmpty() ? 0 : userExp.getOrDefault(sn, 0);
		logins++;
		return "{\"status\":\"0\",\"email\":\"" + email + "\",\"exp\":" + exp + ",\"user_sn\":\"" + sn
				+ "\",\"login_id\":\"" + logins + "\",\"init_file_size\":\"" + resourceBytes
				+ "\",\"init_file_count\":\"" + resourceEntries + "\"}";
	}

	static String[] question(String sn) {
		for (String[] q : questions) {
			if (q[0].equals(sn)) {
				return q;
			}
		}
		return null;
	}

	/** The recognizer's task: the answer words, correct ones first, one a line. */
	static byte[] taskZip(String[] q) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("quiz_" + q[0] + "/"));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("quiz_" + q[0] + "/task.txt"));
			zip.write((q[3] + ";" + q[4]).replace(';', '\n').concat("\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	static Map<String, String> params(String text) {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
