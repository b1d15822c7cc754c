/*
 * Runs each submitted task later on the main thread by posting it to a main-looper Handler, in
 * submission order.
 */
package com.pelretix.instrumentallovesongs.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	public void execute(Runnable runnable)
	{
		handler.post(runnable);
	}
}
