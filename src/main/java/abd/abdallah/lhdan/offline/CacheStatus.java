/*
 * Constant names are stored in saved cache files, so renaming a constant breaks loading of older
 * files.
 */
package abd.abdallah.lhdan.offline;

/**
 * The states of a cache item. DELETED marks an item whose file was removed through the service.
 */
public enum CacheStatus
{
	NONE,
	READY,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	DELETED
}
