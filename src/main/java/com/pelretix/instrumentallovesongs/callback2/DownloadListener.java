package com.pelretix.instrumentallovesongs.callback2;

/**
 * Download callbacks. Progress and errors arrive as strings, not as numbers or exceptions.
 */
public interface DownloadListener
{
	 void onStart();
     void onProgress(String progress);
     void onComplete();
     void onFailure(String error);
}
