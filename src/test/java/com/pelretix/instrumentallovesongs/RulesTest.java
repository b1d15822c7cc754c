/*
 * Checks under Robolectric the rules of the playback queue, the JSON parser, ad-slot insertion,
 * the track cache and duration text. PlaybackManager and DataManager are singletons whose queue,
 * playlists and cache outlive a test, so tearDown resets both. The repeat and shuffle preferences
 * are switched back off inside the test that sets them.
 */
package com.pelretix.instrumentallovesongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.pelretix.instrumentallovesongs.data.DataManager;
import com.pelretix.instrumentallovesongs.data.PlaybackManager;
import com.pelretix.instrumentallovesongs.data.TrackParser;
import com.pelretix.instrumentallovesongs.media.Playlist;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.prefs.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The rules the jobs rest on, which can break without a crash. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PlaybackManager manager = PlaybackManager.getInstance();
    private final DataManager library = DataManager.getInstance();

    @After
    public void tearDown() {
        manager.onDestroy();
        library.clear();
    }

    /**
     * Builds fresh Track objects with ids 1 to count. Two calls give distinct objects with equal
     * ids, which the queue test relies on.
     */
    private static ArrayList<Track> tracks(int count) {
        ArrayList<Track> list = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            list.add(new Track(i, 1000, "Track " + i, null, "Artist"));
        }
        return list;
    }

    @Test
    public void nextAndPreviousWrapAndFollowRepeatAndShuffle() {
        ArrayList<Track> queue = tracks(3);
        manager.setQueue(queue);
        // From the last track, next wraps to index 0 and previous then wraps back to index 2, so
        // each call also moves the current track.
        manager.setCurrentTrack(queue.get(2));
        assertSame(queue.get(0), manager.nextTrack(context, false));
        assertSame(queue.get(2), manager.previousTrack(context));

        Preferences.setRepeat(context, true);
        // Under repeat only the true argument keeps the current track; false still advances to
        // index 0.
        assertSame(queue.get(2), manager.nextTrack(context, true));
        assertSame(queue.get(0), manager.nextTrack(context, false));
        Preferences.setRepeat(context, false);

        Preferences.setShuffle(context, true);
        Set<Track> picked = new HashSet<>();
        // Thirty picks must all come from the queue and must not all be one track, which catches a
        // shuffle stuck in place.
        for (int i = 0; i < 30; i++) {
            Track track = manager.nextTrack(context, false);
            assertTrue(queue.contains(track));
            picked.add(track);
        }
        assertTrue(picked.size() > 1);
        Preferences.setShuffle(context, false);

        manager.setQueue(new ArrayList<>());
        assertNull(manager.nextTrack(context, false));
        assertNull(manager.previousTrack(context));
    }

    @Test
    public void setQueueKeepsTheCurrentTracksIndex() {
        ArrayList<Track> first = tracks(3);
        manager.setQueue(first);
        manager.setCurrentTrack(first.get(1));
        ArrayList<Track> second = tracks(3);
        second.add(0, new Track(9, 1000, "New", null, "Artist"));
        // second holds ids [9, 1, 2, 3] as new objects. The current id 2 now sits at index 2, so
        // next gives id 3, whereas keeping the old index 1 would give id 2.
        manager.setQueue(second);
        assertEquals(3, manager.nextTrack(context, false).getTrackId());
        // The queue handed back in stays whole.
        manager.setQueue(manager.getQueue());
        // Handing back the manager's own list must not empty or double it; next then wraps from id
        // 3 at the end to id 9.
        assertEquals(4, manager.getQueue().size());
        assertEquals(9, manager.nextTrack(context, false).getTrackId());
    }

    @Test
    public void trackParserAnswersNullOnBadInputAndReadsAlternateNames() {
        // Null, malformed and empty input each give null rather than an exception.
        assertNull(TrackParser.parseTracks(null));
        assertNull(TrackParser.parseTracks(new ByteArrayInputStream("{oops".getBytes(StandardCharsets.UTF_8))));
        assertNull(TrackParser.parseList(""));
        assertNull(TrackParser.parsePlaylists(null));
        assertNull(TrackParser.parsePlaylists("[{\"id\": }"));

        ArrayList<Track> parsed = TrackParser.parseTracks(new ByteArrayInputStream(
                "[{\"mp3_id\": 7, \"title\": \"A\", \"streaming_url\": \"http://x/a.mp3\"}]".getBytes(StandardCharsets.UTF_8)));
        assertEquals(7, parsed.get(0).getTrackId());
        assertEquals("http://x/a.mp3", parsed.get(0).getPermalinkUrl());

        ArrayList<Playlist> playlists = TrackParser.parsePlaylists("[{\"id\": 1, \"name\": \"Road\"}]");
        assertTrue(playlists.get(0).getTrackIds().isEmpty());
        assertTrue(playlists.get(0).getTracks().isEmpty());
    }

    @Test
    public void adSlotsStandAtTheStepPositionsOnlyWithANetwork() {
        // With Robolectric's default active network, 10 songs become 12 items with slots exactly
        // at positions 1 and 8.
        ArrayList<Track> songs = library.insertAdSlotsInTracks(context, tracks(10));
        assertEquals(12, songs.size());
        for (int i = 0; i < songs.size(); i++) {
            assertEquals("position " + i, i == 1 || i == 8, songs.get(i).isAdRequested());
        }
        // One song gets no slot, since position 1 would fall after it.
        assertEquals(1, library.insertAdSlotsInTracks(context, tracks(1)).size());

        ArrayList<Playlist> playlists = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            playlists.add(new Playlist(i, "P" + i));
        }
        ArrayList<Playlist> shown = library.insertAdSlotsInPlaylists(context, playlists);
        assertEquals(3, shown.size());
        assertTrue(shown.get(1).isAdRequested());
        // The slots go into a new list; the caller's two playlists are untouched.
        assertEquals(2, playlists.size());

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(10, library.insertAdSlotsInTracks(context, tracks(10)).size());
    }

    @Test
    public void cachedTracksStayWhileAPlaylistHoldsThem() {
        ArrayList<Track> cached = tracks(2);
        library.setTracks(5, new ArrayList<>(cached));
        Playlist both = new Playlist(1, "Both");
        Playlist first = new Playlist(2, "First");
        for (Track track : cached) {
            both.addTrack(track, false);
        }
        first.addTrack(cached.get(0), false);
        library.setPlaylists(new ArrayList<>(Arrays.asList(both, first)));

        // Track 2 leaves the cache with its last playlist, while track 1 stays because first still
        // holds it.
        library.deletePlaylist(both);
        assertEquals(Arrays.asList(cached.get(0)), library.getCachedTracks(5));

        Playlist other = new Playlist(3, "Other");
        other.addTrack(cached.get(0), false);
        library.getPlaylists().add(other);
        // Removal answers false while another playlist still holds the track, and true once the
        // last one lets go, which drops it from the cache.
        assertFalse(library.removeTrackFromPlaylist(cached.get(0), first, null, false));
        assertTrue(library.removeTrackFromPlaylist(cached.get(0), other, null, false));
        assertTrue(library.getCachedTracks(5).isEmpty());
    }

    @Test
    public void formatDurationPadsMinutesAndSeconds() {
        BaseActivity activity = new BaseActivity();
        // The argument is in seconds, and minutes are not folded into hours: 65 gives 01:05 and
        // 3600 gives 60:00.
        assertEquals("00:00", activity.formatDuration(0));
        assertEquals("01:05", activity.formatDuration(65));
        assertEquals("60:00", activity.formatDuration(3600));
    }
}
