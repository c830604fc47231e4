/*
 * Persists one cache snapshot per start. The map arrives as an intent extra and is flattened to
 * bytes on the calling thread. A new thread then writes those bytes and broadcasts the outcome
 * along with the file name. The bytes are in the format AudioCacheLoader reads back.
 */
package abd.abdallah.lhdan.offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the AudioCacheMap it is given, as a Parcel, to the app's private file of the given name,
 * then broadcasts SAVED, or ERROR when the write fails.
 */
public class AudioCacheSaver extends Service
{
	// Broadcasts sent by this service:
	private static final String BROADCAST_SAVED = "abd.abdallah.lhdan.offline.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "abd.abdallah.lhdan.offline.AudioCacheSaver.broadcast.ERROR";

	// Intent extras:
	private static final String EXTRA_FILENAME = "abd.abdallah.lhdan.offline.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "abd.abdallah.lhdan.offline.extra.AUDIO_CACHE";

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

		// The map is flattened here, on the thread that changes it; only the write runs apart:
		Parcel parcel = Parcel.obtain();
		cache.writeToParcel(parcel, 0);
		final byte[] data = parcel.marshall();
		// Only the byte array crosses to the thread. The parcel is recycled before the thread
		// starts, so the thread never touches it.
		parcel.recycle();

		new Thread(() -> {
			Intent result = new Intent(BROADCAST_SAVED);
			// MODE_PRIVATE replaces any earlier file of that name. A failed open or write turns
			// the broadcast into ERROR.
			try(FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
			{
				out.write(data);
			}
			catch(Exception e)
			{
				result.setAction(BROADCAST_ERROR);
			}
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(result);
		}).start();
		return START_NOT_STICKY;
	}
}
