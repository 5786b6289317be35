/*
 * Stand-in for the remote servers the app talks to: a podcast host (the feed and its episode files)
 * and a Shoutcast v1 server (a live stream and its /7.html status page). It is not part of the app.
 *
 * GET /<name>   a file of the folder, with its type by extension and Content-Length
 * GET /stream   the stream file of the folder in a loop, audio/mpeg with an icy-name header, until the
 *               client closes or the time limit ends
 * GET /7.html   CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *
 * Settings: port and folder (constructor, or main's arguments, or -Dmediaserver.port / -Dmediaserver.folder);
 * -Dmediaserver.station, -Dmediaserver.streamFile, -Dmediaserver.maxListeners, -Dmediaserver.bitrate (kbit/s)
 * and -Dmediaserver.streamSeconds. Tests: new MediaServer(18080, new File("stubs/mediaserver/files")).start().
 */
package com.dralerio.laguterpopuleroffline.stubs.mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaServer
{
	private final int requestedPort;
	private final File folder;
	private final String stationName = System.getProperty("mediaserver.station", "Stand-in Radio");
	private final String streamFile = System.getProperty("mediaserver.streamFile", "livetone.mp3");
	private final int maxListeners = Integer.getInteger("mediaserver.maxListeners", 32);
	private final int bitrate = Integer.getInteger("mediaserver.bitrate", 32);
	private final int streamSeconds = Integer.getInteger("mediaserver.streamSeconds", 300);

	private final AtomicInteger listeners = new AtomicInteger();
	// The addresses connected now, with their number of connections.
	private final Map<String, Integer> listenerAddresses = new ConcurrentHashMap<>();
	private int peakListeners;
	private HttpServer server;
	private ExecutorService executor;

	public MediaServer(int port, File folder)
	{
		this.requestedPort = port;
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : Integer.getInteger("mediaserver.port", 18080);
		String folder = (args.length > 1) ? args[1] : System.getProperty("mediaserver.folder", "stubs/mediaserver/files");
		MediaServer mediaServer = new MediaServer(port, new File(folder));
		mediaServer.start();
		System.out.println("Stand-in media server on http://localhost:" + mediaServer.getPort() + "/ serving " + mediaServer.folder.getAbsolutePath());
	}

	public synchronized void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", requestedPort), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized void stop()
	{
		if(server != null)
		{
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public synchronized int getPort()
	{
		return (server != null) ? server.getAddress().getPort() : requestedPort;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			if(!"GET".equals(exchange.getRequestMethod()))
			{
				sendText(exchange, 405, "text/plain", "Method not allowed");
			}
			else if(path.equals("/stream"))
			{
				stream(exchange);
			}
			else if(path.equals("/7.html"))
			{
				int streamStatus = new File(folder, streamFile).isFile() ? 1 : 0;
				// A Shoutcast server reports the current song title as SONGTITLE; this stub always
				// reports the stream file's name.
				String status = listeners.get() + "," + streamStatus + "," + peakListeners + "," + maxListeners + ","
						+ listenerAddresses.size() + "," + bitrate + "," + streamFile;
				sendText(exchange, 200, "text/html", "<html><body>" + status + "</body></html>");
			}
			else
			{
				String name = path.substring(1);
				File file = new File(folder, name);
				if(name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile())
				{
					sendText(exchange, 404, "text/plain", "Not found: " + path);
				}
				else
				{
					exchange.getResponseHeaders().set("Content-Type", contentType(name));
					exchange.sendResponseHeaders(200, file.length());
					try(OutputStream out = exchange.getResponseBody())
					{
						Files.copy(file.toPath(), out);
					}
				}
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private void stream(HttpExchange exchange) throws IOException
	{
		byte[] audio = Files.readAllBytes(new File(folder, streamFile).toPath());
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		listenerAddresses.merge(address, 1, Integer::sum);
		synchronized(this)
		{
			peakListeners = Math.max(peakListeners, listeners.incrementAndGet());
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", stationName);
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// A tenth of a second of audio at the bitrate, every tenth of a second.
			int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
			// Unlike a live Shoutcast stream, which runs as long as its source does, this one ends
			// after streamSeconds (300 by default).
			long end = System.currentTimeMillis() + streamSeconds * 1000L;
			int offset = 0;
			while(System.currentTimeMillis() < end)
			{
				int length = Math.min(chunk, audio.length - offset);
				out.write(audio, offset, length);
				out.flush();
				offset = (offset + length) % audio.length;
				Thread.sleep(100);
			}
			out.close();
		}
		catch(IOException | InterruptedException e)
		{
			// The client closed the connection, or the server stops.
		}
		finally
		{
			listeners.decrementAndGet();
			listenerAddresses.computeIfPresent(address, (key, count) -> (count > 1) ? count - 1 : null);
		}
	}

	private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static String contentType(String name)
	{
		String lower = name.toLowerCase();
		if(lower.endsWith(".mp3"))
		{
			return "audio/mpeg";
		}
		if(lower.endsWith(".ogg"))
		{
			return "audio/ogg";
		}
		if(lower.endsWith(".wav"))
		{
			return "audio/wav";
		}
		if(lower.endsWith(".png"))
		{
			return "image/png";
		}
		if(lower.endsWith(".xml"))
		{
			return "application/rss+xml";
		}
		return "application/octet-stream";
	}
}
