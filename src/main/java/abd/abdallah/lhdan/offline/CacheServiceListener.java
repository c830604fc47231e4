/*
 * Forwards each status change from the cache to AudioCacheService.broadcastStatusChange, with the
 * URI and status unchanged.
 */
package abd.abdallah.lhdan.offline;

/**
 * Passes each status change of the cache on to the service, which broadcasts it.
 */
public class CacheServiceListener
implements CacheListener
{
	private final AudioCacheService service;

	public CacheServiceListener(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onStatusChange(String fromUri, CacheStatus status)
	{
		service.broadcastStatusChange(fromUri, status);
	}
}
