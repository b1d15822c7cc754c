/*
 * Runs audio playback as an Android service. Start intents carrying actions such as PLAY, PAUSE,
 * NEXT or SEEK go to handlers that ask PlaybackManager for a track. The track's stream and artwork
 * are resolved through a BackgroundTask, and a fresh MediaPlayer is then prepared asynchronously.
 * When preparation finishes, the equalizer is attached, playback starts only if audio focus allows
 * it, and a media-style foreground notification is posted. All handlers and player callbacks share
 * the integer playbackState, the audioFocus level, currentSong and albumArt, and these decide what
 * each action does. Changes are reported to the rest of the app as broadcasts carrying an action
 * suffix and an optional value.
 */
package com.pelretix.instrumentallovesongs.playservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.pelretix.instrumentallovesongs.MusicPlayerActivity;
import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.callback.HelpResources;
import com.pelretix.instrumentallovesongs.data.PlaybackManager;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.prefs.Preferences;
import com.pelretix.instrumentallovesongs.task.BackgroundTask;
import com.pelretix.instrumentallovesongs.task.TaskCallback;
import com.pelretix.instrumentallovesongs.util.AppLogger;
import com.pelretix.instrumentallovesongs.util.BitmapUtils;
import com.pelretix.instrumentallovesongs.util.StringUtils;
import com.pelretix.instrumentallovesongs.util.TextFetcher;
import com.pelretix.instrumentallovesongs.util.VersionUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

public class MusicService extends Service implements HelpResources, AudioFocusListener {
    /**
     * Focus levels as adjustForAudioFocus applies them: no focus pauses, duck lowers the volume to
     * a tenth, and focused plays at full volume.
     */
    private enum PlaybackFocus {
        NO_FOCUS_NO_DUCK, NO_FOCUS_CAN_DUCK, FOCUSED
    }

    public static final String TAG = MusicService.class.getSimpleName();
    /**
     * Set by beginLoad while a track is being resolved, so overlapping requests don't start a
     * second task; stopPlayback and onPostExecute reset it.
     */
    private boolean isLoading;
    private NotificationManager notificationManager;
    private NotificationCompat notificationCompat;
    private AudioManager audioManager;
    /**
     * Legacy lock-screen control, created and updated only when VersionUtils reports no media
     * session support.
     */
    private RemoteControlClientCompat remoteControl;
    /**
     * Receiver for hardware media buttons on the legacy path; updateMediaControls registers it
     * with the AudioManager.
     */
    private ComponentName mediaButtonReceiver;

    // 1 preparing, 2 playing, 3 paused, 4 no player, 5 stopped
    private int playbackState = 4;
    private AudioFocusHelper audioFocusHelper = null;
    /**
     * Starts at NO_FOCUS_NO_DUCK, so nothing can start until requestAudioFocus succeeds or the
     * helper reports a gain.
     */
    private PlaybackFocus audioFocus = PlaybackFocus.NO_FOCUS_NO_DUCK;
    private MediaPlayer mediaPlayer = null;
    private Track currentSong;
    /**
     * Artwork of the current track. It is recycled and nulled before each load, so a notification
     * built while loading has no large icon until the task fills this field again.
     */
    private Bitmap albumArt;
    /**
     * Last built notification, kept so UPDATE_STATUS can post it again without rebuilding it.
     */
    private Notification notification = null;
    private MediaSessionCompat mediaSession;
    /**
     * Bound to the looper of the thread that creates the service. Its queue holds the one-second
     * progress runnable, which removeCallbacksAndMessages(null) cancels on focus pause, new load
     * and stop.
     */
    private Handler handler = new Handler();

