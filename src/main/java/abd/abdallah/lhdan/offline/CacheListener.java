/*
 * A callback that AudioCacheMap.setStatus invokes after it stores each new status.
 */
package abd.abdallah.lhdan.offline;

/**
 * Told of each status change in a cache.
 */
public interface CacheListener
{
	void onStatusChange(String fromUri, CacheStatus status);
}
