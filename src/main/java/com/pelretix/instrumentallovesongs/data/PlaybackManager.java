/*
 * Holds one shared playback state for the app: the MediaPlayer and Equalizer that callers hand in,
 * the track queue, and the current track with its index. Callers install a queue with setQueue or
 * select a track with setCurrentTrack, then step through the queue with nextTrack and
 * previousTrack, which read the repeat and shuffle preferences on every call. The queue is stored
 * by reference, so reset and onDestroy empty the caller's list too. onDestroy drops the singleton,
 * so the next getInstance starts from empty state.
 */
package com.pelretix.instrumentallovesongs.data;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;

import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.prefs.Preferences;
import com.pelretix.instrumentallovesongs.util.AppLogger;

import java.util.ArrayList;
import java.util.Random;

public class PlaybackManager {

    private static final String TAG = PlaybackManager.class.getSimpleName();

    private MediaPlayer mediaPlayer;
    private Equalizer equalizer;
    private ArrayList<Track> queue;
    private boolean preparing;
    /**
     * -1 means no position in the queue, and nextTrack and previousTrack return null until
     * setQueue or setCurrentTrack gives a valid index.
     */
    private int currentIndex = -1;
    private Random random = new Random();
    private Track currentTrack;
    private long position;

    private static PlaybackManager instance;

    private PlaybackManager() {/*defeat instantiation*/}

    /**
     * Created lazily; after onDestroy nulls instance, the next call builds a fresh manager with no
     * queue, player or equalizer.
     */
    public static PlaybackManager getInstance() {
        if (instance == null) {
            instance = new PlaybackManager();
        }

        return instance;
    }

    // Picks the next track, honouring the repeat-one and random preferences
    public Track nextTrack(Context context, boolean seekFromUser) {

        if(queue != null) {
            int count = queue.size();
            AppLogger.log(TAG, "==========>currentIndex=" + currentIndex);
            // The index must lie in [0, count), so an empty queue or an index of -1 after reset
            // yields null.
            if (count > 0 && currentIndex >= 0 && currentIndex < count) {
                boolean repeatOne = Preferences.isRepeat(context);
                // With repeat on and the flag set, the current track comes back again and the
                // index does not move.
                if(repeatOne && seekFromUser && currentTrack != null){
                    return currentTrack;
                }else {
                    boolean isRandomSong = Preferences.isShuffle(context);
                    if (isRandomSong) {
                        // Shuffle draws from all count positions, so the same track can be picked
                        // twice in a row.
                        currentIndex = random.nextInt(count);
                        currentTrack = queue.get(currentIndex);
                        return currentTrack;
                    } else {
                        currentIndex++;
                        // Sequential stepping wraps at the end, e.g. count 3: index 2 becomes 3,
                        // then 0, and the first track is returned.
                        if (currentIndex >= count) {
                            currentIndex = 0;
                            currentTrack = queue.get(0);

                            if(repeatOne){
                                return currentTrack;
                            }
                        }
                        currentTrack = queue.get(currentIndex);
                        return currentTrack;
                    }
                }
            }
        }
        return null;
    }

    public Equalizer getEqualizer() {
        return equalizer;
    }


    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Only the queue and the position are cleared; the player and equalizer references stay set.
     */
    public void reset() {
        if (queue != null) {
            queue.clear();
            queue = null;
        }
        preparing = false;
        currentIndex = -1;
        currentTrack = null;
    }

    // Picks the previous track, wrapping to the end of the queue
    public Track previousTrack(Context context) {

        if(queue != null) {
            int count = queue.size();
            // Unlike nextTrack, an index equal to count is accepted here, e.g. count 3 and index 3
            // steps back to 2.
            if (count > 0 && currentIndex >= 0 && currentIndex <= count) {
                boolean isRandomSong = Preferences.isShuffle(context);
                if (isRandomSong) {
                    currentIndex = random.nextInt(count);
                    currentTrack = queue.get(currentIndex);
                    return currentTrack;
                } else {
                    currentIndex--;
                    // Stepping back from the first track wraps to the last, e.g. count 3: index 0
                    // becomes -1, then 2.
                    if (currentIndex < 0) {
                        currentIndex = count - 1;
                    }
                    currentTrack = queue.get(currentIndex);
                    return currentTrack;
                }
            }
        }
        return null;
    }

    // A player with an audio session id is considered ready
    public boolean isPlayerReady() {
        try {
            // A missing player or a session id of 0 counts as not ready, and any exception from
            // the player also ends in false.
            int sessionId = mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
            return sessionId != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isPlaying() {
        try {
            // The readiness check runs first, so isPlaying is never called on a null player.
            return isPlayerReady() && mediaPlayer.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public Track getCurrentTrack() {
        return currentTrack;
    }

    public ArrayList<Track> getQueue() {
        return queue;
    }

    /**
     * The match is by track id; currentTrack is set to obj even when no queue entry has that id.
     */
    public boolean setCurrentTrack(Track obj) {
        if (queue != null && queue.size() > 0 && obj != null) {
            currentTrack = obj;
            for (Track song : queue) {
                if (song.getTrackId() == obj.getTrackId()) {
                    currentIndex = queue.indexOf(song);
                    break;
                }
            }
            AppLogger.log(TAG, "===========>mTrackObject=" + obj.getTrackId() + "===>currentIndex=" + currentIndex);
            // The index stays negative only when no match was found and it was already -1 (e.g.
            // after reset); it then becomes 0 and false is returned, while an earlier valid index
            // is kept and true is returned.
            if(currentIndex < 0) {
                currentIndex = 0;
                return false;
            }
            return true;
        }
        return false;
    }

    public void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }

    public boolean isPreparing() {
        return preparing;
    }

    /**
     * The player reference is only dropped here, not released, and the equalizer is left to
     * releaseEqualizer.
     */
    public void onDestroy() {
        AppLogger.log(TAG, "====================>onDestroy");
        if (queue != null) {
            queue.clear();
            queue = null;
        }
        currentTrack = null;
        random = null;
        mediaPlayer = null;
        instance = null;
    }

    public void releaseEqualizer() {
        try {
            if (equalizer != null) {
                // The field is nulled after release, so a second call does nothing.
                equalizer.release();
                equalizer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEqualizer(Equalizer equalizerFx) {
        this.equalizer = equalizerFx;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    // Replaces the queue and keeps the index of the current track when it is still present
    public void setQueue(ArrayList<Track> songs) {
        // The old queue is the caller's list, so clearing it empties that list; the current
        // queue passed back in is kept as it is.
        if (queue != null && queue != songs) {
            queue.clear();
            queue = null;
        }
        preparing = false;

        if(songs != null) {
            // The index follows the current track into the new list, e.g. a current id found at
            // position 4 gives index 4; no match gives 0, and an empty list gives -1.
            if (songs.size() > 0) {
                boolean zeroIndex = true;
                if (currentTrack != null) {
                    for (Track s : songs) {
                        if (currentTrack.getTrackId() == s.getTrackId()) {
                            currentIndex = songs.indexOf(s);
                            zeroIndex = false;
                            break;
                        }
                    }
                }
                if (zeroIndex) {
                    currentIndex = 0;
                }
            } else {
                currentIndex = -1;
            }
        }

        // A null argument leaves currentIndex unchanged but makes the queue null, so stepping then
        // returns null.
        queue = songs;
    }


    public long getPosition() {
        return position;
    }
}
