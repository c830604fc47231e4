/*
 * AudioCacheService.onBind returns this binder, and getService exposes the service only through
 * its AudioCacheStore interface.
 */
package abd.abdallah.lhdan.offline;

import android.os.Binder;

/**
 * Handed to bound clients, through which they reach the service.
 */
public class ServiceBinder
extends Binder
{
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service)
	{
		this.service = service;
	}

	public AudioCacheStore getService()
	{
		return service;
	}
}
