package com.dralerio.laguterpopuleroffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status from its server's Shoutcast v1 page /7.html, whose body holds
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE, and
 * the station name from the stream's icy-name header. The one parameter is the stream's URL.
 */
class ShoutcastFetchTask extends BackgroundTask<String, ShoutcastMetadata>
{
	/**
	 * Told on the main thread how the fetch went: onStatus first, then onMetadata, which gets
	 * ShoutcastMetadata.empty() when the status is not 0.
	 */
	interface ProgressListener
	{
		void onMetadata(ShoutcastMetadata metadata);

		/**
		 * @param url the stream's URL
		 * @param status 0 parsed; -1 the page holds fewer than seven fields, as an HTML error
		 *            page does; -2 the page could not be read; -3 a figure is not a number
		 */
		default void onStatus(String url, int status)
		{
		}
	}

	static final int STATUS_OK = 0;
	static final int STATUS_TOO_FEW_FIELDS = -1;
	static final int STATUS_UNREACHABLE = -2;
	static final int STATUS_NOT_A_NUMBER = -3;

	private static final int TIMEOUT_MILLISECS = 10000;

	private final ProgressListener listener;
	private String url;
	private int status;

	ShoutcastFetchTask(ProgressListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... urls)
	{
		// Kept in a field so onPostExecute can hand it to onStatus.
		url = urls[0];

		String[] fields;

		try
		{
			fields = bodyOf(read(new URL(new URL(url), "/7.html"))).split(",", 7);
		}
		catch(IOException error)
		{
			status = STATUS_UNREACHABLE;
			return(ShoutcastMetadata.empty());
		}

		if(fields.length < 7)
		{
			status = STATUS_TOO_FEW_FIELDS;
			return(ShoutcastMetadata.empty());
		}

		// Only the first six fields are numbers; the seventh is the song title.
		int[] figures = new int[6];

		try
		{
			for(int i = 0; i < figures.length; i++)
				figures[i] = Integer.parseInt(fields[i].trim());
		}
		catch(NumberFormatException error)
		{
			status = STATUS_NOT_A_NUMBER;
			return(ShoutcastMetadata.empty());
		}

		// Set before the station name is read, because a failure there only leaves the name empty.
		status = STATUS_OK;

		// A cancelled task skips the second connection.
		String stationName = isCancelled() ? "" : readStationName();
		return(new ShoutcastMetadata(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5], fields[6].trim(), stationName));
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata)
	{
		// Status comes first, so the listener knows why the metadata may be empty.
		listener.onStatus(url, status);
		listener.onMetadata(metadata);
	}

	/**
	 * The page's text, also when the server answers with an error page.
	 */
	private static String read(URL pageUrl) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)pageUrl.openConnection();

		try
		{
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			// A Shoutcast v1 server sends the stream, not the page, to clients that are not
			// browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			// A code of 400 or more gives its body only through the error stream, which can be
			// null.
			InputStream input = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();

			if(input == null)
				return("");

			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];

			try
			{
				for(int count = input.read(buffer); count != -1; count = input.read(buffer))
					page.write(buffer, 0, count);
			}
			finally
			{
				input.close();
			}

			return(page.toString("UTF-8"));
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * The text between <body> and </body>, or the whole page when it has no body tag.
	 */
	private static String bodyOf(String page)
	{
		// Locale.US keeps tag matching independent of the device language.
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body");

		if(start == -1)
			return(page.trim());

		// Moves past the tag's attributes to the character after '>'. With no '>', indexOf gives
		// -1 and start becomes 0.
		start = lower.indexOf('>', start) + 1;

		int end = lower.indexOf("</body>", start);
		return(page.substring(start, end == -1 ? page.length() : end).trim());
	}

	/**
	 * The stream's icy-name header; only the headers are read, the stream itself is not.
	 */
	private String readStationName()
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();

			try
			{
				connection.setConnectTimeout(TIMEOUT_MILLISECS);
				connection.setReadTimeout(TIMEOUT_MILLISECS);

				String name = connection.getHeaderField("icy-name");
				return(name != null ? name.trim() : "");
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch(IOException error)
		{
			return("");
		}
	}
}
