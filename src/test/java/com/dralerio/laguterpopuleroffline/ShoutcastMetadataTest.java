/*
 * Runs ShoutcastFetchTask against a local HTTP server and checks what reaches its listener.
 * StatusPageServer answers the status page with whatever page and code the test set last, and the
 * stream path with an icy-name header. fetch sets those values, starts the task on the stream URL,
 * and idles the main looper until metadata arrives or ten seconds pass. Between fetches the tests
 * reset metadata to null, so each wait ends only on the new result.
 */
package com.dralerio.laguterpopuleroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Shoutcast v1 status page as ShoutcastFetchTask reads it: the figures of a good page, and the
 * statuses of pages that do not parse.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastMetadataTest
{
	/**
	 * A Shoutcast server on localhost whose /7.html answers with a set page and code (once hold is
	 * released, when set), and whose /stream sends an icy-name header.
	 */
	static class StatusPageServer
	{
		final HttpServer server;
		/**
		 * Volatile because the server's handler threads read these fields while the test thread
		 * writes them.
		 */
		volatile String page = "";
		volatile int code = 200;
		/**
		 * Counts served status pages; a request is counted only after any hold on it is released.
		 */
		volatile int pageRequests;
		/**
		 * When set, every status page request waits until the latch is counted down, which keeps a
		 * fetch pending for as long as a test needs.
		 */
		volatile CountDownLatch hold;

		StatusPageServer(int port) throws IOException
		{
			// Port 0 lets the system choose a free port, which streamUrl reads back; a backlog of
			// 0 means the system default.
			server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			// The page and code are read when each request arrives, so values set between fetches
			// apply to the next request.
			server.createContext("/7.html", exchange -> {
				if(hold != null)
					await(hold);
				pageRequests++;
				send(exchange, code, page);
			});
			server.createContext("/stream", exchange -> {
				exchange.getResponseHeaders().set("icy-name", "Test Radio");
				send(exchange, 200, "audio");
			});
			server.start();
		}

		private static void await(CountDownLatch latch)
		{
			try
			{
				latch.await();
			}
			catch(InterruptedException error)
			{
				// Restores the interrupt flag so the handler thread still sees it after the wait
				// ends early.
				Thread.currentThread().interrupt();
			}
		}

		private static void send(com.sun.net.httpserver.HttpExchange exchange, int code, String text) throws IOException
		{
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			// A positive length sends a fixed-length body; an empty text gives length 0, which
			// makes HttpServer send a chunked body instead.
			exchange.sendResponseHeaders(code, bytes.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		}

		String streamUrl()
		{
			return "http://localhost:" + server.getAddress().getPort() + "/stream";
		}

		void stop()
		{
			server.stop(0);
		}
	}

	private final StatusPageServer server;
	/**
	 * Starts at 1, which differs from the 0 and the negative codes the tests expect, so an
	 * onStatus that never ran leaves it unmatched.
	 */
	private int status = 1;
	private ShoutcastMetadata metadata;

	public ShoutcastMetadataTest() throws IOException
	{
		// JUnit builds one instance per test method, so each test gets its own server on a free
		// port.
		server = new StatusPageServer(0);
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	private void fetch(int code, String page) throws InterruptedException
	{
		server.code = code;
		server.page = page;
		String url = server.streamUrl();
		new ShoutcastFetchTask(new ShoutcastFetchTask.ProgressListener()
		{
			@Override
			public void onMetadata(ShoutcastMetadata fetched)
			{
				metadata = fetched;
			}

			@Override
			public void onStatus(String statusUrl, int code)
			{
				// The listener must report the stream URL it was given, not the status page
				// address.
				assertEquals(url, statusUrl);
				status = code;
			}
		}).execute(url);
		// Each pass runs the work posted to the main looper, where the task delivers its results,
		// then sleeps 10 ms. After ten seconds it gives up and leaves metadata null.
		for(long end = System.currentTimeMillis() + 10000; metadata == null && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void goodPageGivesFiguresSongTitleAndStationName() throws InterruptedException
	{
		// The figures are read in order: 3 current, 1 online, 5 peak, 32 max, 2 unique and 128
		// bitrate. Everything after the sixth comma, commas included, is the song title.
		fetch(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,5,32,2,128,Artist, Song</body></html>");

		assertEquals(0, status);
		assertEquals(3, metadata.currentListeners);
		assertEquals(1, metadata.online);
		assertEquals(5, metadata.peakListeners);
		assertEquals(32, metadata.maxListeners);
		assertEquals(2, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Artist, Song", metadata.getSongTitle());
		assertEquals("Test Radio", metadata.getStationName());
	}

	@Test
	public void pagesThatDoNotParseGiveTheirStatusAndEmptyMetadata() throws InterruptedException
	{
		// Three fields are too few and give -1, a non-numeric field gives -3, and an error page
		// also gives -1. Each case delivers the shared empty metadata.
		fetch(200, "<html><body>3,1,5</body></html>");
		assertEquals(-1, status);
		assertSame(ShoutcastMetadata.empty(), metadata);

		// Reset so that the next wait ends only on the new result.
		metadata = null;
		fetch(200, "<html><body>3,up,5,32,2,128,Song</body></html>");
		assertEquals(-3, status);
		assertSame(ShoutcastMetadata.empty(), metadata);

		metadata = null;
		fetch(404, "<html><head><title>404 Not Found</title></head><body><h1>Not Found</h1><p>The page is not here.</p></body></html>");
		assertEquals(-1, status);
		assertSame(ShoutcastMetadata.empty(), metadata);
	}
}
