/*
 * Runs one Transfer thread per download request and keeps it in a concurrent map keyed by source
 * URI, so a later CANCEL start can find it. A transfer broadcasts DOWNLOADING, opens an HTTP
 * connection, rejects non-200 codes and listed content types, and streams the body to the target
 * path. It ends with DOWNLOADED, CANCELLED or ERROR. The main thread puts and reads map entries,
 * while each transfer thread removes its own.
 */
package abd.abdallah.lhdan.offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI over HTTP to a file per start, each on its own thread, and reports through
 * broadcasts. The CANCEL action stops the running transfer of a URI.
 */
public class FileDownloader extends Service
{
	// Actions handled by this service:
	private static final String ACTION_CANCEL = "abd.abdallah.lhdan.offline.FileDownloader.action.CANCEL";

	// Broadcasts sent by this service:
	private static final String BROADCAST_DOWNLOADING = "abd.abdallah.lhdan.offline.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "abd.abdallah.lhdan.offline.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "abd.abdallah.lhdan.offline.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "abd.abdallah.lhdan.offline.FileDownloader.broadcast.ERROR";

	// Intent extras:
	private static final String EXTRA_FROM_URI = "abd.abdallah.lhdan.offline.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "abd.abdallah.lhdan.offline.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "abd.abdallah.lhdan.offline.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUTOPLAY = "abd.abdallah.lhdan.offline.extra.AUTOPLAY";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "abd.abdallah.lhdan.offline.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "abd.abdallah.lhdan.offline.extra.ERROR_MESSAGE";

	// Running transfers by source URI:
	private final Map<String, Transfer> transfers = new ConcurrentHashMap<String, Transfer>();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

		if(ACTION_CANCEL.equals(intent.getAction()))
		{
			// A CANCEL for a URI with no running transfer does nothing.
			Transfer transfer = transfers.get(fromUri);
			if(transfer != null)
			{
				transfer.cancel();
			}
		}
		else
		{
			Transfer transfer = new Transfer(intent);
			// A second request for the same URI replaces the entry. The earlier thread keeps
			// running but can no longer be cancelled through the map.
			transfers.put(fromUri, transfer);
			transfer.start();
		}
		return START_NOT_STICKY;
	}

	// A broadcast of this service about fromUri:
	private Intent result(String action, String fromUri)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		return intent;
	}

	private class Transfer extends Thread
	{
		private final Intent request;
		/**
		 * volatile, so the transfer thread sees the flag that cancel sets on the main thread, and
		 * cancel sees the connection that run sets.
		 */
		private volatile HttpURLConnection connection;
		private volatile boolean cancelled;

		Transfer(Intent request)
		{
			this.request = request;
		}

		// Closing the connection ends a read that waits on the server:
		void cancel()
		{
			cancelled = true;
			if(connection != null)
			{
				connection.disconnect();
			}
		}

		// Catches a cancel that came before the connection was made, or that ended the input early:
		private void checkCancelled() throws IOException
		{
			if(cancelled)
			{
				throw new IOException("Cancelled");
			}
		}

		@Override
		public void run()
		{
			String fromUri = request.getStringExtra(EXTRA_FROM_URI);
			String toPath = request.getStringExtra(EXTRA_TO_PATH);
			File file = new File(toPath);

			// Sent before connecting, so it arrives even when the connection then fails.
			sendBroadcast(result(BROADCAST_DOWNLOADING, fromUri).putExtra(EXTRA_TO_PATH, toPath));
			try
			{
				connection = (HttpURLConnection)new URL(fromUri).openConnection();
				connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
				int code = connection.getResponseCode();
				// getResponseCode blocks until headers arrive. A cancel during that wait is caught
				// here, before any file is opened.
				checkCancelled();
				if(code != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}

				// Refuse a response of an unacceptable type, such as an HTML page:
				String type = connection.getContentType();
				ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				// Only the media type is compared, trimmed and lowercased, so "Text/HTML;
				// charset=UTF-8" becomes "text/html". Listed types must be lowercase to match. A
				// missing header or a missing list lets the body through.
				if(type != null && unacceptable != null &&
						unacceptable.contains(type.split(";")[0].trim().toLowerCase())
				)
				{
					throw new IOException("Unacceptable content type " + type);
				}

				try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
				{
					byte[] buffer = new byte[8192];
					for(int count; (count = in.read(buffer)) != -1; )
					{
						out.write(buffer, 0, count);
					}
				}
				// A disconnect can end the read as if the stream were done. The flag tells a
				// cancelled copy from a finished one.
				checkCancelled();
				sendBroadcast(result(BROADCAST_DOWNLOADED, fromUri)
						.putExtra(EXTRA_TO_PATH, toPath)
						.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false)));
			}
			catch(Exception e)
			{
				// Leave no partial file:
				file.delete();
				// A cancel wins over the actual exception. Otherwise the message reads, for
				// example, "java.io.IOException: HTTP 404 Not Found from " followed by the URI.
				sendBroadcast(cancelled ? result(BROADCAST_CANCELLED, fromUri)
						: result(BROADCAST_ERROR, fromUri).putExtra(EXTRA_ERROR_MESSAGE, e.toString() + " from " + fromUri));
			}
			finally
			{
				// The two-argument remove drops the entry only while it still maps to this
				// transfer, so a newer transfer for the same URI stays cancellable.
				transfers.remove(fromUri, this);
			}
		}
	}
}
