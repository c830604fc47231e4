/*
 * Per-URI entries live in a HashMap that only the setters add to. Setters go through item(), which
 * creates an entry on first touch. Getters go through getItem, which returns a fresh default for
 * an unknown URI without storing it. Only setStatus notifies the listener. writeToParcel flattens
 * the entries, and CREATOR rebuilds them in the same field order.
 */
package abd.abdallah.lhdan.offline;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The in-memory cache, keyed by source URI. A setter on an unknown URI creates its entry; getters
 * answer neutral defaults for unknown URIs. It travels in intents, and to cache files, as a Parcel.
 */
public class AudioCacheMap
implements AudioCacheStore, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	// The app's folder on external storage that downloaded files go to:
	private static final String CACHE_FOLDER = "Android/data/abd.abdallah.lhdan.offline/cache";

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	// The entry of fromUri, created when it is new:
	private CacheItem item(String fromUri)
	{
		// computeIfAbsent stores the new item, so later setters on the same URI change the same
		// object.
		return items.computeIfAbsent(fromUri, uri -> CacheItem.empty());
	}

	@Override
	public CacheItem getItem(String fromUri)
	{
		// The default is not stored: fields set on an unknown URI's returned item are lost, and
		// contains stays false.
		return items.getOrDefault(fromUri, CacheItem.empty());
	}

	@Override
	public String getCachePath()
	{
		return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setItemSize(String fromUri, int length)
	{
		// Replaces any earlier parts. For example, length 2 gives [NONE, NONE]. A negative length
		// throws NegativeArraySizeException.
		CacheStatus[] statuses = new CacheStatus[length];
		Arrays.fill(statuses, CacheStatus.NONE);
		item(fromUri).statuses = statuses;
	}

	@Override
	public void setItemStatusAt(String fromUri, int index, CacheStatus status)
	{
		// index must be below the length last given to setItemSize. A new entry has zero parts, so
		// any index throws ArrayIndexOutOfBoundsException.
		item(fromUri).statuses[index] = status;
	}

	@Override
	public void setStatus(String fromUri, CacheStatus status)
	{
		item(fromUri).status = status;
		// The status is stored before the listener runs, so a listener that reads getStatus sees
		// the new value.
		if(listener != null)
		{
			listener.onStatusChange(fromUri, status);
		}
	}

	@Override
	public void setFilePath(String fromUri, String filePath)
	{
		item(fromUri).filePath = filePath;
	}

	@Override
	public void setAvailable(String fromUri, boolean available)
	{
		item(fromUri).available = available;
	}

	@Override
	public boolean contains(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri)
	{
		return getItem(fromUri).available;
	}

	@Override
	public CacheStatus getStatus(String fromUri)
	{
		return getItem(fromUri).status;
	}

	@Override
	public String getFilePath(String fromUri)
	{
		return getItem(fromUri).filePath;
	}

	@Override
	public String getFileName(String filePath)
	{
		return new File(filePath).getName();
	}

	// A file directly in the cache folder, named from the URI's hash:
	@Override
	public String generatePath(String fromUri)
	{
		// nameUUIDFromBytes gives a name-based UUID, so the same URI always maps to the same file
		// name.
		UUID name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8));
		return new File(getCachePath(), name.toString()).getPath();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	// Each entry whole; the listener stays behind:
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			// Each entry is written as key, path, status name, availability as 0 or 1, part count,
			// then one name per part. CREATOR must read in exactly this order.
			out.writeString(entry.getKey());
			out.writeString(item.filePath);
			out.writeString(item.status.name());
			out.writeInt(item.available ? 1 : 0);
			out.writeInt(item.statuses.length);
			for(CacheStatus status : item.statuses)
			{
				out.writeString(status.name());
			}
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			// An unknown status name makes valueOf throw IllegalArgumentException, which aborts
			// the whole map.
			for(int count = in.readInt(); count > 0; count--)
			{
				// item() merges a repeated key into one entry, and the later fields win.
				CacheItem item = map.item(in.readString());
				item.filePath = in.readString();
				item.status = CacheStatus.valueOf(in.readString());
				item.available = (in.readInt() != 0);
				item.statuses = new CacheStatus[in.readInt()];
				for(int index = 0; index < item.statuses.length; index++)
				{
					item.statuses[index] = CacheStatus.valueOf(in.readString());
				}
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
