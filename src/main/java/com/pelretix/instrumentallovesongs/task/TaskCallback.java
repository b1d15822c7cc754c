/*
 * The three steps BackgroundTask runs in order: on the calling thread, on a pool thread, then on
 * the main thread.
 */
package com.pelretix.instrumentallovesongs.task;

public interface TaskCallback
{
	void onPreExecute();

	void doInBackground();

	void onPostExecute();
}
