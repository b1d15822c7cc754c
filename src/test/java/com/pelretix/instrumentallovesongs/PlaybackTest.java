/*
 * Plays songs through MusicService and checks how the player screen, notification, audio focus and
 * equalizer screen work with the shared PlaybackManager singleton. setUp starts the HTTP server
 * and registers shadow media for the audio URLs of ids 101 to 110, each 200000 ms long with no
 * prepare delay. Most tests queue three songs with playQueue, then deliver service commands by
 * calling onStartCommand on the live service, because Robolectric records services the app starts
 * but doesn't run them. waitFor covers the asynchronous prepare, and tearDown resets both managers
 * so no player carries into the next test.
 */
package com.pelretix.instrumentallovesongs;

import static com.pelretix.instrumentallovesongs.TestSupport.idle;
import static com.pelretix.instrumentallovesongs.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.chibde.visualizer.LineBarVisualizer;
import com.pelretix.instrumentallovesongs.data.DataManager;
import com.pelretix.instrumentallovesongs.data.PlaybackManager;
import com.pelretix.instrumentallovesongs.executor.ThreadPools;
import com.pelretix.instrumentallovesongs.fragment.ExploreHomeFragment;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.playservice.MusicIntentReceiver;
import com.pelretix.instrumentallovesongs.playservice.MusicService;
import com.pelretix.instrumentallovesongs.view.SliderView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serveStubs();
        for (int id = 101; id <= 110; id++) {
            // MediaInfo takes the duration and the prepare delay in milliseconds; 200000 ms is
            // 3:20, which the player screen shows as 03:20.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/" + id + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(200000, 0));
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataManager.getInstance().clear();
        PlaybackManager.getInstance().onDestroy();
    }

    private ServiceController<MusicService> startService(String action) {
        // An action is the fixed prefix plus a suffix such as ".action.PLAY", matching the action
        // strings the app sends.
        Intent intent = new Intent(app, MusicService.class).setAction("com.pelretix.musicplayer" + action);
        return Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void tappedSongPlaysAndShowsOnPlayerScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExploreHomeFragment explore = (ExploreHomeFragment) main.getSupportFragmentManager().getFragments().get(0);
        ListView list = explore.rootView.findViewById(R.id.list_datas);
        waitFor(() -> list.getAdapter() != null);
        // Tapping the first explore row sets the current track and requests the PLAY service,
        // which the test then starts itself from the recorded intent.
        list.getAdapter().getView(0, null, list).performClick();

        Track current = PlaybackManager.getInstance().getCurrentTrack();
        assertEquals("Moonlight Serenade", current.getTitle());
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("com.pelretix.musicplayer.action.PLAY", play.getAction());
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, play).create().startCommand(0, 1);
        waitFor(() -> PlaybackManager.getInstance().isPlaying());
        // A foreground notification exists once playback has begun.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        MusicPlayerActivity screen = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        assertEquals("Moonlight Serenade", screen.getSupportActionBar().getTitle());
        assertEquals("03:20", ((TextView) screen.findViewById(R.id.tv_duration)).getText().toString());
        // A page that fails to load is reloaded once, not again and again.
        WebView page = screen.findViewById(R.id.webview);
        for (int i = 0; i < 3; i++) {
            shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", "https://example.com/lyrics");
        }
        assertEquals(1, shadowOf(page).getReloadInvocations());
        LineBarVisualizer visualizer = screen.findViewById(R.id.visualizer);
        assertEquals(View.VISIBLE, visualizer.getVisibility());
        assertNotNull(visualizer.getVisualizer());
        // Next: once the next song's player is prepared, the visualizer is bound anew to it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/102.mp3"),
                new ShadowMediaPlayer.MediaInfo(184000, 500));
        // Song 102 now takes 500 ms to prepare, so right after NEXT the old visualizer is still
        // attached and can be captured before it is replaced.
        command(service, ".action.NEXT");
        Visualizer whileLoading = visualizer.getVisualizer();
        waitFor(() -> PlaybackManager.getInstance().isPlaying());
        assertNotSame(whileLoading, visualizer.getVisualizer());

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on the player screen has to start MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Queues three of the stand-in's songs as playSong does and has the service play the first. */
    private ServiceController<MusicService> playQueue() {
        // Ids 101 to 103 match URLs registered in setUp, so each song prepares at once with a
        // 200000 ms duration.
        ArrayList<Track> queue = new ArrayList<>();
        for (int id = 101; id <= 103; id++) {
            Track track = new Track(id, 200000, "Song " + id, null, "Artist");
            track.setPermalinkUrl("http://localhost:8765/audio/" + id + ".mp3");
            queue.add(track);
        }
        PlaybackManager.getInstance().setQueue(queue);
        PlaybackManager.getInstance().setCurrentTrack(queue.get(0));
        ServiceController<MusicService> service = startService(".action.PLAY");
        waitFor(() -> PlaybackManager.getInstance().isPlaying());
        return service;
    }

    private void command(ServiceController<MusicService> service, String action) {
        // Reuses the running service rather than building a new one, so its state, such as the
        // queue position, carries from one command to the next.
        service.get().onStartCommand(new Intent(app, MusicService.class).setAction("com.pelretix.musicplayer" + action), 0, 1);
        idle();
    }

    private long currentId() {
        return PlaybackManager.getInstance().getCurrentTrack().getTrackId();
    }

    @Test
    public void pauseResumeNextAndPreviousFollowPreferences() throws Exception {
        ServiceController<MusicService> service = playQueue();
        MusicPlayerActivity screen = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        TextView playButton = screen.findViewById(R.id.btn_play);

        // Toggling pauses, then toggling again resumes; the play button's glyph follows and is
        // compared as the text that Html.fromHtml gives for the icon string.
        command(service, ".action.TOGGLE_PLAYBACK");
        assertFalse(PlaybackManager.getInstance().isPlaying());
        assertEquals(Html.fromHtml(screen.getString(R.string.icon_play)).toString(), playButton.getText().toString());
        command(service, ".action.TOGGLE_PLAYBACK");
        assertTrue(PlaybackManager.getInstance().isPlaying());
        assertEquals(Html.fromHtml(screen.getString(R.string.icon_pause)).toString(), playButton.getText().toString());

        command(service, ".action.NEXT");
        waitFor(() -> PlaybackManager.getInstance().isPlaying());
        // NEXT from 101 gives 102.
        assertEquals(102, currentId());
        command(service, ".action.PREVIOUS");
        command(service, ".action.PREVIOUS");
        waitFor(() -> PlaybackManager.getInstance().isPlaying());
        // From 102 one PREVIOUS goes to 101 and the next one wraps to the last song in the queue,
        // 103.
        assertEquals(103, currentId());
        // Next again while the first next still loads: the song picked last is the one played.
        ThreadPoolExecutor pool = ThreadPools.getInstance().getPrimaryPool();
        // A rise in the pool's completed-task count shows that the first NEXT's work has run; the
        // wait is capped at 200 × 25 ms = 5 s, so the second NEXT arrives while that song loads.
        long done = pool.getCompletedTaskCount();
        Intent next = new Intent(app, MusicService.class).setAction("com.pelretix.musicplayer.action.NEXT");
        service.get().onStartCommand(next, 0, 1);
        for (int i = 0; i < 200 && pool.getCompletedTaskCount() == done; i++) {
            Thread.sleep(25);
        }
        service.get().onStartCommand(next, 0, 1);
        waitFor(() -> PlaybackManager.getInstance().isPlaying());
        // From 103 the first NEXT wraps to 101 and the second moves on to 102; the data source
        // check shows the player holds 102, not the earlier pick.
        assertEquals(102, currentId());
        assertEquals(DataSource.toDataSource("http://localhost:8765/audio/102.mp3"),
                shadowOf(PlaybackManager.getInstance().getMediaPlayer()).getDataSource());

        // Repeat, set on the player screen, replays the song when it ends.
        screen.findViewById(R.id.cb_repeat).performClick();
        // Firing the completion listener acts as the song ending; with repeat on, 102 plays again
        // rather than moving on to 103.
        shadowOf(PlaybackManager.getInstance().getMediaPlayer()).invokeCompletionListener();
        waitFor(() -> PlaybackManager.getInstance().isPlaying());
        assertEquals(102, currentId());
    }

    @Test
    public void sliderSeeksTheServicePlayer() {
        ServiceController<MusicService> service = playQueue();
        MusicPlayerActivity screen = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        SliderView slider = screen.findViewById(R.id.seekBar1);
        // The slider needs a width because SliderView ignores touches while its width is 0.
        assertTrue(slider.getWidth() > 0);
        // An ACTION_UP at a quarter of the width sets the value to 25 and reports it, and the
        // screen turns that into a seek request to the service.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, slider.getWidth() / 4f, 1, 0));

        Intent seek = shadowOf(app).getNextStartedService();
        assertEquals("com.pelretix.musicplayer.action.ACTION_SEEK", seek.getAction());
        service.get().onStartCommand(seek, 0, 2);
        idle();
        int position = PlaybackManager.getInstance().getMediaPlayer().getCurrentPosition();
        // 25% of 200000 ms is 50000 ms; the 2000 ms margin allows for the player's position moving
        // on after the seek.
        assertTrue("position " + position, position >= 50000 && position < 52000);
    }

    @Test
    public void notificationButtonsReachTheServiceThroughTheReceiver() throws Exception {
        ServiceController<MusicService> service = playQueue();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The three actions, in the order used below, pause, skip to the next song and close.
        assertEquals(3, notification.actions.length);

        notification.actions[0].actionIntent.send();
        idle();
        // The pending intent reaches the app's receiver, which only records a service start; the
        // prefix is stripped so that command can rebuild the same action.
        command(service, shadowOf(app).getNextStartedService().getAction().replace("com.pelretix.musicplayer", ""));
        assertFalse(PlaybackManager.getInstance().isPlaying());

        notification.actions[1].actionIntent.send();
        idle();
        // Action 1 moves playback from 101 to 102.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        waitFor(() -> PlaybackManager.getInstance().isPlaying());
        assertEquals(102, currentId());

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // A hardware play/pause key is mapped to the same TOGGLE_PLAYBACK action as the
        // notification's first button.
        new MusicIntentReceiver().onReceive(app, button);
        assertEquals("com.pelretix.musicplayer.action.TOGGLE_PLAYBACK", shadowOf(app).getNextStartedService().getAction());

        notification.actions[2].actionIntent.send();
        idle();
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        idle();
        // The close action releases the player and takes the service out of the foreground.
        assertNull(PlaybackManager.getInstance().getMediaPlayer());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() {
        playQueue();
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        MediaPlayer player = PlaybackManager.getInstance().getMediaPlayer();

        // A transient loss pauses, regaining focus resumes, and a loss that allows ducking keeps
        // the song playing; volume is not checked.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(player.isPlaying());
    }

    @Test
    public void equalizerBandLevelsReachThePlayerAndAreAppliedAtTheNextPrepare() throws Exception {
        ServiceController<MusicService> service = playQueue();
        // The host's equalizer: five flat bands from -1500 to 1500 millibels, no presets.
        Equalizer equalizer = PlaybackManager.getInstance().getEqualizer();
        // The range is set by calling setParameter through reflection, with the parameter and both
        // limits packed in native byte order.
        Equalizer.class.getMethod("setParameter", byte[].class, byte[].class).invoke(equalizer,
                ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(Equalizer.PARAM_LEVEL_RANGE).array(),
                ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort((short) -1500).putShort((short) 1500).array());
        // Each band is set to level 0, the middle of the range.
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            equalizer.setBandLevel(band, (short) 0);
        }
        EqualizerActivity screen = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        LinearLayout bands = screen.findViewById(R.id.layout_bands);
        // Child 3 of the layout holds band 0's SeekBar, as the level check on band 0 confirms.
        SeekBar firstBand = (SeekBar) bands.getChildAt(3);
        // Progress counts from the minimum level, so level 0 with a -1500 minimum shows as 1500.
        assertEquals(1500, firstBand.getProgress());
        firstBand.setProgress(1800);
        // The listener is called directly with fromUser true; progress 1800 becomes 1800 − 1500 =
        // 300 millibels on band 0.
        shadowOf(firstBand).getOnSeekBarChangeListener().onProgressChanged(firstBand, 1800, true);
        assertEquals(300, equalizer.getBandLevel((short) 0));

        command(service, ".action.NEXT");
        waitFor(() -> PlaybackManager.getInstance().isPlaying());
        // The next prepare attaches a new Equalizer, and band 0 still has the 300 set before it.
        assertNotSame(equalizer, PlaybackManager.getInstance().getEqualizer());
        assertEquals(300, PlaybackManager.getInstance().getEqualizer().getBandLevel((short) 0));
        // The screen, still open, reaches the equalizer attached at that prepare.
        firstBand.setProgress(1600);
        shadowOf(firstBand).getOnSeekBarChangeListener().onProgressChanged(firstBand, 1600, true);
        // Progress 1600 gives 1600 − 1500 = 100, and that level now lands on the new equalizer.
        assertEquals(100, PlaybackManager.getInstance().getEqualizer().getBandLevel((short) 0));
    }
}
