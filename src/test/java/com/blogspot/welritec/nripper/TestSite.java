/*
 * Serves fixed responses from the JDK's HttpServer, with one handler for all paths that picks a
 * body by exact path match. The port is chosen by the system, so callers build addresses with
 * url(), which reads it back from the bound address.
 */
package com.blogspot.welritec.nripper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A small site on 127.0.0.1: a page with a title, text, a style sheet naming an image, an image,
 * a link to a second page, one to a redirect and one to a missing page.
 */
public class TestSite implements HttpHandler {

	private final HttpServer server;

	public TestSite() throws IOException {
		// Port 0 lets the system choose a free port; backlog 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/index.html")) {
			send(exchange, 200, "text/html", "<html><head><title>Zoo Index</title>"
					+ "<link rel=\"stylesheet\" href=\"style.css\"></head><body><h1>Welcome</h1>"
					+ "<p>The quick zebrafish jumps.</p><img src=\"img.png\">"
					+ "<a href=\"page2.html#part\">second</a> <a href=\"/redirect\">moved</a> "
					+ "<a href=\"/missing.html\">missing</a></body></html>");
		} else if (path.equals("/page2.html")) {
			// page2 names utf-8 in its content type while index.html names none, so both charset
			// cases get crawled.
			send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>Second</title></head><body>Second page</body></html>");
		} else if (path.equals("/target.html")) {
			send(exchange, 200, "text/plain", "redirect target");
		} else if (path.equals("/style.css")) {
			send(exchange, 200, "text/css", "body { background: url('img.png'); }");
		} else if (path.equals("/img.png")) {
			// The bundled icon is read with a single read into a 4096-byte buffer and carried as
			// an ISO-8859-1 string, which send turns back into the same bytes.
			InputStream in = TestSite.class.getResourceAsStream("/static/icon.png");
			byte[] png = new byte[4096];
			send(exchange, 200, "image/png", new String(png, 0, in.read(png), "ISO-8859-1"));
		} else if (path.equals("/redirect")) {
			exchange.getResponseHeaders().set("Location", "/target.html");
			send(exchange, 302, "text/html", "");
		} else {
			send(exchange, 404, "text/html", "not found");
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		// ISO-8859-1 maps each char from 0 to 255 to one byte, so binary bodies pass through a
		// String unchanged.
		byte[] bytes = body.getBytes("ISO-8859-1");
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// HttpExchange reads -1 as no body and 0 as chunked, so an empty body such as the
		// redirect's must pass -1.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
