/*
 * Robolectric tests drive AudioCacheService through ServiceHost against a local HTTP server. Each
 * test sends actions or calls the service directly, then waits for the broadcasts it relays. The
 * tests check item state, files on disk and saved cache files. ServiceHost runs the helper
 * services that the service starts, so downloads, saves, loads and deletes all complete within a
 * test.
 */
package abd.abdallah.lhdan.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final byte[] AUDIO = "ID3 not really audio, but bytes all the same".getBytes();

	/**
	 * Holds the /held response open after its first bytes until tearDown counts down, which gives
	 * a transfer that is still running when it is cancelled.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private ServiceHost host;

	@Before
	public void setUp() throws Exception
	{
		// /a.mp3 is audio, /page.html an HTML page, /held sends part of its audio and then waits:
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// Length 0 means a chunked response with no declared length, so the client reads until
			// the handler closes the body.
			exchange.sendResponseHeaders(200, 0);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(AUDIO);
				out.flush();
				if(path.equals("/held"))
				{
					release.await();
				}
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		// The server was bound to port 0, so the real port is read back here.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new ServiceHost();
	}

	@After
	public void tearDown()
	{
		// Released before stop so that a /held handler still waiting does not block the server.
		release.countDown();
		server.stop(0);
	}

	@Test
	public void startAndBindHandTheServiceAsStore()
	{
		host.send("START", null, null);
		AudioCacheStore store = ((ServiceBinder)host.service.onBind(new Intent())).getService();

		assertSame(host.service, store);
		// An unknown URI answers the default status without being added.
		assertEquals(CacheStatus.NONE, store.getStatus("http://unknown"));
	}

	@Test
	public void itemStateIsKeptAndEachStatusChangeBroadcast() throws Exception
	{
		AudioCacheService service = host.service;
		String uri = base + "/a.mp3";
		service.setFilePath(uri, "/somewhere/a.mp3");
		service.setAvailable(uri, true);
		service.setItemSize(uri, 2);
		service.setItemStatusAt(uri, 1, CacheStatus.DOWNLOADED);
		service.setStatus(uri, CacheStatus.READY);

		Intent change = host.await("STATUS_CHANGE");
		assertEquals("READY", change.getStringExtra(ServiceHost.EXTRA + "STATUS"));
		assertEquals(uri, change.getStringExtra(ServiceHost.EXTRA + "FILE"));
		CacheItem item = service.getItem(uri);
		// setItemSize filled both parts with NONE, so only index 1 changed.
		assertArrayEquals(new CacheStatus[]{CacheStatus.NONE, CacheStatus.DOWNLOADED}, item.statuses);
		assertTrue(service.isCached(uri));
		assertEquals("a.mp3", service.getFileName(service.getFilePath(uri)));
		String path = service.generatePath(uri);
		assertEquals(service.getCachePath(), new File(path).getParent());
		assertFalse(path.equals(service.generatePath(uri + "?other")));

		// Destroying the service must empty its map, so the getters fall back to defaults such as
		// an empty path.
		host.controller.destroy();
		assertFalse(service.contains(uri));
		assertEquals(CacheStatus.NONE, service.getStatus(uri));
		assertEquals("", service.getFilePath(uri));
	}

	@Test
	public void downloadFillsTheCacheAndThenAnswersFromIt() throws Exception
	{
		String uri = base + "/a.mp3";
		// The third argument comes back as the AUTOPLAY extra of DOWNLOADED.
		assertTrue(host.service.download(uri, false, true));

		Intent downloaded = host.await("DOWNLOADED");
		assertTrue(downloaded.getBooleanExtra(ServiceHost.EXTRA + "AUTOPLAY", false));
		String path = downloaded.getStringExtra(ServiceHost.EXTRA + "TO_PATH");
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(host.service.getCachePath(), new File(path).getParent());
		// Concatenates the STATUS extra of each broadcast so far, skipping those without one, so
		// the expected string is the exact order of status changes.
		String statuses = "";
		for(Intent intent : host.broadcasts)
		{
			statuses += (intent.hasExtra(ServiceHost.EXTRA + "STATUS") ? intent.getStringExtra(ServiceHost.EXTRA + "STATUS") + " " : "");
		}
		assertEquals("QUEUED DOWNLOADING DOWNLOADED ", statuses);

		// A repeat request for a cached URI must answer ALREADY_IN_CACHE and leave the status
		// READY.
		assertTrue(host.service.download(uri, false, false));
		host.await("ALREADY_IN_CACHE");
		assertEquals(CacheStatus.READY, host.service.getStatus(uri));
	}

	@Test
	public void htmlAnswerEndsInErrorWithoutFile() throws Exception
	{
		// An empty URI is refused at once with false.
		assertFalse(host.service.download("", false, false));
		String uri = base + "/page.html";
		host.send("DOWNLOAD", "FROM_URI", uri);

		Intent error = host.await("ERROR");
		assertEquals(uri, error.getStringExtra(ServiceHost.EXTRA + "FILE"));
		// FileDownloader's content-type refusal must surface as the service's ERROR, with
		// text/html in its message.
		assertTrue(error.getStringExtra(ServiceHost.EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheStatus.ERROR, host.service.getStatus(uri));
		// The item still records a path, but no file may remain at it.
		assertFalse(new File(host.service.getFilePath(uri)).exists());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		String uri = base + "/held";
		host.service.download(uri, false, false);
		host.await("DOWNLOADING");

		host.service.cancelDownload(uri);
		// The status is polled while runUntil keeps idling the looper and passing on service
		// starts.
		host.runUntil(() -> host.service.getStatus(uri) == CacheStatus.CANCELLED);
		assertFalse(new File(host.service.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		AudioCacheService service = host.service;
		String kept = base + "/kept.mp3", gone = base + "/gone.mp3";
		for(String uri : new String[]{kept, gone})
		{
			// Both entries point to generated paths, but only kept gets a file, so gone stands for
			// a file already removed.
			service.setFilePath(uri, service.generatePath(uri));
			service.setAvailable(uri, true);
		}
		File file = new File(service.getFilePath(kept));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);

		host.send("DELETE", "FROM_URI", kept);
		Intent deleted = host.await("DELETED");
		assertEquals(kept, deleted.getStringExtra(ServiceHost.EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(ServiceHost.EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertEquals(CacheStatus.DELETED, service.getStatus(kept));
		assertFalse(service.isCached(kept));

		// A file removed by hand leaves the entry unavailable and READY:
		assertTrue(service.deleteCachedFile(gone));
		assertEquals(CacheStatus.READY, service.getStatus(gone));
		assertFalse(service.isCached(gone));
		// A URI with no entry cannot be deleted and reports false.
		assertFalse(service.deleteCachedFile(base + "/never.mp3"));
	}

	@Test
	public void savedCacheLoadsIntoAnotherServiceAndIsSavedAgainOnDestroy() throws Exception
	{
		String uri = base + "/a.mp3";
		host.service.setFilePath(uri, "/somewhere/a.mp3");
		host.service.setAvailable(uri, true);
		host.service.setItemSize(uri, 2);
		host.service.setItemStatusAt(uri, 0, CacheStatus.DOWNLOADED);
		host.service.setStatus(uri, CacheStatus.DOWNLOADED);
		host.send("SAVE_CACHE", null, null);
		// With no FILENAME extra, a default name is used and SAVED reports it.
		assertEquals("abd.abdallah.lhdan.offline_cache.dat", host.await("SAVED").getStringExtra(ServiceHost.EXTRA + "FILENAME"));

		// A second host builds a fresh service, so its entries can only come from the saved file.
		ServiceHost other = new ServiceHost();
		other.send("LOAD_CACHE", null, null);
		other.await("LOADED");
		CacheItem item = other.service.getItem(uri);
		assertEquals("/somewhere/a.mp3", item.filePath);
		assertEquals(CacheStatus.DOWNLOADED, item.status);
		assertTrue(item.available);
		assertArrayEquals(new CacheStatus[]{CacheStatus.DOWNLOADED, CacheStatus.NONE}, item.statuses);

		other.service.setStatus(uri, CacheStatus.READY);
		assertEquals("READY", other.await("STATUS_CHANGE").getStringExtra(ServiceHost.EXTRA + "STATUS"));
		// onDestroy hands the loaded file to the saver:
		other.controller.destroy();
		// The saver's start is only queued, because only runUntil hands starts to helpers, so the
		// test reads the queued intent instead.
		Intent save = shadowOf(other.app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("abd.abdallah.lhdan.offline_cache.dat", save.getStringExtra(ServiceHost.EXTRA + "FILENAME"));
	}

	@Test
	public void loadOfAMissingFileKeepsTheCache() throws Exception
	{
		host.service.setAvailable("uri", true);
		// A failed load must not clear or replace the current entries.
		host.send("LOAD_CACHE", "FILENAME", "missing.dat");

		host.await("ERROR");
		assertTrue(host.service.isCached("uri"));
	}

	@Test
	public void switchSavesTheCurrentFileThenLoadsTheNext() throws Exception
	{
		host.send("SAVE_CACHE", "FILENAME", "B");
		host.await("SAVED");
		host.service.setAvailable("first", true);
		host.send("SAVE_CACHE", "FILENAME", "A");
		host.await("SAVED");
		host.send("LOAD_CACHE", "FILENAME", "A");
		host.await("LOADED");
		host.service.setAvailable("second", true);

		// The file loaded last is A, so A must be saved before B is loaded. The awaits follow that
		// broadcast order.
		host.service.switchCache("B");
		assertEquals("A", host.await("SAVED").getStringExtra(ServiceHost.EXTRA + "FILENAME"));
		assertEquals("B", host.await("LOADED").getStringExtra(ServiceHost.EXTRA + "FILENAME"));
		// B was saved before first was set, so loading B drops it.
		assertFalse(host.service.contains("first"));

		host.send("LOAD_CACHE", "FILENAME", "A");
		host.await("LOADED");
		// second was set after A was loaded and comes back only because switchCache saved A first.
		assertTrue(host.service.isCached("second"));
	}
}
