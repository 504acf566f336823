/*
 * Deletes the file at the first path on a background thread and hands File.delete's result to the
 * callback on the UI thread; false covers both a missing file and one that could not be removed.
 */
package net.ValreDex.djremixterbaru2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the result on the UI thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteFileCallback {
		void onDeleteResult(boolean success);
	}

	private final DeleteFileCallback callback;

	public DeleteFileTask(DeleteFileCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return (new File(paths[0]).delete());
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleteResult(success);
	}
}
