/*
 * A one-shot background task that deletes the file at the first path argument and hands the
 * outcome to a DeleteCallback on the main thread.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and says on the main thread whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onFinished(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// A file that was already missing counts as deleted, so the result is false only when the
		// file still exists after the attempt.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onFinished(result);
	}
}
