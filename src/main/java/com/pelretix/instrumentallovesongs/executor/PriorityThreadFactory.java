/*
 * Creates threads that set their own Android priority before running the given task; if setting
 * the priority fails, the error is printed and the task still runs.
 */
package com.pelretix.instrumentallovesongs.executor;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public class PriorityThreadFactory implements ThreadFactory
{
	private final int priority;
	private Thread lastThread;
		
	public PriorityThreadFactory(int priority)
	{
		this.priority = priority;
	}
		
	public Thread newThread(Runnable runnable) 
    {
        Runnable wrapper = new Runnable()
        {
	         public void run() 
	         {
	        	 try
	        	 {
                    // Process.setThreadPriority changes the calling thread, so this has to run
                    // inside the new thread, not in newThread.
                    Process.setThreadPriority(priority);
	        	 }
                 catch(Throwable t)
        		 {
	        		 t.printStackTrace();
        		 }
	        	 
	        	 runnable.run();
	         }
        };

        this.lastThread =  new Thread(wrapper);
        
        return this.lastThread;
    }
}
