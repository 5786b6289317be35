package com.dralerio.laguterpopuleroffline;

import android.os.AsyncTask;

import java.io.File;

// Deletes the files named by its parameters off the main thread and reports whether all are gone.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultCallback
	{
		void onDeleteResult(boolean status);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// True for no paths at all.
		boolean deleted = true;
		for(String path : paths)
		{
			File file = new File(path);
			// A path already gone counts as deleted; only a file that is still there makes the
			// result false.
			if(!file.delete() && file.exists())
				deleted = false;
		}
		return(deleted);
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if(callback != null)
			callback.onDeleteResult(deleted);
	}
}
