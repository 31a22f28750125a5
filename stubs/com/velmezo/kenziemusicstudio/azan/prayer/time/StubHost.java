package com.velmezo.kenziemusicstudio.azan.prayer.time;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the hosts the playlists name (the podcast feeds and their episodes, the live
 * streams and their status pages): serves the files under a folder (stubs/host) over HTTP on
 * localhost. In .xml and .html files, {host} stands for this server's host and port.
 */
public final class StubHost implements HttpHandler
{
	/** The port the shipped playlists name. */
	public static final int PORT = 8931;

	private final File root;
	private final String host;

	private StubHost(final File root, final String host)
	{
		this.root = root;
		this.host = host;
	}

	public static HttpServer start(final int port, final File root) throws IOException
	{
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new StubHost(root, "localhost:" + server.getAddress().getPort()));
		server.start();
		return server;
	}

	@Override
	public void handle(final HttpExchange exchange) throws IOException
	{
		final File file = new File(this.root, exchange.getRequestURI().getPath());
		if (!file.isFile() || !file.getCanonicalPath().startsWith(this.root.getCanonicalPath()))
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		final String name = file.getName();
		byte[] body = Files.readAllBytes(file.toPath());
		String type = "audio/ogg";
		if (name.endsWith(".xml") || name.endsWith(".html"))
		{
			type = name.endsWith(".xml") ? "application/rss+xml" : "text/html";
			body = new String(body, StandardCharsets.UTF_8).replace("{host}", this.host).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(final String[] args) throws IOException
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT, new File(args.length > 1 ? args[1] : "stubs/host"));
		System.out.println("serving stubs/host on http://localhost:" + (args.length > 0 ? args[0] : PORT));
	}
}