    /**
     * Resumes only when playbackState is 2. A focus loss without ducking pauses the player but
     * leaves the state at 2, so this call restarts it; a user pause (state 3) stays paused.
     */
    @Override
    public void onAudioFocusGained() {
        try {
            audioFocus = PlaybackFocus.FOCUSED;
            if (playbackState == 2) {
                adjustForAudioFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the new level and applies it only while the player is actually running; a paused or
     * preparing player picks the level up later, in onPrepared or on resume.
     */
    @Override
    public void onAudioFocusLost(boolean canDuck) {
        try {
            audioFocus = canDuck ? PlaybackFocus.NO_FOCUS_CAN_DUCK
                    : PlaybackFocus.NO_FOCUS_NO_DUCK;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                adjustForAudioFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel id must match the one given to NotificationCompat.Builder in
        // showNotification. Its sound is cleared so that posting the notification again on every
        // pause and track change stays silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel("audioServiceChannel",
                    "audioServiceChannel",
                    NotificationManager.IMPORTANCE_HIGH);
            serviceChannel.setDescription("");
            serviceChannel.setSound(null, null);
            notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(serviceChannel);
        } else
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The helper reports focus changes back through this service's AudioFocusListener methods.
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        mediaButtonReceiver = new ComponentName(this, MusicIntentReceiver.class);
    }

    /**
     * A full stop tears down the player, the foreground state and the session before focus is
     * given back.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAndRelease(true);
        try {
            abandonAudioFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        notification = null;

    }

    /**
     * Every command arrives as the action of a start intent, and an intent without an action is
     * ignored. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (StringUtils.isEmpty(action))
            return Service.START_NOT_STICKY;

        if (action.equals("com.pelretix.musicplayer" + ".action.TOGGLE_PLAYBACK")) {
            togglePlayback();
        }
        // Start playing the current song
        else if (action.equals("com.pelretix.musicplayer" + ".action.PLAY")) {
            play(true);
        }
        // Pause current playback (but allow resume)
        else if (action.equals("com.pelretix.musicplayer" + ".action.PAUSE")) {
            pause();
        }
        // Skip to the next song
        else if (action.equals("com.pelretix.musicplayer" + ".action.NEXT")) {
            // endOfSong false marks a user skip; onCompletion passes true.
            playNextTrack(false);
        }
        // Stop playback and clean up player
        else if (action.equals("com.pelretix.musicplayer" + ".action.STOP")) {
            stopPlayback(true);
        }
        // Skip to the previous song
        else if (action.equals("com.pelretix.musicplayer" + ".action.PREVIOUS")) {
            playPrevious();
        }
        // Seek to position of the current song
        else if (action.equals("com.pelretix.musicplayer" + ".action.ACTION_SEEK")) {
            // A missing extra yields -1, which seek ignores, as it does 0.
            seek(intent.getIntExtra("value", -1));
        }
        // Store the shuffle setting
        else if (action.equals("com.pelretix.musicplayer" + ".action.SHUFFLE")) {
            Preferences.setShuffle(this, intent.getBooleanExtra("value", false));
            // Listeners learn of the new shuffle setting through the player broadcast, not through
            // a change in this service's state.
            broadcastAction(".action.UPDATE_STATUS");
        } else if (action.equalsIgnoreCase("com.pelretix.musicplayer" + ".action.UPDATE_STATUS")) {
            // Posts the stored notification again without rebuilding it; before the first
            // showNotification there is nothing to post.
            refreshNotification();
            Log.d("service call", "update");
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Started-only service: binding returns nothing, so all control goes through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every event leaves on one broadcast action, and the event name travels in the "action" extra
     * as the prefix plus the suffix. For example, ".action.UPDATE_POS" with 42000 is sent as
     * "com.pelretix.musicplayer.action.UPDATE_POS" with value 42000. A value of -1 means no value,
     * so that extra is left out.
     */
    public void broadcastActionWithValue(String action, int value) {
        try {
            Intent intent = new Intent(
                    "com.pelretix.musicplayer.action.ACTION_BROADCAST_PLAYER");
            if (value != -1)
                intent.putExtra("value", value);
            intent.putExtra("action", "com.pelretix.musicplayer" + action);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a new player and wires its prepared, completion and error callbacks; prepareSource
     * releases the previous player before calling this. A failure while building ends in a full
     * stop.
     */
    private void createMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            // Keeps the CPU awake during playback with the screen off, which needs the WAKE_LOCK
            // permission.
            mediaPlayer.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    broadcastAction(".action.DIMISS_LOADING");
                    PlaybackManager.getInstance().setPreparing(false);
                    if (currentSong != null)
                        currentSong.setDuration(mp.getDuration());
                    // State 2 must be set before adjustForAudioFocus, which only acts in states 2
                    // or 3 and is what calls start(). If focus is held without ducking allowed,
                    // the track stays prepared but silent until focus returns.
                    playbackState = 2;
                    attachEqualizer();
                    adjustForAudioFocus();
                    showNotification();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    playbackState = 4;
                    // Advances with endOfSong true; when PlaybackManager returns no next track,
                    // playNextTrack stops the service.
                    playNextTrack(true);
                    broadcastAction(".action.NEXT");
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try {
                        PlaybackManager.getInstance().setPreparing(false);
                        AppLogger.error(TAG, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));
                        broadcastAction(".action.DIMISS_LOADING");
                        playbackState = 5;
                        stopPlayback(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and the queue does not advance.
                    return true;
                }

            });
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Publishes the player through PlaybackManager; releasePlayer clears it there again.
            PlaybackManager.getInstance().setMediaPlayer(mediaPlayer);
        } catch (Exception e) {
            e.printStackTrace();
            playbackState = 5;
            stopPlayback(true);
        }

    }

