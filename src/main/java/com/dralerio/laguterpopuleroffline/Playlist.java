package com.dralerio.laguterpopuleroffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with the current track, its play order and the repeat and shuffle modes.
 */
public class Playlist
{
	private static final String TAG = "Playlist";
	/**
	 * The track type word of a podcast feed, which the expander replaces by its episodes.
	 */
	static final String PODCAST = "podcast";
	/**
	 * One generator for all playlists' shuffles.
	 */
	private static final Random random = new Random();

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	/**
	 * MANUAL is the user's next; COMPLETED is the end of the track, where ONE_TRACK plays it
	 * again.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String title;
	public String ownerName;
	/**
	 * Asset uris are relative to this folder of the assets; null for the assets' root.
	 */
	public String folder;
	public String format;
	public int sortOrder;
	public String artwork;
	public String author;
	public String description;
	public String category;
	public String genre;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	private final List<AudioItem> items;
	/**
	 * The shuffled play order: order[position] is an item index.
	 */
	private int[] order;
	private boolean shuffled;
	/**
	 * -1 means no current track; next() and previous() then go to the first in play order.
	 */
	private int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items)
	{
		this.id = id;
		this.title = title;
		// The list is held, not copied; both builders pass a fresh copy.
		this.items = items;
		// Identity order, order[i] == i, until shuffle().
		this.order = new int[items.size()];

		for(int i = 0; i < order.length; i++)
			order[i] = i;
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		return items.get(index);
	}

	public String uriAt(int index)
	{
		return items.get(index).uri;
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < items.size());
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	/**
	 * Makes the track a listener chose current; in a shuffled order it takes the first place, as
	 * shuffle() gives the current track, so that the others all follow it.
	 */
	public void chooseTrack(int index)
	{
		currentIndex = index;

		// Only an order already shuffled is changed; otherwise position() shuffles later and puts
		// this track first then.
		if((shuffleMode == ShuffleMode.SHUFFLE) && shuffled)
			putCurrentFirst();
	}

	public AudioItem getCurrentItem()
	{
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	public boolean isCurrentTrack(int index)
	{
		// -1 is never current, even when no track is.
		return (index != -1) && (index == currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for(int i = 0; i < items.size(); i++)
		{
			if(items.get(i).matches(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for(int i = 0; i < items.size(); i++)
		{
			if((uri != null) && uri.equals(items.get(i).uri))
				return i;
		}
		return -1;
	}

	/**
	 * The same playlist, though perhaps another instance of it: the same id.
	 */
	public boolean matches(Playlist other)
	{
		// A null id matches nothing, not even another null id.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	public boolean isSameInstance(Object other)
	{
		return this == other;
	}

	/**
	 * Whether both hold the very same list in the very same play order, so shuffling one has
	 * shuffled the other.
	 */
	public boolean hasSameOrder(Playlist other)
	{
		// Reference comparison of the list and the order array, not their contents.
		return (other != null) && (other.items == items) && (other.order == order);
	}

	/**
	 * A new play order holding every track once; the current track comes first so that the
	 * others all follow it.
	 */
	public void shuffle()
	{
		shuffled = true;

		// Fisher-Yates: every order is equally likely and each index stays exactly once.
		for(int i = order.length - 1; i > 0; i--)
		{
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}

		putCurrentFirst();
	}

	private void putCurrentFirst()
	{
		// The current index swaps with the first place: order {2, 0, 1} with current 1 becomes {1,
		// 0, 2}. With no current track the shuffle stays as it is.
		for(int i = 0; (currentIndex != -1) && (i < order.length); i++)
		{
			if(order[i] == currentIndex)
			{
				order[i] = order[0];
				order[0] = currentIndex;
			}
		}
	}

	/**
	 * Moves to the next track in play order. ONE_TRACK stays on the track at its end, ALL_TRACKS
	 * wraps, OFF stops at the last track; a manual next in ONE_TRACK wraps. From no current
	 * track it goes to the first. Returns false when there is no next track.
	 */
	public boolean next(AdvanceReason reason)
	{
		if(items.isEmpty())
			return false;

		// At a track's end ONE_TRACK keeps the index and the caller plays it again; with no valid
		// current track it advances as usual.
		if((repeatMode == RepeatMode.ONE_TRACK) && (reason != AdvanceReason.MANUAL) && isValidIndex(currentIndex))
			return true;

		// With no current track position() gives -1, so this is 0, the first in play order.
		int position = position() + 1;

		if(position >= items.size())
		{
			// OFF at the last track leaves the current index unchanged.
			if(repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}

		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order; OFF stops at the first, the others wrap.
	 * Returns false when there is no previous track.
	 */
	public boolean previous()
	{
		if(items.isEmpty())
			return false;

		int position = position();
		// From no current track previous also goes to the first; from the first, -1 wraps or
		// stops.
		position = (position == -1) ? 0 : position - 1;

		if(position < 0)
		{
			if(repeatMode == RepeatMode.OFF)
				return false;
			// Wraps to the last place in play order.
			position = items.size() - 1;
		}

		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * The current track's place in play order, -1 for none.
	 */
	private int position()
	{
		// A playlist put in SHUFFLE mode without shuffle() gets its order now.
		if((shuffleMode == ShuffleMode.SHUFFLE) && !shuffled)
			shuffle();

		if(!isValidIndex(currentIndex))
			return -1;

		if(shuffleMode == ShuffleMode.SHUFFLE)
		{
			for(int i = 0; i < order.length; i++)
			{
				if(order[i] == currentIndex)
					return i;
			}
		}
		// In sequential order the place and the index are the same.
		return currentIndex;
	}

	private int indexAt(int position)
	{
		// order holds one entry per item, so every place names a track.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
	}

	/**
	 * A playlist is expandable when its track types hold a podcast feed.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);

		// Bounded by the shorter array; a podcast entry counts only with a non-blank file.
		for(int i = 0; (i < types.length) && (i < files.length); i++)
		{
			if(PODCAST.equalsIgnoreCase(types[i].trim()) && (files[i].trim().length() > 0))
				return true;
		}
		return false;
	}

	public static boolean isLoggingEnabled()
	{
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	static AudioItem makeItem(String[] files, String[] titles, String[] descriptions, String[] types, int index)
	{
		// files must hold index; the other arrays may be shorter or null, and what they lack
		// becomes null.
		return new AudioItem(files[index].trim(), at(titles, index), at(descriptions, index), AudioItem.Source.fromWord(at(types, index)));
	}

	private static String at(String[] values, int index)
	{
		return (values != null) && (index < values.length) ? values[index] : null;
	}

	JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("title", title);
		json.put("ownerName", ownerName);
		json.put("folder", folder);
		json.put("artwork", artwork);
		json.put("author", author);
		json.put("description", description);
		json.put("category", category);
		json.put("genre", genre);
		json.put("repeatMode", repeatMode.name());
		json.put("shuffleMode", shuffleMode.name());
		// The current track, order and shuffled flag are saved so a loaded playlist resumes where
		// it was, in the same order.
		json.put("currentIndex", currentIndex);
		json.put("shuffled", shuffled);

		JSONArray jsonOrder = new JSONArray();
		JSONArray jsonItems = new JSONArray();

		for(int i = 0; i < items.size(); i++)
		{
			AudioItem item = items.get(i);
			JSONObject jsonItem = new JSONObject();
			jsonItem.put("uri", item.uri);
			jsonItem.put("title", item.title);
			jsonItem.put("description", item.description);
			jsonItem.put("artist", item.artist);
			jsonItem.put("album", item.album);
			jsonItem.put("year", item.year);
			jsonItem.put("source", item.source.name());
			jsonItems.put(jsonItem);
			// One order entry per item, so the saved order has the items' length.
			jsonOrder.put(order[i]);
		}
		json.put("items", jsonItems);
		json.put("order", jsonOrder);
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException
	{
		JSONArray jsonItems = json.getJSONArray("items");
		JSONArray jsonOrder = json.getJSONArray("order");
		List<AudioItem> items = new ArrayList<>();

		for(int i = 0; i < jsonItems.length(); i++)
		{
			JSONObject jsonItem = jsonItems.getJSONObject(i);
			// The source must be the name of a Source constant; valueOf throws
			// IllegalArgumentException for any other.
			AudioItem item = new AudioItem(string(jsonItem, "uri"), string(jsonItem, "title"), string(jsonItem, "description"), AudioItem.Source.valueOf(jsonItem.getString("source")));
			item.artist = string(jsonItem, "artist");
			item.album = string(jsonItem, "album");
			item.year = string(jsonItem, "year");
			items.add(item);
		}

		Playlist playlist = new Playlist(string(json, "id"), string(json, "title"), items);
		playlist.ownerName = string(json, "ownerName");
		playlist.folder = string(json, "folder");
		playlist.artwork = string(json, "artwork");
		playlist.author = string(json, "author");
		playlist.description = string(json, "description");
		playlist.category = string(json, "category");
		playlist.genre = string(json, "genre");
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.currentIndex = json.getInt("currentIndex");
		playlist.shuffled = json.getBoolean("shuffled");

		// A shorter saved order leaves the remaining places in identity order; extra entries are
		// ignored.
		for(int i = 0; (i < jsonOrder.length()) && (i < playlist.order.length); i++)
			playlist.order[i] = jsonOrder.getInt(i);
		return playlist;
	}

	private static String string(JSONObject json, String name)
	{
		// put leaves out null fields, and isNull is true for a missing key, so they read back as
		// null.
		return json.isNull(name) ? null : json.optString(name, null);
	}

	/**
	 * Builds a screen's playlist from its four resource arrays (files, titles, descriptions,
	 * track types).
	 */
	public static class PlaylistBuilder
	{
		/**
		 * The playlist's id.
		 */
		public String name;
		public String ownerName;
		public ExpandMode expandMode;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);

			// One item per file; the other arrays may be shorter.
			for(int i = 0; i < files.length; i++)
				items.add(makeItem(files, titles, descriptions, types, i));
			return this;
		}

		public Playlist build()
		{
			// A copy, so later fromResources calls leave a built playlist alone; name becomes the
			// id and the title stays null.
			Playlist playlist = new Playlist(name, null, new ArrayList<>(items));
			playlist.ownerName = ownerName;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			return playlist;
		}
	}

	/**
	 * Builds a playlist from the resource arrays on the playlist manager's thread, replacing each
	 * podcast feed by its episodes. The channel's fields go on the playlist; a feed that cannot
	 * be read leaves the other entries in place.
	 */
	public static class PlaylistExpander
	{
		private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
		private enum State { PENDING, RUNNING, DONE }

		public String folder;
		public String format;
		public int sortOrder;
		public String artwork;
		public String author;
		public String description;
		public String category;
		public String genre;
		private final String id;
		private String title;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because other threads ask for the state while addTracks runs.
		 */
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public void cancel()
		{
			cancelled = true;
			// A local copy, as addFeed clears the field; disconnecting stops a fetch in progress
			// instead of waiting for it.
			HttpURLConnection running = connection;

			if(running != null)
				running.disconnect();
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = State.RUNNING;

			// A cancel stops between entries; the feed read also checks it.
			for(int i = 0; (i < files.length) && !cancelled; i++)
			{
				// A missing type counts as not a podcast.
				if(PODCAST.equalsIgnoreCase(at(types, i) != null ? at(types, i).trim() : ""))
					addFeed(files[i].trim());
				else
					items.add(makeItem(files, titles, descriptions, types, i));
			}
			state = State.DONE;
			return this;
		}

		/**
		 * Null once cancelled.
		 */
		public Playlist build()
		{
			if(cancelled)
				return null;

			Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
			playlist.folder = folder;
			playlist.format = format;
			playlist.sortOrder = sortOrder;
			playlist.artwork = artwork;
			playlist.author = author;
			playlist.description = description;
			playlist.category = category;
			playlist.genre = genre;
			return playlist;
		}

		private void addFeed(String url)
		{
			HttpURLConnection feedConnection = null;

			try
			{
				feedConnection = (HttpURLConnection)new URL(url).openConnection();
				feedConnection.setConnectTimeout(15000);
				feedConnection.setReadTimeout(30000);
				connection = feedConnection;

				// Checked after the connection is published, so a cancel either disconnects it or
				// is seen here.
				if(cancelled)
					return;

				InputStream in = feedConnection.getInputStream();

				try
				{
					readFeed(in);
				}
				finally
				{
					in.close();
				}
			}
			catch(IOException | XmlPullParserException | ClassCastException e)
			{
				Log.w(TAG, "Feed not read: " + url, e);
			}
			finally
			{
				// Cleared before disconnecting, so a later cancel does not reach a finished
				// connection.
				connection = null;

				if(feedConnection != null)
					feedConnection.disconnect();
			}
		}

		/**
		 * Adds the feed's episodes (items with an enclosure) as remote files and takes the
		 * channel's fields; nothing is taken from a feed that does not parse.
		 */
		void readFeed(InputStream in) throws XmlPullParserException, IOException
		{
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces on, getName is the local name and iTunes tags are told apart by
			// their namespace URI.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);

			// A scratch playlist that only collects the channel's fields.
			Playlist channel = new Playlist(null, null, new ArrayList<AudioItem>());
			List<AudioItem> episodes = new ArrayList<>();
			AudioItem episode = null;
			boolean inImage = false;
			int event;

			while(((event = parser.next()) != XmlPullParser.END_DOCUMENT) && !cancelled)
			{
				String name = parser.getName();

				if(event == XmlPullParser.END_TAG)
				{
					// Only an item with an enclosure URL becomes an episode.
					if("item".equals(name) && (episode != null))
					{
						if(episode.hasUri())
							episodes.add(episode);
						episode = null;
					}
					else if("image".equals(name) && !ITUNES.equals(parser.getNamespace()))
						inImage = false;
					continue;
				}
				if(event != XmlPullParser.START_TAG)
					continue;

				boolean itunes = ITUNES.equals(parser.getNamespace());

				// Tags inside an item go to its episode; channel fields are read only outside
				// items.
				if("item".equals(name))
					episode = new AudioItem(null, null, null, AudioItem.Source.REMOTE);
				else if(episode != null)
				{
					if("enclosure".equals(name))
						episode.uri = parser.getAttributeValue(null, "url");
					else if("title".equals(name) && !itunes)
						episode.title = parser.nextText().trim();
					else if("description".equals(name) && !itunes)
						episode.description = parser.nextText().trim();
					else if("author".equals(name) && itunes)
						episode.artist = parser.nextText().trim();
				}
				else if("image".equals(name) && itunes)
					channel.artwork = parser.getAttributeValue(null, "href");
				else if("image".equals(name))
					inImage = true;
				else if("url".equals(name) && inImage && (channel.artwork == null))
					channel.artwork = parser.nextText().trim();
				else if(inImage)
					continue;
				else if("title".equals(name) && !itunes)
					channel.title = parser.nextText().trim();
				else if("author".equals(name) && (channel.author == null))
					channel.author = parser.nextText().trim();
				else if("description".equals(name) && !itunes)
					channel.description = parser.nextText().trim();
				else if("category".equals(name) && itunes && (channel.genre == null))
					channel.genre = parser.getAttributeValue(null, "text");
				else if("category".equals(name) && !itunes && (channel.category == null))
					channel.category = parser.nextText().trim();
			}

			// A cancel mid-feed takes nothing, not even the episodes read so far.
			if(cancelled)
				return;

			items.addAll(episodes);
			// Channel values replace the expander's only where the feed has them.
			title = (channel.title != null) ? channel.title : title;
			author = (channel.author != null) ? channel.author : author;
			description = (channel.description != null) ? channel.description : description;
			category = (channel.category != null) ? channel.category : category;
			genre = (channel.genre != null) ? channel.genre : genre;
			artwork = (channel.artwork != null) ? channel.artwork : artwork;
		}
	}

	/**
	 * A playlist as JSON in the app's files dir, with the time it was written.
	 */
	public static class PlaylistLoader
	{
		public enum StopMode { CANCEL }
		private enum State { PENDING, LOADING, SAVING, DONE, CANCELLED, FAILED }

		/**
		 * When the file was written, in milliseconds since the epoch; set by open.
		 */
		public long timestamp;
		/**
		 * Volatile because another thread sets it to stop open.
		 */
		public volatile StopMode stopMode;
		private volatile State state = State.PENDING;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return isLoading() || isSaving();
		}

		public boolean isLoading()
		{
			return state == State.LOADING;
		}

		public boolean isSaving()
		{
			return state == State.SAVING;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == State.FAILED;
		}

		/**
		 * Reads the file and its time; FileNotFoundException when there is none.
		 */
		public void open(Context context, String fileName) throws IOException
		{
			state = State.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];

			try(InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName)))
			{
				int count;

				while((count = in.read(buffer)) != -1)
				{
					// Checked once per 8 KB read.
					if(stopMode == StopMode.CANCEL)
					{
						state = State.CANCELLED;
						return;
					}
					bytes.write(buffer, 0, count);
				}
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// A file without a timestamp fails as not a playlist file.
				timestamp = json.getLong("timestamp");
				// A cancel after the last read still marks the load cancelled, though json and
				// timestamp are set.
				state = (stopMode == StopMode.CANCEL) ? State.CANCELLED : State.DONE;
			}
			catch(JSONException e)
			{
				state = State.FAILED;
				throw new IOException("Not a playlist file: " + fileName, e);
			}
			catch(IOException e)
			{
				state = State.FAILED;
				throw e;
			}
		}

		/**
		 * The playlist of the file that open read.
		 */
		public Playlist read(Context context) throws IOException
		{
			try
			{
				// Needs a successful open first, which sets json.
				playlist = fromJson(json.getJSONObject("playlist"));
				return playlist;
			}
			catch(JSONException e)
			{
				state = State.FAILED;
				throw new IOException("Not a playlist file", e);
			}
		}

		public void write(Context context, String fileName) throws IOException
		{
			state = State.SAVING;

			try(FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName)))
			{
				JSONObject file = new JSONObject();
				// The same time is stored in the file and kept here.
				timestamp = System.currentTimeMillis();
				file.put("timestamp", timestamp);
				file.put("playlist", playlist.toJson());
				out.write(file.toString().getBytes(StandardCharsets.UTF_8));
				state = State.DONE;
			}
			catch(JSONException e)
			{
				state = State.FAILED;
				throw new IOException("Playlist not written: " + fileName, e);
			}
			catch(IOException e)
			{
				state = State.FAILED;
				throw e;
			}
		}
	}
}
