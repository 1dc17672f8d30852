package com.rallanix.util;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A server on 127.0.0.1 that answers each path as a test says and keeps what it was sent. */
class TestServer {
	final HttpServer server;
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	volatile byte[] lastBody;
	volatile String lastContentType;

	TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	void answer(String path, int status, byte[] body) {
		server.createContext(path, exchange -> {
			lastContentType = exchange.getRequestHeaders().getFirst("Content-Type");
			lastBody = exchange.getRequestBody().readAllBytes();
			requests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