    /**
     * Asks PlaybackManager for the following track and loads it, or stops everything if there is
     * none. Exceptions are only printed, which leaves the current state unchanged.
     */
    private void playNextTrack(boolean endOfSong) {
        try {
            currentSong = PlaybackManager.getInstance().nextTrack(MusicService.this,
                    endOfSong);
            if (currentSong != null) {
                beginLoad();
            } else {
                playbackState = 5;
                stopPlayback(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same flow as playNextTrack, but moving back through PlaybackManager's queue.
     */
    private void playPrevious() {
        try {
            currentSong = PlaybackManager.getInstance().previousTrack(MusicService.this);
            if (currentSong != null) {
                beginLoad();
            } else {
                playbackState = 5;
                stopPlayback(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Single entry point for every track load: play, next, previous, and a newer selection found
     * in onPostExecute.
     */
    private synchronized void beginLoad() {
        requestAudioFocus();
        // Focus is requested even when a load is already running. The isLoading flag only blocks a
        // second overlapping load; onPostExecute then loads the track picked meanwhile. It is
        // cleared in onPostExecute and in stopPlayback.
        if (isLoading)
            return;
        // State 4 while loading makes togglePlayback call play rather than pause; play then
        // reaches this method again and returns at the isLoading check.
        playbackState = 4;
        isLoading = true;
        if (currentSong == null) {
            playbackState = 5;
            stopPlayback(true);
            return;
        }
        // Stops the previous track's progress runnable, so it no longer broadcasts positions.
        handler.removeCallbacksAndMessages(null);
        if (PlaybackManager.getInstance().isPlaying()) {
            // Releases the old player only when PlaybackManager reports it playing; a paused
            // player is released later, in prepareSource.
            releasePlayer();
        }
        loadSongAsync();
    }

    private void refreshNotification() {
        try {
            // Id 1 matches the id passed to startForeground.
            if (notification != null)
                notificationManager.notify(1,
                        notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies audioFocus to a prepared player; states 1, 4 and 5 are left alone. For example, with
     * NO_FOCUS_CAN_DUCK and a focus-paused player in state 2, the volume drops to 0.1 and start()
     * resumes it, so ducking still plays, only quieter.
     */
    private void adjustForAudioFocus() {
        try {
            if (mediaPlayer != null
                    && (playbackState == 2 || playbackState == 3)) {
                if (audioFocus == PlaybackFocus.NO_FOCUS_NO_DUCK) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        // Pausing for focus also stops progress broadcasts; they resume through
                        // scheduleProgressUpdates when start() runs again.
                        handler.removeCallbacksAndMessages(null);
                        broadcastAction(".action.PAUSE");
                    }
                    return;
                } else if (audioFocus == PlaybackFocus.NO_FOCUS_CAN_DUCK) {
                    mediaPlayer.setVolume(
                            0.1f, 0.1f);
                } else {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }

                // start() and the PLAY broadcast happen only on the change from not running to
                // running, so repeated focus events just adjust the volume.
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    scheduleProgressUpdates();
                    broadcastAction(".action.PLAY");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Seeks only a prepared player (state 2 or 3), and only to positions above 0.
     */
    private void seek(int position) {
        try {
            if ((playbackState == 2 || playbackState == 3)
                    && position > 0 && mediaPlayer != null)
                mediaPlayer.seekTo(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds and posts the foreground notification from currentSong and albumArt. On versions
     * with media session support it needs the session created in updateMediaControls, so the call
     * made at the start of a first load returns early.
     */
    private void showNotification() {
        if (currentSong == null) {
            return;
        }

        if (mediaSession == null && VersionUtils.supportsMediaSession()) {
            return;
        }
        try {

            if (VersionUtils.supportsMediaSession() && mediaSession != null && !mediaSession.isActive()) {
                mediaSession.setActive(true);
            }

            String packageName = getPackageName();
            Intent notificationIntent = new Intent(getApplicationContext(),
                    MusicPlayerActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this request, so tapping
            // the notification opens MusicPlayerActivity through the newest one.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(), 1, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    this, "audioServiceChannel");
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            builder.setSmallIcon(
                    R.drawable.ic_notification);
            builder.setColor(getResources().getColor(R.color.colorPrimaryDark));
            builder.setShowWhen(false);
            String artistName = currentSong.getArtist();
            if (VersionUtils.supportsMediaSession()) {
                MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                        .putBitmap(
                                android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                albumArt)
                        .putBitmap(
                                android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,
                                albumArt)
                        .putString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE,
                                currentSong.getTitle())
                        .putString(
                                android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST,
                                artistName).build();
                mediaSession.setMetadata(metadata);
            }

            Intent i = new Intent(this, MusicIntentReceiver.class);
            i.setAction(packageName + ".action.NEXT");
            // The three broadcasts share request code 100 but carry different actions, so the
            // system keeps them as separate PendingIntents.
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 100, i,
                    0);
            Intent iStop = new Intent(this, MusicIntentReceiver.class);
            iStop.setAction(packageName + ".action.STOP");
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 100, iStop,
                    0);
            Intent iPlay = new Intent(this, MusicIntentReceiver.class);
            iPlay.setAction(packageName + ".action.TOGGLE_PLAYBACK");
            PendingIntent playPendingIntent = PendingIntent.getBroadcast(this, 100, iPlay,
                    0);
            boolean isPlaying = PlaybackManager.getInstance().isPlaying();
            // The first action's icon follows PlaybackManager's isPlaying, which is why pause and
            // resume rebuild the notification; its label stays "Pause" either way.
            builder.addAction(
                    isPlaying ? R.drawable.ic_pause : R.drawable.ic_play,
                    "Pause",
                    playPendingIntent);
            builder.addAction(R.drawable.ic_next,
                    "Next",
                    nextPendingIntent);
            builder.addAction(R.drawable.ic_close, "Close",
                    stopPendingIntent);
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            if (VersionUtils.supportsMediaSession() && mediaSession != null)
                mediaStyle.setMediaSession(mediaSession.getSessionToken());
            // Indices 0, 1 and 2 are the toggle, next and close actions, in the order they were
            // added above.
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
            builder.setStyle(mediaStyle);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(currentSong.getTitle());
            builder.setSubText(artistName);
            if (albumArt != null) {
                builder.setLargeIcon(albumArt);
            }
            notification = builder.build();
            notification.contentIntent = pendingIntent;
            // FLAG_NO_CLEAR stops the user from clearing the notification while the service runs.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Called on each rebuild, which both posts the update and keeps the service in the
            // foreground under id 1.
            startForeground(1, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Releases the player and the artwork on every call. With isPlayerStop true it also leaves the
     * foreground, resets PlaybackManager and releases the media session, so showNotification
     * returns early on session-capable versions until updateMediaControls builds a new session.
     * With false, as after a prepareSource failure, the notification and session stay.
     */
    private void stopAndRelease(boolean isPlayerStop) {
        handler.removeCallbacksAndMessages(null);
        recycleAlbumArt();
        releasePlayer();
        if (isPlayerStop) {
            try {
                // stop foreground service and notification
                stopForeground(true);
                PlaybackManager.getInstance().reset();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (isPlayerStop) {
            try {
                // remove control
                if (mediaSession != null) {
                    mediaSession.release();
                    mediaSession = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // remove notification
                if (notificationCompat != null)
                    notificationManager.cancel(512);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * reset comes before release, and PlaybackManager's player and equalizer are cleared so it
     * holds no reference to the released player. The state ends at 4 even when no player existed.
     * Since stopPlayback reaches this method through stopAndRelease, the 5 set by its callers
     * reads 4 afterwards.
     */
    private void releasePlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                PlaybackManager.getInstance().setMediaPlayer(
                        null);
                PlaybackManager.getInstance().releaseEqualizer();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        playbackState = 4;
    }

    /**
     * The stored preset text chooses between a built-in preset and the saved band levels. count is
     * decremented before the comparison, so a valid id is at least 0 and below the preset count
     * minus one: with 10 presets, ids 0 to 8 use usePreset, while 9 or higher fall back to the
     * bands. Empty or non-numeric text also falls back.
     */
    private void applyPreset(Equalizer eq) {
        if (eq != null) {
            String presetId = Preferences.getPreset(this);
            if (StringUtils.isEmpty(presetId) || !StringUtils.isNumber(presetId)) {
                applySavedBands(eq);
            } else {

                // A value outside the short range makes parseShort throw; attachEqualizer's catch
                // then skips setEqualizer.
                short id = Short.parseShort(presetId);
                int count = eq.getNumberOfPresets();
                if (count > 0 && id < --count && id >= 0) {
                    try {
                        eq.usePreset(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else
                    applySavedBands(eq);
            }
        }
    }

    /**
     * Saved levels are colon-separated millibel values, one per band from band 0 up. For example,
     * "300:0:-200" sets bands 0, 1 and 2 to 300, 0 and -200. The preset is then stored as the
     * preset count, an id applyPreset never accepts, so the next attach uses the bands again.
     */
    private void applySavedBands(Equalizer eq) {
        if (eq != null) {
            String savedBands = Preferences.getBandLevels(this);
            if (!StringUtils.isEmpty(savedBands)) {
                String[] upds = savedBands.split(":");
                if (upds != null && upds.length > 0) {
                    int i = 0;
                    for (String s : upds) {
                        // A part that is not a short throws NumberFormatException, leaving the
                        // earlier bands set and savePreset skipped.
                        eq.setBandLevel((short) i,
                                Short.parseShort(s));
                        i++;
                    }
                    Preferences.savePreset(this, String.valueOf(eq.getNumberOfPresets()));
                }
            }
        }
    }

    /**
     * Runs from onPrepared, once the player has an audio session. The equalizer is created and
     * registered even when the preference disables it; the preference only sets whether it is
     * enabled.
     */
    private void attachEqualizer() {
        boolean enable = Preferences.isEqualizerEnabled(this);
        try {
            Equalizer eq = new Equalizer(0, mediaPlayer.getAudioSessionId());
            eq.setEnabled(enable);
            applyPreset(eq);
            PlaybackManager.getInstance().setEqualizer(eq);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Pauses in states 1, 2 and 5 and plays in states 3 and 4. For example, a stop leaves state 4
     * behind through releasePlayer, so the next toggle calls play(false) rather than pause.
     */
    private void togglePlayback() {
        try {
            if (playbackState != 3
                    && playbackState != 4)
                pause();
            else
                play(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Without a track or a player, a pause request becomes a full stop. Only state 2 is paused; in
     * any other state only the legacy remote control's state changes. If pausing throws, playback
     * moves on to the next track.
     */
    private void pause() {

        if (currentSong == null || mediaPlayer == null) {
            playbackState = 5;
            stopPlayback(true);
            return;
        }
        try {
            if (playbackState == 2) {
                playbackState = 3;
                mediaPlayer.pause();
                showNotification();
                broadcastAction(".action.PAUSE");
            }

        } catch (Exception e) {
            e.printStackTrace();
            playNextTrack(false);
        }

        if (remoteControl != null && !VersionUtils.supportsMediaSession())
            remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);

    }

    /**
     * Starts or resumes the current track from PlaybackManager. States 4 and 2, or
     * isPlayFromStart, begin a new load, so PLAY while playing restarts the track. State 3 resumes
     * the existing player in place, and states 1 and 5 leave the player untouched.
     */
    private void play(boolean isPlayFromStart) {

        if (PlaybackManager.getInstance().getQueue() == null) {
            playbackState = 5;
            stopPlayback(true);
            return;
        }
        currentSong = PlaybackManager.getInstance().getCurrentTrack();
        if (currentSong == null) {
            playbackState = 5;
            stopPlayback(true);
            return;
        }
        if ((playbackState == 4
                || playbackState == 2 || isPlayFromStart)) {
            beginLoad();
            broadcastAction(".action.NEXT");
        } else {
            if (playbackState == 3) {
                // State 2 is set first, so adjustForAudioFocus treats the player as active and
                // restarts it and its progress updates, subject to the current focus.
                playbackState = 2;
                adjustForAudioFocus();
                showNotification();
            }

        }

        if (remoteControl != null && !VersionUtils.supportsMediaSession())
            remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

    }

    private void stopPlayback(boolean fullStop) {
        // Cleared before teardown so the next beginLoad is not turned away by a load still in
        // flight.
        isLoading = false;

        try {
            stopAndRelease(fullStop);
            if (remoteControl != null && !VersionUtils.supportsMediaSession())
                remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            broadcastAction(".action.STOP");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void broadcastAction(String action) {
        broadcastActionWithValue(action, -1);
    }

    /**
     * Builds the media controls for the loaded track. On session-capable versions the session is
     * replaced on every call, with androidx MediaButtonReceiver handling button intents. Otherwise
     * the legacy receiver and RemoteControlClient are registered once, and later calls only
     * refresh their state and metadata.
     */
    private void updateMediaControls() {
        if (VersionUtils.supportsMediaSession()) {
            try {
                if (mediaSession != null) {
                    mediaSession.release();
                    mediaSession = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                ComponentName mediaButtonReceiver = new ComponentName(
                        getPackageName(),
                        MediaButtonReceiver.class.getName());
                Intent mediaButtonIntent = new Intent(
                        Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mediaButtonReceiver);
                PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0,
                        mediaButtonIntent, 0);
                mediaSession = new MediaSessionCompat(this, TAG,
                        mediaButtonReceiver, mbrIntent);
                mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                        | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            if (currentSong == null)
                return;
            try {

                String artistName = currentSong.getArtist();
                MediaButtonHelper.registerMediaButtonReceiver(audioManager,
                        mediaButtonReceiver);
                if (remoteControl == null) {
                    Intent mediaButtonIntent = new Intent(
                            Intent.ACTION_MEDIA_BUTTON);
                    mediaButtonIntent.setComponent(mediaButtonReceiver);
                    PendingIntent mediaPendingIntent = PendingIntent
                            .getBroadcast(this, 0, mediaButtonIntent, 0);
                    remoteControl = new RemoteControlClientCompat(
                            mediaPendingIntent);
                    RemoteControlHelper.registerRemoteControlClient(audioManager,
                            remoteControl);
                }

                remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                remoteControl.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                        | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                        | RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
                RemoteControlClientCompat.MetadataEditor builder = remoteControl.editMetadata(true);
                builder.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artistName)
                        .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, artistName)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.getTitle())
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, currentSong.getDuration());
                // Artwork is passed only while it is usable, since a recycled bitmap cannot be
                // drawn.
                if (albumArt != null && !albumArt.isRecycled())
                    builder.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt);
                builder.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Posts a runnable that runs one second later, broadcasts the current position in milliseconds
     * and posts itself again while the position is below the stored duration. With a duration of
     * 180000, for example, updates stop at the first tick reading 180000 or more, or when the
     * player or track becomes null.
     */
    private void scheduleProgressUpdates() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    if (mediaPlayer != null && currentSong != null) {
                        int pos = mediaPlayer.getCurrentPosition();
                        broadcastActionWithValue(".action.UPDATE_POS",
                                pos);
                        if (pos < currentSong.getDuration())
                            scheduleProgressUpdates();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 1000);
    }

    /**
     * Starts resolving the current track in a BackgroundTask. The track is captured in song so
     * onPostExecute can tell whether another one was chosen meanwhile.
     */
    private void loadSongAsync() {
        if (currentSong != null) {
            try {
                if (remoteControl != null && !VersionUtils.supportsMediaSession())
                    remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Old artwork is dropped before the task loads new artwork into the same field.
            recycleAlbumArt();
            showNotification();
            final Track song = currentSong;
            BackgroundTask loader = new BackgroundTask(
                    new TaskCallback() {
                        // Written in doInBackground and read in onPostExecute; empty means nothing
                        // playable was resolved.
                        public String uriStream;

                        @Override
                        public void onPreExecute() {
                            broadcastAction(".action.LOADING");
                            PlaybackManager.getInstance().setPreparing(true);
                        }

                        @Override
                        public void onPostExecute() {
                            isLoading = false;
                            // A track picked while this one loaded is loaded in its place.
                            if (song != currentSong) {
                                // isLoading was just cleared, so this call passes its own guard.
                                beginLoad();
                                return;
                            }
                            if (!StringUtils.isEmpty(uriStream)) {
                                // The media session is rebuilt before preparing, so the
                                // showNotification in onPrepared finds a session.
                                updateMediaControls();
                                prepareSource(uriStream);
                            } else {
                                broadcastAction(".action.DIMISS_LOADING");
                                playbackState = 5;
                                PlaybackManager.getInstance().setPreparing(
                                        false);
                                stopPlayback(true);
                            }
                        }

                        @Override
                        public void doInBackground() {
                            uriStream = currentSong.resolvePlaybackPath(MusicService.this);
                            AppLogger.debug(TAG,
                                    "=========>uriStream=" + uriStream);
                            String artUrl = currentSong
                                    .getArtworkUrl();
                            // Artwork comes from the artwork URL when one is set, otherwise from a
                            // picture embedded in the audio file.
                            if (!StringUtils.isEmpty(artUrl)) {
                                loadAlbumArtFromPath();
                            } else {
                                loadEmbeddedAlbumArt();
                            }

                        }
                    });
            loader.execute();

        }
    }

    /**
     * Always starts from a new player; setDataSource followed by prepareAsync moves to state 1,
     * and onPrepared or onError complete the transition. On failure the loading indicator is
     * dismissed and a partial stop keeps the notification and session. Returns true only when
     * preparation started; the one caller here ignores the result.
     */
    private boolean prepareSource(String source) {

        releasePlayer();
        createMediaPlayer();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDataSource(source);
                playbackState = 1;
                mediaPlayer.prepareAsync();
                return true;
            }
        } catch (Exception e) {
            AppLogger.debug("MusicService",
                    "IOException playing next song: " + e.getMessage());
            e.printStackTrace();
            broadcastAction(".action.DIMISS_LOADING");
            stopPlayback(false);
        }
        return false;
    }

    /**
     * Reads a picture embedded in the track through MediaMetadataRetriever. Falls back to the
     * launcher foreground icon when there is none or reading fails.
     */
    private void loadEmbeddedAlbumArt() {
        MediaMetadataRetriever md = new MediaMetadataRetriever();
        try {
            Log.d("play", currentSong.getUri() + "");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                try {
                    // A failure here is swallowed. getEmbeddedPicture then either finds nothing or
                    // throws, and both cases end in the fallback icon.
                    md.setDataSource(currentSong.getUri().toString(), new HashMap<>());

                } catch (RuntimeException ex) {

                }
            } else {
                md.setDataSource(this, currentSong.getUri());
            }

            byte[] art = md.getEmbeddedPicture();
            InputStream inputStream = null;
            if (art != null && art.length > 0) {
                // The stream wraps the byte array returned by the retriever, so it stays readable
                // after release.
                inputStream = new ByteArrayInputStream(art);
                md.release();
            } else
                md.release();

            if (inputStream != null) {
                albumArt = BitmapUtils.decodeSampledBitmap(
                        inputStream, 100, 100);
            } else
                albumArt = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher_foreground);

        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                md.release();
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
            try {
                albumArt = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher_foreground);
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }

        }

    }

    private void loadAlbumArtFromPath() {

        String thumbnailFile = currentSong.getArtworkUrl();
        try {

            if (thumbnailFile.startsWith("http")) {
                try (InputStream inputStream = TextFetcher
                            .openStream(thumbnailFile)) {
                    if (inputStream != null) {
                        albumArt = BitmapUtils
                                .decodeSampledBitmap(inputStream, 100, 100);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {

                thumbnailFile = thumbnailFile.replace("file://", "");
                File f = new File(thumbnailFile);
                if (f.exists() && f.isFile()) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first decode reads only the image size, not the pixels; the second
                    // decode uses the same options to produce the bitmap itself.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(thumbnailFile, opts);
                    BitmapUtils.calculateInSampleSize(opts, 100, 100);
                    opts.inJustDecodeBounds = false;
                    albumArt = BitmapFactory.decodeFile(thumbnailFile, opts);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recycling frees the pixel memory at once; the field is nulled so no later code draws the
     * recycled bitmap.
     */
    private void recycleAlbumArt() {
        try {
            if (albumArt != null) {
                albumArt.recycle();
                albumArt = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Gives focus back only when it is held and the helper reports success; otherwise the level
     * stays as it is.
     */
    private void abandonAudioFocus() {
        try {
            if (audioFocus != null && audioFocus == PlaybackFocus.FOCUSED
                    && audioFocusHelper != null && audioFocusHelper.abandonFocus())
                audioFocus = PlaybackFocus.NO_FOCUS_NO_DUCK;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes no request while focus is already held; on success the level becomes FOCUSED, even if
     * it was ducking before.
     */
    private void requestAudioFocus() {
        try {
            if (audioFocus != null &&
                    audioFocus != PlaybackFocus.FOCUSED
                    && audioFocusHelper != null
                    && audioFocusHelper.requestFocus()) {
                audioFocus = PlaybackFocus.FOCUSED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
