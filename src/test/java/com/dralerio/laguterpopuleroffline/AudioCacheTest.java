/*
 * Tests AudioCacheService and AudioCacheMap under Robolectric, downloading from a MediaServer that
 * is started once for the class on a port the system picks. Each test hosts the service through a
 * ServiceController and records the AudioCache local broadcasts with one receiver, which also
 * snapshots the download notification on every progress broadcast. Work is driven by starting
 * intents and then calling waitFor, which keeps handing started services to hosted instances and
 * idling the main looper until a condition holds or ten seconds pass. tearDown destroys every
 * hosted service and calls registerCache with null for each cache file name the tests use. The
 * last four tests use AudioCacheMap on its own, without the service.
 */
package com.dralerio.laguterpopuleroffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dralerio.laguterpopuleroffline.CacheItem.Status;
import com.dralerio.laguterpopuleroffline.stubs.mediaserver.MediaServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

// AudioCacheService and the workers it starts, downloading from the stand-in media server.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Every action, extra and broadcast name in these tests is built by appending to this prefix.
	 */
	private static final String P = "com.dralerio.laguterpopuleroffline.";
	/**
	 * A relative path, so it depends on the working directory. The server serves these files, and
	 * the download test compares the cached bytes with the file kept here.
	 */
	private static final File FILES = new File("stubs/mediaserver/files");
	private static MediaServer server;

	private Application app;
	private AudioCacheService service;
	/**
	 * Keyed by class name, so pump can route a started intent to its instance and tearDown can
	 * destroy each one.
	 */
	private final Map<String, ServiceController<? extends Service>> hosted = new HashMap<>();
	/**
	 * Every recorded broadcast except progress, in arrival order. last() and statuses() scan it.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Each entry is the notification posted under audio_download_notification at the moment a
	 * PROGRESS broadcast arrived, so the last entry shows the final progress.
	 */
	private final List<Notification> progressNotifications = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The progress broadcast itself is not kept. The notification currently posted is read
			// from the shadow NotificationManager instead.
			if(intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS"))
				progressNotifications.add(shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
			else
				broadcasts.add(intent);
		}
	};

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the server bind any free port. url() reads the chosen port back through
		// getPort.
		server = new MediaServer(0, FILES);
		server.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for(String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"})
			filter.addAction(P + "AudioCache.broadcast." + name);
		filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
		// An IntentFilter rejects an intent that carries a category the filter lacks, so this lets
		// broadcasts sent with CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		service = host(AudioCacheService.class);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		for(ServiceController<? extends Service> controller : hosted.values())
			controller.destroy();
		// registerCache is static, so a map registered in one test would otherwise still be
		// registered in the next.
		for(String name : new String[] {"audio_cache.dat", "one.dat", "two.dat", "Audio581100_cache.dat"})
			AudioCacheService.registerCache(name, null);
	}

	/**
	 * Runs onCreate but not onStartCommand. Starts reach the instance later through pump, which
	 * finds the controller by class name.
	 */
	private <T extends Service> T host(Class<T> cls)
	{
		ServiceController<T> controller = Robolectric.buildService(cls).create();
		hosted.put(cls.getName(), controller);
		return(controller.get());
	}

	// Hands each service the app started to its hosted instance; the workers run on their own threads.
	private void pump()
	{
		Intent intent;
		// Robolectric records each startService call, and getNextStartedService pops them in order
		// until none are left.
		while((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			// The first start of a class not yet hosted, such as a worker the service starts,
			// creates that service here by reflection.
			if(!hosted.containsKey(name))
			{
				try
				{
					host(Class.forName(name).asSubclass(Service.class));
				}
				catch(ClassNotFoundException e)
				{
					// A started component that cannot be loaded fails the test.
					throw new AssertionError(e);
				}
			}
			// Every delivery uses flags 0 and startId 1.
			hosted.get(name).get().onStartCommand(intent, 0, 1);
		}
	}

	/**
	 * Polls about every 10 ms. Each round delivers started services and runs pending main-looper
	 * tasks, which is where local broadcasts reach the recorder. Without pump, a worker the
	 * service starts would never run, and a condition such as DOWNLOADED would never become true.
	 */
	private void waitFor(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while(!done.getAsBoolean())
		{
			// Fails the test once ten seconds have passed without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			pump();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private String url(String path)
	{
		return("http://localhost:" + server.getPort() + "/" + path);
	}

	private Intent request(String action, String uri)
	{
		// An explicit intent to AudioCacheService whose action is the given name and whose
		// FROM_URI extra is the URI.
		return(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
	}

	/**
	 * Returns the most recent broadcast of that name, or null if none was recorded.
	 */
	private Intent last(String broadcast)
	{
		Intent found = null;
		for(Intent intent : broadcasts)
			if(intent.getAction().equals(P + "AudioCache.broadcast." + broadcast))
				found = intent;
		return(found);
	}

	private boolean sent(String broadcast)
	{
		return(last(broadcast) != null);
	}

	/**
	 * Collects the STATUS extras of the STATUS_CHANGE broadcasts for this URI, in arrival order.
	 */
	private List<String> statuses(String uri)
	{
		List<String> statuses = new ArrayList<>();
		for(Intent intent : broadcasts)
			if(intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE")))
				statuses.add(intent.getStringExtra(P + "extra.STATUS"));
		return(statuses);
	}

	/**
	 * Waits for any DOWNLOADED broadcast, not one for this URI in particular.
	 */
	private void download(String uri) throws InterruptedException
	{
		app.startService(request("DOWNLOAD", uri));
		waitFor(() -> sent("DOWNLOADED"));
	}

	@Test
	public void downloadKeepsTheFileMarksTheItemAndFiresAutoplay() throws Exception
	{
		String uri = url("episode1.ogg");
		// The autoplay intent is an immutable pending broadcast. The check below expects its
		// action on the first broadcast the shadow application recorded.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent(P + "test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		app.startService(request("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
		waitFor(() -> sent("DOWNLOADED"));

		CacheItem item = service.getItem(uri);
		byte[] expected = Files.readAllBytes(new File(FILES, "episode1.ogg").toPath());
		assertArrayEquals(expected, Files.readAllBytes(new File(item.path).toPath()));
		assertTrue(item.downloaded);
		assertEquals(Status.DOWNLOADED, item.status);
		assertEquals(item.path, service.getItemPath(item.fileName));
		// Each status change is broadcast once, in this exact order, for the URI.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
		assertEquals(P + "test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		Notification progress = progressNotifications.get(progressNotifications.size() - 1);
		// Progress and maximum both equal the file's length in bytes, so the last notification
		// shows the download complete.
		assertEquals(expected.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(expected.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(item.fileName, progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The service has left the foreground once the download ends.
		assertTrue(shadowOf(service).isForegroundStopped());

		// Asked again, the file it holds is answered at once.
		service.downloadDefault(uri);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sent("ALREADY_IN_CACHE"));
		// A cached file answered at once leaves the item READY, not DOWNLOADED.
		assertEquals(Status.READY, service.getItem(uri).status);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception
	{
		// The test waits for DOWNLOADING before cancelling, so this download must still be running
		// at that point.
		String uri = url("stream");
		service.downloadDefault(uri);
		waitFor(() -> service.getItem(uri).status == Status.DOWNLOADING);
		// Read while the download runs, so the partial file's removal can be checked after the
		// cancel.
		String path = service.getItemPath(uri);

		service.cancelDownload(uri);
		waitFor(() -> service.getItem(uri).status == Status.CANCELLED);
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception
	{
		String uri = url("episode2.ogg");
		download(uri);
		String path = service.getItemPath(uri);
		assertTrue(new File(path).exists());

		// Deleting a file needs no network.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.startService(request("DELETE", uri));
		waitFor(() -> sent("DELETED"));
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(uri));
		assertEquals(Status.READY, service.getItem(uri).status);
	}

	@Test
	public void refusedMimeTypeEndsInError() throws Exception
	{
		String uri = url("7.html");
		service.downloadDefault(uri);
		// Read right after the request, before the error arrives, so the check below covers any
		// file the download made.
		String path = service.getItemPath(uri);
		waitFor(() -> sent("ERROR"));

		assertEquals(Status.ERROR, service.getItem(uri).status);
		// The error message names the refused MIME type.
		assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(uri));
	}

	@Test
	public void cacheFileIsSavedLoadedAndMerged() throws Exception
	{
		String uri = url("episode1.ogg");
		// Selected before downloading, so the save that follows writes to this file.
		service.selectFile("audio_cache.dat");
		download(uri);
		// SAVED may arrive after DOWNLOADED, so this waits a second time.
		waitFor(() -> sent("SAVED"));
		// The cache file is a JSON array of item objects with uri, downloaded, path and status
		// keys.
		JSONArray saved = new JSONArray(new String(Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath()), StandardCharsets.UTF_8));
		assertEquals(uri, saved.getJSONObject(0).getString("uri"));
		assertTrue(saved.getJSONObject(0).getBoolean("downloaded"));

		// Another instance, once the map is no longer registered, reads it back from the file.
		hosted.remove(AudioCacheService.class.getName()).destroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
		// Cleared so the LOADED wait sees only the new instance's broadcast.
		broadcasts.clear();
		service = host(AudioCacheService.class);
		service.selectFile("audio_cache.dat");
		waitFor(() -> sent("LOADED"));
		assertTrue(service.isDownloaded(uri));
		assertEquals(saved.getJSONObject(0).getString("path"), service.getItemPath(uri));

		// A screen's own cache file is folded into the current one and deleted.
		File own = app.getFileStreamPath("Audio581100_cache.dat");
		// This file holds one item, with CANCELLED status and no downloaded key.
		Files.write(own.toPath(), "[{\"uri\":\"http://localhost/old.ogg\",\"status\":\"CANCELLED\"}]".getBytes(StandardCharsets.UTF_8));
		broadcasts.clear();
		service.mergeAndDelete("Audio581100_cache.dat");
		// Both the LOADED broadcast and the removal of the merged file are needed before the
		// checks.
		waitFor(() -> sent("LOADED") && !own.exists());
		assertEquals(Status.CANCELLED, service.getItem("http://localhost/old.ogg").status);
		assertTrue(service.isDownloaded(uri));

		// A change made while a save runs, after the saver wrote the file, is written by the next
		// save that asks for changes only.
		Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
		app.startService(save);
		// Hosts AudioCacheSaver and hands it the save. The next line idles the saver's own service
		// looper, read from its mServiceLooper field, so the queued save is processed before the
		// change below.
		pump();
		shadowOf((Looper)ReflectionHelpers.getField(hosted.get(AudioCacheSaver.class.getName()).get(), "mServiceLooper")).idle();
		Thread.sleep(20);
		service.setItemStatus("http://localhost/new.ogg", Status.QUEUED);
		shadowOf(Looper.getMainLooper()).idle();
		broadcasts.clear();
		// putExtra changes the same Intent object, so this second start is the same save with
		// ONLY_IF_CHANGED set to true.
		app.startService(save.putExtra(P + "extra.ONLY_IF_CHANGED", true));
		waitFor(() -> sent("SAVED"));
		assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath()), StandardCharsets.UTF_8).contains("new.ogg"));
	}

	@Test
	public void missingCacheFileIsReported() throws Exception
	{
		// A LOAD_CACHE for a file name the test has not written must answer ERROR and never
		// LOADED.
		app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", "two.dat"));
		waitFor(() -> sent("ERROR"));
		assertFalse(sent("LOADED"));
	}

	@Test
	public void downloadForAnotherCacheFileIsWrittenIntoIt() throws Exception
	{
		String uri = url("episode2.ogg");
		service.selectFile("one.dat");
		service.downloadDefault(uri);
		// The cache file changes before the downloader has run.
		service.selectFile("two.dat");
		waitFor(() -> sent("DOWNLOADED"));

		// After the switch, the current map no longer holds the item. Its record went into one.dat
		// instead.
		assertFalse(service.hasItem(uri));
		JSONArray one = new JSONArray(new String(Files.readAllBytes(app.getFileStreamPath("one.dat").toPath()), StandardCharsets.UTF_8));
		assertEquals(uri, one.getJSONObject(0).getString("uri"));
		assertTrue(one.getJSONObject(0).getBoolean("downloaded"));
		assertEquals("DOWNLOADED", one.getJSONObject(0).getString("status"));
		assertTrue(new File(one.getJSONObject(0).getString("path")).exists());
	}

	@Test
	public void mapMakesTempPathsInItsDirectory() throws Exception
	{
		// The first argument is the item capacity, as the eviction test shows with 2, and the
		// second is the eviction listener, absent here.
		AudioCacheMap map = new AudioCacheMap(4, null);
		// createTempPath makes the file, and the existence check below needs the directory to be
		// there.
		new File(map.getDirectory()).mkdirs();
		// The query string is not part of the extension, so the name still ends in .mp3. Two URIs
		// with the same file name get different paths.
		File first = new File(map.createTempPath("http://host/a/song.mp3?x=1"));
		File second = new File(map.createTempPath("http://host/b/song.mp3"));

		assertEquals(new File(map.getDirectory()), first.getParentFile());
		assertTrue(first.getName().endsWith(".mp3"));
		assertTrue(first.exists());
		assertFalse(first.equals(second));
	}

	@Test
	public void mapMergeTakesTheOtherItems()
	{
		AudioCacheMap map = new AudioCacheMap(4, null);
		map.setItemStatus("a", Status.QUEUED);
		map.setItemStatus("b", Status.QUEUED);
		AudioCacheMap other = new AudioCacheMap(4, null);
		other.setItemFlag("b", true);
		other.setItemStatus("c", Status.PAUSED);

		// The other map's "b", with its flag set and no status, replaces this map's QUEUED "b".
		// "a" stays and "c" is added, giving three items.
		map.mergeFrom(other);
		assertEquals(3, map.size());
		assertEquals(Status.QUEUED, map.getItemStatus("a"));
		assertTrue(map.isDownloaded("b"));
		assertEquals(Status.NONE, map.getItemStatus("b"));
		assertEquals(Status.PAUSED, map.getItemStatus("c"));
	}

	@Test
	public void mapEvictsTheEldestAndDeletesItsFile() throws Exception
	{
		List<String> told = new ArrayList<>();
		// The listener gets the URI, the path and a third value, which prints as true for a
		// downloaded item.
		AudioCacheMap map = new AudioCacheMap(2, (uri, path, status) -> told.add(uri + " " + path + " " + status));
		File file = File.createTempFile("evicted", ".ogg");
		map.setItemPath("a", file.getPath());
		map.setItemFlag("a", true);
		map.setItemStatus("b", Status.QUEUED);
		// A third item exceeds the capacity of 2, so "a", the eldest, is evicted. Its file is
		// deleted and the listener is told once.
		map.setItemStatus("c", Status.QUEUED);

		assertFalse(map.hasItem("a"));
		assertFalse(file.exists());
		assertEquals(List.of("a " + file.getPath() + " true"), told);

		// An eldest item never downloaded just goes.
		map.setItemStatus("d", Status.QUEUED);
		assertFalse(map.hasItem("b"));
		assertEquals(1, told.size());
	}

	@Test
	public void mapReportsStatusChangesOnly()
	{
		List<String> reported = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(4, null);
		// Repeating QUEUED is not a change, and setItemFlag reports nothing, so only two entries
		// are expected.
		map.statusListener = (uri, status) -> reported.add(uri + " " + status);
		map.setItemStatus("a", Status.QUEUED);
		map.setItemStatus("a", Status.QUEUED);
		map.setItemSizeAndStatus("a", 10, Status.DOWNLOADING);
		map.setItemFlag("a", true);

		assertEquals(List.of("a QUEUED", "a DOWNLOADING"), reported);
	}
}
