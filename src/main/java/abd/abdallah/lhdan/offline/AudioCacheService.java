package abd.abdallah.lhdan.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound-service front for an AudioCacheStore. Store calls go to the in-memory cache, and each
 * getter returns a neutral default when the cache is null, which it is after onDestroy. Loading
 * and saving cache files run in the AudioCacheLoader and AudioCacheSaver services, and their
 * results come back as broadcasts to the receivers below.
 */
public class AudioCacheService extends Service
implements AudioCacheStore
{
	// Actions handled by this service:
	private static final String ACTION_START = "abd.abdallah.lhdan.offline.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "abd.abdallah.lhdan.offline.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "abd.abdallah.lhdan.offline.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "abd.abdallah.lhdan.offline.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "abd.abdallah.lhdan.offline.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "abd.abdallah.lhdan.offline.AudioCache.action.DELETE";

	// Broadcasts sent by this service:
	private static final String BROADCAST_ALREADY_IN_CACHE = "abd.abdallah.lhdan.offline.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_DOWNLOADED = "abd.abdallah.lhdan.offline.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING = "abd.abdallah.lhdan.offline.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_DELETED = "abd.abdallah.lhdan.offline.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_ERROR = "abd.abdallah.lhdan.offline.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_STATUS_CHANGE = "abd.abdallah.lhdan.offline.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_SAVED = "abd.abdallah.lhdan.offline.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_LOADED = "abd.abdallah.lhdan.offline.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_CANCELLED = "abd.abdallah.lhdan.offline.AudioCache.broadcast.CANCELLED";

	// Intent extras:
	private static final String EXTRA_FROM_URI = "abd.abdallah.lhdan.offline.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "abd.abdallah.lhdan.offline.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "abd.abdallah.lhdan.offline.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUTOPLAY = "abd.abdallah.lhdan.offline.extra.AUTOPLAY";
	private static final String EXTRA_OVERWRITE = "abd.abdallah.lhdan.offline.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "abd.abdallah.lhdan.offline.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_FILE = "abd.abdallah.lhdan.offline.extra.FILE";
	private static final String EXTRA_FILENAME = "abd.abdallah.lhdan.offline.extra.FILENAME";
	private static final String EXTRA_STATUS = "abd.abdallah.lhdan.offline.extra.STATUS";
	private static final String EXTRA_ERROR_MESSAGE = "abd.abdallah.lhdan.offline.extra.ERROR_MESSAGE";
	private static final String EXTRA_AUDIO_CACHE = "abd.abdallah.lhdan.offline.extra.AUDIO_CACHE";

	private static final String DEFAULT_ACCEPT_HEADER = "audio/*";
	private static final String MIME_TYPE_HTML = "text/html";

	// Default cache file name:
	private static final String LAST_CACHE = "abd.abdallah.lhdan.offline_cache.dat";
	
	CacheListener listener;
	AudioCacheStore cache;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	// The current queued task:
	boolean saving;
	boolean loading;
	
	String savingFile;
	String loadingFile;
	
	// Currently updated/loaded cache filename:
	String cacheFileName;

	// Queued/pending switch request:
	String queuedFile;
    
    // Handler created on the service's thread:
    private final Handler handler;

	/**
	 * The cache starts as an empty AudioCacheMap, so store calls work before any file is loaded.
	 * An empty cacheFileName means no cache file has been loaded yet, and switchCache then loads
	 * directly instead of saving first. The no-argument Handler binds to the Looper of the
	 * constructing thread, which for a service is the main thread.
	 */
	public AudioCacheService()
	{
		saving = false;
		loading = false;
		saverReceiver = null;
		
		cacheFileName = "";
		queuedFile = "";
		
		cache = new AudioCacheMap();

        handler = new Handler();
	}

	@Override
	public final CacheItem getItem(String fromUri)
	{
		// cache is null only after onDestroy; callers then get an empty item instead of an
		// exception.
		return ((cache != null) ? cache.getItem(fromUri) : CacheItem.empty());
	}

	@Override
	public final String getCachePath()
	{
		return ((cache != null) ? cache.getCachePath() : "");
	}

	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setItemSize(String fromUri, int length)
	{
		if(cache != null)
		{
			cache.setItemSize(fromUri, length);
		}
	}
	 
	@Override
	public final void setItemStatusAt(String fromUri, int index, CacheStatus status)
	{
		if(cache != null)
		{
			cache.setItemStatusAt(fromUri, index, status);
		}
		
	}

	@Override
	public final void setStatus(String fromUri, CacheStatus status)
	{
		if(cache != null)
		{
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setFilePath(String fromUri, String filePath)
	{
		if(cache != null)
		{
			cache.setFilePath(fromUri, filePath);
		}
	}

	@Override
	public final void setAvailable(String fromUri, boolean available)
	{
		if(cache != null)
		{
			cache.setAvailable(fromUri, available);
		}			
	}

	/**
	 * Returns true in two cases: the item is already cached and its file exists, which needs no
	 * network and only sends ALREADY_IN_CACHE, or the download was handed to FileDownloader.
	 * Returns false for a null or empty URI, a null cache, or no connection. A cached entry whose
	 * file has vanished falls through to a fresh download. overwrite only decides whether the
	 * cache check is skipped; the downloader itself always receives overwrite false.
	 */
	public final boolean download(String fromUri, boolean overwrite,
			boolean autoPlay
			)
	{
		if(cache != null &&
				fromUri != null &&
				fromUri.length() > 0
		)
		{
			// If file not overwrite and cache item is already in cache:
			if(!overwrite && cache.isCached(fromUri) )
			{
				String filePath = cache.getFilePath(fromUri);
				
				// Make sure the output file exists:
				if(new File(filePath).exists())
				{
					// Resets the status so an item left in an older state shows as playable again.
					cache.setStatus(fromUri, CacheStatus.READY);
					
					//
					// Broadcast appropriate message to be consumed by registered receivers:
					//
					Intent intent = new Intent();
					
					intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Include from_uri in the intent:
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					// Include to_path in the intent:
					intent.putExtra(EXTRA_TO_PATH, filePath);
					
					// Include autoplay flag for consumer:
					intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
					
					// Broadcast the intent:
					this.sendBroadcast(intent);
					
					return true;
				}
			}

			// Verify that we have a connection:
			if(NetworkChecker.isConnected())
			{
				// QUEUED is set before the hand-off. FileDownloaderReceiver later moves the item
				// to DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
				cache.setStatus(fromUri, CacheStatus.QUEUED);
				
				//
				// Delegate to the downloader service:
				//
				
				// 1- Create the directory for caching, if it doesn't exist:
				new File(cache.getCachePath() ).mkdirs();
		
				// 2- compute filePath for output file:
	    		String filePath = cache.generatePath(fromUri);
	    		
	    		// 2.1- Store the filePath inside the cache:
	    		cache.setFilePath(fromUri, filePath);
	    		
				// 3- delegate remote download to FileDownloader service:
				Intent intent = new Intent(this, FileDownloader.class);
		    	intent.putExtra(
		    			AudioCacheService.EXTRA_FROM_URI,
		    			fromUri
		    	);
		    	
		    	intent.putExtra(
		    			AudioCacheService.EXTRA_TO_PATH,
		    			cache.getFilePath(fromUri)
		    	);
		    	
		    	intent.putExtra(
		    			AudioCacheService.EXTRA_ACCEPT_HEADER,
		    			AudioCacheService.DEFAULT_ACCEPT_HEADER
		    	);
		    	
		    	intent.putExtra(
		    			AudioCacheService.EXTRA_AUTOPLAY,
		    			autoPlay
		    	);

		    	intent.putExtra(
		    			AudioCacheService.EXTRA_OVERWRITE,
		    			false
		    	);

		    	// Responses typed text/html are listed as unacceptable, so an HTML page is not
		    	// written to the cache as audio.
		    	ArrayList<String> types = new ArrayList<String>();
		    	types.add(AudioCacheService.MIME_TYPE_HTML);
		    	intent.putStringArrayListExtra(
		    			AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES,
		    			types
		    	);
		    	
		    	startService(intent);
	
				return true;
			}
		}
			
		return false;
	}

    /**
     * EXTRA_FILE is sent as an empty string, so receivers get no file name with this error.
     */
    final void broadcastError()
    {
    	// Notify everyone that there was an error:
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				EXTRA_FILE,
				""
		);			
		this.sendBroadcast(intent);
    }

	/**
	 * The status travels as the enum constant's name string, not as the enum value.
	 */
	final void broadcastStatusChange(String fromUri, CacheStatus status)
    {
    		// Notify everyone the status of the current downloading item has changed:
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					EXTRA_STATUS,
					status.name()
			);
			intent.putExtra(
					EXTRA_FILE,
					fromUri
			);			
			this.sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath)
	{
    		// Notify everyone that the item is downloading:
			Intent intent = new Intent();
			intent.setAction(BROADCAST_DOWNLOADING);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					EXTRA_FROM_URI,
					fromUri
			);
			intent.putExtra(
					EXTRA_TO_PATH,
					toPath
			);			
			this.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay)
	{
			// Notify everyone that (fromUri, toUri) has downloaded:
    		// - Notification and UI update:
			Intent intent = new Intent();
			intent.setAction(BROADCAST_DOWNLOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					EXTRA_FROM_URI,
					fromUri
			);
			intent.putExtra(
					EXTRA_TO_PATH,
					toPath
			);			
			intent.putExtra(
					EXTRA_AUTOPLAY,
					autoPlay
			);			
			this.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
	   		// Notify everyone that (fromUri, toPath) has been deleted:
			// - Notification and UI update:
			Intent notify = new Intent();
			notify.setAction(BROADCAST_DELETED);
			notify.addCategory(Intent.CATEGORY_DEFAULT);
			notify.putExtra(
					EXTRA_FROM_URI,
					fromUri
			);
			notify.putExtra(
					EXTRA_TO_PATH,
					toPath
			);
			this.sendBroadcast(notify);
	}

	final void broadcastErrorMessage(String fromUri, String message)
	{
	   		// Notify everyone that there was a downloader error:
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					EXTRA_ERROR_MESSAGE,
					message
			);
			intent.putExtra(
					EXTRA_FILE,
					fromUri
			);			
			this.sendBroadcast(intent);
	}

	@Override
	public final boolean contains(String fromUri)
	{
		return ((cache != null) ? cache.contains(fromUri) : false);
	}

	@Override
	public final boolean isCached(String uri)
	{
		return ((cache != null) ? cache.isCached(uri) : false);
	}

	@Override
	public final CacheStatus getStatus(String uri)
	{
		return ((cache != null) ? cache.getStatus(uri) : CacheStatus.NONE);
	}

	@Override
	public final String getFilePath(String fromUri)
	{
		return ((cache != null) ? cache.getFilePath(fromUri) : "");
	}

	@Override
	public final String getFileName(String filePath)
	{
		return ((cache != null) ? cache.getFileName(filePath) : "");
	}

	@Override
	public final String generatePath(String fromUri)
	{
		return ((cache != null) ? cache.generatePath(fromUri) : "");
	}

    final void broadcastSaved(String file)
    {
    	Intent intent = new Intent();
    	intent.setAction(AudioCacheService.BROADCAST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Add filename to the extras:
    	intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);

    	this.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file)
    {
    	Intent intent = new Intent();
    	intent.setAction(AudioCacheService.BROADCAST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Add filename to the extras:
    	intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);

    	this.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file)
    {
    	Intent intent = new Intent();
    	intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Add filename to the extras:
    	intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);

    	this.sendBroadcast(intent);
    }

    final void broadcastFileError(String file)
    {
    	Intent intent = new Intent();
    	intent.setAction(AudioCacheService.BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Add filename to the extras:
    	intent.putExtra(AudioCacheService.EXTRA_FILE, file);

    	this.sendBroadcast(intent);
    }
    
	/**
	 * Ignores a null or empty name and a repeat request for the file already loading. Asking for a
	 * different file starts another loader even while one runs. loadingFile then points to the
	 * newest request, so the loader receiver ignores replies for the older file. A queued switch
	 * to this same file counts as served and is cleared.
	 */
	final void startLoad(String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			if(cache != null && !filename.equals(loadingFile) )
			{
				//
				// Start the loader service unless this file is already loading:
				//
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
				loading = true;
				loadingFile = filename;
				this.startService(intent);
				
				if(filename.equals(queuedFile))
				{
					queuedFile = "";
				}
			}
		}
	}

    // Start a saver to persist the current in-memory cache:
	private void startSave(String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			if(cache != null && !filename.equals(savingFile) )
			{
				//
				// Start the saver service unless this file is already saving:
				//
				Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra(
						AudioCacheService.EXTRA_AUDIO_CACHE,
						(AudioCacheMap)cache
				);
				intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
				saving = true;
				savingFile = filename;
				this.startService(intent);
			}
		}
	}

	// Special switch mechanism:
    public final void switchCache(String filename)
    {
    		// Check that the requested filename to switch to is of valid size:
    		if(filename != null && filename.length() > 0)
    		{
    			// Check that we don't have yet a current cache:
    			if(cacheFileName == null ||
    					cacheFileName.length() == 0
    			)
    			{
    				// Just load the requested cache:
    				startLoad(filename);
    			}
    			else // Current cache is defined:
    			{
        			// Check that current cache and new cache are different:
        	    		if(!filename.equals(cacheFileName))
        				{
        	    			// Save the requested filename:
        	    			queuedFile = filename;
	
	    					// Start saving the last file:
	    					startSave(cacheFileName);
        				}
        	    		else // Requested filename is the same as the current cache; just revert anything:
        	    		{
        	    			// Revert any possible queued file:
        	    			queuedFile = "";
        	    		}
    			}
    		}
	}

    /**
     * Only an item in DOWNLOADING state gets a cancel request, so a QUEUED item is left alone. The
     * item becomes CANCELLED only when FileDownloader broadcasts CANCELLED back.
     */
    public final void cancelDownload(String fromUri)
    {
    		// Check that the file to cancel is valid:
    		if(cache != null && fromUri != null && fromUri.length() > 0)
    		{
    			// Identify the status of the item:
    			CacheStatus status = cache.getStatus(fromUri);
    			
    			// Only a running download is cancelled:
    			if(status == CacheStatus.DOWNLOADING)
    			{
    				// Delegate task of cancelling in-memory and disk-based resources to FileDownloader:
    				Intent intent = new Intent(
    						"abd.abdallah.lhdan.offline.FileDownloader.action.CANCEL",
    						null,
    	                    getApplicationContext(),
    						FileDownloader.class
    				);
			    	intent.putExtra(
			    			EXTRA_FROM_URI,
			    			fromUri
			    	);
        	        // Request a work FileDownloader service to cancel the current file download:
        	        this.startService(intent);
    			}
    		}
    }

    /**
     * Returns true whenever the network is up and the item is cached, even when no file is
     * removed: the path may be empty, or the file may already be gone. In that second case the
     * entry is marked unavailable and kept READY. Actual deletion runs in FileDeleteTask, and its
     * outcome is reported through FileDeleteListener.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
    		// Check that the file to delete is valid:
    		if(cache != null && fromUri != null && fromUri.length() > 0)
    		{
    			if(NetworkChecker.isConnected() &&
    					cache.isCached(fromUri)
    			)
    			{
					// Fetch the file path:
					final String filePath = cache.getFilePath(fromUri);
					
    				// Check that file path was defined:
    				if(filePath != null && filePath.length() > 0)
    				{
    	    				// Check if the file exists:
    	    				if(new File(filePath).exists() )
    	    				{
   	    					// Use the AsyncTask class to perform background work of deleting the file:
	    					FileDeleteTask task = new FileDeleteTask(
		    						new FileDeleteListener(this, fromUri, filePath)
        			);		   					
        			task.execute(filePath);
    	    				}
    					else // Indicate that the cache item doesn't physically exist:
    					{
    	    						// Cache item is not available; currently shows as ready:
    	    						cache.setAvailable(fromUri, false);
    	    						// The URI status must be updated to READY, not DELETED:
    	    						cache.setStatus(fromUri, CacheStatus.READY);    	        					
    					}
    				}
    					
    	    			return true;
    				}
    			}
		
    		// All parameters of delete file not valid, or not cached:
    		return false;
    }
	
	//
	// COMPONENT LIFECYCLE:
	//
    @Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder that wraps this service.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
    
	/**
	 * Register the receivers:
	 */
	@Override
	public void onCreate()
	{		
		//
		// Create an instance of AudioCacheMap upon application launch:
		//
        // Check that there's no cache object created:
        if(cache == null || cache == AudioCacheMap.EMPTY )
        {
        		// Instantiate the cache:
        		cache = new AudioCacheMap();
        }

		// Create a service listener to respond to download events
		// originating from AudioCacheService:
        cache.setListener(new CacheServiceListener(this));
        
		// The null checks keep each receiver from being registered twice if onCreate runs on an
		// instance that already holds one.
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("abd.abdallah.lhdan.offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("abd.abdallah.lhdan.offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("abd.abdallah.lhdan.offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("abd.abdallah.lhdan.offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			
			// Verify if we created an instance
			// of download receiver then register:
			if(downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		
		if(saverReceiver == null)
		{
	    		// Registering a receiver to listen to AudioCacheSaver
			// for the purpose of switching cache files:
			IntentFilter filter = new IntentFilter("abd.abdallah.lhdan.offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("abd.abdallah.lhdan.offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("abd.abdallah.lhdan.offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			
			// Verify if we created an instance of saver receiver then register it:
			if(saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				// A new registration cannot see replies from a save started earlier, so the flags
				// start cleared and a new save is not blocked.
				saving = false; // Reset the saving flag.
				savingFile = "";
			}
		}

		if(loaderReceiver == null)
		{
	    		// Registering a receiver to listen to AudioCacheLoader
			// for the purpose of switching cache files:
			IntentFilter filter = new IntentFilter("abd.abdallah.lhdan.offline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("abd.abdallah.lhdan.offline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("abd.abdallah.lhdan.offline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			
			// Verify if we created an instance of loader receiver then register it:
			if(loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false; // Reset the loading flag.
				loadingFile = "";
			}
		}
		
	}

	// Registers a receiver for broadcasts sent by this application's own components:
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * De-register the receivers:
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			
			// Ensure that saving and switching booleans are false:
			saving = false;
			savingFile = "";
		}

		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			// Ensure that loading and switching booleans are false:
			loading = false;
			loadingFile = "";
		}
		
		// Save the current cache file:
		startSave(cacheFileName);
		
		// Remove the service listener from AudioCacheMap
		if(cache != null)
		{
			cache.setListener(null);
		}
		
		// Drop the cache:
		cache = null;
	}	
    
    // Watch incoming intent calls, respond, and then decide when to stop service:
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		if(action.equals(AudioCacheService.ACTION_START) )
		{
			// Nothing particular to do here, just start an instance of the service.
		}
        else if(action.equals(AudioCacheService.ACTION_SAVE_CACHE) )
        {
        	// Ideally, a file should have been specified for save;
        	// however, use default file cache if none had been specified:
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	if(filename == null ||
        			filename.length() == 0
        	)
        	{
        		filename = AudioCacheService.LAST_CACHE;
        	}
        	startSave(filename);
        }
		else if(action.equals(AudioCacheService.ACTION_LOAD_CACHE) )
		{
			// Ideally, a file should have been specified for load;
			// however, use default file cache if none had been specified:
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null ||
					filename.length() == 0
			)
			{
				filename = AudioCacheService.LAST_CACHE;
			}
			startLoad(filename);
		}
		else if(action.equals(AudioCacheService.ACTION_SET_ITEM) )
		{
			// Nothing to do here.
		}
        else if(action.equals(AudioCacheService.ACTION_DOWNLOAD))
        {
        	download(intent.getStringExtra(EXTRA_FROM_URI),
        		intent.getBooleanExtra(EXTRA_OVERWRITE, false),
        		intent.getBooleanExtra(EXTRA_AUTOPLAY, false)
        	);
        }
        else if(action.equals(AudioCacheService.ACTION_DELETE))
        {
        	deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        
		return START_NOT_STICKY;
	}

	/**
	 * Translates FileDownloader broadcasts into cache status changes and this service's own
	 * broadcasts. URIs missing from the current cache are ignored, for example after a switch to
	 * another cache file.
	 */
	public class FileDownloaderReceiver
	extends BroadcastReceiver
    {
    		final AudioCacheService service;
    		
		public FileDownloaderReceiver(AudioCacheService service)
		{
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("abd.abdallah.lhdan.offline.FileDownloader.broadcast.DOWNLOADING".equals(action) )
			{
				//
				// DOWNLOADING TO FILE:
				//
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				
				if(fromUri != null &&
						fromUri.length() > 0 &&
						cache.contains(fromUri)
				)
				{
					String filePath = intent.getStringExtra(EXTRA_TO_PATH);

					// Update the status as downloading:
					cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					
					broadcastDownloading(fromUri, filePath);					
				}				
			}
			
			if("abd.abdallah.lhdan.offline.FileDownloader.broadcast.DOWNLOADED".equals(action) )
			{
				//
				// DOWNLOADED FILE GOOD:
				//
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null &&
						fromUri.length() > 0 &&
						cache.contains(fromUri)
				)
				{	
					// Fire an intent to broadcast to any subscribing
					// receivers that a file was downloaded:
					String filePath = intent.getStringExtra(EXTRA_TO_PATH);
	
					// Set the cache line to available and update the status:
					cache.setAvailable(fromUri, true);
					cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					
					// Retrieve autoplay flag passed along with the download:
					boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					
					broadcastDownloaded(fromUri, filePath, autoPlay);
				}
			}
			else if("abd.abdallah.lhdan.offline.FileDownloader.broadcast.CANCELLED".equals(action) )
			{
				//
				// DOWNLOAD CANCELLED:
				//
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null &&
						fromUri.length() > 0 &&
						cache.contains(fromUri)
				)
				{
					// Update the status as cancelled:
					cache.setStatus(fromUri, CacheStatus.CANCELLED);
				}
			}
			else if("abd.abdallah.lhdan.offline.FileDownloader.broadcast.ERROR".equals(action) )
			{
				//
				// ERROR:
				//
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null &&
						fromUri.length() > 0 &&
						cache.contains(fromUri)
				)
				{	
					// Indicate that there was an error:
					// - Notification and UI update:
					cache.setStatus(fromUri, CacheStatus.ERROR);
		
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if(errorMessage != null &&
							errorMessage.length() > 0
					)
					{
						broadcastErrorMessage(fromUri, errorMessage);
					}
					else
					{
						broadcastError();
					}
				}			
			}
		}
    }

	/**
	 * Acts only on replies whose file name matches savingFile; replies from an earlier save are
	 * dropped. SAVED, CANCELLED and ERROR all release a pending switch. A failed save therefore
	 * still goes on to load the queued file, and the unsaved changes are not written.
	 */
	public class AudioCacheSaverReceiver
	extends BroadcastReceiver
    {
    		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service)
		{
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Discover which situation causes the invocation:
			if("abd.abdallah.lhdan.offline.AudioCacheSaver.broadcast.SAVED".equals(action) )
			{
				// SAVED TO FILE:
				String finished = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(finished != null &&
						finished.equals(savingFile)
				)
				{
					// Broadcast a saved message to listeners:
					broadcastSaved(finished);
					
					// Update the status booleans and String:
					saving = false;
					savingFile = "";
					
					// Check if there really is a pending switch:
					if(queuedFile != null &&
							queuedFile.length() > 0
					)
					{
						// Load the pending cache file:
						startLoad(queuedFile);
						queuedFile = "";
					}					
				}
			}
			else if("abd.abdallah.lhdan.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
			{
				// Saving cancelled:
				String cancelled = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(cancelled != null &&
						cancelled.equals(savingFile)
				)
				{
					// Broadcast that saving has been cancelled for this file:
					broadcastCancelled(cancelled);
					
					// Update the status booleans and String:
					saving = false;
					savingFile = "";
					
					// Check if there really is a pending switch:
					if(queuedFile != null &&
							queuedFile.length() > 0
					)
					{
						// Load the pending cache file:
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if("abd.abdallah.lhdan.offline.AudioCacheSaver.broadcast.ERROR".equals(action) )
			{
				// Error upon saving:
				String error = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(error != null &&
						error.equals(savingFile)
				)
				{
					// Broadcast that saving failed for this file:
					broadcastError();
					
					// Update the status booleans and String:
					saving = false;
					savingFile = "";

					// Check if there really is a pending switch:
					if(queuedFile != null &&
							queuedFile.length() > 0
					)
					{
						// Load the pending cache file:
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
    }

	/**
	 * Only LOADED replaces the in-memory cache and sets cacheFileName. CANCELLED and ERROR keep
	 * the previous cache and file name and only clear the loading flags, and nothing retries the
	 * load. Replies not matching loadingFile are ignored.
	 */
	public class AudioCacheLoaderReceiver
	extends BroadcastReceiver
    {
    		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service)
		{
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Discover which situation causes the invocation:
			if("abd.abdallah.lhdan.offline.AudioCacheLoader.broadcast.LOADED".equals(action) )
			{
				// LOADED FROM FILE:
				String finished = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(finished != null &&
						finished.equals(loadingFile)
				)
				{
					// Remember the loaded cache file name:
					cacheFileName = finished;
					
					// Update the fields associated with loading:
					cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
					if(finished.equals(queuedFile) )
					{
						queuedFile = "";						
					}
					
					// Reassociate the cache listener:
					cache.setListener(new CacheServiceListener(service) );
					
					// Broadcast this cache just loaded:
					broadcastLoaded(finished);
					
					// Reset the loading flag for the future loads:
					loading = false;
					loadingFile = "";
				}
			}
			else if("abd.abdallah.lhdan.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
			{
				// LOADING CANCELLED:
				String cancelled = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(cancelled != null &&
						cancelled.equals(loadingFile)
				)
				{
					// Broadcast that loading has been cancelled for this file:
					broadcastCancelled(cancelled);
					
					// Reset state so we can trigger loading the requested cache:
					loading = false;
					loadingFile = "";
				}
			}
			else if("abd.abdallah.lhdan.offline.AudioCacheLoader.broadcast.ERROR".equals(action) )
			{
				// LOADING ERROR:
				String error = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(error != null &&
						error.equals(loadingFile)
				)
				{
					// Broadcast that an unknown error occurred while loading the specified filename:
					broadcastError();
					
					// Reset state so we can trigger loading the requested cache:
					loading = false;
					loadingFile = "";
				}
			}
		}
    }
}
