/*
 * A mutable record that AudioCacheMap creates and edits in place through its public fields.
 */
package abd.abdallah.lhdan.offline;

/**
 * One cache entry: the file its source URI is downloaded to, its status, whether the file can be
 * played, and the statuses of its parts.
 */
public class CacheItem
{
	public String filePath = "";
	public CacheStatus status = CacheStatus.NONE;
	public boolean available = false;
	/**
	 * Has zero parts until setItemSize sizes it.
	 */
	public CacheStatus[] statuses = new CacheStatus[0];

	// A new item, standing for no entry:
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
