/*
 * Drives the main screen's library end to end against three media-store songs and the HTTP server
 * that TestSupport.serveStubs starts. It covers the local songs tab with its order and toolbar
 * search, creating, filling, opening, renaming and deleting playlists, and the song menu's share,
 * download and delete. Helpers switch ViewPager tabs, wait for a list to reach an exact size, pick
 * popup-menu items through the shadow's listener and fill the name dialog. Persistence is checked
 * by reading the library's saved files under external storage. tearDown resets the DataManager and
 * PlaybackManager singletons so each test starts with an empty library.
 */
package com.pelretix.instrumentallovesongs;

import static com.pelretix.instrumentallovesongs.TestSupport.idle;
import static com.pelretix.instrumentallovesongs.TestSupport.page;
import static com.pelretix.instrumentallovesongs.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelretix.instrumentallovesongs.data.DataManager;
import com.pelretix.instrumentallovesongs.data.PlaybackManager;
import com.pelretix.instrumentallovesongs.fragment.ExploreHomeFragment;
import com.pelretix.instrumentallovesongs.fragment.ListDatasFragment;
import com.pelretix.instrumentallovesongs.fragment.PlaylistFragment;
import com.pelretix.instrumentallovesongs.fragment.SongListFragment;
import com.pelretix.instrumentallovesongs.media.Playlist;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.util.FileStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Local songs, playlists and the song menu. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // External storage is marked mounted because saved() reads the library's files from it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Dates of 1000, 3000 and 2000 seconds give the newest-first order Night Walk, Sunrise,
        // Walk Alone, which the songs test checks.
        FakeMediaStore.install(folder.getRoot(), new String[]{"Walk Alone", "Night Walk", "Sunrise"},
                new long[]{1000, 3000, 2000});
        server = TestSupport.serveStubs();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Both managers are singletons that outlive the activity, so without this reset the next
        // test would see this test's playlists and player.
        DataManager.getInstance().clear();
        PlaybackManager.getInstance().onDestroy();
    }

    private ListAdapter listOf(View root, int size) {
        ListView list = root.findViewById(R.id.list_datas);
        // Requires the exact size rather than any adapter, so a caller also waits out a list that
        // is still changing, as after a search or a delete.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == size);
        return list.getAdapter();
    }

    private static String title(ListAdapter adapter, int position) {
        return ((Track) adapter.getItem(position)).getTitle();
    }

    private ListAdapter showTab(Class<? extends androidx.fragment.app.Fragment> type, int tab, int size) {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(tab);
        // tab is the ViewPager index: in these tests 1 shows the local songs and 2 the playlists.
        return listOf(page(main, type).getView(), size);
    }

    /** Picks an item of the song menu that showSongMenu or showTrackMenu opened. */
    private void pick(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fails at once if the menu hides the item, because calling the listener directly would
        // otherwise skip the visibility the menu sets.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        // Passes the item straight to the registered listener, the same call a tap makes, then
        // idles before the caller checks the result.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /** The library's saved file of that name, as text ("null" before it is written). */
    private static String saved(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "music_app_lite/.temp");
        // String.valueOf turns a missing file's null into "null", so a caller's contains check
        // just fails and waitFor tries again instead of throwing.
        return String.valueOf(FileStore.readFile(dir.getPath(), name));
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void enterName(String name) {
        ((EditText) dialog().getCustomView().findViewById(R.id.ed_name)).setText(name);
        // The positive button submits whatever was typed, including an empty name, which is how
        // the empty-name toast is reached.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    @Test
    public void localSongsShowNewestFirstAndToolbarSearchNarrowsThem() {
        // Four rows for three songs: newest first by date, with position 1 holding an entry that
        // requests an ad.
        ListAdapter songs = showTab(SongListFragment.class, 1, 4);
        assertEquals("Night Walk", title(songs, 0));
        assertTrue(((Track) songs.getItem(1)).isAdRequested());
        assertEquals("Sunrise", title(songs, 2));
        assertEquals("Walk Alone", title(songs, 3));

        main.searchView.setIconified(false);
        // Submitting "Walk" leaves only the two titles that contain it, still newest first, and no
        // ad entry.
        main.searchView.setQuery("Walk", true);
        songs = listOf(page(main, SongListFragment.class).getView(), 2);
        assertEquals("Night Walk", title(songs, 0));
        assertEquals("Walk Alone", title(songs, 1));

        // Opening and then collapsing the search view must bring back all four rows.
        main.searchView.setIconified(false);
        main.searchView.setIconified(true);
        listOf(page(main, SongListFragment.class).getView(), 4);
    }

    @Test
    public void playlistIsCreatedWithItsSongAndReadsBackAfterReload() {
        // The explore list's first of 12 rows is the song titled Moonlight Serenade, which the
        // toast and reload checks below expect.
        Track song = (Track) listOf(page(main, ExploreHomeFragment.class).getView(), 12).getItem(0);
        ListView playlists = page(main, PlaylistFragment.class).getView().findViewById(R.id.list_datas);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        waitFor(() -> playlists.getAdapter() != null);
        // Row 0 of the playlists list is the add button, so the list counts 1 before any playlist
        // exists and 2 once Road is created.
        View addButton = playlists.getAdapter().getView(0, null, playlists);

        addButton.performClick();
        // The name dialog is tried three times: empty, a new name, then the same name again, and
        // each gets a different outcome.
        enterName("");
        assertEquals("Please enter a playlist name", ShadowToast.getTextOfLatestToast());
        addButton.performClick();
        enterName("Road");
        waitFor(() -> playlists.getAdapter().getCount() == 2);
        addButton.performClick();
        enterName("Road");
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());

        main.showSongMenu(addButton, song);
        pick(R.id.action_add_playlist);
        // Index 1 selects Road; index 0 of this chooser is the create-new entry that the next test
        // uses.
        dialog().onItemSelected(dialog(), addButton, 1, "Road", false);
        assertEquals("Moonlight Serenade added to Road", ShadowToast.getTextOfLatestToast());

        waitFor(() -> saved("playlists.dat").contains("Road")
                && saved("tracks.dat").contains("Moonlight"));
        // Clearing the singleton and loading again from disk shows that the playlist and its song
        // were written out, not only kept in memory.
        DataManager.getInstance().clear();
        DataManager library = DataManager.getInstance();
        library.loadCachedTracks(5);
        library.loadPlaylists();
        assertEquals(1, library.getPlaylists().size());
        assertEquals("Road", library.getPlaylists().get(0).getName());
        assertEquals("Moonlight Serenade", library.getPlaylists().get(0).getTracks().get(0).getTitle());
    }

    @Test
    public void addToPlaylistBeforeThePlaylistsTabOffersTheSavedOnesAndCreatesANewOne() {
        Track song = (Track) listOf(page(main, ExploreHomeFragment.class).getView(), 12).getItem(0);
        // The playlists tab is never shown here, so the test waits until the playlists that the
        // chooser lists are loaded anyway.
        waitFor(() -> main.dataManager.getPlaylists() != null);
        main.showSongMenu(main.findViewById(R.id.my_toolbar), song);
        pick(R.id.action_add_playlist);
        // Picking index 0 opens the name dialog, and the playlist created there receives the song
        // at once.
        dialog().onItemSelected(dialog(), main.findViewById(R.id.my_toolbar), 0, "Create a new playlist", false);
        enterName("Road");
        assertEquals("Moonlight Serenade", main.dataManager.getPlaylists().get(0).getTracks().get(0).getTitle());
        waitFor(() -> saved("playlists.dat").contains("Road"));

        DataManager.getInstance().clear();
        // A fresh activity over a cleared library has to read Road back from disk, and the chooser
        // lists it after the create-new entry.
        MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> started.dataManager.getPlaylists() != null);
        started.showSongMenu(started.findViewById(R.id.my_toolbar), song);
        pick(R.id.action_add_playlist);
        assertEquals("Road", dialog().getItems().get(1).toString());
    }

    @Test
    public void playlistOpensRemovesItsSongRenamesAndDeletes() {
        Track song = (Track) listOf(page(main, ExploreHomeFragment.class).getView(), 12).getItem(0);
        ListAdapter playlists = showTab(PlaylistFragment.class, 2, 1);
        Playlist road = new Playlist(1, "Road");
        road.setTrackIds(new java.util.ArrayList<>());
        // Playlists are built directly through the DataManager, each with an empty id list for
        // addTrackToPlaylist to append to.
        main.dataManager.addPlaylist(road);
        main.dataManager.addTrackToPlaylist(main, song, road, false, null);
        Playlist other = new Playlist(2, "Other");
        other.setTrackIds(new java.util.ArrayList<>());
        main.dataManager.addPlaylist(other);
        main.dataManager.addTrackToPlaylist(main, song, other, false, null);
        main.onPlayerEvent(9);
        playlists = listOf(page(main, PlaylistFragment.class).getView(), 4);
        // The saved JSON puts the song ids right after the playlist name; a track id of 5, for
        // example, would give "Road","datas":[5].
        String songIds = "\"datas\":[" + song.getTrackId() + "]";
        waitFor(() -> saved("playlists.dat").contains("\"Road\"," + songIds));

        // Row 1 is Road, the first playlist after the add row, and clicking it opens that
        // playlist's songs in a ListDatasFragment.
        playlists.getView(1, null, null).performClick();
        idle();
        ListDatasFragment opened = (ListDatasFragment) main.getSupportFragmentManager().findFragmentByTag(ListDatasFragment.TAG);
        assertEquals("Moonlight Serenade", title(listOf(opened.getView(), 1), 0));

        main.showTrackMenu(opened.getView(), road.getTracks().get(0), road);
        pick(R.id.action_remove_from_playlist);
        waitFor(() -> opened.getView().findViewById(R.id.tv_no_result).getVisibility() == View.VISIBLE);
        assertTrue(road.getTracks().isEmpty());
        // Saved, though another playlist still holds the song.
        waitFor(() -> saved("playlists.dat").contains("\"Road\",\"datas\":[]"));
        // Back removes the opened playlist fragment, which the null lookup confirms before the
        // playlist menu is used from the main screen.
        main.onBackPressed();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ListDatasFragment.TAG));

        page(main, PlaylistFragment.class).showPlaylistMenu(main.findViewById(R.id.my_toolbar), road);
        pick(R.id.action_rename_playlist);
        enterName("Night");
        // Renaming changes the same Playlist object the test holds, so the new name is read
        // straight from road.
        assertEquals("Night", road.getName());

        page(main, PlaylistFragment.class).showPlaylistMenu(main.findViewById(R.id.my_toolbar), road);
        pick(R.id.action_delete_playlist);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Once the deletion is confirmed, the list drops from 4 to 2 rows and only Other is left
        // in the manager.
        listOf(page(main, PlaylistFragment.class).getView(), 2);
        assertEquals(java.util.Arrays.asList(other), main.dataManager.getPlaylists());
    }

    @Test
    public void songMenuSharesDownloadsAndDeletesLocalSongs() {
        Track online = (Track) listOf(page(main, ExploreHomeFragment.class).getView(), 12).getItem(0);
        main.showSongMenu(main.findViewById(R.id.my_toolbar), online);
        pick(R.id.action_share);
        // Share starts a chooser whose wrapped EXTRA_INTENT is the ACTION_SEND, with text that
        // begins with the title and a newline.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Moonlight Serenade\n"));

        main.showSongMenu(main.findViewById(R.id.my_toolbar), online);
        pick(R.id.action_download_song);
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // Download hands exactly one request to the system DownloadManager.
        assertEquals(1, shadowOf(downloads).getRequestCount());

        ListAdapter songs = showTab(SongListFragment.class, 1, 4);
        Track local = (Track) songs.getItem(0);
        main.showSongMenu(main.findViewById(R.id.my_toolbar), local);
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // A local song's menu hides Share, while Delete stays visible, as pick asserts.
        assertFalse(menu.findItem(R.id.action_share).isVisible());
        pick(R.id.action_delete_song);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting removes the file itself, and FakeMediaStore skips rows whose file is gone, so
        // the reloaded list falls to 3 rows with Sunrise first.
        assertFalse(new File(local.getLocalPath()).exists());
        assertEquals("Song deleted", ShadowToast.getTextOfLatestToast());
        songs = listOf(page(main, SongListFragment.class).getView(), 3);
        assertEquals("Sunrise", title(songs, 0));
    }
}
