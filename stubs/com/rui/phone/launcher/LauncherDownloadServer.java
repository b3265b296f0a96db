package com.rui.phone.launcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the launcher download service (launcher-service.example), which can't be had here.
 * It listens on 127.0.0.1 and serves the files of one folder; POST
 * /system/client/getLauncher.html with plat and license answers the URL of the folder's launcher
 * apk. The app reaches it by its own URL when http.proxyHost and http.proxyPort point here.
 */
public class LauncherDownloadServer {

	private final HttpServer server;
	private final File dir;
	private volatile Map<String, String> lastForm;

	public LauncherDownloadServer(int port, File dir) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
	}

	public void start() {
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The form fields of the last getLauncher request. */
	public Map<String, String> getLastForm() {
		return lastForm;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("POST".equals(exchange.getRequestMethod()) && "/system/client/getLauncher.html".equals(path)) {
			Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"));
			lastForm = form;
			if (!form.containsKey("plat") || !form.containsKey("license")) {
				send(exchange, 400, "plat and license are required".getBytes("UTF-8"));
				return;
			}
			String[] apks = dir.list();
			Arrays.sort(apks);
			for (String name : apks) {
				if (name.endsWith(".apk")) {
					String host = exchange.getRequestHeaders().getFirst("Host");
					send(exchange, 200, ("http://" + host + "/" + name).getBytes("UTF-8"));
					return;
				}
			}
			send(exchange, 404, "no launcher apk".getBytes("UTF-8"));
		} else {
			File file = new File(dir, path.substring(1));
			if ("GET".equals(exchange.getRequestMethod()) && file.isFile()) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, "not found".getBytes("UTF-8"));
			}
		}
	}

	private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int r;
		while ((r = in.read(buffer)) != -1) {
			out.write(buffer, 0, r);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
