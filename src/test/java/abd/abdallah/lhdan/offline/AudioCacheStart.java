/*
 * A manual run that prints every broadcast and a final line per URL with its status, availability
 * and file size.
 */
package abd.abdallah.lhdan.offline;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Robolectric stands in for Android, and ServiceHost plays its part. Binds
 * AudioCacheService, downloads each URL of -Durls=URL,URL, asks for the first again, saves and
 * loads the cache file, loads a missing one, deletes the first download, and prints each broadcast the service sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart
{
	@Test
	public void start() throws Exception
	{
		ServiceHost host = new ServiceHost();
		host.print = true;
		AudioCacheStore store = ((ServiceBinder)host.service.onBind(new Intent())).getService();
		System.out.println("bound; cache folder " + store.getCachePath());

		// Without -Durls, the list holds one empty string.
		String[] urls = System.getProperty("urls", "").split(",");
		host.send("START", null, null);
		for(String url : urls)
		{
			host.send("DOWNLOAD", "FROM_URI", url);
		}
		// Downloads run side by side. This waits until each URL has ended either way, within
		// runUntil's ten-second limit.
		host.runUntil(() -> Arrays.stream(urls).allMatch(url -> store.getStatus(url) == CacheStatus.DOWNLOADED
				|| store.getStatus(url) == CacheStatus.ERROR));
		host.send("DOWNLOAD", "FROM_URI", urls[0]);
		host.await("ALREADY_IN_CACHE");
		host.send("SAVE_CACHE", null, null);
		host.await("SAVED");
		host.send("LOAD_CACHE", null, null);
		host.await("LOADED");
		// A missing file must yield ERROR and leave the loaded cache in place.
		host.send("LOAD_CACHE", "FILENAME", "missing.dat");
		host.await("ERROR");
		host.send("DELETE", "FROM_URI", urls[0]);
		host.await("DELETED");

		for(String url : urls)
		{
			String path = store.getFilePath(url);
			// File existence is checked on disk apart from the cached flag, so the line shows when
			// the two disagree.
			System.out.println(url + ": " + store.getStatus(url) + (store.isCached(url) ? ", cached " : ", not cached ")
					+ path + (new File(path).exists() ? " (" + new File(path).length() + " bytes)" : " (no file)"));
		}
	}
}
