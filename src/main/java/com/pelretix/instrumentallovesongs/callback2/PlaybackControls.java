package com.pelretix.instrumentallovesongs.callback2;

/**
 * Commands a player exposes to its callers. seekTo takes the target location as an int.
 */
public interface PlaybackControls
{
	void pause();
    void resume();
    void previous();
    void next();
    void stop();
    void seekTo(int seekLocation);
    void setRepeat(boolean repeat);
}
