package com.pelretix.instrumentallovesongs.callback2;

/**
 * Player events, as the service broadcasts them. onProgressUpdate takes the position as an int.
 */
public interface PlayerCallback
{
	void onLoadingFinished();
    void onPlaybackError();
    void onPlayModeChanged();
    void onPreparing();
    void onPlaybackStopped();
    void onProgressUpdate(int seekLocation);
    void onPlayStateChanged(boolean isPlaying);
}
