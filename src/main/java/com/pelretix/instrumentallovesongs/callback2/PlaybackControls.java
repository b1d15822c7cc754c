package com.pelretix.instrumentallovesongs.callback2;

/**
 * Commands a player exposes to its callers. onProgressUpdate takes the position as an int.
 */
public interface PlaybackControls
{
	void onSongComplete();
    void onPlaybackError();
    void onPlayModeChanged();
    void onPreparing();
    void onPlaybackStopped();
    void onProgressUpdate(int seekLocation);
    void onPlayStateChanged(boolean isPlaying);
}
