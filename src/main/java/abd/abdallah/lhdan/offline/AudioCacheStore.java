/*
 * Clients reach cache state through this interface via ServiceBinder, and AudioCacheMap implements
 * it in memory. Every query and setter takes the source URI, except getFileName, which takes a
 * file path.
 */
package abd.abdallah.lhdan.offline;

/**
 * Item state of an audio cache, keyed by source URI.
 */
public interface AudioCacheStore
{
	CacheItem getItem(String fromUri);

	String getCachePath();

	void setListener(CacheListener listener);

	void setItemSize(String fromUri, int length);

	void setItemStatusAt(String fromUri, int index, CacheStatus status);

	void setStatus(String fromUri, CacheStatus status);

	void setFilePath(String fromUri, String filePath);

	void setAvailable(String fromUri, boolean available);

	boolean contains(String fromUri);

	boolean isCached(String fromUri);

	CacheStatus getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getFileName(String filePath);

	String generatePath(String fromUri);
}
