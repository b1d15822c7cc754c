package com.pelretix.instrumentallovesongs.task;

import com.pelretix.instrumentallovesongs.executor.MainThreadExecutor;
import com.pelretix.instrumentallovesongs.executor.ThreadPools;

/**
 * onPreExecute runs on the calling thread, doInBackground on the primary pool, and
 * onPostExecute back on the main thread.
 */
public class BackgroundTask
{
	private final TaskCallback callback;

	public BackgroundTask(TaskCallback callback)
	{
		this.callback = callback;
	}

	public void execute()
	{
		callback.onPreExecute();
		final MainThreadExecutor mainThread = new MainThreadExecutor();
		ThreadPools.getInstance().getPrimaryPool().execute(new Runnable()
		{
			@Override
			public void run()
			{
				callback.doInBackground();
				mainThread.execute(new Runnable()
				{
					@Override
					public void run()
					{
						callback.onPostExecute();
					}
				});
			}
		});
	}
}
