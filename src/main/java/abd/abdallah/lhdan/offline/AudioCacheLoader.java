/*
 * Decodes one saved cache file per start on a new thread and answers with a broadcast that names
 * the file. The file holds bytes from Parcel.marshall, so they must be unmarshalled and rewound,
 * then handed to AudioCacheMap.CREATOR, which reads fields in the order writeToParcel wrote them.
 */
package abd.abdallah.lhdan.offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.nio.file.Files;

/**
 * Reads an app's private file written by AudioCacheSaver back into an AudioCacheMap, then
 * broadcasts LOADED with it, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends Service
{
	// Broadcasts sent by this service:
	private static final String BROADCAST_LOADED = "abd.abdallah.lhdan.offline.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_ERROR = "abd.abdallah.lhdan.offline.AudioCacheLoader.broadcast.ERROR";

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

		new Thread(() -> {
			// Starts as ERROR. Only a full decode switches the action, so a failure anywhere in
			// the try leaves ERROR with no cache extra.
			Intent result = new Intent(BROADCAST_ERROR);
			Parcel parcel = Parcel.obtain();
			try
			{
				byte[] data = Files.readAllBytes(getFileStreamPath(filename).toPath());
				parcel.unmarshall(data, 0, data.length);
				// unmarshall leaves the position at the end of the data. Without rewinding, the
				// creator would read nothing.
				parcel.setDataPosition(0);
				result.putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
				result.setAction(BROADCAST_LOADED);
			}
			catch(Exception e)
			{
				// Missing or unreadable: the ERROR stands.
			}
			parcel.recycle();
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(result);
		}).start();
		return START_NOT_STICKY;
	}
}
