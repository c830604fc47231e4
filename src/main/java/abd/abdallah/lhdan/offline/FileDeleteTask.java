/*
 * Deletes paths on a worker thread and passes one combined result to a FileDeleteListener on the
 * main thread.
 */
package abd.abdallah.lhdan.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and hands the outcome to its listener on the main thread.
 */
public class FileDeleteTask
extends AsyncTask<String, Void, Boolean>
{
	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener)
	{
		this.listener = listener;
	}

	// True when every file was deleted:
	@Override
	protected Boolean doInBackground(String... filePaths)
	{
		boolean deleted = true;
		for(String filePath : filePaths)
		{
			// The non-short-circuit &= still tries every remaining file after a failure. An empty
			// list yields true.
			deleted &= new File(filePath).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		listener.onDeleted(deleted);
	}
}
