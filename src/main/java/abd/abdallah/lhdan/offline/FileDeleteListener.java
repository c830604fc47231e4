/*
 * Bound to one cache item, it applies a FileDeleteTask outcome to the service state and broadcasts
 * the result.
 */
package abd.abdallah.lhdan.offline;

/**
 * Reports the outcome of deleting the file of a cache item through the service.
 */
public class FileDeleteListener
{
	private final AudioCacheService service;
	private final String fromUri;
	private final String filePath;

	public FileDeleteListener(AudioCacheService service, String fromUri, String filePath)
	{
		this.service = service;
		this.fromUri = fromUri;
		this.filePath = filePath;
	}

	public void onDeleted(boolean deleted)
	{
		if(deleted)
		{
			service.setAvailable(fromUri, false);
			service.setStatus(fromUri, CacheStatus.DELETED);
			service.broadcastDeleted(fromUri, filePath);
		}
		else
		{
			// A failed delete leaves availability and status unchanged; only the path is reported.
			service.broadcastFileError(filePath);
		}
	}
}
