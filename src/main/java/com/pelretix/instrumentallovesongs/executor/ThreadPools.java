/*
 * Process-wide holder of two fixed-size worker pools whose threads all run at background priority
 * through one shared PriorityThreadFactory. getInstance creates the holder lazily with
 * double-checked locking, and the volatile field makes the built instance visible to other
 * threads.
 */
package com.pelretix.instrumentallovesongs.executor;

import android.os.Process;

import com.pelretix.instrumentallovesongs.util.AppLogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools
{
	private static volatile ThreadPools instance;
	private ThreadPoolExecutor primaryPool;
    private ThreadPoolExecutor secondaryPool;
	private MainThreadExecutor mainThreadExecutor;
	private PriorityThreadFactory threadFactory;
	public static final int coreCount = Runtime.getRuntime().availableProcessors();
	public static final String TAG = ThreadPools.class.getSimpleName();

	public static ThreadPools getInstance()
	{
		if(instance == null)
		{
			synchronized (ThreadPools.class) {
				if(instance == null)
				{
					instance = new ThreadPools();
				}
			}
		}
		return instance;
	}
	
	private ThreadPools()
	{
        AppLogger.debug(TAG, "===================>number core=" + coreCount);
		
		threadFactory = new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND);
		
		// Core and maximum sizes are both 2 × coreCount, e.g. 8 threads per pool on a 4-core
		// device, and the LinkedBlockingQueue is unbounded, so extra tasks wait in the queue
		// rather than being rejected or starting more threads.
		this.primaryPool = new ThreadPoolExecutor(2*coreCount, 2*coreCount, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), threadFactory);
        this.secondaryPool = new ThreadPoolExecutor(2*coreCount, 2*coreCount, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), threadFactory);
	    this.mainThreadExecutor = new MainThreadExecutor();
	}

    public ThreadPoolExecutor getPrimaryPool()
    {
        return this.primaryPool;
    }

    public ThreadPoolExecutor getSecondaryPool()
    {
        return this.secondaryPool;
    }
}
