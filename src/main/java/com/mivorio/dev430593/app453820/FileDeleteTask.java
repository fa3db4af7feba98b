/*
 * Takes file paths, deletes each one on a background thread, and hands the combined result to the
 * callback on the main thread.
 */
package com.mivorio.dev430593.app453820;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean result = true;
		for (String path : paths) {
			File file = new File(path);
			// A missing file counts as deleted, and one failure does not stop the remaining
			// deletions.
			if (file.exists() && !file.delete()) {
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (callback != null) callback.onDeleteResult(result);
	}
}
